package vn.talnora.efsdk.unity

/**
 * Unity-friendly callback for [EFSDKUnityBridge.configureSDK].
 */
fun interface ConfigListener {
    /**
     * error is "no_activity" when no Activity was found, otherwise the SDK error's message, which
     * may be null.
     */
    fun onResult(success: Boolean, error: String?)
}
