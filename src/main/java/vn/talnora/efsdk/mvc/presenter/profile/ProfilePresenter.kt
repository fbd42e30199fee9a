/*
 * Profile presenter that only holds its view, since IProfilePresenter declares no methods.
 */
package vn.talnora.efsdk.mvc.presenter.profile

import vn.talnora.efsdk.mvc.presenter.PresenterAbs
import vn.talnora.efsdk.mvc.view.profile.IProfileFragment

class ProfilePresenter(view: IProfileFragment) : PresenterAbs<IProfileFragment>(view), IProfilePresenter
