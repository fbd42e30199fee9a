/*
 * Holds the process-wide active theme and builds it from a brand palette plus optional server
 * colors. applyBrand stores the chosen brand's palette as brandBase and resets current to it.
 * applyFromServer then lays parsed server hex colors over brandBase. Because applyFromServer reads
 * brandBase, applyBrand must run first, or the overlay falls back to ADNX colors. apply sets
 * current directly.
 */
package vn.talnora.efsdk.designsystem

import vn.talnora.efsdk.mvc.model.response.SdkThemeData

object EfThemeManager {

    var current: EfTheme = DEFAULT_EF_THEME
        private set

    var currentBrand: Brand = Brand.ADNX
        private set

    private var brandBase: EfColors = adnxColors()

    /**
     * The match is a case-insensitive substring check: a URL containing "Efun" anywhere gives
     * EFUN, while null or anything else gives ADNX.
     */
    fun brandFromBaseUrl(baseUrl: String?): Brand {
        val lower = baseUrl?.lowercase() ?: return Brand.ADNX
        return if (lower.contains("efun")) Brand.EFUN else Brand.ADNX
    }

    /**
     * Rebuilding current here drops any earlier server overrides or any theme set through apply.
     */
    fun applyBrand(brand: Brand) {
        currentBrand = brand
        brandBase = brandColors(brand)
        current = EfTheme(colors = brandBase)
    }

    /**
     * brandBase is left untouched, so a later applyFromServer(null) goes back to the brand
     * palette, not to this theme.
     */
    fun apply(theme: EfTheme) { current = theme }

    fun applyFromServer(theme: SdkThemeData?) {
        if (theme == null) { current = EfTheme(colors = brandBase); return }

        val primary    = parseHexColor(theme.primary)    ?: brandBase.primary
        val accent     = parseHexColor(theme.accent)     ?: brandBase.playFill
        val background = parseHexColor(theme.background) ?: brandBase.backgroundBottom
        val fieldFill  = parseHexColor(theme.field)      ?: brandBase.fieldFill
        // This falls back to the already-resolved primary, so a server primary with no button
        // value also colors the button.
        val button     = parseHexColor(theme.button)     ?: primary

        // Server colors replace palette slots 1, 5, 8, 9, 10 and 19; the rest stay from the brand.
        current = EfTheme(colors = EfColors(
            button, brandBase.primaryText, brandBase.primaryDisabled, brandBase.primaryDisabledText, accent,
            brandBase.playText, brandBase.outlineFill, primary, primary, fieldFill,
            brandBase.fieldBorder, brandBase.fieldIcon, brandBase.placeholder, brandBase.inputText,
            brandBase.cardFill, brandBase.divider, brandBase.caption, brandBase.backgroundTop,
            background, brandBase.backgroundWave,
        ))
    }
}

val DEFAULT_EF_THEME: EfTheme = EfTheme(colors = adnxColors())

/**
 * Returns an ARGB Int. It returns null for blank input, for a length other than 6 or 8 after
 * trimming and removing "#", or for non-hex digits, because the NumberFormatException is caught.
 */
internal fun parseHexColor(hex: String?): Int? {
    if (hex.isNullOrBlank()) return null
    val clean = hex.trim().removePrefix("#")
    return try {
        when (clean.length) {
            // Six digits get opaque alpha: "#E68A3D" becomes 0xFFE68A3D. toInt keeps the low 32
            // bits, so the result is a negative Int, as Android color ints are.
            6    -> (0xFF000000 or clean.toLong(16)).toInt()
            8    -> clean.toLong(16).toInt()
            else -> null
        }
    } catch (_: NumberFormatException) { null }
}

/**
 * The !! throws if the string fails to parse, so only well-formed 6- or 8-digit literals can be
 * passed here.
 */
private fun hex(hex: String): Int = parseHexColor(hex)!!

internal fun adnxColors(): EfColors = EfColors(
    hex("#E68A3D"), hex("#FFFFFF"),
    hex("#E4E4E7"), hex("#9A9AA0"),
    hex("#EE9E5D"),
    hex("#3D2410"), hex("#FFFFFF"),
    hex("#E68A3D"), hex("#E26800"),
    hex("#FFFAF6"), hex("#F0E6DC"),
    hex("#8A8A8E"), hex("#B0B0B5"),
    hex("#2A2A2E"),
    hex("#FFFFFF"),
    hex("#ECECEC"),
    hex("#C9C2B8"),
    hex("#FFFFFF"), hex("#FCEAD8"),
    hex("#F7D6AC")
)

private fun efunColors(): EfColors = EfColors(
    hex("#2B7AC6"), hex("#FFFFFF"),
    hex("#E4E4E7"), hex("#9A9AA0"),
    hex("#5EBBAB"),
    hex("#FFFFFF"), hex("#FFFFFF"),
    hex("#2B7AC6"), hex("#2B7AC6"),
    hex("#EBF3FB"), hex("#BFDBFE"),
    hex("#8A8A8E"), hex("#6B7280"),
    hex("#1E1E2E"),
    hex("#FFFFFF"),
    hex("#ECECEC"),
    hex("#9AA7B8"),
    hex("#FFFFFF"), hex("#E3F0FB"),
    hex("#BFD9F2")
)

internal fun brandColors(brand: Brand): EfColors = when (brand) {
    Brand.ADNX -> adnxColors()
    Brand.EFUN -> efunColors()
}
