package vn.talnora.efsdk.designsystem

/**
 * Color tokens of the design system (20 slots).
 */
data class EfColors(
    // CTA
    val primary: Int,
    val primaryText: Int,
    val primaryDisabled: Int,
    val primaryDisabledText: Int,
    // Play and outline buttons
    val playFill: Int,
    val playText: Int,
    val outlineFill: Int,
    val outlineBorder: Int,
    val outlineText: Int,
    // Input / Field
    val fieldFill: Int,
    val fieldBorder: Int,
    val fieldIcon: Int,
    val placeholder: Int,
    val inputText: Int,
    // Surfaces
    val cardFill: Int,
    val divider: Int,
    val caption: Int,
    // Background
    val backgroundTop: Int,
    val backgroundBottom: Int,
    val backgroundWave: Int
)
