package vn.talnora.efsdk.auth

import android.content.ContextWrapper
import android.content.DialogInterface
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.BackendStandIn
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.SdkTestSupport
import vn.talnora.efsdk.designsystem.Brand
import vn.talnora.efsdk.designsystem.EfThemeManager

@RunWith(RobolectricTestRunner::class)
class ConfigureJobTest : SdkTestSupport() {

    private fun retryDialogAfter(previous: android.app.AlertDialog?): android.app.AlertDialog {
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun failedFetchGivesAPlainContextTheErrorAndAnotherConfigureSucceeds() {
        val app = RuntimeEnvironment.getApplication()
        val unknownGame = object : ContextWrapper(app) { override fun getPackageName() = "com.example.unknown" }
        val (ok, err) = configure(unknownGame)
        assertFalse(ok)
        assertTrue(err.toString(), err!!.message!!.contains("404"))
        assertFalse(EFSDK.isReady)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        backend.setConfig("com.example.unknown", backend.config("vn.talnora.efsdk")!!)
        assertEquals(true to null, configure(unknownGame))
        assertTrue(EFSDK.isReady)
        assertEquals("efsdk-app-1001", EFSDK.shared().adnxAppId)
    }

    @Test
    fun failedFetchOnAnActivityShowsTheRetryDialogUntilTheBackendAnswers() {
        val url = backend.baseUrl
        backend.stop()
        var result: Pair<Boolean, Throwable?>? = null
        EFSDK.configure(gameActivity(), null, url) { ok, err -> result = ok to err }
        val first = retryDialogAfter(null)

        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val second = retryDialogAfter(first)
        assertFalse(first.isShowing)
        assertNull(result)
        assertFalse(EFSDK.isReady)

        val app = RuntimeEnvironment.getApplication()
        backend = BackendStandIn(URI(url).port, app.getString(R.string.API_SECRET), app.getString(R.string.API_PUBLIC)).start()
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { result != null }
        assertEquals(true to null, result)
        assertTrue(EFSDK.isReady)
        assertEquals("http://127.0.0.1:8765/privacy", EFSDK.shared().privacyUrl)
    }

    @Suppress("DEPRECATION")
    @Test
    fun deprecatedSyncConfigureSetsItsFieldsAndBrandWithoutFetching() {
        val app = RuntimeEnvironment.getApplication()
        EFSDK.configure(7, "com.example.game", app, null, "vn.efun.game", "https://api.efun.example/")
        with(EFSDK.shared()) {
            assertEquals(7, appId)
            assertEquals("com.example.game", package_name)
            assertEquals("vn.efun.game", efPackageName)
            assertEquals("https://api.efun.example/", endpointURL)
        }
        assertEquals(Brand.EFUN, EfThemeManager.currentBrand)
        assertFalse(EFSDK.isReady)

        EFSDK.configure(8, "com.example.game", app, null, null)
        assertEquals(app.getString(R.string.BASE_URL), EFSDK.shared().endpointURL)
        assertEquals(Brand.ADNX, EfThemeManager.currentBrand)
        assertEquals(8, EFSDK.shared().appId)
    }
}
