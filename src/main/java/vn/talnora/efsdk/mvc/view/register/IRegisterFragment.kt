package vn.talnora.efsdk.mvc.view.register

import vn.talnora.efsdk.mvc.view.BaseView

/**
 * Each switch method shows the given message under its field, or hides the error when the field
 * is valid.
 */
interface IRegisterFragment : BaseView {
    enum class LoadItem {
        REGISTER
    }

    /**
     * Field names as the server writes them in data.errors[].field.
     */
    enum class FieldName(val field: String) {
        Email("email"),
        Password("password"),
        PasswordConfirmation("password_confirmation")
    }

    fun switchUsernameValidateError(invalid: String?)
    fun switchPasswordValidateError(invalid: String?)
    fun switchRepeatPasswordValidateError(invalid: String?)
    fun switchFirstNameValidateError(invalid: String?)
    fun switchLastNameValidateError(invalid: String?)
    fun switchEmailValidateError(invalid: String?)
    fun switchPhoneNumberValidateError(invalid: String?)
    fun switchAddressValidateError(invalid: String?)
    fun switchPINValidateError(invalid: String?)
    fun switchPINAddrValidateError(invalid: String?)
    fun switchPINDateValidateError(invalid: String?)
    fun setRegisterRequestButtonEnable(enable: Boolean)
}
