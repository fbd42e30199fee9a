/*
 * Checks the pure gate rules against a fixed clock. The rules covered are the login gate decision,
 * the phone, username, password and date-of-birth validators, the register and profile form
 * validators built on them, the config resolver that turns parsed JSON into settings, and the
 * display/wire date conversions. Every age-sensitive call receives the same `now`, so results
 * never depend on the real date. The `adult` and `minor` strings sit one day apart on either side
 * of the 18th birthday. The tests share no mutable state, so they can run in any order.
 */
package vn.talnora.efsdk.gate

import com.google.gson.Gson
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.talnora.efsdk.mvc.model.response.SdkConfigData
import vn.talnora.efsdk.utils.gate.DobFormat
import vn.talnora.efsdk.utils.gate.LoginGate
import vn.talnora.efsdk.utils.gate.LoginGateAction
import vn.talnora.efsdk.utils.gate.ProfileField
import vn.talnora.efsdk.utils.gate.ProfileFormInput
import vn.talnora.efsdk.utils.gate.ProfileFormValidator
import vn.talnora.efsdk.utils.gate.RegisterField
import vn.talnora.efsdk.utils.gate.RegisterForm
import vn.talnora.efsdk.utils.gate.RegisterFormInput
import vn.talnora.efsdk.utils.gate.RegisterFormValidator
import vn.talnora.efsdk.utils.gate.SdkConfigResolver
import vn.talnora.efsdk.utils.gate.ValidationRules as V
import vn.talnora.efsdk.utils.gate.VerificationMode
import vn.talnora.efsdk.utils.gate.VerificationMode.FORCE
import vn.talnora.efsdk.utils.gate.VerificationMode.OFF
import vn.talnora.efsdk.utils.gate.VerificationMode.SOFT

class GateRulesTest {
    /**
     * Reference date passed as the last argument to every age check; 2026 minus 2008 gives the
     * exact 18-year boundary used by `adult` and `minor`.
     */
    private val now = LocalDate.of(2026, 6, 15)
    private val adult = "2008-06-15" // 18 today
    private val minor = "2008-06-16" // 18 tomorrow

    /**
     * Wraps LoginGate.decide with defaults describing a verified adult non-guest with a valid
     * phone, so each assertion changes only the argument under test.
     */
    private fun gate(mode: VerificationMode, guest: Boolean = false, phone: String? = "0912345678",
                     dob: String? = adult, verified: Boolean = true, minAge: Int = 18) =
        LoginGate.decide(mode, guest, phone, dob, verified, minAge, now)

    @Test
    fun loginGateModesGuestsAndAgeBoundary() {
        // As asserted here, a guest enters with nothing filled in, and OFF lets through an empty
        // phone, an unverified account and a minor. FORCE yields UpdateInformation(false) where
        // SOFT yields UpdateInformation(true), and a phone with a rejected prefix also leads to
        // the update.
        assertEquals(LoginGateAction.EnterGame, gate(FORCE))
        assertEquals(LoginGateAction.EnterGame, gate(FORCE, guest = true, phone = null, dob = null, verified = false))
        assertEquals(LoginGateAction.EnterGame, gate(OFF, phone = "", dob = minor, verified = false))
        assertEquals(LoginGateAction.UpdateInformation(false), gate(FORCE, verified = false))
        assertEquals(LoginGateAction.UpdateInformation(true), gate(SOFT, verified = false))
        assertEquals(LoginGateAction.UpdateInformation(true), gate(SOFT, dob = minor))
        assertEquals(LoginGateAction.UpdateInformation(false), gate(FORCE, phone = "0212345678"))
        // Lowering minAge to 17 lets the one-day-short minor in, so the age limit comes from the
        // argument.
        assertEquals(LoginGateAction.EnterGame, gate(FORCE, dob = minor, minAge = 17))
    }

