/*
 * Drives the account registration screen, whose shape follows the remote-config register form
 * (FULL when config is missing) and the screen orientation. initView binds every view, hides the
 * date-of-birth and phone inputs outside the FULL form, and hooks each input and the terms
 * checkbox to updateSubmitEnabled. Submitting first runs RegisterFormValidator locally. Only if
 * that passes does it build a RegisterRequest and send it through the presenter. The presenter
 * callback either shows a success dialog leading to login or routes server field errors to the
 * same error labels the local validator uses. The registerForm getter re-reads RemoteConfigManager
 * on every access, so handleRegister reads it once and reuses that value.
 */
package vn.talnora.efsdk.mvc.view.register

import android.content.res.Configuration
import android.view.View
import android.widget.TextView
import java.util.Locale
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.designsystem.EfButton
import vn.talnora.efsdk.designsystem.EfCheckbox
import vn.talnora.efsdk.designsystem.EfInputField
import vn.talnora.efsdk.designsystem.PrivacyLink
import vn.talnora.efsdk.mvc.model.request.RegisterRequest
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.presenter.register.IRegisterPresenter
import vn.talnora.efsdk.mvc.presenter.register.RegisterPresenter
import vn.talnora.efsdk.mvc.view.BaseFragment
import vn.talnora.efsdk.mvc.view.Loading
import vn.talnora.efsdk.mvc.view.login.LoginFragment
import vn.talnora.efsdk.network.RemoteConfigManager
import vn.talnora.efsdk.utils.gate.RegisterField
import vn.talnora.efsdk.utils.gate.RegisterForm
import vn.talnora.efsdk.utils.gate.RegisterFormInput
import vn.talnora.efsdk.utils.gate.RegisterFormValidator
import vn.talnora.efsdk.utils.gate.ValidationRules
import vn.talnora.efsdk.utils.gate.VerificationMode

