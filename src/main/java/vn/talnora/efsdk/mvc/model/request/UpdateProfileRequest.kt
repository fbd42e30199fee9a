/*
 * Holds optional profile-update fields; setToken must run after construction to fill device_uid,
 * time and token, whose defaults are empty strings.
 */
package vn.talnora.efsdk.mvc.model.request

import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.utils.Util

data class UpdateProfileRequest (
    val username: String? = null,
    val password: String? = null,
    val phone_number: String? = null,
    val date_of_birth: String? = null,
    var device_uid: String? = "",
    var token: String? = "",
    var time: String? = ""
): BaseRequest() {
    // Signs the request with an HMAC over the dot-joined request fields
    override fun setToken(){
        this.device_uid = EFSDK.shared().device_uid
        this.time = System.currentTimeMillis().toString()
        val currentContext = EFSDK.shared().currentContext
        val apiPublic = currentContext?.getString(R.string.API_PUBLIC)
        // Unlike registration, a null username also becomes an empty segment, so the payload keeps
        // seven dot-joined segments.
        val payLoad = "${this.adnx_appid}.${this.platform}.${this.username?:""}.${this.password?:""}.${this.device_uid}.${this.time}.$apiPublic"
        this.token = Util.hashHMAC(payLoad)
    }
}
