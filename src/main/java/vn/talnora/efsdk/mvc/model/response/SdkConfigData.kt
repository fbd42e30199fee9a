/*
 * Carries the SDK's configuration: app identifiers, privacy and register form settings, guest
 * mode, age and version limits, and a theme.
 */
package vn.talnora.efsdk.mvc.model.response

import com.google.gson.annotations.SerializedName

data class SdkConfigData(
    @SerializedName("app_id") val appId: Int?,
    @SerializedName("adnx_app_id") val adnxAppId: String?,
    @SerializedName("privacy_url") val privacyUrl: String?,
    @SerializedName("register_form") val registerForm: String?,
    @SerializedName("verification_mode") val verificationMode: String?,
    @SerializedName("enable_guest") val enableGuest: Boolean?,
    @SerializedName("min_app_version") val minAppVersion: String?,
    @SerializedName("min_age") val minAge: Int?,
    @SerializedName("enable_18plus") val enable18Plus: Boolean?,
    @SerializedName("theme") val theme: SdkThemeData?,
)
