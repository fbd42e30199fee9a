/*
 * Stores the badge's normalized position, scale, opacity and mode in a private SharedPreferences
 * file opened from the application context. Every getter and setter clamps through
 * AgeBadgeGeometry, so out-of-range values are corrected both when written and when read back.
 * Missing keys fall back to the geometry defaults. Writes use apply(), which updates memory at
 * once and saves to disk in the background.
 */
package vn.talnora.efsdk.overlay

import android.content.Context
import android.content.SharedPreferences

/** Persistence vị trí badge (normalized 0..1) + scale + opacity + mode. */
internal class AgeBadgePrefs(context: Context) {

    /**
     * Using the application context means the store does not hold on to an Activity passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var posX: Float
        get() = AgeBadgeGeometry.clamp01(prefs.getFloat(KEY_POS_X, AgeBadgeGeometry.DEFAULT_POS_X))
        set(v) { prefs.edit().putFloat(KEY_POS_X, AgeBadgeGeometry.clamp01(v)).apply() }

    var posY: Float
        get() = AgeBadgeGeometry.clamp01(prefs.getFloat(KEY_POS_Y, AgeBadgeGeometry.DEFAULT_POS_Y))
        set(v) { prefs.edit().putFloat(KEY_POS_Y, AgeBadgeGeometry.clamp01(v)).apply() }

    var scale: Float
        get() = AgeBadgeGeometry.clampScale(prefs.getFloat(KEY_SCALE, AgeBadgeGeometry.DEFAULT_SCALE))
        set(v) { prefs.edit().putFloat(KEY_SCALE, AgeBadgeGeometry.clampScale(v)).apply() }

    var opacity: Float
        get() = AgeBadgeGeometry.clampOpacity(prefs.getFloat(KEY_OPACITY, AgeBadgeGeometry.DEFAULT_OPACITY))
        set(v) { prefs.edit().putFloat(KEY_OPACITY, AgeBadgeGeometry.clampOpacity(v)).apply() }

    /**
     * Any stored int other than MODE_MINI reads back as MODE_FULL; for example, 7 fails the
     * MODE_MINI check and becomes full.
     */
    var mode: Int
        get() = AgeBadgeGeometry.clampMode(prefs.getInt(KEY_MODE, AgeBadgeGeometry.DEFAULT_MODE))
        set(v) { prefs.edit().putInt(KEY_MODE, AgeBadgeGeometry.clampMode(v)).apply() }

    /**
     * Both coordinates go through one editor, so they are applied together rather than in two
     * separate apply() calls.
     */
    fun setPosition(x: Float, y: Float) {
        prefs.edit()
            .putFloat(KEY_POS_X, AgeBadgeGeometry.clamp01(x))
            .putFloat(KEY_POS_Y, AgeBadgeGeometry.clamp01(y))
            .apply()
    }

    private companion object {
        const val PREFS_NAME = "exa_age_badge"
        const val KEY_POS_X = "pos_x"
        const val KEY_POS_Y = "pos_y"
        const val KEY_SCALE = "scale"
        const val KEY_OPACITY = "opacity"
        const val KEY_MODE = "mode"
    }
}