    @Test
    fun phoneUsernameAndPasswordRules() {
        // Accepted here are ten digits beginning with 09, 03 or 84. Nine or eleven digits, a 02
        // prefix, a leading + and an inner space are format errors, and null is reported as
        // missing rather than malformed.
        assertEquals(V.PhoneResult.NO_ERROR, V.validatePhoneNumber("0912345678"))
        assertEquals(V.PhoneResult.NO_ERROR, V.validatePhoneNumber("8491234567"))
        assertEquals(V.PhoneResult.NO_ERROR, V.validatePhoneNumber("0312345678"))
        for (bad in listOf("091234567", "09123456789", "0212345678", "+84912345678", "0912 345678"))
            assertEquals(bad, V.PhoneResult.ERROR_FORMAT, V.validatePhoneNumber(bad))
        assertEquals(V.PhoneResult.ERROR_NOT_INPUT, V.validatePhoneNumber(null))

        // Empty is missing, and "ab!" reports a length error rather than a format error. An
        // underscore is a format error, and 32 characters pass while 33 fail.
        assertEquals(V.UserNameResult.ERROR_NOT_INPUT, V.validateUsername(""))
        assertEquals(V.UserNameResult.ERROR_LENGTH, V.validateUsername("ab!"))
        assertEquals(V.UserNameResult.ERROR_FORMAT, V.validateUsername("user_1"))
        assertEquals(V.UserNameResult.NO_ERROR, V.validateUsername("User01"))
        assertEquals(V.UserNameResult.NO_ERROR, V.validateUsername("a".repeat(32)))
        assertEquals(V.UserNameResult.ERROR_LENGTH, V.validateUsername("a".repeat(33)))

        // Six characters pass while five and 33 fail. The confirm check reports empty input as
        // missing, and any difference between the two strings gives NOT_MATCH.
        assertEquals(V.PasswordResult.ERROR_LENGTH, V.validatePassword("12345"))
        assertEquals(V.PasswordResult.NO_ERROR, V.validatePassword("123456"))
        assertEquals(V.PasswordResult.ERROR_LENGTH, V.validatePassword("x".repeat(33)))
        assertEquals(V.PasswordResult.ERROR_NOT_INPUT, V.validateConfirmPassword("", ""))
        assertEquals(V.PasswordResult.NOT_MATCH, V.validateConfirmPassword("123456", "123457"))
        assertEquals(V.PasswordResult.NO_ERROR, V.validateConfirmPassword("123456", "123456"))
    }

    @Test
    fun dateOfBirthRules() {
        // Binds the shared `now`; minAge defaults to 18, so only the case that changes it passes a
        // second argument.
        fun dob(wire: String?, minAge: Int = 18) = V.validateDateOfBirth(wire, minAge, now)
        assertEquals(V.DateOfBirthResult.ERROR_NOT_INPUT, dob(null))
        // Only the yyyy-MM-dd wire form parses. A slashed display date and 29 February in a
        // non-leap year are format errors, while 2000-02-29 is valid.
        assertEquals(V.DateOfBirthResult.ERROR_FORMAT, dob("15/06/2000"))
        assertEquals(V.DateOfBirthResult.ERROR_FORMAT, dob("2001-02-29"))
        assertEquals(V.DateOfBirthResult.NO_ERROR, dob("2000-02-29"))
        assertEquals(V.DateOfBirthResult.NO_ERROR, dob(adult))
        assertEquals(V.DateOfBirthResult.ERROR_UNDER_AGE, dob(minor))
        // A future date counts as under age rather than malformed. 1906-06-15, exactly 120 years
        // before `now`, still passes, while one year earlier is a format error.
        assertEquals(V.DateOfBirthResult.ERROR_UNDER_AGE, dob("2027-01-01"))
        assertEquals(V.DateOfBirthResult.NO_ERROR, dob("1906-06-15"))
        assertEquals(V.DateOfBirthResult.ERROR_FORMAT, dob("1905-06-15"))
        // With minAge 13, a date exactly 13 years back passes, mirroring the 18-year boundary
        // above.
        assertEquals(V.DateOfBirthResult.NO_ERROR, dob("2013-06-15", 13))
    }

