/*
 * Declares the two navigation actions a profile view exposes besides BaseView.
 */
package vn.talnora.efsdk.mvc.view.profile

import vn.talnora.efsdk.mvc.view.BaseView

interface IProfileFragment: BaseView {
    fun navigateToChangePasswordFragment()

    fun navigateToAuthorizeAccountFragment()
}
