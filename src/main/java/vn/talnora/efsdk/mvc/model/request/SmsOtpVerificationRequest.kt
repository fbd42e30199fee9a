package vn.talnora.efsdk.mvc.model.request

/**
 * code is the one-time code the user received after sending the SMS text.
 */
data class SmsOtpVerificationRequest (
    val code: String
): BaseRequest()
