package vn.talnora.efsdk.utils.gate

/**
 * DATE_OF_BIRTH and PHONE only receive errors when the form is FULL.
 */
enum class RegisterField {
    USERNAME,
    FULL_NAME,
    DATE_OF_BIRTH,    // full form only
    PHONE,            // full form only
    PASSWORD,
    CONFIRM_PASSWORD
}
