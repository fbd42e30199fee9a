/*
 * Shows a blocking profile form on top of an activity and walks the user through it. Guests set a
 * username and password, and every user gives a phone number and a date of birth. The dialog then
 * saves these to the server and either enters the game or hands off to phone verification.
 * initView wires the views, applies the guest, closeable or skippable layout and saves a gate step
 * to GateStateStore. On confirm, onConfirmPressed validates the form and submitProfile sends it,
 * replaying once after a 401 token refresh. routeAfterUpdate then either opens
 * DialogOtpVerification or clears the gate state and calls onEnterGame.
 */
package vn.talnora.efsdk.mvc.view.dialog

import android.app.Activity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.talnora.efsdk.R
import vn.talnora.efsdk.designsystem.EfButton
import vn.talnora.efsdk.designsystem.EfCheckbox
import vn.talnora.efsdk.designsystem.EfInputField
import vn.talnora.efsdk.designsystem.PrivacyLink
import vn.talnora.efsdk.local.LocalData
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.model.request.UpdateProfileRequest
import vn.talnora.efsdk.mvc.model.response.LoginResponse
import vn.talnora.efsdk.mvc.model.response.SmsSyntaxResponse
import vn.talnora.efsdk.network.ApiUtil
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.RemoteConfigManager
import vn.talnora.efsdk.network.service.AuthService
import vn.talnora.efsdk.network.service.UserService
import vn.talnora.efsdk.utils.gate.DobFormat
import vn.talnora.efsdk.utils.gate.GateStateStore
import vn.talnora.efsdk.utils.gate.ProfileField
import vn.talnora.efsdk.utils.gate.ProfileFormInput
import vn.talnora.efsdk.utils.gate.ProfileFormValidator
import vn.talnora.efsdk.utils.gate.ValidationRules
import vn.talnora.efsdk.utils.gate.VerificationMode

/**
 * Master dialog.
 * Gates the user until: username/password set (guest) + phone + DOB + 2FA verified.
 *
 * [onEnterGame]: called on Skip (non-closeable) or once verification is done or not required.
 * [onLogout]: called when the user logs out from this dialog or the OTP dialog.
 */
