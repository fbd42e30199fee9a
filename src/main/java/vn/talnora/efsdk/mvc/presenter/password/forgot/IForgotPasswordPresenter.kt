package vn.talnora.efsdk.mvc.presenter.password.forgot

import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.presenter.Presenter

interface IForgotPasswordPresenter : Presenter {
    fun validateEmail(email: String): Boolean

    /**
     * A failure without field errors comes as error. Field errors of a rejected request, and the
     * data of a successful one, come as data.
     */
    fun requestForgotPassword(email: String, callback: (error: BaseAuthResponse?, data: BaseAuthResponse.Data?) -> Unit)
}
