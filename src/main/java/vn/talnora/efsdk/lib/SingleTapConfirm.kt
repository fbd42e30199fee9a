package vn.talnora.efsdk.lib

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Makes a GestureDetector report true for a single tap, so a touch handler can tell a tap from a
 * drag.
 */
class SingleTapConfirm : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapUp(e: MotionEvent): Boolean = true
}
