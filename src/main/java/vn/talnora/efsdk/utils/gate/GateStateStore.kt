/*
 * Stores at most one in-progress login gate snapshot as Gson JSON under a single key in private
 * SharedPreferences, so a later load can resume it. Each save overwrites the earlier snapshot, and
 * clear removes it.
 */
package vn.talnora.efsdk.utils.gate

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

object GateStateStore {
    private const val PREFS_NAME = "ef_gate_state"
    private const val KEY_SNAPSHOT = "gate_snapshot"
    private val gson = Gson()

    enum class GateStep { PROFILE_COMPLETION, OTP_PENDING }

    data class GateSnapshot(
            val step: GateStep,
            val username: String,
            val phone: String?,
            val dateOfBirth: String?,
            val phoneVerified: Boolean,
            val isGuest: Boolean
    )

    private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(context: Context, snapshot: GateSnapshot) {
        /**
         * Because apply writes asynchronously, the call returns before the value reaches disk.
         */
        prefs(context).edit().putString(KEY_SNAPSHOT, gson.toJson(snapshot)).apply()
    }

    fun load(context: Context): GateSnapshot? {
        return try {
            // When nothing has been saved, or the key has been cleared, load returns null.
            val json = prefs(context).getString(KEY_SNAPSHOT, null) ?: return null
            gson.fromJson(json, GateSnapshot::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_SNAPSHOT).apply()
    }
}
