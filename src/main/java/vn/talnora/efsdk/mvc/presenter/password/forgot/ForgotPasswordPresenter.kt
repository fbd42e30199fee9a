/*
 * Validates the email and asks the server to reset the password, without a jwt. Results are split
 * between the callback's two slots. A 200 answer puts the body first. A rejection that names
 * fields gives the field errors as data. Any other failure puts an error object first, so its
 * message can be shown.
 */
package vn.talnora.efsdk.mvc.presenter.password.forgot

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.talnora.efsdk.mvc.model.request.ForgotPasswordRequest
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.presenter.PresenterAbs
import vn.talnora.efsdk.mvc.view.password.forgot.IForgotPasswordFragment
import vn.talnora.efsdk.network.ApiUtil
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.service.AuthService
import vn.talnora.efsdk.utils.Util

class ForgotPasswordPresenter(view: IForgotPasswordFragment) :
    PresenterAbs<IForgotPasswordFragment>(view), IForgotPasswordPresenter {

    override fun validateEmail(email: String): Boolean {
        val errMess = Util.validateEmail(email)
        view.switchEmailValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun requestForgotPassword(email: String, callback: (answer: BaseAuthResponse?, data: BaseAuthResponse.Data?) -> Unit) {
        Network(ApiUtil.Endpoint.AUTH.baseUrl, null).create(AuthService::class.java)
            .forgotPassword(ForgotPasswordRequest(email))
            .enqueue(object : Callback<BaseAuthResponse> {
                override fun onResponse(call: Call<BaseAuthResponse>, response: Response<BaseAuthResponse>) {
                    // A 200 answer with no body reaches the callback as (null, null).
                    if (response.isSuccessful && response.code() == 200) {
                        callback(response.body(), null)
                    } else {
                        val errObj = ApiUtil.createErrorObj(response.errorBody())
                        // For example, an error body
                        // {"code":422,"message":"m","data":{"errors":[{"field":"email","message":"x"}]}}
                        // gives (null, data). A body without errors, or an unreadable one, gives
                        // (errObj, null), and the unreadable case has code -1.
                        if (errObj.data?.errors != null) callback(null, errObj.data) else callback(errObj, null)
                    }
                }

                override fun onFailure(call: Call<BaseAuthResponse>, t: Throwable) {
                    // A transport failure never has field errors, so it always goes in the first
                    // slot.
                    callback(ApiUtil.createCommonError(t.message), null)
                }
            })
    }
}
