package vn.talnora.efsdk.utils

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * A per-device id: derived from ANDROID_ID, or random when the device has none, and kept in
 * preferences so it stays the same across calls and launches.
 */
class DeviceUuidFactory(private val context: Context) {

    companion object {
        private const val PREFS_FILE = "device_uuid"
        private const val PREFS_DEVICE_ID = "device_id"
    }

    fun getDeviceUuid(): UUID {
        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        prefs.getString(PREFS_DEVICE_ID, null)?.let { return UUID.fromString(it) }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val uuid = if (androidId.isNullOrEmpty()) {
            UUID.randomUUID()
        } else {
            UUID.nameUUIDFromBytes(androidId.toByteArray(Charsets.UTF_8))
        }
        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply()
        return uuid
    }
}
