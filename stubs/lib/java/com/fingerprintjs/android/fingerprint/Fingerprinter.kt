// Stand-in for the fingerprint device-id library (no version of it is served by any registry):
// the device id is the SHA-256 hex of the device's identifiers, stable for a device and version.
package com.fingerprintjs.android.fingerprint

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

class Fingerprinter internal constructor(private val context: Context) {

    enum class Version { V_5 }

    /**
     * The identifiers are read on the calling thread, so the listener runs before this returns.
     */
    fun getDeviceId(version: Version, listener: (DeviceIdResult) -> Unit) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val identifiers = listOf(version.name, androidId, Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE,
            Build.BOARD, Build.HARDWARE, Build.FINGERPRINT)
        val digest = MessageDigest.getInstance("SHA-256").digest(identifiers.joinToString("|").toByteArray())
        listener(DeviceIdResult(digest.joinToString("") { "%02x".format(it) }))
    }
}
