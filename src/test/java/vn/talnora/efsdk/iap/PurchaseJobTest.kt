package vn.talnora.efsdk.iap

import android.app.Activity
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStandIn.Receipt
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.SdkTestSupport
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.view.login.LoginFragment

@RunWith(RobolectricTestRunner::class)
class PurchaseJobTest : SdkTestSupport() {

    /**
     * Each entry is either "paid" or "code message"; tests assert its size and contents, so order
     * matters.
     */
    private val answers = mutableListOf<String>()

    /**
     * Without a player name the deprecated overload is used; both send the same product, ids and
     * callbacks.
     */
    private fun buy(activity: Activity, playerName: String? = null) = if (playerName == null)
        @Suppress("DEPRECATION") EFSDK.purchase(activity, "gem_100", "p1", "s1", "x1", { answers += "paid" }) { code, message -> answers += "$code $message" }
    else EFSDK.purchase(activity, "gem_100", "p1", "s1", "x1", playerName, { answers += "paid" }) { code, message -> answers += "$code $message" }

    /** A new player taps "play now" on the SDK's login form. */
    private fun playNow(activity: Activity): String {
        EFSDK.showLogin(activity, null)
        idleUntil { shownFragment<LoginFragment>(activity, "LoginFragment") != null }
        shownFragment<LoginFragment>(activity, "LoginFragment")!!.dialog!!.findViewById<android.view.View>(R.id.btn_play_now).performClick()
        idleUntil { LocalDataManager.getAccountFromList() != null }
        return LocalDataManager.getAccountFromList()!!.userName
    }

    /**
     * Hands a purchase straight to the manager as if the billing client had reported it with
     * response code OK.
     */
    private fun billingReports(purchaseJson: String) = EFSDK.shared().appContainer!!.inAppPurchaseManager.onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), mutableListOf(Purchase(purchaseJson, "signature")))

    private fun shownMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun purchaseGetsBillingsAnswerOnlyAfterConfigure() {
        val activity = gameActivity()
        // With no container, purchase produces no answer, as the empty list after settle shows.
        EFSDK.shared().appContainer = null
        buy(activity, "Hero")
        settle()
        assertEquals(emptyList<String>(), answers)

        configure(activity)
        buy(activity, "Hero")
        idleUntil { answers.size == 1 }
        buy(activity)
        idleUntil { answers.size == 2 }
        assertEquals(List(2) { "${BillingResponseCode.SERVICE_DISCONNECTED} Service connection is disconnected." }, answers)
        // Querying purchases adds no answer and sends no receipt to the backend.
        EFSDK.queryPurchase()
        settle()
        assertEquals(2, answers.size)
        assertTrue(backend.receipts.isEmpty())
    }

    @Test
    fun reportedPurchaseIsVerifiedThenConsumedOrRefused() {
        val activity = gameActivity()
        configure(activity)
        val username = playNow(activity)
        buy(activity, "Hero")
        idleUntil { answers.size == 1 }
        // A complete receipt with a purchase token; the repeat report below is refused because
        // this token was already used.
        val receipt = """{"orderId":"GPA.1","packageName":"vn.talnora.efsdk","productId":"gem_100","purchaseTime":1700000000000,"purchaseState":0,"purchaseToken":"token-1"}"""

        billingReports(receipt)
        idleUntil { answers.size == 2 }
        // The backend receives the logged-in username plus the product, token, the p1/s1/x1 values
        // and the player name given to purchase.
        assertEquals(listOf(Receipt(username, "gem_100", "token-1", "p1", "s1", "x1", "Hero")), backend.receipts)
        // The callback still carries the disconnected code even though the dialog reports success.
        assertEquals("${BillingResponseCode.SERVICE_DISCONNECTED} Service connection is disconnected.", answers[1])
        assertEquals("Thanh toán thành công!", shownMessage())

        billingReports(receipt)
        idleUntil { answers.size == 3 }
        assertEquals("409 Hoá đơn đã được sử dụng", answers[2])
        assertEquals("Thanh toán thất bại!\nHoá đơn đã được sử dụng", shownMessage())

        // Without a token the backend answers 400 and records nothing new; "paid" never arrives,
        // since every answer here is an error.
        billingReports("""{"productId":"gem_100","purchaseTime":1700000000001}""")
        idleUntil { answers.size == 4 }
        assertEquals("400 Hoá đơn không hợp lệ", answers[3])
        assertEquals(1, backend.receipts.size)
        assertFalse("paid" in answers)
    }
}
