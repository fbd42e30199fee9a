/*
 * Tests EFSDKUnityBridge, the static calls a Unity game makes for configure, login, profile
 * update, purchase, event logging, age-badge settings and logout. Most of these report back
 * through a callback. The bridge takes its Activity from UnityPlayer.currentActivity, which tests
 * set and leaveUnity clears. When Unity's class cannot load, it uses EFSDK's currentContext if
 * that is an Activity. bridgeWithoutUnity loads a separate copy of the bridge class that cannot
 * see com.unity3d classes, so that fallback runs.
 */
package vn.talnora.efsdk.unity

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.SdkTestSupport
import vn.talnora.efsdk.designsystem.EfInputField
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.view.dialog.DialogProfileCompletion
import vn.talnora.efsdk.overlay.AgeBadgeGeometry
import vn.talnora.efsdk.overlay.AgeBadgeView

@RunWith(RobolectricTestRunner::class)
class UnityBridgeJobTest : SdkTestSupport() {

    @After
    fun leaveUnity() {
        // Clears the static Activity so no later test sees this one's.
        UnityPlayer.currentActivity = null
    }

    /** EFSDKUnityBridge loaded where Unity's player class is absent, as in a game built without Unity. */
    private fun bridgeWithoutUnity(): Class<*> {
        val parent = EFSDKUnityBridge::class.java.classLoader!!
        val bridge = EFSDKUnityBridge::class.java.name
        // Names under com.unity3d. throw ClassNotFoundException. Classes whose names start with
        // the bridge's name, including nested ones, are defined here from the parent's bytes, so
        // their Unity references resolve through this loader and fail. Every other class comes
        // from the parent, so EFSDK and ConfigListener are shared with the test.
        return object : ClassLoader(parent) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = when {
                name.startsWith("com.unity3d.") -> throw ClassNotFoundException(name)
                // Taking the lock and checking findLoadedClass first means each class is defined
                // once per loader; defining it twice would throw LinkageError.
                name.startsWith(bridge) -> synchronized(getClassLoadingLock(name)) {
                    findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!.readBytes()
                        .let { defineClass(name, it, 0, it.size) }
                }
                else -> super.loadClass(name, resolve)
            }
        }.loadClass(bridge)
    }

    @Test
    fun bridgeRunsTheSdkAsUnityCallsIt() {
        backend.config("vn.talnora.efsdk")!!.addProperty("verification_mode", "off")
        val activity = gameActivity()
        UnityPlayer.currentActivity = activity
        var configured: Pair<Boolean, String?>? = null
        EFSDKUnityBridge.configureSDK(backend.baseUrl) { ok, err -> configured = ok to err }
        idleUntil { configured != null }
        // A successful configure answers true with a null error and leaves the bridge ready.
        assertEquals(true to null, configured)
        assertTrue(EFSDKUnityBridge.isReady())

        // Stored account and credential: showLogin logs in silently and hands Unity the raw token.
        val account = signIn("unity001")
        var login: List<Any>? = null
        EFSDKUnityBridge.showLogin { userId, token, isPlayNow, _ -> login = listOf(userId, token, isPlayNow) }
        idleUntil { login != null }
        val stored = LocalDataManager.getAccountFromList()!!
        // Unity gets the user id as a string, the raw token without the Bearer prefix that getJwt
        // adds, and 0 for isPlayNow.
        assertEquals(listOf(backend.user("unity001")!!.id.toString(), stored.rawJwt, 0), login)
        assertEquals("Bearer ${stored.rawJwt}", stored.getJwt())

        var updated = false
        EFSDKUnityBridge.showUpdateProfile { updated = true }
        val dialog = ShadowDialog.getLatestDialog() as DialogProfileCompletion
        dialog.findViewById<EfInputField>(R.id.ef_pc_phone).text = "0912345678"
        // The bridge's profile form accepts the date with slashes as day/month/year, saved as
        // 1990-02-01.
        dialog.findViewById<EfInputField>(R.id.ef_pc_dob).text = "01/02/1990"
        dialog.findViewById<View>(R.id.btn_pc_confirm).performClick()
        idleUntil { updated }
        assertEquals("1990-02-01", backend.user("unity001")!!.dateOfBirth)

        EFSDKUnityBridge.purchase("vn.talnora.efsdkapp.1", "p1", "s1", "x1", "Hero")
        // purchase copies player, server, extra and name into EFSDK.shared(). The deprecated
        // overload has no name, so player_name does not keep Hero.
        assertEquals(listOf("p1", "s1", "x1", "Hero"), EFSDK.shared().run { listOf(player_id, server_id, extra_param, player_name) })
        @Suppress("DEPRECATION")
        EFSDKUnityBridge.purchase("vn.talnora.efsdkapp.1", "p2", "s2", "x2")
        assertEquals(listOf("p2", ""), EFSDK.shared().run { listOf(player_id, player_name) })

        // Event logging is only checked not to throw.
        EFSDKUnityBridge.logEvent0("unity_e0")
        EFSDKUnityBridge.logEvent1("unity_e1", "k1", "v1")
        EFSDKUnityBridge.logEvent2("unity_e2", "k1", "v1", "k2", "v2")
        EFSDKUnityBridge.logEvent3("unity_e3", "k1", "v1", "k2", "v2", "k3", "v3")

        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // single() fails unless exactly one AgeBadgeView is a direct child of the content view.
        val badge = (0 until content.childCount).map(content::getChildAt).filterIsInstance<AgeBadgeView>().single()
        EFSDKUnityBridge.setAgeBadgeScale(1.5f)
        EFSDKUnityBridge.setAgeBadgeOpacity(0.5f)
        EFSDKUnityBridge.setAgeBadgeMode(AgeBadgeGeometry.MODE_MINI)
        EFSDKUnityBridge.setAgeBadgePosition(0.5f, 0.5f)
        assertEquals(listOf(1.5f, 0.5f), listOf(badge.scaleX, badge.alpha))
        assertEquals(AgeBadgeGeometry.MODE_MINI, badge.getMode())
        // Position (0.5, 0.5) centres the badge vertically: translationY plus half its height
        // equals half the content height, within 0.5 px.
        assertEquals(content.height / 2f, badge.translationY + badge.layoutParams.height / 2f, 0.5f)
        EFSDKUnityBridge.setAgeBadgeForceHidden(true)
        assertEquals(View.GONE, badge.visibility)
        EFSDKUnityBridge.setAgeBadgeForceHidden(false)

        var loggedOut = 0
        // logout asks for confirmation, and its callback runs once on the positive button.
        // silentLogout shows no dialog, and its callback has run by the time it returns.
        EFSDKUnityBridge.logout { loggedOut++ }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(50)
        assertEquals(1, loggedOut)
        assertNull(LocalDataManager.getAccountFromList())
        // Restores the account so silentLogout has a login to end.
        LocalDataManager.addAccountToList(account)
        EFSDKUnityBridge.silentLogout { loggedOut++ }
        assertEquals(2, loggedOut)
    }

    @Test
    fun bridgeWithoutAnActivityAndWithoutUnity() {
        val activity = gameActivity()
        EFSDK.shared().currentContext = activity
        signIn("unity002")
        var result: Pair<Boolean, String?>? = null
        val listener = ConfigListener { ok, err -> result = ok to err }

        // Unity present but with no Activity: no fallback, nothing runs.
        EFSDKUnityBridge.configureSDK(backend.baseUrl, listener)
        // With Unity loadable but no current Activity, configure fails at once with no_activity.
        // showLogin and silentLogout never call back and leave the account stored.
        assertEquals(false to "no_activity", result)
        EFSDKUnityBridge.showLogin { _, _, _, _ -> fail() }
        EFSDKUnityBridge.silentLogout { fail() }
        assertNotNull(LocalDataManager.getAccountFromList())

        // Without Unity's class the SDK's context is used, when it is an Activity.
        val configureSDK = bridgeWithoutUnity().getMethod("configureSDK", String::class.java, ConfigListener::class.java)
        EFSDK.shared().currentContext = RuntimeEnvironment.getApplication()
        result = null
        configureSDK.invoke(null, backend.baseUrl, listener)
        // The application context is not an Activity, so the fallback also answers no_activity.
        assertEquals(false to "no_activity", result)
        EFSDK.shared().currentContext = activity
        result = null
        configureSDK.invoke(null, backend.baseUrl, listener)
        idleUntil { result != null }
        assertEquals(true to null, result)
    }
}
