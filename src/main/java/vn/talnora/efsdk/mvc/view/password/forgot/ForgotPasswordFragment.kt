/*
 * Forgot-password screen: it reads an email, has the presenter validate it, then sends the reset
 * request while a loading indicator is shown. The request callback either toasts the returned
 * error's message or shows the response's email-field errors under the input. Validation messages
 * from the presenter arrive through switchEmailValidateError. Back dismisses this screen and opens
 * a non-cancelable login screen. initView must run before any click, since it sets the lateinit
 * views.
 */
package vn.talnora.efsdk.mvc.view.password.forgot

import android.widget.TextView
import android.widget.Toast
import vn.talnora.efsdk.R
import vn.talnora.efsdk.designsystem.EfButton
import vn.talnora.efsdk.designsystem.EfInputField
import vn.talnora.efsdk.mvc.presenter.password.forgot.ForgotPasswordPresenter
import vn.talnora.efsdk.mvc.presenter.password.forgot.IForgotPasswordPresenter
import vn.talnora.efsdk.mvc.view.BaseFragment
import vn.talnora.efsdk.mvc.view.Loading
import vn.talnora.efsdk.mvc.view.login.LoginFragment
import vn.talnora.efsdk.mvc.view.register.IRegisterFragment
import vn.talnora.efsdk.utils.Util

class ForgotPasswordFragment : BaseFragment<IForgotPasswordPresenter>(), IForgotPasswordFragment {

    private lateinit var efEmail: EfInputField
    private lateinit var btnGetPassword: EfButton
    private lateinit var btnBack: EfButton
    private lateinit var tvMsgErrorEmail: TextView
    /**
     * Built lazily on first access, in performEmail, so contextActivity is only read once the user
     * submits.
     */
    private val loading by lazy {
        Loading<IForgotPasswordFragment.LoadItem>(
            contextActivity,
            LABEL_LOADING,
            DESCRIPTION_LOADING
        )
    }

    override fun getPresent(): IForgotPasswordPresenter = ForgotPasswordPresenter(this)

    override fun getLayoutId(): Int = R.layout.fragment_forgot_password

    override fun initView() {
        efEmail = findViewById<EfInputField>(R.id.ef_forgot_email)
        btnGetPassword = findViewById<EfButton>(R.id.btn_get_password)
        btnBack = findViewById<EfButton>(R.id.btn_back)
        tvMsgErrorEmail = findViewById<TextView>(R.id.msg_error_email)

        btnGetPassword.setOnClickListener { performEmail(getEmail()) }
        btnBack.setOnClickListener {
            dismiss()
            navigateFragment(LoginFragment.newInstance().apply { isCancelable = false })
        }
    }

    private fun performEmail(email: String) {
        // A rejected email returns before the loading item is added, so the add and remove below
        // stay paired.
        if (!presenter.validateEmail(email)) return
        loading.add(IForgotPasswordFragment.LoadItem.FORGOT_PASSWORD)
        presenter.requestForgotPassword(email) { it, data ->
            loading.remove(IForgotPasswordFragment.LoadItem.FORGOT_PASSWORD)
            // The error argument wins over data; if both are null nothing is shown, though loading
            // is already cleared.
            when {
                it != null -> {
                    val message = it.message
                    Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
                }
                data != null -> {
                    val errors = data.errors
                    if (!errors.isNullOrEmpty()) {
                        for (errorModel in errors) {
                            // Only errors whose field matches the register screen's Email name are
                            // shown, each sent to the same label in turn; errors for other fields
                            // are ignored.
                            when (errorModel.field) {
                                IRegisterFragment.FieldName.Email.field -> {
                                    Util.showErrorMessage(tvMsgErrorEmail, errorModel.message)
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    private fun getEmail(): String = efEmail.text.trim().toString()

    override fun switchEmailValidateError(invalid: String) {
        Util.showErrorMessage(tvMsgErrorEmail, invalid)
    }

    companion object {
        private const val LABEL_LOADING = "Lấy lại mật khẩu"
        private const val DESCRIPTION_LOADING = "Đang trong quá trình lấy lại mật khẩu. Xin hãy đợi ..."

        fun newInstance(): ForgotPasswordFragment {
            return ForgotPasswordFragment()
        }
    }
}
