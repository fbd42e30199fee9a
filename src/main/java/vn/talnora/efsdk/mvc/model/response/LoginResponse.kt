/*
 * Holds a login reply: a status code and message wrapping the session token, its lifetime, the
 * user's identity and phone verification details.
 */
package vn.talnora.efsdk.mvc.model.response

data class LoginResponse(
    val code: Int,
    val message: String,
    val data: DataLogin
) {
    data class DataLogin(
        val token_type: String,
        val expires_in: Int,
        val access_token: String,
        val user_id: Int,
        val created_at: String,
        val updated_at: String,
        val is_play_now: Int,
        val username: String?,
        val phone_verified: Boolean?,
        val phone_number: String? = null,
        val date_of_birth: String? = null,
        val verification_required: Boolean? = null,
    ) {
        /** True if user has verified their phone number */
        val isPhoneVerified: Boolean
            get() = phone_verified == true
    }
}
