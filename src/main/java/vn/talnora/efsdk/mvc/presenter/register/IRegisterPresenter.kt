/*
 * Defines what a registration presenter offers: per-field checks that return whether input is
 * acceptable, plus an asynchronous registration request.
 */
package vn.talnora.efsdk.mvc.presenter.register

import vn.talnora.efsdk.mvc.model.request.RegisterRequest
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.presenter.Presenter

interface IRegisterPresenter : Presenter {

    /**
     * Each validate method takes the field's current text and returns true only when that text
     * passes its check.
     */
    fun validateUsername(currentUsername: String): Boolean
    fun validatePassword(currentPassword: String): Boolean
    fun validateRepeatPassword(currentPassword: String, currentRepeatPassword: String): Boolean
    fun validateFirstName(firstName: String): Boolean
    fun validateLastName(lastName: String): Boolean
    fun validateEmail(email: String): Boolean
    fun validatePhoneNumber(phoneNumber: String): Boolean
    fun validateAddress(address: String): Boolean
    fun validatePIN(pin: String): Boolean
    fun validatePINAddr(pinAddr: String): Boolean
    fun validatePINDate(pinDate: String): Boolean

    /**
     * Both overloads answer through the callback with data or err; the second takes a prebuilt
     * RegisterRequest instead of separate fields.
     */
    fun requestRegister(firstName: String, lastName: String, userName: String, email: String, phoneNumber: String,
                        currentPassword: String, currentRepeatPassword: String, callback: (data: BaseAuthResponse?, err: BaseAuthResponse?) -> Unit)
    fun requestRegister(request: RegisterRequest, callback: (data: BaseAuthResponse?, err: BaseAuthResponse?) -> Unit)
}
