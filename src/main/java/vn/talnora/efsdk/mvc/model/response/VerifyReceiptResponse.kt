package vn.talnora.efsdk.mvc.model.response

/**
 * code is the server's verdict on the receipt; 200 means accepted.
 */
data class VerifyReceiptResponse(
    val code: Int,
    val message: String
)