    @Test
    fun registerFormCompactAndFull() {
        // Argument order is username, full name, wire date of birth, phone, password and confirm
        // password, as the named copy(...) calls below confirm.
        val good = RegisterFormInput("player01", "Nguyen Van A", adult, "0912345678", "secret1", "secret1")
        fun errs(form: RegisterForm, mode: VerificationMode, input: RegisterFormInput) =
            RegisterFormValidator.validate(form, mode, input, 18, now)
        assertTrue(errs(RegisterForm.FULL, FORCE, good).isEmpty())

        // COMPACT skips phone and date of birth even under FORCE, while FULL demands both even
        // under OFF, so the form type decides which fields are checked.
        val noPhoneNoDob = good.copy(phone = "", dateOfBirthWire = null)
        assertTrue(errs(RegisterForm.COMPACT, FORCE, noPhoneNoDob).isEmpty())
        assertEquals(setOf(RegisterField.PHONE, RegisterField.DATE_OF_BIRTH),
            errs(RegisterForm.FULL, OFF, noPhoneNoDob).keys)

        // An under-age date is an error in FULL under SOFT but is ignored under OFF.
        val young = good.copy(dateOfBirthWire = minor)
        assertEquals(setOf(RegisterField.DATE_OF_BIRTH), errs(RegisterForm.FULL, SOFT, young).keys)
        assertTrue(errs(RegisterForm.FULL, OFF, young).isEmpty())

        // Every field is bad here, and a name of only spaces counts as empty. COMPACT reports just
        // its four fields, while FULL reports all six.
        val bad = RegisterFormInput("ab", "   ", "x", "1", "123", "")
        assertEquals(setOf(RegisterField.USERNAME, RegisterField.FULL_NAME, RegisterField.PASSWORD,
            RegisterField.CONFIRM_PASSWORD), errs(RegisterForm.COMPACT, FORCE, bad).keys)
        assertEquals(6, errs(RegisterForm.FULL, OFF, bad).size)
    }

    @Test
    fun profileFormGuestAndSkippable() {
        // The result carries blocking errors, non-blocking warnings and isValid; a warning alone
        // leaves isValid true.
        fun check(input: ProfileFormInput) = ProfileFormValidator.validate(input, now)
        // For a guest the credential fields are checked too. The mismatched confirmation and the
        // missing date of birth are errors even though the form is skippable.
        val guest = check(ProfileFormInput(isGuest = true, skippable = true, username = "newname1",
            password = "secret1", confirmPassword = "secret2", phone = "0912345678"))
        assertEquals(setOf(ProfileField.CONFIRM_PASSWORD, ProfileField.DATE_OF_BIRTH), guest.errors.keys)

        // In a skippable non-guest form, a missing date of birth is neither an error nor a
        // warning. An under-age date becomes a warning carrying the validator's ERROR_UNDER_AGE
        // message.
        val skipNoDob = check(ProfileFormInput(isGuest = false, skippable = true, phone = "0912345678"))
        assertTrue(skipNoDob.isValid)
        assertTrue(skipNoDob.warnings.isEmpty())
        val skipMinor = check(ProfileFormInput(false, true, phone = "0912345678", dateOfBirthWire = minor))
        assertTrue(skipMinor.isValid)
        assertEquals(V.DateOfBirthResult.ERROR_UNDER_AGE.message, skipMinor.warnings[ProfileField.DATE_OF_BIRTH])
        // When the form is not skippable, a bad phone and a missing date of birth are both
        // blocking errors.
        val forced = check(ProfileFormInput(false, false, phone = "12", dateOfBirthWire = null))
        assertEquals(setOf(ProfileField.PHONE, ProfileField.DATE_OF_BIRTH), forced.errors.keys)
        assertTrue(check(ProfileFormInput(false, false, phone = "0912345678", dateOfBirthWire = adult)).isValid)
    }

