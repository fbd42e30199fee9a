/*
 * Validation outcome: the form is valid when there are no errors, even if warnings exist.
 */
package vn.talnora.efsdk.utils.gate

data class ProfileFormResult(
        val errors: Map<ProfileField, String>,
        val warnings: Map<ProfileField, String>
) {
    val isValid: Boolean get() = errors.isEmpty()
}
