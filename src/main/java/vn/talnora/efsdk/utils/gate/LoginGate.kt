/*
 * Decides whether a user enters the game or is first asked to update profile information.
 */
package vn.talnora.efsdk.utils.gate

import java.time.LocalDate
import java.time.ZoneOffset

object LoginGate {
    fun decide(
            mode: VerificationMode,
            isGuest: Boolean,
            phone: String?,
            dob: String?,
            phoneVerified: Boolean,
            minAge: Int = ValidationRules.DEFAULT_MIN_AGE,
            now: LocalDate = LocalDate.now(ZoneOffset.UTC)
    ): LoginGateAction {
        // Guests, and any user in OFF mode, skip every check.
        if (isGuest) return LoginGateAction.EnterGame
        if (mode == VerificationMode.OFF) return LoginGateAction.EnterGame

        // A null phone is validated as an empty string.
        val phoneOk =
                ValidationRules.validatePhoneNumber(phone ?: "") == ValidationRules.PhoneResult.NO_ERROR
        val dobOk =
                ValidationRules.validateDateOfBirth(dob, minAge, now) ==
                        ValidationRules.DateOfBirthResult.NO_ERROR

        // Entry needs all three checks to pass. Otherwise the update prompt can be skipped only in
        // SOFT mode.
        return if (phoneOk && phoneVerified && dobOk) {
            LoginGateAction.EnterGame
        } else {
            LoginGateAction.UpdateInformation(skippable = mode == VerificationMode.SOFT)
        }
    }
}
