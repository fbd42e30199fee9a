/*
 * Defines the analytics event names as string constants in a companion object, so callers use them
 * without an instance.
 */
package vn.talnora.efsdk.utils

class AnalyticsEvents {
    companion object {
        const val LoginSuccess = "adnx_login_success"
        const val LoginFailed = "adnx_login_failed"
        const val RegisterSuccess = "adnx_register_success"
        const val RegisterFailed = "adnx_register_failed"
        const val PlayNowSuccess = "adnx_playnow_success"
        const val PlayNowFailed = "adnx_playnow_failed"
        const val Logout = "adnx_logout"
        const val SDKDismissed = "adnx_dismissed"
        const val ShowLogin = "adnx_show_login"
        const val ShowRegister = "adnx_show_register"

        //ADNX
        const val ADNX_CHARACTER_CREATED = "CharacterCreateSucceed"
        /**
         * Unlike the constants above it, this value and the one before it have no adnx_ prefix.
         */
        const val ADNX_CHARACTER_LOGGED_IN = "LoginSuccess"
    }
}
