/*
 * Names the profile form fields that key the error and warning maps.
 */
package vn.talnora.efsdk.utils.gate

enum class ProfileField {
    USERNAME,
    PASSWORD,
    CONFIRM_PASSWORD,
    PHONE,
    DATE_OF_BIRTH
}
