/*
 * Bundles a purchase receipt with player and server details; token and time are passed in, not
 * computed here.
 */
package vn.talnora.efsdk.mvc.model.request

data class VerifyReceiptRequest (
    val token: String,
    val time: String,
    val username: String,
    val receipt_data: String,
    val package_identifier: String,
    val app_id: Int,
    val product_identifier: String,
    val player_id: String,
    val server_id: String,
    val extra_param: String,
    val player_name: String
) : BaseRequest()
