package vn.talnora.efsdk.designsystem

import vn.talnora.efsdk.mvc.model.response.SdkThemeData

object EfThemeManager {

    private var current_: EfTheme = DEFAULT_EF_THEME
    val current: EfTheme get() = current_

    private var currentBrand_: Brand = Brand.ADNX
    val currentBrand: Brand get() = currentBrand_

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
        currentBrand_ = brand
        brandBase = brandColors(brand)
        // Replaces the whole theme, discarding earlier server colors or an applied theme.
        current_  = EfTheme(colors = brandBase)
    }

    fun apply(theme: EfTheme) { current_ = theme }

    fun applyFromServer(theme: SdkThemeData?) {
        // A null theme restores the plain brand palette.
        if (theme == null) { current_ = EfTheme(colors = brandBase); return }

        val primary    = parseHexColor(theme.primary)    ?: brandBase.primary
        val accent     = parseHexColor(theme.accent)     ?: brandBase.playFill
        val background = parseHexColor(theme.background) ?: brandBase.backgroundBottom
        val fieldFill  = parseHexColor(theme.field)      ?: brandBase.fieldFill
        // Falls back to the resolved primary, which may itself be a server color.
        val button     = parseHexColor(theme.button)     ?: primary

        // Server colors replace palette slots 1, 5, 8, 9, 10 and 19; the rest stay from the brand.
        current_ = EfTheme(colors = EfColors(
            button, brandBase.component2(), brandBase.component3(), brandBase.component4(), accent,
            brandBase.component6(), brandBase.component7(), primary, primary, fieldFill,
            brandBase.component11(), brandBase.component12(), brandBase.component13(), brandBase.component14(),
            brandBase.component15(), brandBase.component16(), brandBase.component17(), brandBase.component18(),
            background, brandBase.component20(),
        ))
    }
}
