/*
 * Password change reply. data reuses BaseAuthResponse's list of field errors.
 */
package vn.talnora.efsdk.mvc.model.response

data class UpdatePasswordResponse(
    val code: Int,
    val message: String,
    val data: BaseAuthResponse.Data?
)
