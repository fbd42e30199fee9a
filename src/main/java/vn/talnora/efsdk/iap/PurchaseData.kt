package vn.talnora.efsdk.iap

/**
 * The fields read from Purchase.originalJson. Gson reads the numeric purchaseTime as its text.
 */
data class PurchaseData(
    val purchaseTime: String,
    val productId: String
)
