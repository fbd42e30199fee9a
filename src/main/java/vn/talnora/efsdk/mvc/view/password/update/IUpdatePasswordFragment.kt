/*
 * Password-change screen contract: the presenter passes each field's validation message, Valid
 * included, to that field's setter.
 */
package vn.talnora.efsdk.mvc.view.password.update

import vn.talnora.efsdk.mvc.view.BaseView

interface IUpdatePasswordFragment : BaseView {
    fun switchEmailValidateError(invalid: String?)
    fun switchPasswordValidateError(invalid: String?)
    fun switchRepeatPasswordValidateError(invalid: String?)
}
