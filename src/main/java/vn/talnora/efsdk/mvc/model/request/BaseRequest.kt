package vn.talnora.efsdk.mvc.model.request

import vn.talnora.efsdk.EFSDK

/**
 * Fields every request sends. adnx_appid is read when the request is built, so it is null until
 * the remote config has resolved.
 */
open class BaseRequest {
    val adnx_appid: String? = EFSDK.shared().adnxAppId
    val platform: String = "android"

    // Requests that are signed override this; the others send no token.
    open fun setToken() {}
}
