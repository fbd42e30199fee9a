/*
 * Forgot-password screen contract: one loading key and the email error setter.
 */
package vn.talnora.efsdk.mvc.view.password.forgot

import vn.talnora.efsdk.mvc.view.BaseView

interface IForgotPasswordFragment : BaseView {
    enum class LoadItem {
        FORGOT_PASSWORD
    }

    fun switchEmailValidateError(invalid: String)
}
