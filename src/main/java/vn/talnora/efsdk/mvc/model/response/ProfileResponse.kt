/*
 * Profile reply. data is null when the body has none, and is_play_now carries the login mode
 * value.
 */
package vn.talnora.efsdk.mvc.model.response

data class ProfileResponse(
    val code: Int,
    val message: String,
    val data: DataProfile?
) {
    data class DataProfile(
        val username: String,
        val email: String?,
        val phone_number: String?,
        val date_of_birth: String?,
        val phone_verified: Boolean?,
        val is_play_now: Int
    )
}
