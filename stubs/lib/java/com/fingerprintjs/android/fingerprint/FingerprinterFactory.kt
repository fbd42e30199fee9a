// Stand-in for the fingerprint device-id library (no version of it is served by any registry):
// builds the Fingerprinter the SDK asks for.
package com.fingerprintjs.android.fingerprint

import android.content.Context

object FingerprinterFactory {
    @JvmStatic
    fun create(context: Context): Fingerprinter = Fingerprinter(context.applicationContext ?: context)
}
