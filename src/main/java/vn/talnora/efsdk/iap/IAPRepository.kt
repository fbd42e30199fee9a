package vn.talnora.efsdk.iap

import android.app.Activity

class IAPRepository(private val inAppPurchaseManager: InAppPurchaseManager) {

    /**
     * The result reaches the listener set on the InAppPurchaseManager.
     */
    fun purchaseProduct(productId: String, activity: Activity) {
        inAppPurchaseManager.launchBillingFlow(productId, activity)
    }
}
