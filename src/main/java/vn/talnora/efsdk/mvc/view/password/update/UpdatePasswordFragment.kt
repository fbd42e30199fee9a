/*
 * Runs a password-update screen with email, password and repeat-password inputs, each with a clear
 * icon, and show/hide toggles on the two password fields. A tap on the update button validates all
 * three fields through the presenter, which reports messages back through the
 * switch...ValidateError callbacks; if all pass, it sends the request while a loading entry is
 * shown. Server-side failures go either to the matching field's error text or to a toast. Every
 * view is lateinit and assigned in initView, so the handlers, getters and toggles all need
 * initView to have run first.
 */
package vn.talnora.efsdk.mvc.view.password.update

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import vn.talnora.efsdk.R
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.presenter.password.update.IUpdatePasswordPresenter
import vn.talnora.efsdk.mvc.presenter.password.update.IUpdatePasswordPresenter.LoadItem
import vn.talnora.efsdk.mvc.presenter.password.update.IUpdatePasswordPresenter.LoadItem.UPDATE_PASSWORD
import vn.talnora.efsdk.mvc.presenter.password.update.UpdatePasswordPresenter
import vn.talnora.efsdk.mvc.view.BaseFragment
import vn.talnora.efsdk.mvc.view.Loading
import vn.talnora.efsdk.mvc.view.profile.ProfileFragment
import vn.talnora.efsdk.mvc.view.register.IRegisterFragment.FieldName.Email
import vn.talnora.efsdk.mvc.view.register.IRegisterFragment.FieldName.Password
import vn.talnora.efsdk.mvc.view.register.IRegisterFragment.FieldName.PasswordConfirmation
import vn.talnora.efsdk.utils.Util

