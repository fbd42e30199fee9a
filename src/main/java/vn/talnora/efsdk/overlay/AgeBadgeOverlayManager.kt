package vn.talnora.efsdk.overlay

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import vn.talnora.efsdk.utils.gate.ValidationRules

/**
 * Keeps one AgeBadgeView on the resumed Activity's content view while the badge is started.
 * Position, scale, opacity and mode are stored in AgeBadgePrefs; force-hidden lasts for the process.
 */
object AgeBadgeOverlayManager {

    private var attacher: AgeBadgeLifecycleAttacher? = null
    private var prefs: AgeBadgePrefs? = null
    private var enabled = false
    private var forceHidden = false
    private var minAge = ValidationRules.DEFAULT_MIN_AGE
    private var badge: AgeBadgeView? = null

    /** Places the badge again on every layout of its container: first show, mode change, resize. */
    private val relayout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> badge?.let { place(it) } }

    /** Registers the lifecycle attacher once; later calls do nothing. */
    fun bind(application: Application) {
        if (attacher != null) return
        prefs = AgeBadgePrefs(application)
        attacher = AgeBadgeLifecycleAttacher().also { application.registerActivityLifecycleCallbacks(it) }
    }

    /** Shows the badge on [activity] (else the resumed one) and on every Activity resumed after. */
    fun start(app: Application, activity: Activity?, minAge: Int) {
        bind(app)
        enabled = true
        this.minAge = minAge
        badge?.setMinAge(minAge)
        (activity ?: attacher?.currentActivity())?.let { attachTo(it) }
    }

    fun stop() {
        enabled = false
        detach()
    }

    fun attachTo(activity: Activity) {
        if (!enabled) return
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val shown = badge
        if (shown != null && shown.parent === content) return apply(shown)
        detach()
        val view = AgeBadgeView(activity, minAge)
        view.setMode(prefs?.mode ?: AgeBadgeGeometry.DEFAULT_MODE)
        // The view switches its own mode on tap; the new mode is stored for the next screens.
        view.onModeToggled = { prefs?.mode = it }
        content.addView(view)
        content.addOnLayoutChangeListener(relayout)
        badge = view
        apply(view)
    }

    fun onActivityDestroyed(activity: Activity) {
        if (badge?.context === activity) detach()
    }

    fun setPosition(x: Float, y: Float) {
        prefs?.setPosition(x, y)
        badge?.let { place(it) }
    }

    fun setScale(scale: Float) {
        prefs?.scale = scale
        badge?.let { apply(it) }
    }

    fun setOpacity(alpha: Float) {
        prefs?.opacity = alpha
        badge?.let { apply(it) }
    }

    fun setMode(mode: Int) {
        prefs?.mode = mode
        badge?.setMode(mode)
    }

    fun setForceHidden(hidden: Boolean) {
        forceHidden = hidden
        badge?.let { apply(it) }
    }

    private fun detach() {
        val view = badge ?: return
        (view.parent as? ViewGroup)?.apply {
            removeOnLayoutChangeListener(relayout)
            removeView(view)
        }
        badge = null
    }

    private fun apply(view: AgeBadgeView) {
        val p = prefs ?: return
        view.alpha = p.opacity
        view.scaleX = p.scale
        view.scaleY = p.scale
        view.visibility = if (forceHidden) View.GONE else View.VISIBLE
        place(view)
    }

    /**
     * The badge sits at the top-left of the content view and is moved by translation, so that its
     * centre lands on the stored position, clamped to keep the scaled badge inside.
     */
    private fun place(view: AgeBadgeView) {
        val parent = view.parent as? View ?: return
        val p = prefs ?: return
        val w = view.layoutParams.width.toFloat()
        val h = view.layoutParams.height.toFloat()
        val (cx, cy) = AgeBadgeGeometry.centerPx(
            p.posX, p.posY, 0f, 0f, parent.width.toFloat(), parent.height.toFloat(),
            w * view.scaleX, h * view.scaleY,
        )
        view.translationX = cx - w / 2f
        view.translationY = cy - h / 2f
    }
}
