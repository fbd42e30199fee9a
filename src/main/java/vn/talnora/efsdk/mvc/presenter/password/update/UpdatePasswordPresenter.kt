/*
 * Validates the email, password and repeat, then sends the password change with the stored
 * account's jwt. Each validator passes Util's message to the view and returns true only on Valid.
 * requestUpdatePassword needs a stored account and posts an UpdatePasswordRequest to
 * AuthService.updatePassword. The callback gets (body, null) on a 200 answer, and (null, error)
 * when the request is rejected or cannot be sent.
 */
package vn.talnora.efsdk.mvc.presenter.password.update

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.model.request.UpdatePasswordRequest
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.model.response.UpdatePasswordResponse
import vn.talnora.efsdk.mvc.presenter.PresenterAbs
import vn.talnora.efsdk.mvc.view.password.update.IUpdatePasswordFragment
import vn.talnora.efsdk.network.ApiUtil
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.service.AuthService
import vn.talnora.efsdk.utils.Util

class UpdatePasswordPresenter(view: IUpdatePasswordFragment) :
    PresenterAbs<IUpdatePasswordFragment>(view), IUpdatePasswordPresenter {

    override fun validateEmail(email: String): Boolean {
        val errMess = Util.validateEmail(email)
        view.switchEmailValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validatePassword(currentPassword: String): Boolean {
        val errMess = Util.validatePassword(currentPassword)
        view.switchPasswordValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validateRepeatPassword(currentPassword: String, currentRepeatPassword: String): Boolean {
        // Util takes the repeat first, as in RegisterPresenter.
        val errMess = Util.validateRepeatPassword(currentRepeatPassword, currentPassword)
        // The message is passed on even when valid, so the view can clear the error under the
        // repeat field.
        view.switchRepeatPasswordValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun requestUpdatePassword(email: String, password: String, repeatPassword: String,
                                       callback: (success: UpdatePasswordResponse?, fail: BaseAuthResponse?) -> Unit) {
        // With no stored account nothing is sent, and the callback gets (null, null).
        val account = LocalDataManager.getAccountFromList() ?: return callback(null, null)
        Network(ApiUtil.Endpoint.AUTH.baseUrl, account.getJwt()).create(AuthService::class.java)
            .updatePassword(UpdatePasswordRequest(email, password, repeatPassword))
            .enqueue(object : Callback<UpdatePasswordResponse> {
                override fun onResponse(call: Call<UpdatePasswordResponse>, response: Response<UpdatePasswordResponse>) {
                    // Only a 200 answer counts as success. A 200 answer with no body also arrives
                    // as (null, null), the same pair as having no stored account.
                    if (response.isSuccessful && response.code() == 200) {
                        callback(response.body(), null)
                    } else {
                        // An unreadable error body becomes the common error, code -1 with the
                        // default message.
                        callback(null, ApiUtil.createErrorObj(response.errorBody()))
                    }
                }

                override fun onFailure(call: Call<UpdatePasswordResponse>, t: Throwable) {
                    // The throwable's message is used when present, otherwise the default message.
                    callback(null, ApiUtil.createCommonError(t.message))
                }
            })
    }
}
