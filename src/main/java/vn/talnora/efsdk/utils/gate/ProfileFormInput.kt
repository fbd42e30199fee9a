/*
 * Profile form values to validate. The phone is required, and the date of birth is in wire form.
 */
package vn.talnora.efsdk.utils.gate

data class ProfileFormInput(
        val isGuest: Boolean,
        val skippable: Boolean,
        val username: String? = null,
        val password: String? = null,
        val confirmPassword: String? = null,
        val phone: String,
        val dateOfBirthWire: String? = null,
        val minAge: Int = ValidationRules.DEFAULT_MIN_AGE
)
