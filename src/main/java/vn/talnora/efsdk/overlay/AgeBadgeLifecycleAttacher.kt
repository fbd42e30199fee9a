/*
 * Keeps a weak reference to the most recently resumed Activity and hands that Activity to the
 * overlay manager on each resume, so the badge follows the screen in front. A destroy is reported
 * to the manager before the reference is cleared.
 */
package vn.talnora.efsdk.overlay

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Track host Activity (onResumed) → attach overlay vào Activity đó; báo
 * overlay manager khi Activity bị destroy.
 */
internal class AgeBadgeLifecycleAttacher : Application.ActivityLifecycleCallbacks {
    private var current: WeakReference<Activity>? = null

    fun currentActivity(): Activity? = current?.get()

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        AgeBadgeOverlayManager.attachTo(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        AgeBadgeOverlayManager.onActivityDestroyed(activity)
        // Clears only on an identity match, so an older Activity destroyed after a newer one
        // resumed does not drop the newer reference.
        if (current?.get() === activity) current = null
    }

    /**
     * Pausing leaves the overlay attached, and the next resume attaches again.
     */
    override fun onActivityPaused(activity: Activity) {
        // không detach ở pause.
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
