package vn.talnora.efsdk.mvc.presenter

import vn.talnora.efsdk.mvc.view.BaseView

/**
 * Holds the screen it reports to; the presenters update it through [view].
 */
abstract class PresenterAbs<V : BaseView>(val view: V) : Presenter
