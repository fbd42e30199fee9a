package vn.talnora.efsdk.overlay

/**
 * Positions are normalized to the usable area: 0 is its left or top edge, 1 its right or bottom
 * edge.
 */
object AgeBadgeGeometry {

    const val DEFAULT_POS_X = 0.90f
    const val DEFAULT_POS_Y = 0.12f   // 12 % chiều cao vùng usable

    const val SCALE_MIN = 0.5f
    const val SCALE_MAX = 2.0f
    const val DEFAULT_SCALE = 1.0f

    const val OPACITY_MIN = 0.0f
    const val OPACITY_MAX = 1.0f
    const val DEFAULT_OPACITY = 1.0f

    /** Mode: mini = chỉ logo nhỏ, full = logo + warning text (bar). */
    const val MODE_MINI = 0
    const val MODE_FULL = 1
    const val DEFAULT_MODE = MODE_FULL

    fun clamp01(v: Float): Float = v.coerceIn(0f, 1f)

    fun clampScale(v: Float): Float = v.coerceIn(SCALE_MIN, SCALE_MAX)

    fun clampOpacity(v: Float): Float = v.coerceIn(OPACITY_MIN, OPACITY_MAX)

    /**
     * Any value other than MODE_MINI, including unknown stored values, becomes MODE_FULL.
     */
    fun clampMode(v: Int): Int = if (v == MODE_MINI) MODE_MINI else MODE_FULL

    /**
     * Convert (normX, normY) [0..1] → (centerX, centerY) px tuyệt đối trong vùng
     * usable. Clamp để badge không tràn ra khỏi usable bounds. Nếu badge to hơn
     * usable, fallback center usable.
     */
    fun centerPx(
        normX: Float, normY: Float,
        usableLeft: Float, usableTop: Float,
        usableW: Float, usableH: Float,
        badgeW: Float, badgeH: Float,
    ): Pair<Float, Float> {
        val halfW = badgeW / 2f
        val halfH = badgeH / 2f
        val rawCx = usableLeft + clamp01(normX) * usableW
        val rawCy = usableTop + clamp01(normY) * usableH
        // With usableLeft 0, usableW 1000, badgeW 200 and normX 1.0, rawCx is 1000 and is clamped
        // to 900, keeping the badge inside.
        val cx = if (usableW <= badgeW) usableLeft + usableW / 2f
                 else rawCx.coerceIn(usableLeft + halfW, usableLeft + usableW - halfW)
        val cy = if (usableH <= badgeH) usableTop + usableH / 2f
                 else rawCy.coerceIn(usableTop + halfH, usableTop + usableH - halfH)
        return cx to cy
    }

    /**
     * Inverse: convert absolute (centerX, centerY) px →
     * (normX, normY) [0..1] trong usable bounds. Vùng usable rỗng → vị trí mặc định.
     */
    fun normalizedFromCenter(
        centerX: Float, centerY: Float,
        usableLeft: Float, usableTop: Float,
        usableW: Float, usableH: Float,
    ): Pair<Float, Float> {
        // A zero or negative size falls back to the default instead of dividing and producing NaN
        // or Infinity.
        val nx = if (usableW <= 0f) DEFAULT_POS_X
                 else clamp01((centerX - usableLeft) / usableW)
        val ny = if (usableH <= 0f) DEFAULT_POS_Y
                 else clamp01((centerY - usableTop) / usableH)
        return nx to ny
    }
}
