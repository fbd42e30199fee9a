@file:JvmName("PrivacyLinkKt")

package vn.talnora.efsdk.designsystem

import android.graphics.Paint
import android.util.TypedValue
import android.widget.TextView

fun TextView.styleAsLink() {
    // The color is read once, so later theme changes don't restyle this view.
    setTextColor(EfThemeManager.current.colors.outlineText)
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG

    // Touch feedback: selectable item background + taller vertical padding.
    val typedValue = TypedValue()
    if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)) {
        setBackgroundResource(typedValue.resourceId)
    }
    // 6dp in pixels, e.g. 12px at density 2.0.
    val vertical = (resources.displayMetrics.density * 6).toInt()
    setPadding(paddingLeft, vertical, paddingRight, vertical)
}
