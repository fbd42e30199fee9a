package vn.talnora.efsdk.designsystem

/**
 * Button styles. [raw] corresponds to the efStyle attr; unknown values fall back to PRIMARY.
 *  - PRIMARY: primary fill + primaryText, disabled colors when disabled.
 *  - PLAY: playFill fill + playText.
 *  - OUTLINE: outlineFill + 1dp outlineBorder border + outlineText.
 *  - LINK: no background, outlineText.
 */
enum class EfButtonStyle(val raw: Int) {
    /**
     * Raw values must stay unique and match the efStyle attr values. from returns the first match.
     */
    PRIMARY(0), PLAY(1), OUTLINE(2), LINK(3);

    companion object {
        fun from(v: Int): EfButtonStyle = values().firstOrNull { it.raw == v } ?: PRIMARY
    }
}
