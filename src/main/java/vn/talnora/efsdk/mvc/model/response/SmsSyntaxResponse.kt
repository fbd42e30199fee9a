package vn.talnora.efsdk.mvc.model.response

/**
 * message is the SMS text the user has to send to get the one-time code.
 */
data class SmsSyntaxResponse(
    val code: Int,
    val message: String
)
