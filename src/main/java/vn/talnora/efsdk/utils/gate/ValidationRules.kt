/*
 * Checks sign-up inputs (phone, username, password, confirmation, date of birth) and maps each
 * outcome to an enum constant whose message is the text to show, empty for NO_ERROR. Every
 * validator treats null as empty and tests emptiness first. It then applies length or format rules
 * in a fixed order and returns the first failure. Date of birth runs a fixed sequence: strict
 * parse, upper age bound, then minimum age.
 */
package vn.talnora.efsdk.utils.gate

import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object ValidationRules {
    /**
     * matches() needs the whole string, so valid input is "84" plus 8 digits, or "0", one of
     * 3/5/7/8/9, then 8 digits; both come to 10 characters, e.g. "0912345678".
     */
    private val phoneRegex = Regex("^(84|0[35789])[0-9]{8}$")
    private val usernameRegex = Regex("[0-9a-zA-Z]{6,32}")
    private val usernameLengthRange = 6..32
    private val passwordLengthRange = 6..32

    fun validatePhoneNumber(phoneNumber: String?): PhoneResult {
        val data = phoneNumber.orEmpty()
        return when {
            data.isEmpty() -> PhoneResult.ERROR_NOT_INPUT
            !data.matches(phoneRegex) -> PhoneResult.ERROR_FORMAT
            else -> PhoneResult.NO_ERROR
        }
    }

    fun validateUsername(userName: String?): UserNameResult {
        val data = userName.orEmpty()
        return when {
            data.isEmpty() -> UserNameResult.ERROR_NOT_INPUT
            // Length is tested before the pattern, so a 40-character alphanumeric name reports
            // ERROR_LENGTH, not ERROR_FORMAT.
            data.length !in usernameLengthRange -> UserNameResult.ERROR_LENGTH
            !data.matches(usernameRegex) -> UserNameResult.ERROR_FORMAT
            else -> UserNameResult.NO_ERROR
        }
    }

    fun validatePassword(password: String?): PasswordResult {
        val data = password.orEmpty()
        return when {
            data.isEmpty() -> PasswordResult.ERROR_NOT_INPUT
            data.length !in passwordLengthRange -> PasswordResult.ERROR_LENGTH
            else -> PasswordResult.NO_ERROR
        }
    }

    /**
     * Only the confirmation is checked for emptiness; an empty password with a non-empty
     * confirmation gives NOT_MATCH.
     */
    fun validateConfirmPassword(password: String?, confirmPassword: String?): PasswordResult {
        val confirm = confirmPassword.orEmpty()
        val origin = password.orEmpty()
        return when {
            confirm.isEmpty() -> PasswordResult.ERROR_NOT_INPUT
            origin != confirm -> PasswordResult.NOT_MATCH
            else -> PasswordResult.NO_ERROR
        }
    }

    enum class PhoneResult(val message: String) {
        NO_ERROR(""),
        ERROR_NOT_INPUT("Trường này không được để trống"),
        ERROR_FORMAT("Số điện thoại không đúng định dạng"),
    }

    enum class UserNameResult(val message: String) {
        NO_ERROR(""),
        ERROR_NOT_INPUT("Tài khoản không được để trống"),
        ERROR_LENGTH("Tài khoản có độ dài 6-32 ký tự"),
        ERROR_FORMAT("Tên tài khoản chỉ gồm các ký tự a-z, A-Z và 0-9"),
    }

    enum class PasswordResult(val message: String) {
        NO_ERROR(""),
        ERROR_NOT_INPUT("Mật khẩu không được để trống"),
        ERROR_LENGTH("Mật khẩu có độ dài 6-32 ký tự"),
        NOT_MATCH("Mật khẩu không khớp")
    }

    /**
     * STRICT with "uuuu" rejects impossible dates such as a 30th of February instead of clamping
     * them.
     */
    private val dobFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)

    const val DEFAULT_MIN_AGE = 18

    const val MAX_AGE = 120

    /**
     * Null, empty or unparseable input all yield null, since any parse exception is swallowed.
     */
    fun parseDateOfBirth(wire: String?): LocalDate? =
        wire?.takeIf { it.isNotEmpty() }?.let {
            try {
                LocalDate.parse(it, dobFormatter)
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Period years counts whole years only, so a birth date one day short of 18 years before now
     * gives 17 and fails the default minimum.
     */
    fun isAtLeast(dob: LocalDate, minAge: Int = DEFAULT_MIN_AGE, now: LocalDate = LocalDate.now(ZoneOffset.UTC)): Boolean =
        Period.between(dob, now).years >= minAge

    /**
     * A birth date after now gives non-positive years, so it passes here and is reported as
     * ERROR_UNDER_AGE by isAtLeast.
     */
    fun isAtMost(dob: LocalDate, maxAge: Int = MAX_AGE, now: LocalDate = LocalDate.now(ZoneOffset.UTC)): Boolean =
        Period.between(dob, now).years <= maxAge

    fun validateDateOfBirth(
        wire: String?,
        minAge: Int = DEFAULT_MIN_AGE,
        now: LocalDate = LocalDate.now(ZoneOffset.UTC),
    ): DateOfBirthResult {
        if (wire.isNullOrEmpty()) return DateOfBirthResult.ERROR_NOT_INPUT
        val dob = parseDateOfBirth(wire) ?: return DateOfBirthResult.ERROR_FORMAT
        // An implausibly old date is reported as a format error
        if(!isAtMost(dob, MAX_AGE, now)) return DateOfBirthResult.ERROR_FORMAT
        return when {
            isAtLeast(dob, minAge, now) -> DateOfBirthResult.NO_ERROR
            else -> DateOfBirthResult.ERROR_UNDER_AGE
        }
    }

    enum class DateOfBirthResult(val message: String) {
        NO_ERROR(""),
        ERROR_NOT_INPUT("Vui lòng chọn ngày sinh"),
        ERROR_FORMAT("Ngày sinh không đúng định dạng"),
        ERROR_UNDER_AGE("Bạn chưa đủ tuổi quy định"),
    }
}
