package vn.talnora.efsdk.mvc.model.response

/**
 * Also the shape of every error body: data.errors names the rejected fields.
 */
data class BaseAuthResponse(
    val code: Int,
    val message: String,
    val data: Data?
) {
    data class Data(
        val errors: List<ErrorItem>?
    )

    data class ErrorItem(
        val field: String,
        val message: String
    )
}
