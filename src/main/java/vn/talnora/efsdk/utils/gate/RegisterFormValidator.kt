package vn.talnora.efsdk.utils.gate

import java.time.LocalDate
import java.time.ZoneOffset

object RegisterFormValidator {

    /**
     * Validates the registration form for the given [form] variant and [mode].
     * Full form only: phone is always required regardless of [mode].
     * Full form only: DOB under-age is only blocking when [mode] != OFF.
     * All other DOB errors always block on full form.
     * Compact form: phone and DOB are not validated.
     */
    fun validate(
        form: RegisterForm,
        mode: VerificationMode,
        input: RegisterFormInput,
        minAge: Int = ValidationRules.DEFAULT_MIN_AGE,
        now: LocalDate = LocalDate.now(ZoneOffset.UTC)
    ): Map<RegisterField, String> {
        // At most one message per field. Every rule runs, so all failing fields are reported
        // together. A fixed now pins the date used for the age check.
        val errors = mutableMapOf<RegisterField, String>()

        // Shared fields — validated for both form variants
        val userNameResult = ValidationRules.validateUsername(input.username)
        if (userNameResult != ValidationRules.UserNameResult.NO_ERROR) {
            errors[RegisterField.USERNAME] = userNameResult.message
        }

        // Full Name — must be non-empty
        if (input.fullName.trim().isEmpty()) {
            // trim() makes a whitespace-only name count as empty.
            errors[RegisterField.FULL_NAME] = "Vui lòng nhập họ tên"
        }

        val pwResult = ValidationRules.validatePassword(input.password)
        if (pwResult != ValidationRules.PasswordResult.NO_ERROR) {
            errors[RegisterField.PASSWORD] = pwResult.message
        }

        // This runs even when the password itself failed, so both password fields can show errors
        // at once.
        val cpwResult = ValidationRules.validateConfirmPassword(input.password, input.confirmPassword)
        if (cpwResult != ValidationRules.PasswordResult.NO_ERROR) {
            errors[RegisterField.CONFIRM_PASSWORD] = cpwResult.message
        }

        // The compact form never gets PHONE or DATE_OF_BIRTH keys, whatever the mode.
        if (form == RegisterForm.FULL) {
            // Full form: phone always required (blocking — independent of mode)
            val phoneResult = ValidationRules.validatePhoneNumber(input.phone)
            if (phoneResult != ValidationRules.PhoneResult.NO_ERROR) {
                errors[RegisterField.PHONE] = phoneResult.message
            }

            // Full form DOB rule:
            //   ERROR_UNDER_AGE + mode==OFF  → not blocking
            //   ERROR_UNDER_AGE + mode!=OFF  → blocking
            //   any other error              → always blocking (handled by the else branch)
            val dobResult = ValidationRules.validateDateOfBirth(input.dateOfBirthWire, minAge, now)
            // With minAge 18, someone born one day short of their 18th birthday on now gets
            // ERROR_UNDER_AGE.
            when (dobResult) {
                ValidationRules.DateOfBirthResult.NO_ERROR -> { /* no error */ }
                ValidationRules.DateOfBirthResult.ERROR_UNDER_AGE -> {
                    if (mode != VerificationMode.OFF) {
                        errors[RegisterField.DATE_OF_BIRTH] = dobResult.message
                    }
                }
                else -> {
                    // Every other DOB error always blocks
                    errors[RegisterField.DATE_OF_BIRTH] = dobResult.message
                }
            }
        }

        return errors
    }
}
