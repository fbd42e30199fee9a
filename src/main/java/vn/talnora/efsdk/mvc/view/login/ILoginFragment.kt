/*
 * Defines what a login screen must offer so a presenter can report results back to it: validation
 * messages, login and guest-registration outcomes, device-info results and errors. It also defines
 * the login modes and the loading entry shown during sign-in.
 */
package vn.talnora.efsdk.mvc.view.login

import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.model.response.LoginResponse
import vn.talnora.efsdk.mvc.view.BaseView

interface ILoginFragment : BaseView {
    /**
     * The mode value goes to requestLogin and handleLoginSuccess. Any value other than PlayNow's 1
     * makes the fragment save the typed password.
     */
    enum class LoginMode(val mode: Int) {
        Normal(0),
        PlayNow(1)
    }
    enum class LoadItem(val title: String, val msg: String) {
        LOGIN("Đăng nhập", "Đang trong quá trình đăng nhập. Xin hãy đợi ..."),
    }

    fun switchUsernameValidateError(invalid: String?)
    fun switchPasswordValidateError(invalid: String?)
    fun handleLoginSuccess(loginResponse: LoginResponse.DataLogin, mode: Int)
    fun registForPlayNowSuccess(it: BaseAuthResponse, userName: String)
    fun registForPlayNowError(it: BaseAuthResponse)
    fun navigateToRegisterScreen()
    fun requestDeviceInfoSuccess()
    fun requestDeviceInfoError()
    fun showModalError(error: BaseAuthResponse)
}
