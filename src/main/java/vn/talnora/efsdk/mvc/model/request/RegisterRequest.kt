/*
 * Carries account-registration fields; setToken stamps the device id and current millisecond time,
 * then signs them together with the app id, platform and a public key string read from resources.
 */
package vn.talnora.efsdk.mvc.model.request

import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.utils.Util

data class RegisterRequest (
    val username: String,
    val first_name: String? = null,
    val last_name: String? = null,
    val email: String? = null,
    val password: String? = null,
    val password_confirmation: String? = null,
    val phone_number: String? = null,
    val date_of_birth: String? = null,
    val is_play_now: Int = 0,
    var device_uid: String? = "",
    var token: String? = "",
    var time: String? = ""
): BaseRequest(){
    // Signs the request with an HMAC over the dot-joined request fields
    override fun setToken(){
        device_uid = EFSDK.shared().device_uid
        time = System.currentTimeMillis().toString()
        val currentContext = EFSDK.shared().currentContext
        val apiPublic = currentContext?.getString(R.string.API_PUBLIC)
        // A null password becomes an empty segment, but a null apiPublic (no current context) is
        // interpolated as the text null.
        val payLoad = "${this.adnx_appid}.${this.platform}.${username}.${password ?: ""}.$device_uid.$time.$apiPublic"
        this.token = Util.hashHMAC(payLoad)
    }
}