class UpdatePasswordFragment :
    BaseFragment<IUpdatePasswordPresenter>(),
    IUpdatePasswordFragment {

    private lateinit var edtEmail: EditText
    private lateinit var edtPassword: EditText
    private lateinit var edtRepeatPassword: EditText
    private lateinit var ivClearEmail: ImageView
    private lateinit var ivClearPassword: ImageView
    private lateinit var ivClearRepeatPassword: ImageView
    private lateinit var ivTogglePassword: ImageView
    private lateinit var ivToggleRepeatPassword: ImageView
    private lateinit var tvMsgErrorEmail: TextView
    private lateinit var tvMsgErrorPassword: TextView
    private lateinit var tvMsgErrorRepeatPassword: TextView
    private lateinit var tvUpdatePassword: TextView
    /**
     * These flags record whether each password field is currently shown as plain text; they start
     * false (masked), and the switch methods store the new value so the flag, icon level and
     * transformation method stay in step.
     */
    private var revealPasswordInput = false
    private var revealRepeatPasswordInput = false
    /**
     * Built lazily, so the Loading object is created on its first use in performValidate rather
     * than when the fragment is constructed.
     */
    private val loading by lazy { Loading<LoadItem>(contextActivity, UPDATE_PASSWORD.title, UPDATE_PASSWORD.msg) }

    /**
     * Returns a new presenter bound to this view on every call; when and how often it is called is
     * up to BaseFragment.
     */
    override fun getPresent(): IUpdatePasswordPresenter {
        return UpdatePasswordPresenter(this)
    }

    override fun getLayoutId(): Int = R.layout.fragment_udpate_password

    override fun initView() {
        edtEmail = findViewById(R.id.edt_email)
        edtPassword = findViewById(R.id.edt_password)
        edtRepeatPassword = findViewById(R.id.edt_repeat_password)
        ivClearEmail = findViewById(R.id.iv_clear_email)
        ivClearPassword = findViewById(R.id.iv_clear_password)
        ivClearRepeatPassword = findViewById(R.id.iv_clear_repeat_password)
        ivTogglePassword = findViewById(R.id.iv_toggle_password)
        ivToggleRepeatPassword = findViewById(R.id.iv_toggle_repeat_password)
        tvMsgErrorEmail = findViewById(R.id.msg_error_email)
        tvMsgErrorPassword = findViewById(R.id.msg_error_password)
        tvMsgErrorRepeatPassword = findViewById(R.id.msg_error_repeat_password)
        tvUpdatePassword = findViewById(R.id.tv_update_password)

        // The clear icon is shown only while the field holds non-whitespace text, so input such as
        // "   " keeps it invisible; INVISIBLE keeps its layout space, so the row does not shift.
        Util.addSimpleTextWatcher(edtEmail) {
            ivClearEmail.visibility = if (email.isBlank()) View.INVISIBLE else View.VISIBLE
        }

        Util.addSimpleTextWatcher(edtPassword) {
            ivClearPassword.visibility = if (currentPassword.isBlank()) View.INVISIBLE else View.VISIBLE
        }

        Util.addSimpleTextWatcher(edtRepeatPassword) {
            ivClearRepeatPassword.visibility = if (currentRepeatPassword.isBlank()) View.INVISIBLE else View.VISIBLE
        }

        // Going back replaces this screen with a ProfileFragment built with isCancelable false,
        // the same target used after a successful update.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            navigateFragment(
                ProfileFragment.newInstance().apply { isCancelable = false }
            )
        }

        ivClearEmail.setOnClickListener {
            setEditTextToEmpty(edtEmail)
        }

        ivClearPassword.setOnClickListener {
            setEditTextToEmpty(edtPassword)
        }

        ivClearRepeatPassword.setOnClickListener {
            setEditTextToEmpty(edtRepeatPassword)
        }

        ivTogglePassword.setOnClickListener {
            // Each tap passes the negation of the stored flag, so taps alternate between masked
            // and revealed.
            switchRevealingPasswordField(!revealPasswordInput)
        }

        ivToggleRepeatPassword.setOnClickListener {
            switchRevealingRepeatPasswordField(!revealRepeatPasswordInput)
        }

        tvUpdatePassword.setOnClickListener {
            performValidate()
        }

        Util.setTranFormationMethodPassword(edtPassword)
        Util.setTranFormationMethodPassword(edtRepeatPassword)
    }

    /**
     * All three checks are assigned to vals before the if, so every validator runs and each field
     * can show its error at once instead of stopping at the first failure.
     */
    private fun performValidate() {
        val checkEmail = presenter.validateEmail(email)
        val checkPassword = presenter.validatePassword(currentPassword)
        val checkRepeatPassword = presenter.validateRepeatPassword(currentPassword, currentRepeatPassword)
        if (checkEmail && checkPassword && checkRepeatPassword) {
            loading.add(UPDATE_PASSWORD)
            presenter.requestUpdatePassword(email, currentPassword, currentRepeatPassword) { success, fail ->
                loading.remove(UPDATE_PASSWORD)
                if (success != null) {
                    toast(success.message)
                    navigateFragment(
                        ProfileFragment.newInstance().apply { isCancelable = false }
                    )
                } else {
                    // If fail is also null, both arguments are null and handleErrorFromAPI falls
                    // through to its toast with the fallback text.
                    handleErrorFromAPI(fail?.message, fail?.data)
                }
            }
        }
    }

    /**
     * Field errors are matched by the field name of the register form's FieldName entries; an
     * error whose field matches none of the three is dropped silently.
     */
    private fun handleErrorFromAPI(message: String?, data: BaseAuthResponse.Data?) {
        val errors = data?.errors
        if (errors != null) {
            // An empty error list shows nothing; the toast is only for a missing list
            if (errors.isNotEmpty()) {
                errors.forEach {
                    when (it.field) {
                        Email.field -> Util.showErrorMessage(tvMsgErrorEmail, it.message)
                        Password.field -> Util.showErrorMessage(tvMsgErrorPassword, it.message)
                        PasswordConfirmation.field -> Util.showErrorMessage(tvMsgErrorRepeatPassword, it.message)
                    }
                }
            }
        } else {
            // Without a field-error list, the server message is shown, or the fallback text if
            // that message is null.
            Toast.makeText(requireActivity(), message ?: "Đã có lỗi xảy ra...", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * These callbacks are how the presenter's validate calls push their result into the matching
     * error view.
     */
    override fun switchEmailValidateError(invalid: String?) {
        Util.showErrorMessage(tvMsgErrorEmail, invalid)
    }

    override fun switchPasswordValidateError(invalid: String?) {
        Util.showErrorMessage(tvMsgErrorPassword, invalid)
    }

    override fun switchRepeatPasswordValidateError(invalid: String?) {
        Util.showErrorMessage(tvMsgErrorRepeatPassword, invalid)
    }

    /**
     * These getters read the live EditText text on each access, so performValidate always sees the
     * current input.
     */
    private val currentPassword: String get() = edtPassword.text.toString()
    private val currentRepeatPassword: String get() = edtRepeatPassword.text.toString()
    private val email: String get() = edtEmail.text.toString()

    /**
     * With reveal false, PasswordTransformationMethod masks the characters and the icon moves to
     * LEVEL_NOT_SHOW. With reveal true, HideReturnsTransformationMethod shows the text plainly and
     * the icon moves to LEVEL_SHOW.
     */
    private fun switchRevealingRepeatPasswordField(reveal: Boolean) {
        if (!reveal) {
            ivToggleRepeatPassword.setImageLevel(LEVEL_NOT_SHOW)
            edtRepeatPassword.transformationMethod = PasswordTransformationMethod.getInstance()
        } else {
            ivToggleRepeatPassword.setImageLevel(LEVEL_SHOW)
            edtRepeatPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
        }
        revealRepeatPasswordInput = reveal
    }

    private fun switchRevealingPasswordField(reveal: Boolean) {
        if (!reveal) {
            ivTogglePassword.setImageLevel(LEVEL_NOT_SHOW)
            edtPassword.transformationMethod = PasswordTransformationMethod.getInstance()
        } else {
            ivTogglePassword.setImageLevel(LEVEL_SHOW)
            edtPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
        }
        revealPasswordInput = reveal
    }

    /**
     * newInstance takes no arguments and only calls the constructor, so the fragment carries no
     * argument bundle.
     */
    companion object {
        @JvmStatic
        fun newInstance() = UpdatePasswordFragment()
    }
}
