/*
 * Bundles colors, fonts and metrics; only colors has no default.
 */
package vn.talnora.efsdk.designsystem

data class EfTheme(
    val colors:  EfColors,
    val fonts:   EfFonts  = EfFonts(),
    val metrics: EfMetrics = EfMetrics(),
)
