/*
 * Contract for the password-change screen: three field validators and the request that sends the
 * change.
 */
package vn.talnora.efsdk.mvc.presenter.password.update

import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.model.response.UpdatePasswordResponse
import vn.talnora.efsdk.mvc.presenter.Presenter

interface IUpdatePasswordPresenter : Presenter {
    /**
     * Title and message texts for the password-update loading state. It has only this one entry.
     */
    enum class LoadItem(val title: String, val msg: String) {
        UPDATE_PASSWORD("Đổi mật khẩu", "Đang trong quá trình đổi mật khẩu. Xin hãy đợi ..."),
    }

    fun validateEmail(email: String): Boolean
    fun validatePassword(currentPassword: String): Boolean
    /**
     * Takes the password first and its repeat second. The implementation swaps them for Util.
     */
    fun validateRepeatPassword(currentPassword: String, currentRepeatPassword: String): Boolean

    /**
     * The callback gets either success or fail; fail is null when no account is stored.
     */
    fun requestUpdatePassword(email: String, password: String, repeatPassword: String,
                              callback: (success: UpdatePasswordResponse?, fail: BaseAuthResponse?) -> Unit)
}
