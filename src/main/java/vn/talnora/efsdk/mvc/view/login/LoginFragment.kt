/*
 * A login dialog fragment that enables its login button once both fields have text. On submit it
 * asks LoginPresenter to validate the input and then calls requestLogin with a callback. The guest
 * path gets a device id and calls requestRegistPlayNow. The presenter answers through
 * registForPlayNowSuccess or registForPlayNowError, and success triggers a passwordless PlayNow
 * login. While a request runs, login and register are disabled and a LoadItem.LOGIN overlay is
 * shown; failures re-enable them and hide it. Every successful login ends in handleLoginSuccess,
 * which dismisses the dialog and reports to EFSDK.
 */
package vn.talnora.efsdk.mvc.view.login

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.appsflyer.AppsFlyerLib
import com.scottyab.rootbeer.RootBeer
import java.util.Locale
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.designsystem.Brand
import vn.talnora.efsdk.designsystem.EfButton
import vn.talnora.efsdk.designsystem.EfInputField
import vn.talnora.efsdk.designsystem.EfThemeManager
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.model.response.LoginResponse
import vn.talnora.efsdk.mvc.presenter.login.LoginPresenter
import vn.talnora.efsdk.mvc.view.BaseFragment
import vn.talnora.efsdk.mvc.view.Loading
import vn.talnora.efsdk.mvc.view.login.ILoginFragment.LoadItem
import vn.talnora.efsdk.mvc.view.login.ILoginFragment.LoginMode
import vn.talnora.efsdk.mvc.view.register.RegisterFragment
import vn.talnora.efsdk.network.RemoteConfigManager
import vn.talnora.efsdk.utils.DeviceUuidFactory

class LoginFragment : BaseFragment<LoginPresenter>(), ILoginFragment {
    /**
     * These views are assigned in initView, so any earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var efUsername: EfInputField
    private lateinit var efPassword: EfInputField
    private lateinit var tvErrorUsername: TextView
    private lateinit var tvErrorPassword: TextView
    private lateinit var btnLogin: EfButton
    private lateinit var btnRegister: EfButton
    private lateinit var btnPlayNow: EfButton
    private lateinit var tvVersion: TextView
    /**
     * This is lazy because requireContext needs an attached fragment; the overlay is built on the
     * first add in handleLogin or handlePlayNow.
     */
    private val loading: Loading<ILoginFragment.LoadItem> by lazy {
        Loading(requireContext(), ILoginFragment.LoadItem.LOGIN.title, ILoginFragment.LoadItem.LOGIN.msg)
    }

