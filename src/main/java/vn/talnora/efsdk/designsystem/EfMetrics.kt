package vn.talnora.efsdk.designsystem

/**
 * Non-color design metrics.
 */
data class EfMetrics(
    // ── Corner radii ───────────────────────────────────────────────────────
    val cornerRadiusCard: Float   = 20f,
    val cornerRadiusField: Float  = 13f,
    val cornerRadiusButton: Float = 13f,

    // ── Heights ────────────────────────────────────────────────────────────
    val fieldHeightDp: Float  = 45f,
    val buttonHeightDp: Float = 45f,

    // ── Spacing ────────────────────────────────────────────────────────────
    val spacingDp: Float      = 13f,

    // ── Card ───────────────────────────────────────────────────────────────
    val cardWidthDp: Float    = 300f,

    // ── Icon sizes ─────────────────────────────────────────────────────────
    val iconSizeDp: Float     = 18f,
    val eyeSizeDp: Float      = 19f,

    // ── Icon opacity ───────────────────────────────────────────────────────
    val iconOpacity: Float    = 0.5f,
)
