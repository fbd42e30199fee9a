/*
 * Describes the SDK's theme as nullable color strings plus a logo URL, read from the theme key
 * inside SdkConfigData.
 */
package vn.talnora.efsdk.mvc.model.response

import com.google.gson.annotations.SerializedName

data class SdkThemeData(
    @SerializedName("primary") val primary: String?,
    @SerializedName("accent") val accent: String?,
    @SerializedName("background") val background: String?,
    @SerializedName("field") val field: String?,
    @SerializedName("button") val button: String?,
    @SerializedName("logo_url") val logoUrl: String?,
)
