/*
 * Gives SDK dialogs a common full-screen window setup and a fixed start-up order. In onCreate the
 * window is configured, the subclass layout from getLayoutId is set,
 * GameSurfaceCompat.preserveGameSurface runs, and initView runs last, so subclasses can look up
 * their views there. GameSurfaceCompat.resumeGameSurface runs again each time the window gains
 * focus.
 */
package vn.talnora.efsdk.mvc.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import vn.talnora.efsdk.R
import vn.talnora.efsdk.util.GameSurfaceCompat

/**
 * Base class for all SDK dialogs.
 * Handles window setup (full-screen, translucent black background, no system dim)
 * and preserves the game surface while the dialog is shown.
 */
abstract class BaseDialog(context: Context) :
    Dialog(context, R.style.dialog_theme) {

    abstract fun getLayoutId(): Int
    abstract fun initView()

    /**
     * Attaches the listener only when both the view and the listener are non-null, then returns
     * the view; an id missing from the layout throws at the non-null assertion.
     */
    fun <G : View> findViewById(idView: Int, event: View.OnClickListener?): G {
        val view = super.findViewById<G>(idView)
        if (view != null && event != null) {
            view.setOnClickListener(event)
        }
        return view!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(getLayoutId())
        window?.apply {
            setFormat(PixelFormat.TRANSLUCENT)
            setBackgroundDrawable(ColorDrawable(0x99000000.toInt()))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Clearing the dim flag and setting the dim amount to zero leaves the translucent
            // background as the only shade behind the content.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0f)
        }
        GameSurfaceCompat.preserveGameSurface(context)
        initView()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only gaining focus triggers the resume call; losing focus does nothing here.
        if (hasFocus) {
            GameSurfaceCompat.resumeGameSurface(context)
        }
    }
}
