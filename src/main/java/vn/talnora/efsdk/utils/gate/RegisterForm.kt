/*
 * Parses raw variant strings; null or unrecognised values resolve to FULL.
 */
package vn.talnora.efsdk.utils.gate

enum class RegisterForm(val raw: String) {
    COMPACT("compact"),
    FULL("full");

    companion object {
        fun fromRaw(value: String?): RegisterForm =
            entries.firstOrNull { it.raw == value } ?: FULL
    }
}
