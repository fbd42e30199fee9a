/*
 * Shows a CardView filled with the theme's card color and no shadow. Its corner radius comes from
 * the theme unless cornerRadiusOverride holds a non-negative dp value, and each change to the
 * override restyles the view at once.
 */
package vn.talnora.efsdk.designsystem

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView

/**
 * Card view using the theme's card fill and corner radius, without elevation.
 */
class EfCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    var cornerRadiusOverride: Float = -1f   // < 0 → use metrics.cornerRadiusCard
        set(value) { field = value; applyTheme() }

    init {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, vn.talnora.efsdk.R.styleable.EfCardView).apply {
                // The attribute is read as a plain dp number, not a dimension, and a value of 0
                // gives square corners.
                cornerRadiusOverride = getFloat(vn.talnora.efsdk.R.styleable.EfCardView_efCornerRadiusOverride, -1f)
                recycle()
            }
        }
        applyTheme()
    }

    fun applyTheme() {
        val c = EfThemeManager.current.colors
        val m = EfThemeManager.current.metrics
        setCardBackgroundColor(c.cardFill)
        val r = if (cornerRadiusOverride >= 0f) cornerRadiusOverride else m.cornerRadiusCard
        // For example, an override of 12 at density 2 gives a 24 px radius.
        radius = dpToPxF(r); cardElevation = 0f; maxCardElevation = 0f
    }

    private fun dpToPxF(dp: Float): Float =
        android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics
        )
}
