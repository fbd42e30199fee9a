package vn.talnora.efsdk.mvc.presenter.authorize

import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.presenter.Presenter

interface IAuthorizeAccountPresenter : Presenter {
    fun validateIdentifyNumber(identifyNumber: String): Boolean
    fun validateFullName(fullName: String): Boolean

    /**
     * The callback gets the server's answer on success, or the field errors of a rejected request.
     */
    fun requestAuthorizeAccount(identifyNumber: String, fullName: String,
                                callback: (response: BaseAuthResponse?, error: BaseAuthResponse.Data?) -> Unit)
}