    companion object {
        const val RC_SIGN_IN = 101
        val TAG: String = LoginFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    /**
     * Each call builds a new presenter that reports back to this fragment.
     */
    override fun getPresent(): LoginPresenter {
       return LoginPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_login_ef
    }

    override fun initView() {
            efUsername = findViewById(R.id.ef_username)
            efPassword = findViewById(R.id.ef_password)
            tvErrorUsername = findViewById(R.id.tv_error_username)
            tvErrorPassword = findViewById(R.id.tv_error_password)
            btnLogin = findViewById(R.id.btn_login)
            btnRegister = findViewById(R.id.btn_register)
            btnPlayNow = findViewById(R.id.btn_play_now)
            tvVersion = findViewById(R.id.tv_version)

            // The EFUN brand gets its own logo, and every other brand falls back to the ADNX logo.
            val logoRes = if (EfThemeManager.currentBrand == Brand.EFUN)
                R.drawable.logo_efun else R.drawable.logo_adnx
            findViewById<ImageView>(R.id.iv_logo).setImageResource(logoRes)

            tvVersion.text = "EXA v${contextActivity.getString(R.string.ADNX_VERSION)}"

            // Apply enableGuest from remote config
            btnPlayNow.visibility = if (RemoteConfigManager.resolved?.enableGuest == true)
                // A null resolved config or a null enableGuest hides the guest button, just like
                // false does.
                View.VISIBLE else View.GONE

            // Only the saved password is prefilled, and only when it is non-empty; the username
            // field stays blank.
            LocalDataManager.loadCredential().takeIf { s -> s.isNotEmpty() }?.let { s -> efPassword.text = s }

            // The lambda ignores the text it receives and rechecks both fields. The direct call
            // sets the initial state after the possible password prefill.
            val updateBtnState: (String) -> Unit = { updateLoginEnabled() }
            efUsername.onTextChanged = updateBtnState
            efPassword.onTextChanged = updateBtnState
            updateLoginEnabled()

            efUsername.onDone = { efPassword.requestFocus() }

            btnLogin.setOnClickListener { handleLogin() }
            btnRegister.setOnClickListener { navigateToRegisterScreen() }
            btnPlayNow.setOnClickListener { handlePlayNow() }
            // The Firebase event is skipped when mFirebaseAnalytics is null; the AppsFlyer event
            // is always sent.
            EFSDK.shared().mFirebaseAnalytics?.logEvent("adnx_show_login", null)
            AppsFlyerLib.getInstance().logEvent(contextActivity, "adnx_show_login", null)
        }

        private fun updateLoginEnabled() {
            // The check only requires non-empty text, so a field holding only spaces still enables
            // the button.
            val allFilled = efUsername.text.isNotEmpty() && efPassword.text.isNotEmpty()
            btnLogin.isEnabled = allFilled
        }

        private fun handleLogin() {
            // The username is lowercased with the default locale before validation and sending
            // (for example "Player1" becomes "player1"); the password is sent exactly as typed.
            val username = efUsername.text.lowercase(Locale.getDefault())
            val password = efPassword.text
            // Both results are computed before the && check, so the password validator still runs
            // when the username fails.
            val usernameValidate = presenter.validateUsername(username)
            val passwordValidate = presenter.validatePassword(password)
            if (usernameValidate && passwordValidate) {
                // Disabling both buttons blocks a second submit. Only the failure branch
                // re-enables them, since the success path dismisses the dialog.
                btnLogin.isEnabled = false
                btnRegister.isEnabled = false
                loading.add(LoadItem.LOGIN)
                presenter.requestLogin(username, password, LoginMode.Normal.mode) { response, error ->
                    loading.remove(LoadItem.LOGIN)
                    if (response != null) {
                        EFSDK.logEvent1("adnx_login_success", "method", "normal")
                        LocalDataManager.saveCredential(password)
                        handleLoginSuccess(response.data, LoginMode.Normal.mode)
                    } else {
                        btnLogin.isEnabled = true
                        btnRegister.isEnabled = true
                        // With field-level errors the messages go under the matching inputs;
                        // otherwise a snackbar shows the message.
                        handleErrorFromAPI(error?.message, error?.data)
                    }
                }
            }
        }

        /**
         * The matching loading.remove happens in registForPlayNowSuccess's callback or in
         * registForPlayNowError.
         */
        private fun handlePlayNow() {
            btnLogin.isEnabled = false
            btnRegister.isEnabled = false
            loading.add(LoadItem.LOGIN)
            // UUID.toString gives 36 characters with four dashes, so the id sent is 32 characters
            // after the dashes are removed.
            val uuid = DeviceUuidFactory(contextActivity).getDeviceUuid().toString()
                .replace("-", "")
                .lowercase(Locale.getDefault())
            presenter.requestRegistPlayNow(uuid)
        }

        /**
         * The steps run in order: the notification permission request, then saving the password
         * (never for PlayNow), then dismiss, then the SDK login-success event.
         */
        override fun handleLoginSuccess(
            loginResponse: LoginResponse.DataLogin,
            mode: Int
        ) {
            askNotificationPermission()

            if (mode != LoginMode.PlayNow.mode) {
                LocalDataManager.saveCredential(efPassword.text)
            }
            dismiss()
            EFSDK.fireLoginSuccess(
                contextActivity, loginResponse
            )
        }

        /**
         * The guest account is logged in by the returned userName with a null password, in PlayNow
         * mode.
         */
        override fun registForPlayNowSuccess(it: BaseAuthResponse, userName: String) {
            EFSDK.logEvent1("adnx_register_success", "method", "playnow")
            presenter.requestLogin(userName, null, LoginMode.PlayNow.mode) { response, error ->
                loading.remove(LoadItem.LOGIN)
                // Only a response with code 200 continues to handleLoginSuccess. Response and
                // error are checked separately, so each one that is non-null is handled.
                response
                    ?.let {
                        if (it.code == 200) {
                            EFSDK.logEvent1("adnx_login_success", "method", "playnow")
                            handleLoginSuccess(it.data, LoginMode.PlayNow.mode)
                        }
                    }
                // An error restores the buttons and shows its message in a snackbar.
                error
                    ?.also {
                        btnLogin.isEnabled = true
                        btnRegister.isEnabled = true
                        snackbar(rootView, error.message)
                    }
            }
        }

        override fun registForPlayNowError(it: BaseAuthResponse) {
            btnLogin.isEnabled = true
            btnRegister.isEnabled = true
            loading.remove(LoadItem.LOGIN)
            snackbar(rootView, it.message)
        }

    /**
     * Errors are routed by field name, and fields other than "username" and "password" are
     * ignored. A non-null but empty errors list shows nothing. The generic fallback text appears
     * only when errors is null.
     */
    private fun handleErrorFromAPI(message: String?, data: BaseAuthResponse.Data?) {
        val errors = data?.errors
        if (errors != null) {
            errors.forEach {
                when (it.field) {
                    "username" -> switchUsernameValidateError(it.message)
                    "password" -> switchPasswordValidateError(it.message)
                }
            }
        } else {
            snackbar(rootView, message ?: "Đã có lỗi xảy ra...")
        }
    }

    /**
     * Success and failure of the device-info request both dismiss and notify the listener in the
     * same way.
     */
    override fun requestDeviceInfoSuccess() {
            dismiss()
            handleEFSDKListenerWhenLoginSuccess()
        }

        override fun requestDeviceInfoError() {
            dismiss()
            handleEFSDKListenerWhenLoginSuccess()
        }

        override fun switchUsernameValidateError(invalid: String?) {
            // A null value or the literal "valid" hides the error label, and any other text is
            // shown in it.
            if (invalid != null && invalid != "valid") {
                tvErrorUsername.text = invalid
                tvErrorUsername.visibility = View.VISIBLE
            } else {
                tvErrorUsername.visibility = View.GONE
            }
        }

        override fun switchPasswordValidateError(invalid: String?) {
            if (invalid != null && invalid != "valid") {
                tvErrorPassword.text = invalid
                tvErrorPassword.visibility = View.VISIBLE
            } else {
                tvErrorPassword.visibility = View.GONE
            }
        }

        override fun showModalError(error: BaseAuthResponse) {
            snackbar(rootView, error.message)
        }

        override fun navigateToRegisterScreen() {
            // The register screen cannot be cancelled by back press or outside touch.
            navigateFragment(RegisterFragment.newInstance().also { it.isCancelable = false })
        }

        /**
         * Nothing is sent when no account is stored or no listener is set. Otherwise the listener
         * gets the account plus RootBeer's rooted-device result.
         */
        fun handleEFSDKListenerWhenLoginSuccess() {
            LocalDataManager.getAccountFromList()?.also { account ->
                EFSDK.shared().loginSuccessListener?.onLoginSuccess(
                    account,
                    RootBeer(EFSDK.shared().currentContext).isRooted
                )
            }
        }


        private fun askNotificationPermission() {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
            // versions return without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            if (ContextCompat.checkSelfPermission(contextActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    contextActivity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1  // Request code
                )
            }
        }
}
