package vn.talnora.efsdk.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import vn.talnora.efsdk.R
import vn.talnora.efsdk.utils.gate.ValidationRules

/**
 * Badge độ tuổi — single FrameLayout với 2 mode:
 *
 * - **MODE_MINI**: chỉ logo, outer 48×48dp (logo fill trừ padding 6dp mỗi bên).
 * - **MODE_FULL**: outer 240dp × 74dp (left col 90dp + warn panel 150dp),
 *   outer container bo 12dp. Left col: logo dark frame 78×40 bo 6dp, padding 6dp top-left,
 *   subtext ở dưới với leftMargin 3dp. Warn panel màu #D6D6D6 bo trailing,
 *   text size 11sp, color #111111.
 *
 * Tap = toggle mode, báo mode mới qua [onModeToggled].
 */
class AgeBadgeView(context: Context, minAge: Int = ValidationRules.DEFAULT_MIN_AGE) : FrameLayout(context) {

    private val markFrame = FrameLayout(context)
    private val markLabel = TextView(context)
    private val subLabel = TextView(context)
    private val warnPanel = FrameLayout(context)
    private val warningText = TextView(context)

    /** Gọi sau mỗi lần tap đổi mode, với mode mới. */
    var onModeToggled: ((Int) -> Unit)? = null

    /**
     * The view starts in FULL mode; setMode overrides it.
     */
    private var currentMode: Int = AgeBadgeGeometry.MODE_FULL

    fun getMode(): Int = currentMode

    fun setMode(mode: Int) {
        currentMode = AgeBadgeGeometry.clampMode(mode)
        applyMode()
    }

