/*
 * Password-change body: email, the new password and its repeat, plus BaseRequest's fields.
 */
package vn.talnora.efsdk.mvc.model.request

data class UpdatePasswordRequest (
    val email: String,
    val password: String,
    val password_confirmation: String
): BaseRequest()
