/*
 * Paints a theme-colored background: a vertical gradient filling the view, with two filled wave
 * shapes on top, all optionally clipped to a rounded rectangle. The clip and wave paths are
 * rebuilt in onSizeChanged and whenever cornerRadius is set. onDraw only fills them. Colors are
 * read from EfThemeManager.current on every draw, so a theme color change appears on the next
 * redraw. The corner radius comes from the explicit property when it is positive, otherwise from
 * the theme's card radius in dp.
 */
package vn.talnora.efsdk.designsystem

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class EfGradientBackground @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /**
     * The value is in pixels, and zero or less falls back to the theme radius. Before layout,
     * width and height are 0, so the rebuilt paths are empty until onSizeChanged runs.
     */
    var cornerRadius: Float = 0f
        set(value) { field = value; rebuildPaths(width.toFloat(), height.toFloat()); invalidate() }

    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val clipPath = Path()
    private val topWavePath = Path()
    private val bottomWavePath = Path()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        fun resolve(spec: Int): Int {
            val mode = MeasureSpec.getMode(spec)
            val size = MeasureSpec.getSize(spec)
            // Only an EXACTLY spec keeps its size; AT_MOST and UNSPECIFIED measure to 0, and
            // onDraw then draws nothing.
            return if (mode == MeasureSpec.EXACTLY) size else 0
        }
        setMeasuredDimension(resolve(widthMeasureSpec), resolve(heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildPaths(w.toFloat(), h.toFloat())
    }

    private fun rebuildPaths(w: Float, h: Float) {
        clipPath.reset()
        val radius = cornerRadiusPx()
        // With no positive radius the clip path stays empty; onDraw skips clipping in that case.
        if (radius > 0f) clipPath.addRoundRect(0f, 0f, w, h, radius, radius, Path.Direction.CW)

        // Top-left wave.
        topWavePath.reset()
        topWavePath.moveTo(0f, 0f)
        topWavePath.lineTo(w * 0.55f, 0f)
        // The curve runs from the top edge at 0.55w down to the left edge at 0.22h; for a 400 by
        // 800 view, that is from (220, 0) to (0, 176).
        topWavePath.cubicTo(w * 0.2f, h * 0.1f, w * 0.1f, h * 0.10f, 0f, h * 0.22f)
        topWavePath.close()

        // Bottom wave.
        bottomWavePath.reset()
        bottomWavePath.moveTo(0f, h)
        bottomWavePath.lineTo(w, h)
        bottomWavePath.lineTo(w, h * 0.82f)
        // The curve runs from the right edge at 0.82h to the left edge at 0.90h, closing along the
        // bottom edge.
        bottomWavePath.cubicTo(w * 0.66f, h * 0.96f, w * 0.33f, h * 0.80f, 0f, h * 0.90f)
        bottomWavePath.close()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // A zero-size view would give an empty gradient and paths, so drawing is skipped.
        if (w == 0f || h == 0f) return

        val colors = EfThemeManager.current.colors

        val useClip = cornerRadiusPx() > 0f
        if (useClip) {
            canvas.save()
            canvas.clipPath(clipPath)
        }
        // The shader is rebuilt on each draw so it picks up the current height and theme colors;
        // CLAMP holds the end colors past the gradient line.
        gradientPaint.shader = LinearGradient(
            0f, 0f, 0f, h,
            colors.backgroundTop, colors.backgroundBottom,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, gradientPaint)

        wavePaint.color = colors.backgroundWave
        canvas.drawPath(topWavePath, wavePaint)
        canvas.drawPath(bottomWavePath, wavePaint)

        // This restore balances the save above and is done only when that save happened.
        if (useClip) canvas.restore()
    }

    /**
     * For example, a theme card radius of 16 dp on a screen with density 2 gives 32 px.
     */
    private fun cornerRadiusPx(): Float {
        val explicit = cornerRadius
        if (explicit > 0f) return explicit
        val dp = EfThemeManager.current.metrics.cornerRadiusCard
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics,
        )
    }
}
