package vn.talnora.efsdk.mvc.presenter.profile

import vn.talnora.efsdk.mvc.presenter.Presenter

/**
 * The profile screen only navigates, so its presenter adds nothing to Presenter.
 */
interface IProfilePresenter : Presenter
