/*
 * Validates the login fields, logs in, and registers guests. Each validator passes Util's message
 * to the view and returns true only on Valid. requestLogin signs a LoginRequest and posts it to
 * AuthService.login without a jwt. On a 200 answer with a body it replaces the stored account,
 * sets the analytics user id, then calls back. requestRegistPlayNow registers the device id as a
 * guest and reports to the view, which then logs in with that id.
 */
package vn.talnora.efsdk.mvc.presenter.login

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.local.LocalData
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.model.request.LoginRequest
import vn.talnora.efsdk.mvc.model.request.RegisterRequest
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.model.response.LoginResponse
import vn.talnora.efsdk.mvc.presenter.PresenterAbs
import vn.talnora.efsdk.mvc.view.login.ILoginFragment
import vn.talnora.efsdk.network.ApiUtil
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.service.AuthService
import vn.talnora.efsdk.utils.Util

class LoginPresenter(view: ILoginFragment) : PresenterAbs<ILoginFragment>(view) {

    fun validateUsername(currentUsername: String): Boolean {
        val errMess = Util.validateUserName(currentUsername)
        view.switchUsernameValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    fun validatePassword(currentPassword: String): Boolean {
        val errMess = Util.validatePassword(currentPassword)
        view.switchPasswordValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    /**
     * [mode] is a LoginMode value and is sent as is_play_now. On success the account replaces the
     * stored one before the callback runs, because fireLoginSuccess reads it back from
     * LocalDataManager, which allows one account only. The credential is left to the caller:
     * LoginFragment saves it for normal logins only.
     */
    fun requestLogin(userName: String, password: String?, mode: Int,
                     callback: (response: LoginResponse?, error: BaseAuthResponse?) -> Unit) {
        // device_uid comes from the SDK singleton. When it is null, the signed payload contains
        // the text "null".
        val request = LoginRequest(userName, password, mode, EFSDK.shared().device_uid)
        // setToken must run after the request is built and before it is sent. Without it, token
        // and time go out as their empty defaults.
        request.setToken()
        Network(ApiUtil.Endpoint.AUTH.baseUrl, null).create(AuthService::class.java).login(request)
            .enqueue(object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    val body = response.body()
                    // A 200 answer with no body takes the error branch. errorBody is then null,
                    // Gson reads null as null, and the callback gets the common error, code -1.
                    if (response.isSuccessful && response.code() == 200 && body != null) {
                        val data = body.data
                        // When tryInit gives null, the stored account is left unchanged, but the
                        // callback below still receives the body.
                        LocalData.Account.tryInit(userName, data.access_token, data.user_id, data.created_at, data.updated_at,
                            data.is_play_now, data.phone_number, data.date_of_birth, data.phone_verified)
                            ?.let {
                                // The old account is removed before the new one is added, so at
                                // most one account is stored when fireLoginSuccess reads it back.
                                LocalDataManager.getAccountFromList()?.let { stored -> LocalDataManager.removeAccount(stored.userName) }
                                LocalDataManager.addAccountToList(it)
                            }
                        // Skipped when analytics is not set up.
                        EFSDK.shared().mFirebaseAnalytics?.setUserId(userName)
                        callback(body, null)
                    } else {
                        // A rejected login gives the server's error object. An unreadable body
                        // gives code -1 with the default message.
                        callback(null, ApiUtil.createErrorObj(response.errorBody()))
                    }
                }

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    // On a transport failure the callback gets code -1 with the throwable's
                    // message, or the default message when that is null.
                    callback(null, ApiUtil.createCommonError(t.message))
                }
            })
    }

    /**
     * Registers a guest whose username is the device id [uuid]; the view then logs it in with
     * that name.
     */
    fun requestRegistPlayNow(uuid: String) {
        // Only the username (the device id) and the PlayNow mode are given. setToken signs them
        // before sending.
        val request = RegisterRequest(uuid, is_play_now = ILoginFragment.LoginMode.PlayNow.mode)
        request.setToken()
        Network(ApiUtil.Endpoint.AUTH.baseUrl, null).create(AuthService::class.java).register(request)
            .enqueue(object : Callback<BaseAuthResponse> {
                override fun onResponse(call: Call<BaseAuthResponse>, response: Response<BaseAuthResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && response.code() == 200 && body != null) {
                        // uuid is passed back with the body so the view can log in using it as the
                        // username.
                        view.registForPlayNowSuccess(body, uuid)
                    } else {
                        view.registForPlayNowError(ApiUtil.createErrorObj(response.errorBody()))
                    }
                }

                override fun onFailure(call: Call<BaseAuthResponse>, t: Throwable) {
                    view.registForPlayNowError(ApiUtil.createCommonError(t.message))
                }
            })
    }
}
