/*
 * SDK settings after SdkConfigResolver applies defaults, so registerForm, verificationMode,
 * enableGuest, minAge and enable18Plus are never null.
 */
package vn.talnora.efsdk.utils.gate

import vn.talnora.efsdk.mvc.model.response.SdkThemeData

data class ResolvedSdkConfig(
    val appId: Int?,
    val adnxAppId: String?,
    val privacyUrl: String?,
    val registerForm: RegisterForm,
    val verificationMode: VerificationMode,
    val enableGuest: Boolean,
    val minAge: Int,
    val enable18Plus: Boolean,
    val minAppVersion: String?,
    val theme: SdkThemeData?
)
