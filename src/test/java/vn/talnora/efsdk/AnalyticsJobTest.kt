package vn.talnora.efsdk

import android.view.View
import com.facebook.FacebookSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.view.login.LoginFragment

@RunWith(RobolectricTestRunner::class)
class AnalyticsJobTest : SdkTestSupport() {

    @Test
    fun configureStartsAnalyticsThatTakeTheGameAndScreenEvents() {
        EFSDK.shared().device_uid = null
        EFSDK.shared().mFirebaseAnalytics = null
        EFSDK.shared().logger = null
        val activity = gameActivity()
        assertTrue(configure(activity).first)
        assertNotNull(EFSDK.shared().mFirebaseAnalytics)
        assertNotNull(EFSDK.shared().logger)
        assertTrue(FacebookSdk.isInitialized())
        assertTrue(EFSDK.shared().device_uid!!.matches(Regex("[0-9a-f]{64}")))

        EFSDK.logEvent0("tutorial_done")
        EFSDK.logEvent1("level_up", "level", "2")
        EFSDK.logEvent2("spend", "item", "sword", "price", "10")
        EFSDK.logEvent3("quest", "id", "q1", "step", "3", "result", "won")
        EFSDK.logEvent_CharacterCreated("r1", "Hero")
        EFSDK.logEvent_CharacterLoggedIn("a1", "r1", "Hero")
        EFSDK.setGameServer("s1")

        // Play now logs the login screen's events and sets Firebase's user id; logout clears it.
        EFSDK.showLogin(activity, null)
        idleUntil { shownFragment<LoginFragment>(activity, "LoginFragment") != null }
        shownFragment<LoginFragment>(activity, "LoginFragment")!!.dialog!!.findViewById<View>(R.id.btn_play_now).performClick()
        idleUntil { LocalDataManager.getAccountFromList() != null }
        var loggedOut = false
        EFSDK.silentLogout(activity, object : LogoutSuccessListener { override fun onLogoutSuccess() { loggedOut = true } })
        assertTrue(loggedOut)
        assertNull(LocalDataManager.getAccountFromList())
        assertEquals(false, EFSDK.isGuestAccount())
    }
}
