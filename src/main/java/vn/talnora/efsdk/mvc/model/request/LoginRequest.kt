/*
 * Login body that setToken signs with an HMAC over its fields, the time and API_PUBLIC before it
 * is sent.
 */
package vn.talnora.efsdk.mvc.model.request

import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.utils.Util

data class LoginRequest (
    val username: String,
    val password: String?,
    val is_play_now: Int,
    val device_uid: String?,
    var token: String? = "",
    var time: String? = ""
): BaseRequest() {
    // Signed like RegisterRequest, but the device_uid given by the caller is kept.
    override fun setToken() {
        // The time is part of the signed payload, so it has to be set before the payload is built.
        time = System.currentTimeMillis().toString()
        val apiPublic = EFSDK.shared().currentContext?.getString(R.string.API_PUBLIC)
        // A null password adds nothing between its dots. A null device_uid or API_PUBLIC adds the
        // text "null", because Kotlin templates print null that way.
        val payLoad = "${this.adnx_appid}.${this.platform}.${username}.${password ?: ""}.$device_uid.$time.$apiPublic"
        this.token = Util.hashHMAC(payLoad)
    }
}
