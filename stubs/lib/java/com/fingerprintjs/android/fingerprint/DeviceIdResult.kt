// Stand-in for the fingerprint device-id library (no version of it is served by any registry):
// the result handed to the getDeviceId listener.
package com.fingerprintjs.android.fingerprint

data class DeviceIdResult(val deviceId: String)
