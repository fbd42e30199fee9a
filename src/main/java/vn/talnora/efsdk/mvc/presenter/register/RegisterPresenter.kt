/*
 * Checks each registration field and submits the registration to the server. Every validate method
 * gets a message from Util, passes it to the view and returns true only when it equals
 * MessageValidate.Valid.message. Both requestRegister overloads call setToken on the request,
 * build an AuthService call on the AUTH endpoint and enqueue it. The outcome reaches the caller's
 * callback as data or err. Only the view is kept between calls.
 */
package vn.talnora.efsdk.mvc.presenter.register

import kotlin.TypeCastException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.talnora.efsdk.mvc.model.request.RegisterRequest
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.presenter.PresenterAbs
import vn.talnora.efsdk.mvc.view.register.IRegisterFragment
import vn.talnora.efsdk.network.ApiUtil
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.service.AuthService
import vn.talnora.efsdk.utils.Util

/**
 * The IRegisterFragment passed in goes to PresenterAbs; validate methods report to view, while the
 * requests report only through their callbacks.
 */
class RegisterPresenter(callback: IRegisterFragment) : PresenterAbs<IRegisterFragment>(callback), IRegisterPresenter {

    override fun validateUsername(currentUsername: String): Boolean {
        // Every validate method sends the message to the view even when it is the valid one, and
        // only then compares it to decide the result.
        val errMess = Util.validateUserName(currentUsername)
        view.switchUsernameValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validatePassword(currentPassword: String): Boolean {
        val errMess = Util.validatePassword(currentPassword)
        view.switchPasswordValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validateRepeatPassword(currentPassword: String, currentRepeatPassword: String): Boolean {
        // Util.validateRepeatPassword takes the repeat first and the original second, the reverse
        // of this method's parameter order.
        val errMess = Util.validateRepeatPassword(currentRepeatPassword, currentPassword)
        view.switchRepeatPasswordValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validateFirstName(firstName: String): Boolean {
        // First name, last name, address, PIN address and PIN date all use the same blank check,
        // so they share its error messages.
        val errMess = Util.validateBlank(firstName)
        view.switchFirstNameValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validateLastName(lastName: String): Boolean {
        val errMess = Util.validateBlank(lastName)
        view.switchLastNameValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validateEmail(email: String): Boolean {
        val errMess = Util.validateEmail(email)
        view.switchEmailValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validatePhoneNumber(phoneNumber: String): Boolean {
        val errMess = Util.validatePhone(phoneNumber)
        view.switchPhoneNumberValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validateAddress(address: String): Boolean {
        val errMess = Util.validateBlank(address)
        view.switchAddressValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validatePIN(pin: String): Boolean {
        // The PIN alone goes through Util.validateOnlyNumber rather than the blank check.
        val errMess = Util.validateOnlyNumber(pin)
        view.switchPINValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validatePINAddr(pinAddr: String): Boolean {
        val errMess = Util.validateBlank(pinAddr)
        view.switchPINAddrValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validatePINDate(pinDate: String): Boolean {
        val errMess = Util.validateBlank(pinDate)
        view.switchPINDateValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun requestRegister(firstName: String, lastName: String, userName: String, email: String,
                                 phoneNumber: String, currentPassword: String, currentRepeatPassword: String,
                                 callback: (data: BaseAuthResponse?, err: BaseAuthResponse?) -> Unit) {
        // RegisterRequest takes its arguments by position in a different order than this method,
        // with userName first and phoneNumber last, so reordering either list silently swaps
        // fields.
        val request = RegisterRequest(userName, firstName, lastName, email, currentPassword, currentRepeatPassword, phoneNumber)
        // setToken runs before register(request) wraps the object in a Call.
        request.setToken()
        // A new Network and AuthService are created on every call, pointed at the AUTH endpoint's
        // base URL with null as the second argument.
        val apiPromise = Network(ApiUtil.Endpoint.AUTH.baseUrl, null).create(AuthService::class.java).register(request)
        val responseHandler: (call: Call<BaseAuthResponse>, response: Response<BaseAuthResponse>) -> Unit = { call, response ->
            if (response.isSuccessful && response.code() == 200) {
                // The body may be null here, so the callback can receive null data together with
                // null err.
                val responseData: BaseAuthResponse? = try {
                    response.body()
                } catch (e: TypeCastException) {
                    e.printStackTrace()
                    throw IllegalStateException("response isSuccessful but (response.Body() is null and T is NotNull)\n\u0110\u1eb7c t\u1ea3 ki\u1ec3u chung cho CommonCallback ph\u1ea3i l\u00e0 Nullable, nh\u01b0ng n\u00f3 c\u00f3 th\u1ec3 l\u00e0 Not Null trong code")
                }
                val headers = response.headers()
                val token = headers["Authorization"]
                callback(responseData, null)
            } else {
                val errObj = ApiUtil.createErrorObj(response.errorBody())
                callback(null, errObj)
            }
        }
        // enqueue returns at once; Retrofit later calls exactly one of onFailure or onResponse for
        // this request.
        apiPromise.enqueue(object : Callback<BaseAuthResponse> {
            override fun onFailure(call: Call<BaseAuthResponse>, t: Throwable?) {
                // Transport failures such as no connection land here; t may be null, so
                // createCommonError can get a null message.
                val errObj = ApiUtil.createCommonError(t?.message)
                callback(null, errObj)
            }

            override fun onResponse(call: Call<BaseAuthResponse>, response: Response<BaseAuthResponse>) {
                responseHandler(call, response)
            }
        })
    }

    /**
     * Same flow as the field-based overload, but setToken is applied to the caller's own
     * RegisterRequest object.
     */
    override fun requestRegister(request: RegisterRequest,
                                 callback: (data: BaseAuthResponse?, err: BaseAuthResponse?) -> Unit) {
        request.setToken()
        val apiPromise = Network(ApiUtil.Endpoint.AUTH.baseUrl, null).create(AuthService::class.java).register(request)
        // This handler repeats the one above, so a change to the success rule must be made in both
        // overloads.
        val responseHandler = { call: Call<BaseAuthResponse>, response: Response<BaseAuthResponse> ->
            if (response.isSuccessful && response.code() == 200) {
                val responseData: BaseAuthResponse? = try {
                    response.body()
                } catch (e: TypeCastException) {
                    e.printStackTrace()
                    throw IllegalStateException("response isSuccessful but (response.Body() is null and T is NotNull)\n\u0110\u1eb7c t\u1ea3 ki\u1ec3u chung cho CommonCallback ph\u1ea3i l\u00e0 Nullable, nh\u01b0ng n\u00f3 c\u00f3 th\u1ec3 l\u00e0 Not Null trong code")
                }
                val headers = response.headers()
                val token = headers["Authorization"]
                callback(responseData, null)
            } else {
                val errObj = ApiUtil.createErrorObj(response.errorBody())
                callback(null, errObj)
            }
        }

        apiPromise.enqueue(object : Callback<BaseAuthResponse> {
            override fun onFailure(call: Call<BaseAuthResponse>, t: Throwable?) {
                val errObj = ApiUtil.createCommonError(t?.message)
                callback(null, errObj)
            }

            override fun onResponse(call: Call<BaseAuthResponse>, response: Response<BaseAuthResponse>) {
                responseHandler(call, response)
            }
        })
    }
}
