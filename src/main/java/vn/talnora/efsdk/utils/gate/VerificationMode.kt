package vn.talnora.efsdk.utils.gate

/**
 * Raw values must match exactly, so "Soft" resolves to FORCE.
 */
enum class VerificationMode(val raw: String) {
    OFF("off"),
    SOFT("soft"),
    FORCE("force");

    companion object {
        // Unknown or missing values fall back to FORCE
        fun fromRaw(value: String?): VerificationMode =
            entries.firstOrNull { it.raw == value } ?: FORCE
    }
}
