package vn.talnora.efsdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.talnora.efsdk.designsystem.EfThemeManager
import vn.talnora.efsdk.network.RemoteConfigManager
import vn.talnora.efsdk.utils.gate.RegisterForm

@RunWith(RobolectricTestRunner::class)
class ConfigureTest : SdkTestSupport() {

    @Test
    fun configureAppliesTheStandInConfig() {
        val (ok, err) = configure()
        assertTrue(err?.toString(), ok)
        assertTrue(EFSDK.isReady)
        assertEquals(1001, EFSDK.shared().appId)
        assertEquals("efsdk-app-1001", EFSDK.shared().adnxAppId)
        assertEquals("http://127.0.0.1:8765/privacy", EFSDK.shared().privacyUrl)
        assertEquals(RegisterForm.FULL, RemoteConfigManager.resolved!!.registerForm)
        assertEquals(0xFF1565C0.toInt(), EfThemeManager.current.colors.primary)
    }
}
