/*
 * Wraps SdkConfigData with a status code and message, all nullable.
 */
package vn.talnora.efsdk.mvc.model.response

data class SdkConfigResponse(
    val code: Int?,
    val message: String?,
    val data: SdkConfigData?
)
