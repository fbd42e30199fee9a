/*
 * Checks the age badge overlay that configure attaches to the resumed activity's content view. Its
 * text reflects min_age from the config, and its place comes from stored fractions of the parent's
 * size. Tapping it toggles mini mode, and each setter clamps its argument and stores it in the
 * "exa_age_badge" preferences. When another activity resumes, the badge moves there in the same
 * mode. A config with enable_18plus false removes it from existing and new activities.
 */
package vn.talnora.efsdk.overlay

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.GameActivity
import vn.talnora.efsdk.SdkTestSupport
import vn.talnora.efsdk.network.RemoteConfigManager

@RunWith(RobolectricTestRunner::class)
class AgeBadgeJobTest : SdkTestSupport() {

    @Before
    fun unbindEarlierApplication() {
        // A process has one Application, each Robolectric test its own: drop the binding to an earlier test's.
        for (name in listOf("attacher", "prefs", "badge")) {
            // These names must match the manager's private static fields exactly, or
            // getDeclaredField throws and every test fails in setup.
            AgeBadgeOverlayManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("exa_age_badge", 0)

    /**
     * Searches only direct children of android.R.id.content, returning the first AgeBadgeView or
     * null.
     */
    private fun badgeOn(activity: Activity): AgeBadgeView? = activity.findViewById<ViewGroup>(android.R.id.content)
        .let { content -> (0 until content.childCount).map(content::getChildAt) }.filterIsInstance<AgeBadgeView>().firstOrNull()

    /**
     * Collects the text of every TextView under the view, depth first.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    /**
     * The badge is placed by translation inside its parent, so its right edge is translationX plus
     * the layout width, with scale not counted.
     */
    private val AgeBadgeView.rightEdge get() = translationX + layoutParams.width
    private val AgeBadgeView.box get() = parent as View

    @Test
    fun badgeShowsFollowsTheResumedActivityAndTogglesOnTap() {
        // Editing the backend's config before configure makes the badge read 16 instead of the
        // default age.
        backend.config("vn.talnora.efsdk")!!.addProperty("min_age", 16)
        val first = gameActivity()
        configure(first)
        settle(50)
        val badge = badgeOn(first)!!
        assertEquals(listOf("16+", "Dành cho người chơi từ 16 tuổi trở lên"), texts(badge).filter { "16" in it })
        // Default place (0.90, 0.12): clamped against the right edge, centred at 12 % of the height.
        assertEquals(badge.box.width.toFloat(), badge.rightEdge, 0.5f)
        assertEquals(0.12f * badge.box.height, badge.translationY + badge.layoutParams.height / 2f, 0.5f)

        badge.performClick()
        settle(50)
        assertEquals(AgeBadgeGeometry.MODE_MINI, badge.getMode())
        assertEquals(AgeBadgeGeometry.MODE_MINI, prefs.getInt("mode", -1))
        // Placed again at its new size: the small badge fits with its centre at 90 % of the width.
        assertEquals(0.9f * badge.box.width, badge.translationX + badge.layoutParams.width / 2f, 0.5f)

        // Building and resuming a second activity takes the badge from the first and keeps the
        // mini mode.
        val second = Robolectric.buildActivity(GameActivity::class.java).setup()
        settle(50)
        assertNull(badgeOn(first))
        val moved = badgeOn(second.get())!!
        assertEquals(AgeBadgeGeometry.MODE_MINI, moved.getMode())
        second.pause().stop().destroy()
        // Destroying the activity detaches the badge from any parent.
        assertNull(moved.parent)
    }

    @Test
    fun settingsAreClampedKeptAndStoppedByTheConfig() {
        val activity = gameActivity()
        configure(activity)
        settle(50)
        val badge = badgeOn(activity)!!

        // Position fractions are clamped to 0..1 before storing. x 2 becomes 1, so the right edge
        // meets the parent's width, and y -1 becomes 0, so the top sits at 0.
        EFSDK.setAgeBadgePosition(2f, -1f)
        assertEquals(1f, prefs.getFloat("pos_x", -1f))
        assertEquals(0f, prefs.getFloat("pos_y", -1f))
        assertEquals(badge.box.width.toFloat(), badge.rightEdge, 0.5f)
        assertEquals(0f, badge.translationY, 0.5f)

        // Scaled wider than the screen, the badge is centred.
        EFSDK.setAgeBadgeScale(5f)
        // Scale is clamped both ways, checked here on scaleX at the top and scaleY at the bottom.
        assertEquals(AgeBadgeGeometry.SCALE_MAX, badge.scaleX)
        assertEquals(AgeBadgeGeometry.SCALE_MAX, prefs.getFloat("scale", -1f))
        assertEquals(badge.box.width / 2f, badge.translationX + badge.layoutParams.width / 2f, 0.5f)
        EFSDK.setAgeBadgeScale(0.1f)
        assertEquals(AgeBadgeGeometry.SCALE_MIN, badge.scaleY)

        // Opacity clamps at 0, setting both alpha and the stored value.
        EFSDK.setAgeBadgeOpacity(-1f)
        assertEquals(0f, badge.alpha)
        assertEquals(0f, prefs.getFloat("opacity", -1f))

        EFSDK.setAgeBadgeMode(AgeBadgeGeometry.MODE_MINI)
        assertEquals(AgeBadgeGeometry.MODE_MINI, badge.getMode())
        // An unknown mode such as 7 falls back to MODE_FULL and is stored that way.
        EFSDK.setAgeBadgeMode(7)
        assertEquals(AgeBadgeGeometry.MODE_FULL, badge.getMode())
        assertEquals(AgeBadgeGeometry.MODE_FULL, prefs.getInt("mode", -1))

        // Force-hidden toggles visibility between GONE and VISIBLE while the badge stays attached.
        EFSDK.setAgeBadgeForceHidden(true)
        assertEquals(View.GONE, badge.visibility)
        EFSDK.setAgeBadgeForceHidden(false)
        assertEquals(View.VISIBLE, badge.visibility)

        // A config with enable_18plus false stops the badge.
        RemoteConfigManager.reset()
        backend.config("vn.talnora.efsdk")!!.addProperty("enable_18plus", false)
        configure(activity)
        assertNull(badgeOn(activity))
        assertNull(badgeOn(gameActivity()))
    }
}