    init {
        // Outer container — nền trắng bo 12dp.
        background = rounded(Color.WHITE, dpF(CORNER_OUTER))

        // Warning panel — bg xám #D6D6D6, bo trailing top-right + bottom-right.
        warnPanel.background = roundedRight(PANEL_GREY, dpF(CORNER_OUTER))
        // At 11sp in the 74dp panel, text beyond five lines is not shown.
        warningText.text = context.getString(R.string.age_badge_warning)
        warningText.setTextColor(WARN_TEXT)
        warningText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11f)
        warningText.maxLines = 5
        warningText.gravity = Gravity.CENTER_VERTICAL
        // Padding ngang để không sát mép outer.
        val warnParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL)
        warnParams.leftMargin = dp(8f)
        warnParams.rightMargin = dp(8f)
        warnPanel.addView(warningText, warnParams)
        // Children draw in the order they are added: warn panel, mark frame, then subtext.
        addView(warnPanel)

        // Mark frame — dark rounded rect; children MATCH_PARENT để center text.
        markFrame.background = rounded(Color.BLACK, dpF(AgeBadgeView.CORNER_MARK))
        markLabel.setTextColor(Color.WHITE)
        markLabel.gravity = Gravity.CENTER
        markLabel.typeface = android.graphics.Typeface.DEFAULT_BOLD
        markFrame.addView(markLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(markFrame)

        // Subtext dưới logo.
        subLabel.setTextColor(Color.BLACK)
        subLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 9f)
        subLabel.maxLines = 2
        subLabel.gravity = Gravity.CENTER_HORIZONTAL
        addView(subLabel)

        // Tap → toggle mode (không dismiss badge).
        isClickable = true
        // The mode is switched and laid out before the callback runs, so a listener receives the
        // mode already on screen and can store it.
        setOnClickListener {
            currentMode = if (currentMode == AgeBadgeGeometry.MODE_FULL)
                AgeBadgeGeometry.MODE_MINI else AgeBadgeGeometry.MODE_FULL
            applyMode()
            onModeToggled?.invoke(currentMode)
        }

        setMinAge(minAge)
        applyMode()
    }

    /** Apply min age → hiện "<minAge>+" + sub-text theo R.string.age_badge_subtext. */
    fun setMinAge(minAge: Int) {
        // For minAge 18 this shows "18+"; minAge is also the format argument of
        // R.string.age_badge_subtext.
        markLabel.text = "${minAge}+"
        subLabel.text = context.getString(R.string.age_badge_subtext, minAge)
    }

    private fun applyMode() {
        val isFull = currentMode == AgeBadgeGeometry.MODE_FULL
        val pad = dp(AgeBadgeView.PAD)
        if (isFull) {
            // FULL: outer 240×74 dp.
            setSize(this, dp(AgeBadgeView.LEFT_COL_W) + dp(AgeBadgeView.WARN_PANEL_W), dp(AgeBadgeView.BAR_H))
            // Mark frame — 78×40 + padding 6dp top-left.
            setSize(markFrame, dp(AgeBadgeView.LOGO_W), dp(AgeBadgeView.LOGO_H))
            (markFrame.layoutParams as LayoutParams).apply {
                gravity = Gravity.START or Gravity.TOP
                leftMargin = pad
                topMargin = pad
            }
            markFrame.requestLayout()
            markLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 22f)
            subLabel.visibility = VISIBLE
            warnPanel.visibility = VISIBLE
            // Subtext: top after logo, lm 3dp.
            (subLabel.layoutParams as LayoutParams).apply {
                // The width is 90 - 6 = 84dp, and the 3dp left margin places the label between 3dp
                // and 87dp of the left column.
                width = dp(AgeBadgeView.LEFT_COL_W) - dp(AgeBadgeView.PAD)
                height = LayoutParams.WRAP_CONTENT
                gravity = Gravity.START or Gravity.TOP
                leftMargin = dp(AgeBadgeView.SUB_GAP)
                // 6 + 40 + 3 = 49dp from the top, leaving 25dp of the 74dp bar for the two subtext
                // lines.
                topMargin = pad + dp(AgeBadgeView.LOGO_H) + dp(AgeBadgeView.SUB_GAP)
            }
            subLabel.requestLayout()
            (warnPanel.layoutParams as LayoutParams).apply {
                width = dp(AgeBadgeView.WARN_PANEL_W)
                height = dp(AgeBadgeView.BAR_H)
                gravity = Gravity.START or Gravity.TOP
                // A left margin equal to the left column width places the 150dp panel at the right
                // end of the 240dp outer view.
                leftMargin = dp(AgeBadgeView.LEFT_COL_W)
            }
            warnPanel.requestLayout()
        } else {
            // MINI: outer 48×48. Mark frame single child gravity CENTER, fill padding 6dp.
            val miniInner = dp(AgeBadgeView.MINI_SIZE) - pad * 2
            setSize(this, dp(AgeBadgeView.MINI_SIZE), dp(AgeBadgeView.MINI_SIZE))
            setSize(markFrame, miniInner, miniInner)
            (markFrame.layoutParams as LayoutParams).apply {
                gravity = Gravity.CENTER
                leftMargin = 0
                topMargin = 0
            }
            markFrame.requestLayout()
            markLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15f)
            subLabel.visibility = GONE
            warnPanel.visibility = GONE
        }
        requestLayout()
    }

    private fun setSize(v: View, w: Int, h: Int) {
        // The badge itself has no layoutParams until it has a parent, so a
        // FrameLayout.LayoutParams is created here.
        val lp = v.layoutParams ?: LayoutParams(w, h)
        lp.width = w
        lp.height = h
        v.layoutParams = lp
    }

    private fun rounded(color: Int, radius: Float): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }

    private fun roundedRight(color: Int, r: Float): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        // 8 floats: TL,TL,TR,TR,BR,BR,BL,BL → bo trailing (TR + BR), top-left/bottom-left vuông.
        cornerRadii = floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f)
    }

    private fun dpF(v: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics,
    )

    /**
     * toInt() truncates, so 6dp at density 2.625 (15.75px) becomes 15px.
     */
    private fun dp(v: Float): Int = dpF(v).toInt()

    private companion object {
        // Spec constants (dp).
        const val MINI_SIZE = 48f
        const val BAR_H = 74f
        const val LEFT_COL_W = 90f
        const val WARN_PANEL_W = 150f
        const val LOGO_W = 78f
        const val LOGO_H = 40f
        const val PAD = 6f
        const val CORNER_OUTER = 12f
        const val CORNER_MARK = 6f
        const val SUB_GAP = 3f

        val PANEL_GREY = Color.parseColor("#D6D6D6")
        val WARN_TEXT = Color.parseColor("#111111")
    }
}
