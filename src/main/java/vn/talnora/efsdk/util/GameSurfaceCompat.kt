package vn.talnora.efsdk.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup

/**
 * GL surface compatibility helpers for hosts that return to a GLSurfaceView-based
 * game view.
 *
 * [resumeGameSurface] re-calls [GLSurfaceView.onResume] and requests a render on
 * every GLSurfaceView found in the Activity's decor view hierarchy.
 *
 * [preserveGameSurface] marks EGL contexts to be retained across pause cycles.
 */
internal object GameSurfaceCompat {

    /** Re-starts rendering on all GLSurfaceViews in the Activity's decor view. */
    @JvmStatic
    fun resumeGameSurface(context: Context) {
        forEachGLSurfaceView(context) { sv ->
            runCatching {
                // Each view is wrapped separately, so one surface that throws does not stop the
                // others from resuming.
                sv.onResume()
                sv.requestRender()
            }
        }
    }

    /**
     * Marks all current GLSurfaceViews in this Activity to preserve their EGL context
     * across pause/resume cycles.
     */
    @JvmStatic
    fun preserveGameSurface(context: Context) {
        forEachGLSurfaceView(context) { sv ->
            runCatching {
                // This applies from the next pause onward. A context that was already lost is not
                // restored by it.
                sv.setPreserveEGLContextOnPause(true)
            }
        }
    }

    private fun forEachGLSurfaceView(context: Context, action: (GLSurfaceView) -> Unit) {
        val activity = resolveActivity(context) ?: return
        // With no window or decor view, there is nothing to walk and no action runs.
        walk(activity.window?.decorView ?: return, action)
    }

    /**
     * Starting from [context], unwraps [ContextWrapper] layers to find the host
     * [Activity].
     */
    private fun resolveActivity(context: Context): Activity? {
        var current: Context? = context
        // Returns null once a base context is not a ContextWrapper. For example, an Application
        // context ends at its non-wrapper base.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    private fun walk(view: View, action: (GLSurfaceView) -> Unit) {
        // GLSurfaceView is not a ViewGroup, so returning here skips nothing beneath it.
        if (view is GLSurfaceView) {
            action(view)
            return
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                walk(view.getChildAt(i), action)
            }
        }
    }
}
