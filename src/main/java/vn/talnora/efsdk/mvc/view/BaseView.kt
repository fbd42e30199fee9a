package vn.talnora.efsdk.mvc.view

/**
 * Marker for the screen contracts that a PresenterAbs reports to.
 */
interface BaseView
