/*
 * Session refresh reply. data carries the new access_token, its token_type and expires_in.
 */
package vn.talnora.efsdk.mvc.model.response

data class RefreshTokenResponse(
    val code: Int,
    val message: String,
    val data: DataRefresh?
) {
    data class DataRefresh(
        val access_token: String,
        val token_type: String,
        val expires_in: Int
    )
}