class RegisterFragment :
    BaseFragment<IRegisterPresenter>(),
    IRegisterFragment {

    companion object {
        private const val TAG = "RegisterFragment"
        /**
         * Fallback snackbar text, used when a failed register call carries no message of its own.
         */
        const val MESSAGE_ERROR = "Đã có lỗi xảy ra..."

        @JvmStatic
        fun newInstance() = RegisterFragment()
    }

    // ── Views ─────────────────────────────────────────────────────────────────

    private lateinit var efUsername: EfInputField
    private lateinit var efFullname: EfInputField
    private lateinit var efDob: EfInputField
    private lateinit var efPhone: EfInputField
    private lateinit var efPassword: EfInputField
    private lateinit var efConfirmPassword: EfInputField

    private lateinit var tvErrorUsername: TextView
    private lateinit var tvErrorFullname: TextView
    private lateinit var tvErrorDob: TextView
    private lateinit var tvErrorPhone: TextView
    private lateinit var tvErrorPassword: TextView
    private lateinit var tvErrorConfirmPassword: TextView

    private lateinit var cbTerms: EfCheckbox
    private lateinit var tvTermsLink: TextView

    private lateinit var btnSubmit: EfButton
    private lateinit var btnBackToLogin: EfButton

    private lateinit var tvVersion: TextView

    /**
     * Lazy so the loader is only built on first use, once contextActivity exists. handleRegister
     * adds the REGISTER item before the request, and the presenter callback removes it.
     */
    private val loading by lazy {
        Loading<IRegisterFragment.LoadItem>(contextActivity, "Đăng ký", "Đang đăng ký...")
    }

    // ── Resolved config ───────────────────────────────────────────────────────

    private val registerForm: RegisterForm
        get() = RemoteConfigManager.resolved?.registerForm ?: RegisterForm.FULL

    private val isLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // ── BaseFragment contract ─────────────────────────────────────────────────

    override fun getPresent(): IRegisterPresenter = RegisterPresenter(this)

    /**
     * The landscape layout is used only for the FULL form. For example, a landscape screen with a
     * non-FULL form still gets fragment_register_ef.
     */
    override fun getLayoutId(): Int = when {
        isLandscape && registerForm == RegisterForm.FULL -> R.layout.fragment_register_ef_landscape
        else -> R.layout.fragment_register_ef
    }

    /**
     * Every lateinit view must be assigned here before any listener or updateSubmitEnabled reads
     * it, so the find calls come first.
     */
    override fun initView() {
        efUsername = findViewById(R.id.ef_reg_username)
        efFullname = findViewById(R.id.ef_reg_fullname)
        efDob = findViewById(R.id.ef_reg_dob)
        efPhone = findViewById(R.id.ef_reg_phone)
        efPassword = findViewById(R.id.ef_reg_password)
        efConfirmPassword = findViewById(R.id.ef_reg_confirm_password)

        tvErrorUsername = findViewById(R.id.tv_error_username)
        tvErrorFullname = findViewById(R.id.tv_error_fullname)
        tvErrorDob = findViewById(R.id.tv_error_dob)
        tvErrorPhone = findViewById(R.id.tv_error_phone)
        tvErrorPassword = findViewById(R.id.tv_error_password)
        tvErrorConfirmPassword = findViewById(R.id.tv_error_confirm_password)

        cbTerms = findViewById(R.id.cb_terms)
        tvTermsLink = findViewById(R.id.tv_terms_link)
        btnSubmit = findViewById(R.id.btn_register_submit)
        btnBackToLogin = findViewById(R.id.btn_back_to_login)
        tvVersion = findViewById(R.id.tv_version)

        tvVersion.text = "EXA v${contextActivity.getString(R.string.ADNX_VERSION)}"

        // In the shorter form the date-of-birth and phone inputs are removed from layout. Their
        // error labels start hidden in both forms.
        val isFull = registerForm == RegisterForm.FULL
        efDob.visibility = if (isFull) View.VISIBLE else View.GONE
        tvErrorDob.visibility = View.GONE
        efPhone.visibility = if (isFull) View.VISIBLE else View.GONE
        tvErrorPhone.visibility = View.GONE

        PrivacyLink.bind(tvTermsLink, PrivacyLink.resolveUrl(contextActivity))

        // Every checkbox toggle and every text change re-evaluates the submit button, so it tracks
        // the form live.
        cbTerms.onToggle = { updateSubmitEnabled() }

        efUsername.onTextChanged = { updateSubmitEnabled() }
        efFullname.onTextChanged = { updateSubmitEnabled() }
        efPassword.onTextChanged = { updateSubmitEnabled() }
        efConfirmPassword.onTextChanged = { updateSubmitEnabled() }

        // The date and phone listeners are wired only in the FULL form, because those inputs are
        // hidden otherwise.
        if (isFull) {
            efDob.configureAsDateInput()
            efDob.onTextChanged = { updateSubmitEnabled() }
            efPhone.onTextChanged = { updateSubmitEnabled() }
        }

        btnSubmit.setOnClickListener { handleRegister() }
        btnBackToLogin.setOnClickListener {
            navigateFragment(LoginFragment.newInstance().apply { isCancelable = false })
        }

        // Sets the initial button state: with all inputs empty, the button starts disabled.
        updateSubmitEnabled()
    }

    /**
     * Enables submit only when username, full name, password and confirmation are non-empty and
     * the terms box is checked. The FULL form also needs a phone. Date of birth is not checked
     * here and is left to the validator. For example, a FULL form filled in except the phone stays
     * disabled. Text is not trimmed, so a field holding only spaces counts as filled.
     */
    private fun updateSubmitEnabled() {
        val isFull = registerForm == RegisterForm.FULL
        val base = efUsername.text.isNotEmpty() &&
            efFullname.text.isNotEmpty() &&
            efPassword.text.isNotEmpty() &&
            efConfirmPassword.text.isNotEmpty() &&
            cbTerms.isChecked
        val enabled = base && (!isFull || efPhone.text.isNotEmpty())
        btnSubmit.isEnabled = enabled
    }

    // ── Registration ──────────────────────────────────────────────────────────

    private fun handleRegister() {
        // Hides labels left over from the previous attempt, so only this attempt's errors show.
        clearErrors()

        // One snapshot of the form type keeps the input, the validation and the request consistent
        // even if remote config changes meanwhile.
        val resolvedForm = registerForm
        val isFull = resolvedForm == RegisterForm.FULL
        // Without resolved config, verification falls back to FORCE and the minimum age to the
        // validator's default.
        val mode = RemoteConfigManager.resolved?.verificationMode ?: VerificationMode.FORCE
        val minAge = RemoteConfigManager.resolved?.minAge ?: ValidationRules.DEFAULT_MIN_AGE

        // The username is trimmed and lowercased with the default locale, so " Alice " becomes
        // "alice". The full name is trimmed. The passwords are kept exactly as typed. Outside the
        // FULL form, date of birth is null and phone is an empty string.
        val input = RegisterFormInput(
            username = efUsername.text.trim().lowercase(Locale.getDefault()),
            fullName = efFullname.text.trim(),
            dateOfBirthWire = if (isFull) efDob.getDateWire() else null,
            phone = if (isFull) efPhone.text.trim() else "",
            password = efPassword.text,
            confirmPassword = efConfirmPassword.text
        )

        // The validator yields field and message pairs. If any come back, each is shown on its
        // label and no request is sent.
        val errors = RegisterFormValidator.validate(resolvedForm, mode, input, minAge)
        if (errors.isNotEmpty()) {
            errors.forEach { (field, msg) -> showFieldError(field, msg) }
            return
        }

        // The button is disabled and the loader shown so the form can't be submitted again while a
        // request is in flight.
        btnSubmit.isEnabled = false
        loading.add(IRegisterFragment.LoadItem.REGISTER)

        // Third and fourth arguments are not collected by this form
        val req = RegisterRequest(
            input.username,
            input.fullName,
            null,
            null,
            input.password,
            input.confirmPassword,
            if (isFull) input.phone else null,
            if (isFull) input.dateOfBirthWire else null
        ).apply { setToken() }

        // Both outcomes first re-enable the button and drop the loader. A non-null data result
        // counts as success, logs the event and shows the dialog. Anything else goes to
        // handleErrorFromAPI.
        presenter.requestRegister(req) { data, error ->
            btnSubmit.isEnabled = true
            loading.remove(IRegisterFragment.LoadItem.REGISTER)
            if (data != null) {
                EFSDK.logEvent1("adnx_register_success", "method", "normal")
                showDialogSuccess()
            } else {
                handleErrorFromAPI(error?.message, error?.data)
            }
        }
    }

    /**
     * A single-choice dialog whose confirm action opens a non-cancelable login screen.
     */
    private fun showDialogSuccess() {
        showDialogConfirmOneChoice(
            contextActivity.getString(R.string.str_message_register_success)
        ) {
            navigateFragment(LoginFragment.newInstance().apply { isCancelable = false })
        }
    }

    /**
     * Server field names map onto the local error labels, with both "first_name" and "full_name"
     * going to the full-name label. Unlisted fields are ignored. The snackbar is shown every time,
     * even when field errors were already displayed.
     */
    private fun handleErrorFromAPI(message: String?, data: BaseAuthResponse.Data?) {
        data?.errors?.forEach { e ->
            when (e.field) {
                "username" -> switchUsernameValidateError(e.message)
                "first_name", "full_name" -> switchFirstNameValidateError(e.message)
                "date_of_birth" -> switchDobValidateError(e.message)
                "phone_number" -> switchPhoneNumberValidateError(e.message)
                "password" -> switchPasswordValidateError(e.message)
                "password_confirmation" -> switchRepeatPasswordValidateError(e.message)
            }
        }
        snackbar(rootView, message ?: MESSAGE_ERROR)
    }

    /**
     * Maps the validator's field enum to the same display callbacks used for server errors.
     */
    private fun showFieldError(field: RegisterField, msg: String) {
        when (field) {
            RegisterField.USERNAME -> switchUsernameValidateError(msg)
            RegisterField.FULL_NAME -> switchFirstNameValidateError(msg)
            RegisterField.DATE_OF_BIRTH -> switchDobValidateError(msg)
            RegisterField.PHONE -> switchPhoneNumberValidateError(msg)
            RegisterField.PASSWORD -> switchPasswordValidateError(msg)
            RegisterField.CONFIRM_PASSWORD -> switchRepeatPasswordValidateError(msg)
        }
    }

    /**
     * Only hides the labels. Old text stays until setError overwrites it.
     */
    private fun clearErrors() {
        listOf(
            tvErrorUsername, tvErrorFullname, tvErrorDob,
            tvErrorPhone, tvErrorPassword, tvErrorConfirmPassword
        ).forEach { it.visibility = View.GONE }
    }

    // ── IRegisterFragment callbacks ───────────────────────────────────────────

    override fun switchUsernameValidateError(invalid: String?) =
        setError(tvErrorUsername, invalid)

    /**
     * The interface's first-name callback drives the full-name label, since this form has a single
     * name input.
     */
    override fun switchFirstNameValidateError(invalid: String?) =
        setError(tvErrorFullname, invalid)

    override fun switchPhoneNumberValidateError(invalid: String?) =
        setError(tvErrorPhone, invalid)

    override fun switchPasswordValidateError(invalid: String?) =
        setError(tvErrorPassword, invalid)

    override fun switchRepeatPasswordValidateError(invalid: String?) =
        setError(tvErrorConfirmPassword, invalid)

    /**
     * Sets the button directly, bypassing the rule in updateSubmitEnabled until the next text
     * change or toggle.
     */
    override fun setRegisterRequestButtonEnable(enable: Boolean) {
        btnSubmit.isEnabled = enable
    }

    private fun switchDobValidateError(msg: String?) =
        setError(tvErrorDob, msg)

    /**
     * A null or empty message hides the label. Any other message replaces its text and shows it.
     */
    private fun setError(tv: TextView, msg: String?) {
        if (!msg.isNullOrEmpty()) {
            tv.text = msg
            tv.visibility = View.VISIBLE
        } else {
            tv.visibility = View.GONE
        }
    }

    // Fields not present on this form
    override fun switchLastNameValidateError(invalid: String?) {}
    override fun switchPINValidateError(invalid: String?) {}
    override fun switchPINDateValidateError(invalid: String?) {}
    override fun switchAddressValidateError(invalid: String?) {}
    override fun switchPINAddrValidateError(invalid: String?) {}
    override fun switchEmailValidateError(invalid: String?) {}
}
