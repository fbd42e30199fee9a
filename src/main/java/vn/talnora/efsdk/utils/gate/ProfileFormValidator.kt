package vn.talnora.efsdk.utils.gate

import java.time.LocalDate
import java.time.ZoneOffset

object ProfileFormValidator {

    /**
     * Validates the profile completion form.
     * - Guest: validate username + password + confirm + phone + date of birth;
     *   no skip — every invalid field is reported as an error.
     * - Non-guest:
     *   - Phone: any phone error is reported as an error.
     *   - Date of birth: when skippable, only ERROR_UNDER_AGE is reported (as a skippable error);
     *     otherwise every DOB error is reported as an error.
     * [now] defaults to the current UTC date.
     */
    fun validate(
        input: ProfileFormInput,
        now: LocalDate = LocalDate.now(ZoneOffset.UTC)
    ): ProfileFormResult {
        // Blocking errors, one message per field. The form passes only when this map is empty.
        val errors = mutableMapOf<ProfileField, String>()
        // Non-blocking errors. Only the non-guest skippable flow fills this, and only with the
        // under-age date-of-birth error.
        val skippableErrors = mutableMapOf<ProfileField, String>()

        // input.skippable is ignored for guests, so a guest can never skip the date-of-birth
        // check.
        if (input.isGuest) {
            // Guest: username is always validated at the profile step
            val usernameResult = ValidationRules.validateUsername(input.username ?: "")
            if (usernameResult != ValidationRules.UserNameResult.NO_ERROR) {
                errors[ProfileField.USERNAME] = usernameResult.message
            }
            // Guest: no skip — validate all fields
            val pwResult = ValidationRules.validatePassword(input.password ?: "")
            if (pwResult != ValidationRules.PasswordResult.NO_ERROR) {
                errors[ProfileField.PASSWORD] = pwResult.message
            }
            // Both sides default to "". With null password and confirm, the match check sees two
            // empty strings, and only validatePassword reports the problem.
            val cpwResult = ValidationRules.validateConfirmPassword(
                input.password ?: "",
                input.confirmPassword ?: ""
            )
            if (cpwResult != ValidationRules.PasswordResult.NO_ERROR) {
                errors[ProfileField.CONFIRM_PASSWORD] = cpwResult.message
            }
            // Phone is checked on both branches with the same blocking rule. Only date-of-birth
            // handling differs.
            val phoneResult = ValidationRules.validatePhoneNumber(input.phone)
            if (phoneResult != ValidationRules.PhoneResult.NO_ERROR) {
                errors[ProfileField.PHONE] = phoneResult.message
            }
            val dobResult = ValidationRules.validateDateOfBirth(input.dateOfBirthWire, input.minAge, now)
            if (dobResult != ValidationRules.DateOfBirthResult.NO_ERROR) {
                errors[ProfileField.DATE_OF_BIRTH] = dobResult.message
            }
        } else {
            // Phone: any error is reported as an error
            val phoneResult = ValidationRules.validatePhoneNumber(input.phone)
            if (phoneResult != ValidationRules.PhoneResult.NO_ERROR) {
                errors[ProfileField.PHONE] = phoneResult.message
            }

            val dobResult = ValidationRules.validateDateOfBirth(input.dateOfBirthWire, input.minAge, now)
            // When skippable, a malformed or missing date of birth produces no entry at all. An
            // under-age one produces only a skippable entry.
            if (input.skippable) {
                // Under-age is still reported when the step is skippable
                if (dobResult == ValidationRules.DateOfBirthResult.ERROR_UNDER_AGE) {
                    skippableErrors[ProfileField.DATE_OF_BIRTH] = dobResult.message
                }
                // Other DOB errors when skippable are silently dropped (treat as skip)
            } else {
                // Non-skip non-guest flow: all DOB errors are reported as errors
                if (dobResult != ValidationRules.DateOfBirthResult.NO_ERROR) {
                    errors[ProfileField.DATE_OF_BIRTH] = dobResult.message
                }
            }
        }

        // The same field never appears in both maps, because each branch writes the date of birth
        // to just one of them.
        return ProfileFormResult(errors, skippableErrors)
    }
}
