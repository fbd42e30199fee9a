/*
 * Tests token refresh during the gate's requests. When the backend rejects an expired token, the
 * SDK gets a new token and retries the call. A server error on refresh keeps the stored account,
 * and a rejected refresh drops it. stepUntil advances the main looper one task at a time, so a
 * test can expire the token between two requests.
 */
package vn.talnora.efsdk.profile

import android.os.Looper
import android.view.View
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Response
import vn.talnora.efsdk.R
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.SessionRefreshCallback
import vn.talnora.efsdk.network.service.AuthService

@RunWith(RobolectricTestRunner::class)
class SessionRefreshTest : ProfileTestSupport() {
    /**
     * Null once no account is stored. rejectedRefreshDropsTheStoredAccount waits for that.
     */
    private fun jwt() = LocalDataManager.getAccountFromList()?.getJwt()

    /** Runs main-looper tasks one at a time, holding the stand-in between them, until [answered]; then [then] while held. */
    private fun stepUntil(answered: () -> Boolean, then: () -> Unit) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Fails the test after 10 seconds without an answer.
            check(System.currentTimeMillis() < end) { "timed out" }
            synchronized(backend) {
                // The check and then() run under the same lock, so no backend work that locks
                // backend can slip in between seeing the answer and acting on it.
                if (answered()) return then()
                shadowOf(Looper.getMainLooper()).runOneTask()
            }
            Thread.sleep(5)
        }
    }

    @Test
    fun staleTokenIsRefreshedOnceAndTheCallRetried() {
        val activity = setUp("force")
        logIn(activity)
        val form = ShadowDialog.getLatestDialog()
        val first = jwt()
        // update_profile with a stale token; then, once it is answered, sms/content with a stale one
        backend.expireTokens("player01")
        submitProfile(form, "0912345678", "15032000", awaitNext = false)
        var second: String? = null
        // Once update_profile has saved the phone, the new token is kept as second and expired
        // again. The request for the SMS content must then refresh as well.
        stepUntil({ backend.user("player01")!!.phoneNumber != null }) { second = jwt(); backend.expireTokens("player01") }
        idleUntil { ShadowDialog.getLatestDialog() !== form }
        // Every expiry led to a new token: first differs from second, and second from the token
        // held afterwards.
        assertNotEquals(first, second)
        assertNotEquals(second, jwt())
        val otp = ShadowDialog.getLatestDialog()
        assertTrue(otp.textOf(R.id.tv_sms_syntax).startsWith("EFSDK XN "))

        val third = jwt()
        otp.type(R.id.ef_otp, backend.smsGateway.send("0912345678", otp.textOf(R.id.tv_sms_syntax))!!)
        backend.expireTokens("player01")
        otp.click(R.id.btn_otp_verify)
        idleUntil { entered.isNotEmpty() }
        // The verify call also refreshed its expired token and then succeeded.
        assertNotEquals(third, jwt())
        assertTrue(backend.user("player01")!!.phoneVerified)
    }

    @Test
    fun serverErrorOnRefreshKeepsTheStoredAccount() {
        signIn("player02")
        val refresh = Network(backend.baseUrl, jwt()).create(AuthService::class.java).refreshToken()
        // A 503 is fed straight into the callback with no request made. This server error must not
        // count as a rejected token.
        SessionRefreshCallback().onResponse(refresh, Response.error(503, ResponseBody.create(null, "")))
        assertEquals("player02", LocalDataManager.getAccountFromList()?.userName)
    }

    @Test
    fun rejectedRefreshDropsTheStoredAccount() {
        val activity = setUp("force")
        logIn(activity)
        val form = ShadowDialog.getLatestDialog()
        // Revoked tokens make the refresh fail. The test expects the account to be dropped, the
        // form to stay up with confirm enabled, and no phone to be saved.
        backend.revokeTokens("player01")
        submitProfile(form, "0912345678", "15032000", awaitNext = false)
        idleUntil { jwt() == null }
        settle()
        assertTrue(form.isShowing)
        assertTrue(form.findViewById<View>(R.id.btn_pc_confirm).isEnabled)
        assertNull(backend.user("player01")!!.phoneNumber)
        assertTrue(entered.isEmpty())
    }
}
