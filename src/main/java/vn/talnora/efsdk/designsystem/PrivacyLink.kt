package vn.talnora.efsdk.designsystem

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.widget.TextView

import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.network.RemoteConfigManager

object PrivacyLink {
    /**
     * Resolves the active privacy-policy URL.
     * Priority: remote-config URL → SDK-configured URL → bundled default.
     */
    fun resolveUrl(context: Context): String {
        // A non-null remote URL wins even when it is empty.
        val gated = RemoteConfigManager.resolved?.privacyUrl
        if (gated != null) return gated
        return EFSDK.shared().privacyUrl ?: context.getString(R.string.toc_url)
    }

    /** Style [link] and wire a click that opens [url] with an ACTION_VIEW intent. */
    fun bind(link: TextView, url: String) {
        link.styleAsLink()
        link.setOnClickListener {
            // An empty URL makes the click do nothing.
            if (url.isEmpty()) return@setOnClickListener
            try {
                link.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Log.w("PrivacyLink", "Cannot open privacy URL: $e")
            }
        }
    }
}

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
