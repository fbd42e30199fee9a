/*
 * Builds a square toggle from a FrameLayout holding a check icon, which is shown only while
 * isChecked is true. Clicks flip isChecked, whose setter refreshes the icon. The setter calls
 * onToggle only when the value actually changes, and this includes values set from code.
 * applyTheme redraws the bordered field background from the current theme colors.
 */
package vn.talnora.efsdk.designsystem

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Custom checkbox with a fully controlled appearance.
 * Background: fieldBorder border (1dp) + fieldFill, rounded corners.
 * Checked: the check icon is shown on top.
 */
class EfCheckbox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var isChecked: Boolean = false
        set(value) {
            // Setting the same value again still refreshes the icon but does not call onToggle.
            val changed = field != value
            field = value
            updateAppearance()
            if (changed) onToggle?.invoke(value)
        }

    var onToggle: ((Boolean) -> Unit)? = null

    private val checkIcon = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        // Look up the check icon by name; left empty if the drawable is missing
        val resId = context.resources.getIdentifier("ic_check_duotone", "drawable", context.packageName)
        if (resId != 0) setImageResource(resId)
        clearColorFilter()   // keep the drawable's own colors
    }

    init {
        val sizePx = dpToPx(22f)
        // At density 3 the box is 66 px and the icon is 47 px (47.52 truncated). Each margin is
        // then 9 px, which centers the icon.
        val iconPx = (sizePx * 0.72f).toInt()
        val pad = (sizePx - iconPx) / 2
        addView(checkIcon, LayoutParams(iconPx, iconPx).apply {
            gravity = Gravity.CENTER
            setMargins(pad, pad, pad, pad)
        })
        isClickable = true
        isFocusable = true
        setOnClickListener { isChecked = !isChecked }
        applyTheme()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val sizePx = dpToPx(22f)
        // resolveSize keeps 22dp unless the parent's spec limits it: EXACTLY uses the parent's
        // size, and AT_MOST uses the smaller of the two.
        val w = resolveSize(sizePx, widthMeasureSpec)
        val h = resolveSize(sizePx, heightMeasureSpec)
        // Children are measured against the resolved size as an exact size.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        )
    }

    fun applyTheme() {
        val c = EfThemeManager.current.colors
        val radius = dpToPxF(5f)
        background = GradientDrawable().apply {
            setColor(c.fieldFill)
            // Clamped to 1 px because on low-density screens 1dp truncates to 0, which would leave
            // the box without a visible border.
            setStroke(dpToPx(1f).coerceAtLeast(1), c.fieldBorder)
            cornerRadius = radius
        }
        updateAppearance()
    }

    private fun updateAppearance() {
        checkIcon.visibility = if (isChecked) VISIBLE else GONE
    }

    private fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

    private fun dpToPxF(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}
