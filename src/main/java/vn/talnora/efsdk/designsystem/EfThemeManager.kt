package vn.talnora.efsdk.designsystem

import vn.talnora.efsdk.mvc.model.response.SdkThemeData

object EfThemeManager {

    var current: EfTheme = DEFAULT_EF_THEME
        private set

    var currentBrand: Brand = Brand.ADNX
        private set

    /**
     * Kept so that server themes fill unset slots from the active brand.
     */
    private var brandBase: EfColors = adnxColors()

    fun brandFromBaseUrl(baseUrl: String?): Brand {
        // A null URL gives ADNX; any URL containing "efun", in any case, gives EFUN.
        val lower = baseUrl?.lowercase() ?: return Brand.ADNX
        return if (lower.contains("efun")) Brand.EFUN else Brand.ADNX
    }

    fun applyBrand(brand: Brand) {
        currentBrand = brand
        brandBase = brandColors(brand)
        // Replaces the whole theme, discarding earlier server colors or an applied theme.
        current = EfTheme(colors = brandBase)
    }

    fun apply(theme: EfTheme) { current = theme }

    fun applyFromServer(theme: SdkThemeData?) {
        // A null theme restores the plain brand palette.
        if (theme == null) { current = EfTheme(colors = brandBase); return }

        val primary    = parseHexColor(theme.primary)    ?: brandBase.primary
        val accent     = parseHexColor(theme.accent)     ?: brandBase.playFill
        val background = parseHexColor(theme.background) ?: brandBase.backgroundBottom
        val fieldFill  = parseHexColor(theme.field)      ?: brandBase.fieldFill
        // Falls back to the resolved primary, which may itself be a server color.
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
