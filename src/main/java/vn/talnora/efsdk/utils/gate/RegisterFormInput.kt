/*
 * Raw registration values passed to the validator; only dateOfBirthWire may be null.
 */
package vn.talnora.efsdk.utils.gate

data class RegisterFormInput(
    val username: String,
    val fullName: String,
    val dateOfBirthWire: String?,
    val phone: String,
    val password: String,
    val confirmPassword: String
)
