/*
 * Identity check body: identity number and full name, plus BaseRequest's fields.
 */
package vn.talnora.efsdk.mvc.model.request

data class AuthorizeAccountRequest (
    val identity_number: String,
    val full_name: String
): BaseRequest()
