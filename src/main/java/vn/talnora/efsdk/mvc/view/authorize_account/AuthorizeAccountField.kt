package vn.talnora.efsdk.mvc.view.authorize_account

/**
 * Field names as the server writes them in data.errors[].field.
 */
enum class AuthorizeAccountField(val field: String) {
    Identity("identity_number")
}
