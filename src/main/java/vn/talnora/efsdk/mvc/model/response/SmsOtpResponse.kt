/*
 * Reply to checking the SMS one-time code: only a status code and a message.
 */
package vn.talnora.efsdk.mvc.model.response

data class SmsOtpResponse(
    val code: Int,
    val message: String
)