    @Test
    fun configResolverDefaultsAndInvalidValues() {
        // Parses with Gson into SdkConfigData and resolves it; the !! holds because only a null
        // config yields null in these cases.
        fun resolve(json: String) = SdkConfigResolver.resolved(Gson().fromJson(json, SdkConfigData::class.java))!!
        assertNull(SdkConfigResolver.resolved(null))
        // An empty object resolves to FULL, FORCE, guests off, enable18Plus on and minAge 18.
        val empty = resolve("{}")
        assertEquals(RegisterForm.FULL, empty.registerForm)
        assertEquals(FORCE, empty.verificationMode)
        assertFalse(empty.enableGuest)
        assertTrue(empty.enable18Plus)
        assertEquals(18, empty.minAge)

        val set = resolve("""{"app_id":7,"register_form":"compact","verification_mode":"off",
            "enable_guest":true,"enable_18plus":false,"min_age":16}""")
        assertEquals(7, set.appId)
        assertEquals(RegisterForm.COMPACT, set.registerForm)
        assertEquals(OFF, set.verificationMode)
        assertTrue(set.enableGuest)
        assertFalse(set.enable18Plus)
        assertEquals(16, set.minAge)

        // Unrecognised values fall back to defaults: the form name "short", the mode "Soft" (only
        // lower-case "soft" maps to SOFT) and a minAge of 0.
        val odd = resolve("""{"register_form":"short","verification_mode":"Soft","min_age":0}""")
        assertEquals(RegisterForm.FULL, odd.registerForm)
        assertEquals(FORCE, odd.verificationMode)
        assertEquals(18, odd.minAge)
        assertEquals(SOFT, resolve("""{"verification_mode":"soft"}""").verificationMode)

        // Only https URLs with a host pass. resolveDomain trims the given value, uses the "domain"
        // entry under the key when that value is blank, and returns null when the key is absent.
        assertEquals("https://a.vn/api/", SdkConfigResolver.validatedHttpsDomain("https://a.vn/api/"))
        assertNull(SdkConfigResolver.validatedHttpsDomain("http://a.vn/api/"))
        assertNull(SdkConfigResolver.validatedHttpsDomain("https:///api"))
        val lookup = mapOf("b" to mapOf("domain" to "https://b.vn/"))
        assertEquals("https://p.vn/", SdkConfigResolver.resolveDomain(" https://p.vn/ ", "b", lookup))
        assertEquals("https://b.vn/", SdkConfigResolver.resolveDomain(" ", "b", lookup))
        assertNull(SdkConfigResolver.resolveDomain(null, "c", lookup))
    }

    @Test
    fun dobFormatMaskAndConversions() {
        // maskDisplay keeps only digits, caps them at eight and adds a slash after day and month
        // once they are reached, so "15a03-2000999" becomes 15/03/2000.
        assertEquals("15/03", DobFormat.maskDisplay("1503"))
        assertEquals("15/0", DobFormat.maskDisplay("150"))
        assertEquals("15/03/2000", DobFormat.maskDisplay("15a03-2000999"))
        // displayToWire needs a complete, real dd/MM/yyyy date, so 31/02 and a two-digit year give
        // null. wireToDisplay reverses the conversion and rejects month 13.
        assertEquals("2000-03-15", DobFormat.displayToWire("15/03/2000"))
        assertNull(DobFormat.displayToWire("31/02/2000"))
        assertNull(DobFormat.displayToWire("15/03/20"))
        assertNull(DobFormat.displayToWire(null))
        assertEquals("05/01/1999", DobFormat.wireToDisplay("1999-01-05"))
        assertNull(DobFormat.wireToDisplay("1999-13-05"))
        assertNull(DobFormat.wireToDisplay(null))
    }
}
