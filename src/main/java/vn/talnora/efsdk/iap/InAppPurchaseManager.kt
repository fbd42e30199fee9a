/*
 * Wraps Google Play Billing for one-time products behind one shared manager that connects its
 * BillingClient as soon as it is created. launchBillingFlow looks up the product, opens the Play
 * purchase screen and stores the activity used for the loading overlay and result dialogs.
 * Purchases reported by Play go through prepareDataForVerifyReceipt and handleVerifyReceipt to a
 * server check, and a purchase is consumed only after the server answers code 200. Results reach
 * one static OnBillingListener. A lost or failed connection is retried with a doubling delay that
 * resets after a successful setup, and each successful setup re-queries existing purchases.
 */
package vn.talnora.efsdk.iap

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic
import kotlin.math.min

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.model.request.VerifyReceiptRequest
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.model.response.VerifyReceiptResponse
import vn.talnora.efsdk.mvc.view.Loading
import vn.talnora.efsdk.network.ApiUtil
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.service.IAPService
import vn.talnora.efsdk.utils.Util

/**
 * The constructor is private, so instances come only from getInstance. The instance acts as its
 * own connection-state listener and purchase-update listener, so every Play callback lands in the
 * overrides below.
 */
class InAppPurchaseManager private constructor(application: Application) :
    BillingClientStateListener, PurchasesUpdatedListener {

    companion object {
        internal const val TAG = "InAppPurchaseManager"
        private val handler = Handler(Looper.getMainLooper())

        @Volatile
        private var sInstance: InAppPurchaseManager? = null

        @JvmStatic
        fun getInstance(application: Application): InAppPurchaseManager {
            // Double-checked locking: the unlocked read is cheap once the field is set, and
            // @Volatile makes the published instance visible to other threads. The second check
            // inside the lock stops two racing threads from building two clients. The application
            // passed after the first creation is ignored.
            return sInstance ?: synchronized(this) {
                sInstance ?: InAppPurchaseManager(application).also {
                    sInstance = it
                }
            }
        }

        /**
         * Held in the companion, so every result from every callback goes to whichever listener
         * was set last. While it is null, successes and failures are dropped silently.
         */
        internal var listener: OnBillingListener? = null
        private const val BILLING_RESPONSE_RESULT_OK = 0
    }

    private var currentActivity: Activity? = null
    /**
     * `lazy` evaluates once. The activity present at first access is bound for good, and if
     * nothing had set currentActivity by then, the value stays null and no overlay is ever shown.
     */
    internal val loading by lazy {
        currentActivity?.let { Loading<LoadItem>(it, "Thanh toán", "Đang trong quá trình thanh toán. Xin hãy đợi ...") }
    }

    enum class LoadItem {
        VERIFY
    }

    private val billingClient: BillingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * This is the delay before the next reconnect attempt. It is doubled by each retry and set
     * back to 1000 by a successful setup.
     */
    private var reconnectMilliseconds = 1000L

    init {
        billingClient.startConnection(this)
    }

    fun setOnBillingListener(callback: OnBillingListener) {
        listener = callback
    }

    fun queryPurchase() {
        // Asks for subscription-type purchases. The purchases that come back are passed on without
        // looking at the result code.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { _, purchases ->
            // check purchases.
            this.onProductAlreadyPurchased(purchases)
        }
    }

    /**
     * The current delay is used first and doubled afterwards. Retries therefore wait 1000, 2000,
     * 4000 … 512000 ms, and from the eleventh retry on they wait 900000 ms, because 1024000 is cut
     * to the 15-minute cap.
     */
    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(
            { billingClient.startConnection(this@InAppPurchaseManager) },
            reconnectMilliseconds
        )
        reconnectMilliseconds = min(reconnectMilliseconds * 2, TimeUnit.MINUTES.toMillis(15))
    }

    /**
     * Looks up a single in-app product and passes the first match to the callback. If the result
     * is OK but the list is empty, nothing is called at all. A null list is reported as code 103
     * with a localized text, or an empty text when no context is available. Any other result code
     * is forwarded unchanged.
     */
    private fun getSkuDetails(productId: String, onSuccessSkuDetails: (SkuDetails) -> Unit) {
        Log.i(TAG, "Get SKU Details ${productId}")
        val skuList: MutableList<String> = ArrayList()
        skuList.add(productId)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null) {
                    if (skuDetailsList.isNotEmpty()) {
                        onSuccessSkuDetails(skuDetailsList.first())
                    }
                } else {
                    listener?.onFailure(103, EFSDK.shared().currentContext?.getString(R.string.str_product_not_found) ?: "")
                }
            } else {
                listener?.onFailure(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    /**
     * Consuming lets the same product be bought again. onSuccess is sent from here, so it means
     * the purchase was both verified by the server and consumed.
     */
    private fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams
            .newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.consumeAsync(consumeParams) { billingResult: BillingResult, _: String ->
            val responseCode: Int = billingResult.responseCode
            val debugMessage: String = billingResult.debugMessage
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                listener?.onSuccess()
                Log.i(TAG, "ConsumePurchase Success ... ")
            } else {
                listener?.onFailure(billingResult.responseCode, billingResult.debugMessage)

                Log.e(TAG, "Billing failed: $debugMessage")
            }
        }
    }

    /**
     * An OK from launchBillingFlow only means the purchase screen opened. The purchase outcome
     * arrives later in onPurchasesUpdated.
     */
    fun launchBillingFlow(productId: String, activity: Activity) {
        // BillingFlowParams sử dụng để set dữ liệu sản phẩm (SkuDetails object) cho
        // method launchBillingFlow() sử dụng sẽ cho ra 1 kết quả trả về kiểu BillingResult
        Log.i(TAG, "Launching billing flow...")
        this.currentActivity = activity
        // The flow launches inside the async lookup callback, so a product that is not found never
        // opens the purchase screen.
        getSkuDetails(productId) { skuDetails: SkuDetails ->
            val params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            val responseCode = billingClient.launchBillingFlow(activity, params)
            if (responseCode.responseCode==BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "LaunchBillingFlow success")
            } else {
                listener?.onFailure(responseCode.responseCode, responseCode.debugMessage)
                Log.e(TAG, "Billing failed: + ${responseCode.debugMessage}")
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(TAG, "onBillingSetupFinished: $responseCode $debugMessage")

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready. You can query purchases here.
            reconnectMilliseconds = 1000L
            queryPurchase()
        } else {
            retryBillingServiceConnectionWithExponentialBackoff()
        }
    }

    /**
     * A null list is only logged, and an empty list does nothing.
     */
    private fun onProductAlreadyPurchased(purchases: List<Purchase>?) {
        purchases?.forEach { purchase ->
            // verify every purchase that is not in the purchased state
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                prepareDataForVerifyReceipt(purchase)
            }
        } ?: run {
            Log.e(TAG, "No item is purchased")
        }
    }

    override fun onBillingServiceDisconnected() {
        // Reconnect to Google Play with exponential backoff.
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    /**
     * Each purchase in an OK result goes to server verification, whatever its purchase state.
     * Every non-OK code is passed to listener.onFailure.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    for (purchase in purchases) {
                        prepareDataForVerifyReceipt(purchase)
                    }
                } else {
                    Log.d(TAG, "Null Purchase List Returned from OK response!")
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Handle an error caused by a user cancelling the purchase flow.
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase")
                listener?.onFailure(billingResult.responseCode, billingResult.debugMessage)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item")
                // Re-queries owned purchases so that one which was never consumed can be verified
                // again. Failure is still reported for this attempt.
                this@InAppPurchaseManager.queryPurchase()
                listener?.onFailure(billingResult.responseCode, billingResult.debugMessage)
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Log.e(
                    TAG,
                    "onPurchasesUpdated: Developer error means that Google Play "
                )
                listener?.onFailure(billingResult.responseCode, billingResult.debugMessage)
            }
            else -> {
                Log.d(
                    TAG,
                    "BillingResult [${billingResult.responseCode}]: ${billingResult.debugMessage}"
                )
                listener?.onFailure(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    /**
     * Builds the verification request from the purchase JSON, the stored account and the player
     * data held by EFSDK. If any required value is missing, it returns without calling the
     * listener or showing the overlay. Parse and other exceptions are logged and swallowed, so the
     * caller also gets no callback in those cases.
     */
    private fun prepareDataForVerifyReceipt(purchase: Purchase) {
        try {
            val dataPurchase = Gson().fromJson(purchase.originalJson, PurchaseData::class.java)
            val hashPurchaseTime: String = Util.hash_hmac(dataPurchase.purchaseTime.toLong())
            val accountInfo= LocalDataManager.getAccountFromList() ?: return
            val packageName = EFSDK.shared().package_name ?: return
            val appId = EFSDK.shared().appId ?: return
            val playerId = EFSDK.shared().player_id ?: return
            val playerServerId = EFSDK.shared().server_id ?: return
            // Extra parameter and player name are optional and are sent as empty strings when
            // absent.
            val extraParam = EFSDK.shared().extra_param ?: ""
            val playerName = EFSDK.shared().player_name ?:""

            handleVerifyReceipt(
                VerifyReceiptRequest(
                    token = hashPurchaseTime,
                    time =  dataPurchase.purchaseTime,
                    username = accountInfo.userName,
                    receipt_data = purchase.originalJson,
                    product_identifier = dataPurchase.productId,
                    app_id = appId,
                    package_identifier = packageName,
                    player_id = playerId,
                    server_id = playerServerId,
                    extra_param = extraParam,
                    player_name = playerName
                ), purchase
            )

        } catch (ex: Exception) {
            Log.i("ERROR", ex.stackTraceToString())
        }
    }

    private fun handleVerifyReceipt(
        verifyReceiptRequest: VerifyReceiptRequest,
        purchase: Purchase
    ) {
        // The overlay is shown before the request, and every response branch removes it before a
        // dialog is shown.
        loading?.add(LoadItem.VERIFY)

        Network(ApiUtil.Endpoint.AUTH.baseUrl, null).create(IAPService::class.java)
            .verifyReceipt(verifyReceiptRequest)
            .enqueue(object : Callback<VerifyReceiptResponse> {
                override fun onResponse(
                    call: Call<VerifyReceiptResponse>,
                    response: Response<VerifyReceiptResponse>
                ) {
                    // Both checks must pass: any 2xx that is not exactly 200 falls into the
                    // error-body branch.
                    if (response.isSuccessful && response.code() == 200) {
                        val result = try {
                            response.body() as VerifyReceiptResponse
                        } catch (e: TypeCastException) {
                            e.printStackTrace()
                            throw IllegalStateException("response isSuccessful but (response.Body() is null and T is NotNull)\nĐặc tả kiểu chung cho CommonCallback phải là Nullable, nhưng nó có thể là Not Null trong code")
                        }
                        response.headers()["Authorization"]
                        loading?.remove(LoadItem.VERIFY)
                        // A server code of 200 is what triggers consumption. The success dialog
                        // appears at once, while onSuccess comes later from the consume callback.
                        if (result.code == 200) {
                            this@InAppPurchaseManager.consumePurchase(purchase)
                            showPaymentResultDialog("Thanh toán thành công!")
                        } else {
                            showPaymentResultDialog("Thanh toán thất bại!\n${result.message}")
                            listener?.onFailure(result.code, result.message)
                        }
                    } else {
                        // The error body is turned into a BaseAuthResponse, and its code and
                        // message are passed to the listener.
                        val err: BaseAuthResponse = ApiUtil.createErrorObj(response.errorBody())
                        loading?.remove(LoadItem.VERIFY)
                        Log.e(TAG, err.message)
                        showPaymentResultDialog("Thanh toán thất bại!\n${err.message}")
                        listener?.onFailure(err.code, err.message)
                    }
                }

                // A throwable may be absent, so a null message is handed to createCommonError.
                override fun onFailure(call: Call<VerifyReceiptResponse>, t: Throwable?) {
                    val err: BaseAuthResponse = ApiUtil.createCommonError(t?.message)
                    loading?.remove(LoadItem.VERIFY)
                    Log.e(TAG, err.message)
                    showPaymentResultDialog("Thanh toán thất bại!\n${err.message}")
                    listener?.onFailure(err.code, err.message)
                }
            })
    }

    /**
     * Nothing is shown until launchBillingFlow has stored an activity. runOnUiThread puts the
     * dialog on the main thread whichever thread calls this, and the title is the app's label.
     */
    internal fun showPaymentResultDialog(message: String) {
        currentActivity?.run {
            runOnUiThread {
                AlertDialog.Builder(this)
                    .setMessage(message).setTitle(
                        this.applicationInfo.loadLabel(packageManager).toString()
                    )
                    .setPositiveButton("OK", null)
                    .show()
            }

        } ?: return
    }

    /**
     * onFailure codes come from three sources: a Play Billing response code, 103 for a missing
     * product list, or a code from the verification server.
     */
    interface OnBillingListener {
        fun onSuccess()
        fun onFailure(code: Int, message: String)
    }

}