class DialogProfileCompletion(
    private val activity: Activity,
    private val account: LocalData.Account,
    /** false = forced; true = optional/skippable */
    private val skippable: Boolean,
    private val onEnterGame: () -> Unit,
    private val onLogout: () -> Unit,
    /** When true the dialog is fully dismissible via the Close button and the Logout
     *  button is hidden. When false (default) the dialog is forced or skippable based
     *  on [skippable]. */
    private val closeable: Boolean = false,
) : BaseDialog(activity) {

    // ── Deduced state ────────────────────────────────────────────────────────

    private val isGuest: Boolean get() = account.getIsPlayNow() == 1

    /**
     * True for non-guest accounts whose phone number and date of birth already
     * pass validation, so only phone verification remains. Guests always need
     * to set at least a username/password first.
     */
    private val onlyVerificationMissing: Boolean
        get() {
            // A guest always returns false here, so termsRequired is true for guests in both
            // closeable and non-closeable mode.
            if (isGuest) return false
            val phoneOk = ValidationRules.validatePhoneNumber(account.phoneNumber) ==
                ValidationRules.PhoneResult.NO_ERROR
            // If remote config is not yet resolved, the check uses
            // ValidationRules.DEFAULT_MIN_AGE, the same fallback onConfirmPressed uses, so both
            // checks agree on the age limit.
            val dobOk = ValidationRules.validateDateOfBirth(
                account.dateOfBirth,
                RemoteConfigManager.resolved?.minAge ?: ValidationRules.DEFAULT_MIN_AGE,
            ) == ValidationRules.DateOfBirthResult.NO_ERROR
            return phoneOk && dobOk
        }

    /**
     * When [closeable] is true the terms checkbox is required only for guests.
     * Otherwise it is required unless only verification is missing.
     */
    private val termsRequired: Boolean
        get() = if (closeable) isGuest else !onlyVerificationMissing

    // ── Views ────────────────────────────────────────────────────────────────

    private lateinit var tvDisplayUsername: TextView
    /**
     * The username, password and confirm fields and their error labels are only made visible for
     * guests; for other accounts they stay GONE and are never read.
     */
    private lateinit var efUsername: EfInputField
    private lateinit var efPassword: EfInputField
    private lateinit var efConfirmPassword: EfInputField
    private lateinit var tvErrorUsername: TextView
    private lateinit var tvErrorPassword: TextView
    private lateinit var tvErrorConfirmPassword: TextView
    private lateinit var efDob: EfInputField
    private lateinit var efPhone: EfInputField
    private lateinit var tvErrorDob: TextView
    private lateinit var tvErrorPhone: TextView
    private lateinit var rowTerms: View
    private lateinit var cbTerms: EfCheckbox
    private lateinit var tvTermsLink: TextView
    private lateinit var btnConfirm: EfButton
    private lateinit var btnSkip: EfButton
    private lateinit var btnLogout: EfButton

    /**
     * initView looks up every view below by id, so this layout must contain each of those ids or
     * the lookup fails at runtime.
     */
    override fun getLayoutId() = R.layout.dialog_profile_completion

    // ── Init ─────────────────────────────────────────────────────────────────

    override fun initView() {
        tvDisplayUsername       = findViewById(R.id.tv_display_username)
        efUsername              = findViewById(R.id.ef_pc_username)
        efPassword              = findViewById(R.id.ef_pc_password)
        efConfirmPassword       = findViewById(R.id.ef_pc_confirm_password)
        tvErrorUsername         = findViewById(R.id.tv_error_pc_username)
        tvErrorPassword         = findViewById(R.id.tv_error_pc_password)
        tvErrorConfirmPassword  = findViewById(R.id.tv_error_pc_confirm_password)
        efDob                   = findViewById(R.id.ef_pc_dob)
        efPhone                 = findViewById(R.id.ef_pc_phone)
        tvErrorDob              = findViewById(R.id.tv_error_pc_dob)
        tvErrorPhone            = findViewById(R.id.tv_error_pc_phone)
        rowTerms                = findViewById(R.id.row_pc_terms)
        cbTerms                 = findViewById(R.id.cb_pc_terms)
        tvTermsLink             = findViewById(R.id.tv_pc_terms_link)
        btnConfirm              = findViewById(R.id.btn_pc_confirm)
        btnSkip                 = findViewById(R.id.btn_pc_skip)
        btnLogout               = findViewById(R.id.btn_pc_logout)

        // Back and outside taps are disabled, so the dialog can only close through the Confirm,
        // Skip/Close or Logout buttons or the network callbacks.
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        // configureFields reads termsRequired, which depends on the account's stored phone and
        // date of birth, not on what the user later types. So the terms row's visibility is fixed
        // for the life of the dialog.
        configureFields()
        configureDobPicker()
        configureButtons()
        prefillKnownValues()
        styleTermsLink()

        // Saved as soon as the form is built, so the store holds PROFILE_COMPLETION even if the
        // user never presses a button.
        persistGateStep(GateStateStore.GateStep.PROFILE_COMPLETION)
    }

    // ── Field configuration ───────────────────────────────────────────────────

    private fun configureFields() {
        // For guests the error labels start hidden. For non-guests they are left as the layout
        // sets them, and clearErrors hides them on the first confirm.
        if (isGuest) {
            tvDisplayUsername.visibility = View.GONE
            efUsername.visibility = View.VISIBLE
            efPassword.visibility = View.VISIBLE
            efConfirmPassword.visibility = View.VISIBLE
            tvErrorUsername.visibility = View.GONE
            tvErrorPassword.visibility = View.GONE
            tvErrorConfirmPassword.visibility = View.GONE
        } else {
            tvDisplayUsername.text = account.userName
            tvDisplayUsername.visibility = View.VISIBLE
            efUsername.visibility = View.GONE
            efPassword.visibility = View.GONE
            efConfirmPassword.visibility = View.GONE
        }

        // Terms checkbox is only shown while acceptance is still required
        rowTerms.visibility = if (termsRequired) View.VISIBLE else View.GONE
    }

    private fun configureButtons() {
        // Three exclusive modes. Closeable shows only a relabelled Skip button. Skippable shows
        // Skip. Forced shows only Logout, so the user must finish the form or log out.
        if (closeable) {
            // Closeable invocation — always show a Close button
            btnSkip.visibility = View.VISIBLE
            btnSkip.text = "Đóng"
            btnLogout.visibility = View.GONE
        } else if (skippable) {
            btnSkip.visibility = View.VISIBLE
            btnLogout.visibility = View.GONE
        } else {
            btnSkip.visibility = View.GONE
            btnLogout.visibility = View.VISIBLE
        }

        btnConfirm.setOnClickListener { onConfirmPressed() }

        // Only the non-closeable Skip enters the game. Closing a closeable dialog just dismisses
        // it, and neither path clears the gate state.
        btnSkip.setOnClickListener {
            dismiss()
            if (!closeable) onEnterGame()
        }

        // The gate state is cleared before onLogout, so a later session does not resume this step.
        btnLogout.setOnClickListener {
            dismiss()
            GateStateStore.clear(activity)
            onLogout()
        }
    }

    private fun configureDobPicker() {
        // The field is set up as a date input before the prefill, so the display text goes into a
        // field that already has its date behaviour.
        efDob.configureAsDateInput()

        // Pre-fill from account
        DobFormat.wireToDisplay(account.dateOfBirth)?.let { efDob.text = it }
    }

    private fun prefillKnownValues() {
        // A null phone number leaves the field as the layout set it.
        account.phoneNumber?.let { efPhone.text = it }
    }

    private fun styleTermsLink() {
        // The privacy URL is resolved against the activity and bound to the terms link next to the
        // checkbox.
        val url = PrivacyLink.resolveUrl(activity)
        PrivacyLink.bind(tvTermsLink, url)
    }

    // ── Confirm ───────────────────────────────────────────────────────────────

    private fun onConfirmPressed() {
        // Old messages are hidden first, so only the fields that fail this attempt show an error.
        clearErrors()

        // The trimmed phone is both validated and sent, so stray spaces never reach the server.
        val phone = efPhone.text.trim()
        val dobWire = efDob.getDateWire()

        val minAge = RemoteConfigManager.resolved?.minAge ?: ValidationRules.DEFAULT_MIN_AGE

        // Credentials are only read for guests and are null otherwise. Passwords are not trimmed,
        // so leading or trailing spaces count as part of them.
        val input = ProfileFormInput(
            isGuest = isGuest,
            skippable = skippable,
            username = if (isGuest) efUsername.text.trim() else null,
            password = if (isGuest) efPassword.text else null,
            confirmPassword = if (isGuest) efConfirmPassword.text else null,
            phone = phone,
            dateOfBirthWire = dobWire,
            minAge = minAge,
        )
        val result = ProfileFormValidator.validate(input)

        // Warnings are written before errors and both target the same label. If a field has both,
        // the error text replaces the warning. Warnings alone do not block submission.
        result.warnings.forEach { (field, msg) -> showFieldError(field, msg) }
        result.errors.forEach { (field, msg) -> showFieldError(field, msg) }
        if (!result.isValid) return

        // Checked only after the fields pass. For example, a closeable dialog for a non-guest
        // never asks for the checkbox, while a forced dialog for a non-guest with a valid phone
        // and date of birth also skips it.
        if (termsRequired && !cbTerms.isChecked) {
            showSnackError("Vui lòng đồng ý với điều khoản sử dụng")
            return
        }

        submitProfile(phone, dobWire)
    }

    // ── Network ───────────────────────────────────────────────────────────────

    private fun submitProfile(phone: String, dob: String?) {
        // Disabling the button prevents double submission. Every error path below turns it back
        // on, while a successful update leaves it off until the SMS step resolves.
        btnConfirm.isEnabled = false
        persistGateStep(GateStateStore.GateStep.PROFILE_COMPLETION)

        // Non-guests send only phone and date of birth. Guests also send the new username and
        // password, which come from the form fields rather than from the validated input object.
        val request = if (isGuest) {
            UpdateProfileRequest(
                username = efUsername.text.trim(),
                password = efPassword.text,
                phone_number = phone,
                date_of_birth = dob,
            )
        } else {
            UpdateProfileRequest(
                phone_number = phone,
                date_of_birth = dob,
            )
        }

        // The same request object is reused for the replay after a 401, so this runs once for both
        // sends.
        request.setToken()
        // Without a stored account there is no JWT to send with. The button is re-enabled and the
        // method returns without any message to the user.
        val storedAccount = LocalDataManager.getAccountFromList() ?: run {
            btnConfirm.isEnabled = true
            return
        }

        // Shared by the first call and the replayed call, so both handle results the same way.
        fun handleUpdateResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
            // Only exactly 200 counts as success. A 201 or 204 passes isSuccessful but still goes
            // to the error branch.
            if (response.isSuccessful && response.code() == 200) {
                val body = (response.body()!!).data
                // The server's phone, date of birth and verified flag are applied to the stored
                // account before it is written back with addAccountToList.
                storedAccount.applyVerification(body.phone_number, body.date_of_birth, body.phone_verified)
                if (isGuest) {
                    body.username?.let { LocalDataManager.updateStoredUsername(it) }
                    LocalDataManager.updateIsPlayNow(0)
                }
                LocalDataManager.addAccountToList(storedAccount)
                // The server's data, not the form, decides the next step, including whether the
                // phone is already verified.
                routeAfterUpdate(body)
            } else {
                val apiError = ApiUtil.createErrorObj(response.errorBody())
                btnConfirm.isEnabled = true
                showSnackError(apiError.message ?: "Đã có lỗi xảy ra")
            }
        }

        // Used for transport failures and for a failed token refresh, both shown as a Toast with a
        // generic fallback text.
        fun handleUpdateFailure(message: String?) {
            val apiError = ApiUtil.createCommonError(message)
            btnConfirm.isEnabled = true
            showSnackError(apiError.message ?: "Đã có lỗi xảy ra")
        }

        val endpoint = ApiUtil.Endpoint.AUTH
        Network(endpoint.baseUrl, storedAccount.getJwt()).create(UserService::class.java)
            .updateProfile(request)
            .enqueue(object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    // Expired session: refresh the token and replay the request once
                    if (response.code() == 401) {
                        // On 401 the session is refreshed and the request sent once more with the
                        // new JWT. A second 401 goes to handleUpdateResponse as an ordinary error,
                        // with no further refresh.
                        ApiUtil.sessionRefreshCommon(
                            storedAccount,
                            { newJwt ->
                                Network(endpoint.baseUrl, newJwt).create(UserService::class.java)
                                    .updateProfile(request)
                                    .enqueue(object : Callback<LoginResponse> {
                                        override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                                            handleUpdateResponse(call, response)
                                        }

                                        override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                                            handleUpdateFailure(t.message)
                                        }
                                    })
                            },
                            { apiError -> handleUpdateFailure(apiError.message) }
                        )
                        // Returning here keeps the 401 from also being reported as an error.
                        return
                    }
                    handleUpdateResponse(call, response)
                }

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    handleUpdateFailure(t.message)
                }
            })
    }

    // ── Post-update routing ───────────────────────────────────────────────────

    private fun routeAfterUpdate(data: LoginResponse.DataLogin) {
        // Pull verification mode from remote-config; defaults to FORCE
        // when the config hasn't been resolved yet so the gate stays closed.
        val verificationMode = RemoteConfigManager.resolved?.verificationMode
            ?: VerificationMode.FORCE

        // If verification mode is OFF, or the phone is already verified, the game starts at once.
        // Any other mode with an unverified phone, including FORCE when config is missing, goes on
        // to request the SMS syntax.
        if (verificationMode != VerificationMode.OFF && !data.isPhoneVerified) {
            // Recorded before the SMS request, so an interrupted session resumes at the OTP step.
            persistGateStep(GateStateStore.GateStep.OTP_PENDING)

            // If the stored account has vanished, the gate is dropped and the game entered, rather
            // than leaving the user stuck.
            val finalAccount = LocalDataManager.getAccountFromList() ?: run {
                GateStateStore.clear(activity)
                dismiss(); onEnterGame(); return
            }

            fun handleSmsResponse(call: Call<SmsSyntaxResponse>, response: Response<SmsSyntaxResponse>) {
                if (response.isSuccessful && response.code() == 200) {
                    val body = response.body()!!
                    // The button is re-enabled because this dialog stays open under the OTP dialog
                    // until one of its callbacks dismisses it.
                    btnConfirm.isEnabled = true
                    // Each OTP outcome clears the gate state and dismisses this dialog before
                    // calling on. Verified and skipped both enter the game, and logout calls this
                    // dialog's onLogout.
                    val dialog = DialogOtpVerification(
                        activity = activity,
                        smsSyntax = body.message,
                        skippable = skippable,
                        onVerified = { GateStateStore.clear(activity); dismiss(); onEnterGame() },
                        onSkipped = { GateStateStore.clear(activity); dismiss(); onEnterGame() },
                        onLogout = { GateStateStore.clear(activity); dismiss(); onLogout() },
                    )
                    // The OTP dialog is made non-cancellable like this one, so it only closes
                    // through its own callbacks.
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setCancelable(false)
                    dialog.show()
                } else {
                    val apiError = ApiUtil.createErrorObj(response.errorBody())
                    btnConfirm.isEnabled = true
                    // SMS request errors appear under the phone field, since a bad number is the
                    // field the user can change.
                    showFieldError(ProfileField.PHONE, apiError.message ?: "Lỗi gửi SMS")
                }
            }

            fun handleSmsFailure(message: String?) {
                val apiError = ApiUtil.createCommonError(message)
                btnConfirm.isEnabled = true
                showFieldError(ProfileField.PHONE, apiError.message ?: "Lỗi gửi SMS")
            }

            // Same refresh-and-replay-once pattern as the profile update, using the account's JWT
            // and AuthService.
            val endpoint = ApiUtil.Endpoint.AUTH
            Network(endpoint.baseUrl, finalAccount.getJwt()).create(AuthService::class.java)
                .requestSmsSyntax()
                .enqueue(object : Callback<SmsSyntaxResponse> {
                    override fun onResponse(call: Call<SmsSyntaxResponse>, response: Response<SmsSyntaxResponse>) {
                        // Expired session: refresh the token and replay the request once
                        if (response.code() == 401) {
                            ApiUtil.sessionRefreshCommon(
                                finalAccount,
                                { newJwt ->
                                    Network(endpoint.baseUrl, newJwt).create(AuthService::class.java)
                                        .requestSmsSyntax()
                                        .enqueue(object : Callback<SmsSyntaxResponse> {
                                            override fun onResponse(call: Call<SmsSyntaxResponse>, response: Response<SmsSyntaxResponse>) {
                                                handleSmsResponse(call, response)
                                            }

                                            override fun onFailure(call: Call<SmsSyntaxResponse>, t: Throwable) {
                                                handleSmsFailure(t.message)
                                            }
                                        })
                                },
                                { apiError -> handleSmsFailure(apiError.message) }
                            )
                            return
                        }
                        handleSmsResponse(call, response)
                    }

                    override fun onFailure(call: Call<SmsSyntaxResponse>, t: Throwable) {
                        handleSmsFailure(t.message)
                    }
                })
        } else {
            // No verification is needed, so the gate is cleared before entering the game.
            GateStateStore.clear(activity)
            dismiss()
            onEnterGame()
        }
    }

    // ── Error helpers ─────────────────────────────────────────────────────────

    private fun showFieldError(field: ProfileField, msg: String) {
        // The when is used as an expression, so adding a ProfileField value without a matching
        // label fails to compile.
        val tv = when (field) {
            ProfileField.USERNAME -> tvErrorUsername
            ProfileField.PASSWORD -> tvErrorPassword
            ProfileField.CONFIRM_PASSWORD -> tvErrorConfirmPassword
            ProfileField.DATE_OF_BIRTH -> tvErrorDob
            ProfileField.PHONE -> tvErrorPhone
        }
        tv.text = msg
        tv.visibility = View.VISIBLE
    }

    /**
     * Only visibility is reset. The old text stays until showFieldError overwrites it.
     */
    private fun clearErrors() {
        listOf(
            tvErrorUsername, tvErrorPassword, tvErrorConfirmPassword,
            tvErrorDob, tvErrorPhone,
        ).forEach { it.visibility = View.GONE }
    }

    /**
     * Shown as a long Toast on the activity, so it needs no view inside the dialog.
     */
    private fun showSnackError(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }

    // ── Gate state persistence ────────────────────────────────────────────────

    private fun persistGateStep(step: GateStateStore.GateStep) {
        // The snapshot takes its values from the account given at construction, not from the form.
        // Calls made before and during submission therefore store the same data, with only the
        // step differing.
        GateStateStore.save(
            activity,
            GateStateStore.GateSnapshot(
                step = step,
                username = account.userName,
                phone = account.phoneNumber,
                dateOfBirth = account.dateOfBirth,
                phoneVerified = account.isPhoneVerified(),
                isGuest = isGuest,
            )
        )
    }

    companion object {
        private const val TAG = "DialogProfileCompletion"
    }
}
