package vn.talnora.efsdk.mvc.presenter

/**
 * Marker for the presenters that BaseFragment builds in getPresent().
 */
interface Presenter
