package vn.talnora.efsdk.mvc.presenter.password.forgot

import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.presenter.Presenter

interface IForgotPasswordPresenter : Presenter {
    fun validateEmail(email: String): Boolean

    /**
     * The server's answer to a successful request, or a failure without field errors, comes first,
     * for its message to be shown. Field errors of a rejected request come as data.
     */
    fun requestForgotPassword(email: String, callback: (answer: BaseAuthResponse?, data: BaseAuthResponse.Data?) -> Unit)
}
