/*
 * Shows the login dialog over this activity and logs a Firebase screen-view event for it. In
 * portrait it also moves four layout guidelines inward to fixed fractions of the parent. initView
 * must look up the guidelines before it calls setUpPortrait, because setUpPortrait reads those
 * lateinit fields.
 */
package vn.talnora.efsdk.mvc.activities

import android.content.res.Configuration
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.google.firebase.analytics.FirebaseAnalytics
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.mvc.view.login.LoginFragment

class AuthActivity : BaseActivity() {
    private lateinit var guidLineLeft: Guideline
    private lateinit var guidLineRight: Guideline
    private lateinit var guidLineTop: Guideline
    private lateinit var guidLineBottom: Guideline

    private val brightness = 1000

    override fun getLayoutId(): Int = R.layout.activity_auth

    override fun initData() {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Màn hình Login")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AuthActivity")
        // The safe call means no event is logged when mFirebaseAnalytics is null.
        EFSDK.shared().mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    override fun initView() {
        guidLineLeft = findViewById(R.id.guideline3)
        guidLineRight = findViewById(R.id.guideline4)
        guidLineTop = findViewById(R.id.guideline5)
        guidLineBottom = findViewById(R.id.guideline6)

        // In landscape nothing is changed, so the guidelines keep the percentages set in the
        // layout XML.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setUpPortrait()
        }
        this.decideNextView()
    }

    private fun decideNextView() {
        val loginFragment = LoginFragment.newInstance()
        // The dialog is made non-cancelable so the user cannot dismiss it with back or a touch
        // outside it.
        loginFragment.isCancelable = false
        loginFragment.show(fragmentManager, "LoginFragment")
    }

    override fun getContentId(): Int = R.id.root_view

    private fun setUpPortrait() {
        setLayoutParamGuidLine(guidLineLeft, PORTRAIT_LEFT)
        setLayoutParamGuidLine(guidLineRight, PORTRAIT_RIGHT)
        setLayoutParamGuidLine(guidLineTop, PORTRAIT_TOP)
        setLayoutParamGuidLine(guidLineBottom, PORTRAIT_BOTTOM)
    }

    /**
     * guidePercent is a fraction of the parent, so 0.08 puts the guideline 8% in from the start
     * edge. Assigning layoutParams back is what makes the view apply the change.
     */
    private fun setLayoutParamGuidLine(guideline: Guideline, valueConstraint: Float) {
        val layoutParams = guideline.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.guidePercent = valueConstraint
        guideline.layoutParams = layoutParams
    }

    companion object {
        /**
         * The pairs mirror each other, so content spans 0.92 - 0.08 = 0.84 of the width and 0.9 -
         * 0.1 = 0.8 of the height.
         */
        const val PORTRAIT_LEFT = 0.08f
        const val PORTRAIT_RIGHT = 0.92f
        const val PORTRAIT_TOP = 0.1f
        const val PORTRAIT_BOTTOM = 0.9f
    }
}
