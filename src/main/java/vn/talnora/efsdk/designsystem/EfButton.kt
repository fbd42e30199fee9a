/*
 * Draws a themed button whose background, text color, text size, bold weight and minimum height
 * are rebuilt by applyTheme from EfThemeManager.current. A restyle happens whenever the style or
 * the enabled state changes. The style comes from the efStyle XML attribute or from the style
 * property, and setting the property restyles the view at once. Callers must call applyTheme
 * themselves to pick up a changed theme.
 */
package vn.talnora.efsdk.designsystem

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatButton

/**
 * Brand button with four styles (see [EfButtonStyle]). Colors, text size, height and
 * corner radius come from the current theme.
 */
class EfButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    // May still be null if the theme is applied while the superclass is being constructed
    private var styleField: EfButtonStyle? = null
    /**
     * Falls back to PRIMARY while styleField is unset, so applyTheme can run from the superclass
     * constructor before this class's fields exist.
     */
    var style: EfButtonStyle
        get() = styleField ?: EfButtonStyle.PRIMARY
        set(value) { styleField = value; applyTheme() }

    init {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, vn.talnora.efsdk.R.styleable.EfButton).apply {
                // A missing or unknown efStyle value resolves to PRIMARY, and this assignment
                // already runs applyTheme once.
                style = EfButtonStyle.from(getInt(vn.talnora.efsdk.R.styleable.EfButton_efStyle, 0))
                recycle()
            }
        }
        // Needed when no attrs are given, because the style setter never ran in that case.
        applyTheme()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Re-run so that PRIMARY switches to its disabled colors; the other styles look the same
        // either way.
        applyTheme()
    }

    fun applyTheme() {
        val c = EfThemeManager.current.colors
        val m = EfThemeManager.current.metrics
        setTextSize(TypedValue.COMPLEX_UNIT_SP, EfThemeManager.current.fonts.buttonSp)
        setTypeface(typeface, Typeface.BOLD)
        val h = dpToPx(m.buttonHeightDp)
        minimumHeight = h
        // View's minimumHeight and TextView's minHeight are separate constraints, so both get the
        // theme height.
        minHeight = h
        val radius = dpToPxF(m.cornerRadiusButton)
        when (style) {
            EfButtonStyle.PRIMARY -> {
                val fill = if (isEnabled) c.primary else c.primaryDisabled
                val txt = if (isEnabled) c.primaryText else c.primaryDisabledText
                background = solidDrawable(fill, 0, 0, radius)
                setTextColor(txt)
            }
            EfButtonStyle.PLAY -> {
                background = solidDrawable(c.playFill, 0, 0, radius)
                setTextColor(c.playText)
            }
            EfButtonStyle.OUTLINE -> {
                // dpToPx truncates, so the border is kept at least 1 px wide on low densities.
                background = solidDrawable(c.outlineFill, c.outlineBorder, dpToPx(1f).coerceAtLeast(1), radius)
                setTextColor(c.outlineText)
            }
            EfButtonStyle.LINK -> {
                background = null
                setTextColor(c.outlineText)
            }
        }
    }

    private fun solidDrawable(fill: Int, stroke: Int, strokeW: Int, radius: Float): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            // A width of 0, as PRIMARY and PLAY pass, draws no border at all.
            if (strokeW > 0) setStroke(strokeW, stroke)
            cornerRadius = radius
        }

    /**
     * Truncates toward zero: 48dp at density 2.625 is 126 px, while 1dp at density 0.75 becomes 0.
     */
    private fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

    private fun dpToPxF(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}
