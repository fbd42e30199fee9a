/*
 * Password-reset body: the account email, plus BaseRequest's fields.
 */
package vn.talnora.efsdk.mvc.model.request

data class ForgotPasswordRequest (
    val email: String
): BaseRequest()
