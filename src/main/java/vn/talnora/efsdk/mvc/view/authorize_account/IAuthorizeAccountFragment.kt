/*
 * Identity check screen contract: getters for both fields and an error setter for each field that
 * takes Util's message.
 */
package vn.talnora.efsdk.mvc.view.authorize_account

import vn.talnora.efsdk.mvc.view.BaseView

interface IAuthorizeAccountFragment : BaseView {
    fun getIdentifyNumber(): String
    fun getFullName(): String
    fun switchIdentifyNumberValidateError(invalid: String)
    fun switchFullNameValidateError(invalid: String)
}
