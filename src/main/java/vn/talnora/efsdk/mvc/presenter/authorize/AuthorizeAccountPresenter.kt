/*
 * Validates the identity number and full name, then sends the identity check with the stored
 * account's jwt. Each validator passes Util's message to the view's error setter and returns true
 * only when that message equals Valid's. requestAuthorizeAccount posts an AuthorizeAccountRequest
 * to UserService.identifyVerification. It reports back only through its callback: the body for a
 * 200 answer, otherwise the parsed error's data.
 */
package vn.talnora.efsdk.mvc.presenter.authorize

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.model.request.AuthorizeAccountRequest
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.presenter.PresenterAbs
import vn.talnora.efsdk.mvc.view.authorize_account.IAuthorizeAccountFragment
import vn.talnora.efsdk.network.ApiUtil
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.service.UserService
import vn.talnora.efsdk.utils.Util

class AuthorizeAccountPresenter(view: IAuthorizeAccountFragment) :
    PresenterAbs<IAuthorizeAccountFragment>(view), IAuthorizeAccountPresenter {

    /**
     * validateOnlyNumber's message goes to the view on every call, the valid message included.
     */
    override fun validateIdentifyNumber(identifyNumber: String): Boolean {
        val errMess = Util.validateOnlyNumber(identifyNumber)
        view.switchIdentifyNumberValidateError(errMess)
        // Validity is decided by comparing message texts, not by a flag.
        return errMess == Util.MessageValidate.Valid.message
    }

    override fun validateFullName(fullName: String): Boolean {
        val errMess = Util.validateBlank(fullName)
        view.switchFullNameValidateError(errMess)
        return errMess == Util.MessageValidate.Valid.message
    }

    /**
     * Sent with the stored account's token; without a stored account the callback gets two nulls.
     */
    override fun requestAuthorizeAccount(identifyNumber: String, fullName: String,
                                         callback: (response: BaseAuthResponse?, error: BaseAuthResponse.Data?) -> Unit) {
        // The callback runs with (null, null) and the method returns without sending anything.
        val account = LocalDataManager.getAccountFromList() ?: return callback(null, null)
        Network(ApiUtil.Endpoint.AUTH.baseUrl, account.getJwt()).create(UserService::class.java)
            .identifyVerification(AuthorizeAccountRequest(identifyNumber, fullName))
            .enqueue(object : Callback<BaseAuthResponse?> {
                override fun onResponse(call: Call<BaseAuthResponse?>, response: Response<BaseAuthResponse?>) {
                    // isSuccessful covers all 2xx codes, so a 201 or 204 takes the error branch.
                    if (response.isSuccessful && response.code() == 200) {
                        callback(response.body(), null)
                    } else {
                        // Only the data part is passed on. It is null when the error body has no
                        // data or cannot be read, since then the common error is used.
                        callback(null, ApiUtil.createErrorObj(response.errorBody()).data)
                    }
                }

                override fun onFailure(call: Call<BaseAuthResponse?>, t: Throwable) {
                    // createCommonError builds its response with null data, so a transport failure
                    // reaches the callback as (null, null).
                    callback(null, ApiUtil.createCommonError(t.message).data)
                }
            })
    }
}
