/*
 * Process-wide SDK singleton whose companion functions are the game-facing API: configuration,
 * analytics, login, profile, logout, purchase and event logging. A configure call resolves the
 * backend base URL, applies the theme brand and runs startAnalytics, which fills the shared()
 * fields (context, listener, Firebase, Facebook logger, AppsFlyer, fingerprint device id) and
 * builds the AppContainer. The async configure also fetches remote config and applies its resolved
 * values. showLogin waits for remote config readiness, then either re-logs in with the stored
 * credential or shows LoginFragment. A successful login flows into fireLoginSuccess, where
 * LoginGate chooses between calling loginSuccessListener and showing DialogProfileCompletion. The
 * other functions read those same shared() fields, so a configure call has to come first: logout
 * dereferences currentContext with !!, and purchase does nothing until appContainer exists.
 */
package vn.talnora.efsdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.fingerprintjs.android.fingerprint.Fingerprinter
import com.fingerprintjs.android.fingerprint.FingerprinterFactory
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.scottyab.rootbeer.RootBeer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.talnora.efsdk.designsystem.EfThemeManager
import vn.talnora.efsdk.iap.IAPRepository
import vn.talnora.efsdk.iap.InAppPurchaseManager
import vn.talnora.efsdk.local.LocalData
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.activities.AuthActivity
import vn.talnora.efsdk.mvc.model.request.LoginRequest
import vn.talnora.efsdk.mvc.model.response.LoginResponse
import vn.talnora.efsdk.mvc.view.Loading
import vn.talnora.efsdk.mvc.view.dialog.DialogProfileCompletion
import vn.talnora.efsdk.mvc.view.login.ILoginFragment
import vn.talnora.efsdk.mvc.view.login.LoginFragment
import vn.talnora.efsdk.mvc.view.profile.ProfileFragment
import vn.talnora.efsdk.network.ApiUtil
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.RemoteConfigManager
import vn.talnora.efsdk.network.service.AuthService
import vn.talnora.efsdk.overlay.AgeBadgeOverlayManager
import vn.talnora.efsdk.utils.Util
import vn.talnora.efsdk.utils.gate.GateStateStore
import vn.talnora.efsdk.utils.gate.LoginGate
import vn.talnora.efsdk.utils.gate.LoginGateAction
import vn.talnora.efsdk.utils.gate.ValidationRules
import vn.talnora.efsdk.utils.gate.VerificationMode

/**
 * The private constructor means the only instance is the one created lazily by shared().
 */
class EFSDK private constructor() {

    var userData: String? = null

    /**
     * Set by startAnalytics during either configure, and replaced later by setListener1.
     */
    var listener: EFSDKInterface? = null
    var GMEAppID: String? = null
    var GMEAppKey: String? = null
    /**
     * Set by the deprecated configure. applyResolvedConfig overwrites it only when the server
     * sends a non-null appId.
     */
    var appId: Int? = null
    /**
     * Filled only from remote config, so it stays null after the deprecated synchronous configure.
     */
    var adnxAppId: String? = null
    var package_name: String? = null
    var efPackageName: String? = null

    /**
     * The resolved base URL, used to pick the theme brand. The login request in showLogin takes
     * its URL from ApiUtil.Endpoint.AUTH instead.
     */
    var endpointURL: String? = null
    /**
     * The context passed to configure. Later calls use it for AppsFlyer events, RootBeer checks
     * and the logout dialog title. It is null until configure runs.
     */
    var currentContext: Context? = null
    var privacyUrl: String? = null
    /**
     * Written asynchronously by the fingerprint callback in startAnalytics, so it can still be
     * null when showLogin builds its LoginRequest.
     */
    var device_uid: String? = null
    /**
     * Assigned by showLogin(activity, listener), and invoked by fireLoginSuccess once the login
     * gate lets the player in.
     */
    var loginSuccessListener: LoginSuccessListener? = null
    var updateProfileListener: UpdateProfileListener? = null
    var mFirebaseAnalytics: FirebaseAnalytics? = null
    var logger: AppEventsLogger? = null

    /**
     * These four player fields are overwritten by every purchase call before the purchase starts,
     * so they always hold the values from the latest call.
     */
    var player_id: String? = null
    var server_id: String? = null
    var extra_param: String? = null
    var player_name: String? = null

    /**
     * Holds the most recently shown login fragment. Each fallback path replaces it with a new
     * instance, and hideLoginForm dismisses whichever one is current.
     */
    var mLoginForm: LoginFragment? = null

    /**
     * Stays null until sdkOnCreate runs. Every purchase call reaches it through a safe call, so
     * purchases silently do nothing before configure.
     */
    var appContainer: AppContainer? = null

    /**
     * Bundles the billing objects built from the Application. The repository wraps the same
     * manager instance that purchase() installs its billing listener on.
     */
    inner class AppContainer(val application: Application) {

        val inAppPurchaseManager: InAppPurchaseManager = InAppPurchaseManager.getInstance(application)

        val iapRepository: IAPRepository = IAPRepository(inAppPurchaseManager)
    }

    /**
     * Called at the end of startAnalytics, so each configure call builds a fresh AppContainer and
     * binds the age badge overlay again.
     */
    fun sdkOnCreate(application: Application) {
        appContainer = AppContainer(application)
        AgeBadgeOverlayManager.bind(application)
    }

    companion object {
        lateinit var SharedInstance: EFSDK

        /**
         * Creates the instance on first use and returns that same object on every later call.
         */
        @JvmStatic
        fun shared(): EFSDK {
            return if (::SharedInstance.isInitialized) {
                SharedInstance
            } else {
                SharedInstance = EFSDK()
                SharedInstance
            }
        }

        /**
         * @param efPackage  stored as [efPackageName].
         * @param endpoint   backend base URL. Defaults to the value shipped in
         *                   `R.string.BASE_URL`.
         */
        @Deprecated(
            message = "Sync configure is replaced by the async configure(context, listener, domain, completion) that fetches /sdk/config and gates login on readiness. See migration-2026-06.md.",
            replaceWith = ReplaceWith("configure(context, listener, null, completion)")
        )
        /**
         * JvmOverloads gives Java callers a variant without endpoint. This path sets appId and
         * efPackageName from its arguments and never fetches remote config.
         */
        @JvmStatic
        @JvmOverloads
        fun configure(
            appId: Int,
            packageName: String,
            context: Context,
            listener: EFSDKInterface?,
            efPackage: String?,
            endpoint: String? = null
        ) {
            shared().appId = appId
            shared().package_name = packageName
            shared().efPackageName = efPackage
            // When endpoint is null, the URL comes from R.string.BASE_URL.
            shared().endpointURL = resolveBaseUrl(context, endpoint)
            EfThemeManager.applyBrand(EfThemeManager.brandFromBaseUrl(shared().endpointURL))

            startAnalytics(context, listener)
        }

        /**
         * @param domain backend base URL. Defaults to the value in
         *               `R.string.BASE_URL`.
         */
        @JvmStatic
        fun configure(
            context: Context,
            listener: EFSDKInterface?,
            domain: String? = null,
            completion: (Boolean, Throwable?) -> Unit
        ) {
            // Unlike the synchronous variant, this one takes the package name from the context and
            // gets appId from the server.
            val baseUrl = resolveBaseUrl(context, domain)
            shared().endpointURL = baseUrl
            EfThemeManager.applyBrand(EfThemeManager.brandFromBaseUrl(baseUrl))
            shared().package_name = context.packageName

            startAnalytics(context, listener)

            // Sends the bundle id and app version to the config fetch. The result goes through
            // handleConfigResult, which decides when completion fires.
            RemoteConfigManager.configure(
                baseUrl = baseUrl,
                bundleId = context.packageName,
                appVersion = currentAppVersion(context)
            ) { success, error ->
                handleConfigResult(completion, context, success, error)
            }
        }

        /**
         * On success it applies the resolved config before calling completion(true, null). On
         * failure with an Activity context, it shows the retry dialog and reruns itself on each
         * retry result, so completion is held back until a retry succeeds. With any other context,
         * such as an Application, completion(false, error) is called at once.
         */
        private fun handleConfigResult(
            completion: (Boolean, Throwable?) -> Unit,
            context: Context,
            success: Boolean,
            error: Throwable?,
        ) {
            if (success) {
                applyResolvedConfig(context)
                completion(true, null)
                return
            }
            val activity = context as? Activity
            if (activity != null) {
                showConfigRetryDialog(activity) {
                    RemoteConfigManager.retry { s, e ->
                        handleConfigResult(completion, context, s, e)
                    }
                }
            } else {
                completion(false, error)
            }
        }

        /**
         * Does nothing when there is no resolved config. adnxAppId and privacyUrl are taken
         * straight from the server values, while appId keeps its earlier value when the server
         * sends none.
         */
        private fun applyResolvedConfig(context: Context) {
            val r = RemoteConfigManager.resolved ?: return
            shared().appId = r.appId ?: shared().appId
            shared().adnxAppId = r.adnxAppId
            shared().privacyUrl = r.privacyUrl
            EfThemeManager.applyFromServer(r.theme)
            val app = context.applicationContext as? Application ?: return
            // The age badge is started with the minimum age from the server, and with the Activity
            // when the context is one. A server config with enable18Plus false stops any badge
            // that is already running.
            if (r.enable18Plus) {
                AgeBadgeOverlayManager.start(app, activity = context as? Activity, minAge = r.minAge)
            } else {
                AgeBadgeOverlayManager.stop()
            }
        }

        /**
         * Delegates to RemoteConfigManager, so it reports readiness of the fetched config and not
         * of the local fields.
         */
        @JvmStatic
        val isReady: Boolean get() = RemoteConfigManager.isReady

        private fun resolveBaseUrl(context: Context, baseUrl: String?): String {
            return baseUrl ?: context.resources.getString(R.string.BASE_URL)
        }

        /**
         * Shared by both configure variants. It records the context and listener, then wires up
         * Firebase, the device fingerprint, the Facebook logger and AppsFlyer, and finally the app
         * container.
         */
        private fun startAnalytics(context: Context, listener: EFSDKInterface?) {
            shared().currentContext = context
            shared().listener = listener
            shared().mFirebaseAnalytics = Firebase.analytics

            val fingerprinter = FingerprinterFactory.create(context)
            // The device id arrives in a callback, so device_uid is filled some time after
            // configure returns.
            fingerprinter.getDeviceId(Fingerprinter.Version.V_5) { task ->
                shared().device_uid = task.deviceId
            }

            shared().logger = AppEventsLogger.newLogger(context)
            shared().logger?.logEvent("sdk configured")

            // AppsFlyer is initialised, started on the same context and then has debug logging
            // turned off.
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, context)
            AppsFlyerLib.getInstance().start(context)
            AppsFlyerLib.getInstance().setDebugLog(false)
            Log.i("ADNXSDK", "SDK Configured")
            // Initialise app-wide services (IAP, age badge) from the application context.
            shared().sdkOnCreate(context.applicationContext as Application)
        }

        /**
         * Falls back to "1.0.0" when versionName is null or the package lookup throws.
         */
        private fun currentAppVersion(context: Context): String = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (_: Exception) {
            "1.0.0"
        }

        /**
         * These age badge setters pass their values straight to AgeBadgeOverlayManager without
         * touching any EFSDK field.
         */
        @JvmStatic
        fun setAgeBadgePosition(x: Float, y: Float) {
            AgeBadgeOverlayManager.setPosition(x, y)
        }

        @JvmStatic
        fun setAgeBadgeScale(scale: Float) {
            AgeBadgeOverlayManager.setScale(scale)
        }

        @JvmStatic
        fun setAgeBadgeOpacity(alpha: Float) {
            AgeBadgeOverlayManager.setOpacity(alpha)
        }

        @JvmStatic
        fun setAgeBadgeMode(mode: Int) {
            AgeBadgeOverlayManager.setMode(mode)
        }

        @JvmStatic
        fun setAgeBadgeForceHidden(hidden: Boolean) {
            AgeBadgeOverlayManager.setForceHidden(hidden)
        }

        /**
         * Swaps the SDK listener without running configure again.
         */
        @JvmStatic
        fun setListener1(listener: EFSDKInterface?) {
            shared().listener = listener
        }

        /**
         * True when the stored account carries the play-now flag.
         */
        @JvmStatic
        fun isGuestAccount(): Boolean {
            return LocalDataManager.accountIsPlayNow()
        }

        /**
         * Runs the same play-now check as isGuestAccount, so only guest accounts count as
         * eligible.
         */
        @JvmStatic
        fun isEligibleForUpdateUsername(): Boolean {
            return LocalDataManager.accountIsPlayNow()
        }

        /**
         * Sets a Firebase user property. Both logout paths and silentLogout reset it to null.
         */
        @JvmStatic
        fun setGameServer(gameServer: String) {
            shared().mFirebaseAnalytics?.setUserProperty("game_server", gameServer)
        }

        /**
         * Decide whether the freshly-authenticated user is ready to enter the
         * game. On EnterGame, fires the onLoginSuccess(account, isRooted)
         * callback on shared(). On UpdateInformation, presents
         * DialogProfileCompletion.
         *
         * The caller must pass the Activity that hosts the dialog.
         */
        @JvmStatic
        fun fireLoginSuccess(activity: Activity, data: LoginResponse.DataLogin) {
            // Read the account from local storage instead of constructing it from the
            // response.
            val account = LocalDataManager.getAccountFromList()
            // Without a stored account, neither the listener nor the dialog is reached.
            if (account == null) {
                Log.e("EFSDK", "fireLoginSuccess: no account in store after login — aborting")
                return
            }
            // The account counts as a guest when either the stored account or the login response
            // has the flag set to 1.
            val accountIsPlayNow = account.getIsPlayNow() == 1 || data.is_play_now == 1

            val resolved = RemoteConfigManager.resolved
            // Without resolved remote config, the gate uses FORCE verification and the default
            // minimum age from ValidationRules.
            val mode: VerificationMode = resolved?.verificationMode ?: VerificationMode.FORCE
            val minAge: Int = resolved?.minAge ?: ValidationRules.DEFAULT_MIN_AGE

            val action = LoginGate.decide(
                mode = mode,
                isGuest = accountIsPlayNow,
                phone = data.phone_number,
                dob = data.date_of_birth,
                phoneVerified = data.isPhoneVerified,
                minAge = minAge
            )

            when (action) {
                is LoginGateAction.EnterGame -> {
                    // Entering the game clears the gate state, logs adnx_dismissed to Firebase and
                    // AppsFlyer, then passes the account and the RootBeer root check result to the
                    // game.
                    GateStateStore.clear(activity)
                    shared().mFirebaseAnalytics?.logEvent("adnx_dismissed", null)
                    AppsFlyerLib.getInstance().logEvent(shared().currentContext, "adnx_dismissed", null)
                    shared().loginSuccessListener?.onLoginSuccess(
                        account,
                        RootBeer(shared().currentContext).isRooted()
                    )
                }
                is LoginGateAction.UpdateInformation -> {
                    // The dialog may update the stored account, so onEnterGame reads the account
                    // again and only falls back to the copy captured before the dialog opened.
                    DialogProfileCompletion(
                        activity = activity,
                        account = account,
                        skippable = action.skippable,
                        onEnterGame = {
                            // Clear gate state and dispatch the game callback.
                            GateStateStore.clear(activity)
                            shared().mFirebaseAnalytics?.logEvent("adnx_dismissed", null)
                            AppsFlyerLib.getInstance().logEvent(shared().currentContext, "adnx_dismissed", null)
                            shared().loginSuccessListener?.onLoginSuccess(
                                LocalDataManager.getAccountFromList() ?: account,
                                RootBeer(shared().currentContext).isRooted()
                            )
                        },
                        onLogout = {
                            // Wipe local account/credential, clear gate state,
                            // drop Firebase user ID and show the login form again.
                            GateStateStore.clear(activity)
                            LocalDataManager.getAccountFromList()?.userName?.let {
                                // The account and credential are removed only when a stored
                                // account with a username exists. The analytics reset and the new
                                // login form happen either way.
                                LocalDataManager.removeAccount(it)
                                LocalDataManager.removeCredential()
                            }
                            shared().mFirebaseAnalytics?.setUserId(null)
                            shared().mFirebaseAnalytics?.logEvent("adnx_logout", null)
                            AppsFlyerLib.getInstance().logEvent(shared().currentContext, "adnx_logout", null)
                            shared().mLoginForm = LoginFragment.newInstance()
                            shared().mLoginForm!!.isCancelable = false
                            shared().mLoginForm!!.show(activity.getFragmentManager(), "LoginFragment")
                        }
                    ).show()
                }
            }
        }

        /**
         * Opens AuthActivity and finishes the caller, so Back does not return to it. This overload
         * does not wait for remote config.
         */
        @JvmStatic
        fun showLogin(currentActivity: AppCompatActivity) {
            val intent = Intent(currentActivity, AuthActivity::class.java)
            currentActivity.startActivity(intent)
            currentActivity.finish()
        }

        /**
         * Applies the dialog theme to the host activity and stores the listener. The login itself
         * is deferred until RemoteConfigManager reports ready.
         */
        @JvmStatic
        fun showLogin(currentActivity: Activity, listener: LoginSuccessListener?) {
            currentActivity.setTheme(R.style.dialog_theme)

            // The loading view is created only when the stored-account path first touches
            // loading.value.
            val loading = lazy<Loading<ILoginFragment.LoadItem>> {
                Loading(currentActivity, ILoginFragment.LoadItem.LOGIN.title, ILoginFragment.LoadItem.LOGIN.msg)
            }

            shared().loginSuccessListener = listener

            // Offer a retry dialog if the remote config fetch failed.
            RemoteConfigManager.onResult { success ->
                if (!success) {
                    showConfigRetryDialog(currentActivity) {
                        attemptConfigRetry(currentActivity)
                    }
                }
            }

            // With a stored account, it logs in again using that username, the saved credential
            // and the play-now flag. Otherwise it goes straight to the login form.
            RemoteConfigManager.onReady {
                val account = LocalDataManager.getAccountFromList()
                if (account != null) {
                    val userName = account.userName
                    val password = LocalDataManager.loadCredential()
                    val isPlayNow = account.getIsPlayNow()
                    loading.value.add(ILoginFragment.LoadItem.LOGIN)
                    // Log in again with the stored credential; on failure fall back
                    // to the login form.
                    val request = LoginRequest(userName, password, isPlayNow, shared().device_uid)
                    request.setToken()
                    val endpoint = ApiUtil.Endpoint.AUTH
                    // The auth call uses the base URL of ApiUtil.Endpoint.AUTH, not endpointURL.
                    Network(endpoint.baseUrl, null)
                        .create(AuthService::class.java)
                        .login(request)
                        .enqueue( object : Callback<LoginResponse> {
                            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                                // Only an HTTP 200 counts as success. Any other status, including
                                // other 2xx codes, goes to the else branch and the manual login
                                // form.
                                if (response.isSuccessful && response.code() == 200) {
                                    // The !! assumes a 200 always carries a body. An empty body
                                    // would throw inside this callback.
                                    val loginResponse = response.body()!!
                                    val token = response.headers().get("Authorization")
                                    val accessToken = loginResponse.data.access_token
                                    val userId = loginResponse.data.user_id
                                    val createAt = loginResponse.data.created_at
                                    val updateAt = loginResponse.data.updated_at
                                    val isPlayNow = loginResponse.data.is_play_now

                                    loading.value.remove(ILoginFragment.LoadItem.LOGIN)

                                    // When tryInit returns null nothing is stored, so
                                    // fireLoginSuccess reads whatever account is already in the
                                    // store.
                                    val account = LocalData.Account.tryInit(userName, accessToken, userId, createAt, updateAt, isPlayNow, loginResponse.data.phone_number, loginResponse.data.date_of_birth, loginResponse.data.phone_verified)
                                    account?.let {
                                        LocalDataManager.addAccountToList(account)
                                    }

                                    shared().mFirebaseAnalytics?.setUserId(userName)

                                    fireLoginSuccess(currentActivity, loginResponse.data)

                                } else {
                                    val errorResponse = ApiUtil.createErrorObj(response.errorBody())
                                    loading.value.remove(ILoginFragment.LoadItem.LOGIN)
                                    // On a rejected re-login, the loading view is removed and a
                                    // non-cancelable login form is shown so the user signs in by
                                    // hand.
                                    shared().mLoginForm = LoginFragment.newInstance()
                                    shared().mLoginForm!!.isCancelable = false
                                    shared().mLoginForm!!.show(currentActivity.fragmentManager, "LoginFragment")
                                }
                            }

                            // On a network failure, the same fallback as a rejected response
                            // applies: remove the loading view and show the login form.
                            override fun onFailure(call: Call<LoginResponse>, t: Throwable?) {
                                val errorResponse = ApiUtil.createCommonError(t?.message)
                                loading.value.remove(ILoginFragment.LoadItem.LOGIN)
                                shared().mLoginForm = LoginFragment.newInstance()
                                shared().mLoginForm!!.isCancelable = false
                                shared().mLoginForm!!.show(currentActivity.fragmentManager, "LoginFragment")
                            }
                        })
                } else {
                    shared().mLoginForm = LoginFragment.newInstance()
                    shared().mLoginForm!!.setCancelable(false)
                    shared().mLoginForm!!.show(currentActivity.fragmentManager, "LoginFragment")
                }
            }
        }

        /**
         * Retries the config fetch and shows the dialog again after each failure, so the loop ends
         * only when a fetch succeeds. A success needs no further action here.
         */
        private fun attemptConfigRetry(activity: Activity) {
            RemoteConfigManager.retry { success, _ ->
                if (!success) {
                    showConfigRetryDialog(activity) {
                        attemptConfigRetry(activity)
                    }
                }
            }
        }

        /**
         * Skipped while the activity is finishing, in which case no retry is offered. The dialog
         * cannot be cancelled, so its only button, which dismisses it and then runs onRetry, is
         * the way out.
         */
        private fun showConfigRetryDialog(activity: Activity, onRetry: () -> Unit) {
            if (activity.isFinishing) return
            android.app.AlertDialog.Builder(
                activity,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
            )
                .setTitle("Không tải được cấu hình")
                .setMessage("Vui lòng kiểm tra kết nối mạng và thử lại.")
                .setCancelable(false)
                .setPositiveButton("Thử lại") { dialog, _ ->
                    dialog.dismiss()
                    onRetry()
                }
                .show()
        }

        /**
         * The callback runs whether or not a login form was showing.
         */
        @JvmStatic
        fun hideLoginForm(onHiddenLoginForm: () -> Unit) {
            shared().mLoginForm?.dismiss()
            onHiddenLoginForm()
        }

        /**
         * Shows DialogProfileCompletion for the currently-stored account; on
         * dialog completion the game's [UpdateProfileListener.onUpdateProfileSuccess]
         * fires with the old and new usernames.
         *
         * Does nothing when no local account is stored.
         */
        @JvmStatic
        fun showUpdateProfile(currentActivity: Activity, listener: UpdateProfileListener) {
            shared().updateProfileListener = listener
            // The dialog is built inside runOnUiThread, so this can be called from any thread. A
            // missing account ends the block quietly.
            currentActivity.runOnUiThread {
                val account = LocalDataManager.getAccountFromList() ?: return@runOnUiThread
                // The dialog renames this same stored account, so the old name is kept first.
                val oldUserName = account.userName
                DialogProfileCompletion(
                    activity = currentActivity,
                    account = account,
                    skippable = false,
                    onEnterGame = {
                        shared().updateProfileListener?.onUpdateProfileSuccess(
                            oldUserName,
                            LocalDataManager.getAccountFromList()?.userName
                                ?: account.userName
                        )
                    },
                    onLogout = { },
                    closeable = true
                ).show()
            }
        }

        /**
         * Builds a new non-cancelable profile fragment each time. It is not kept in mLoginForm, so
         * hideLoginForm does not close it.
         */
        @JvmStatic
        fun showProfile(currentActivity: Activity) {
            val mProfileForm = ProfileFragment.newInstance()
            mProfileForm.isCancelable = false
            mProfileForm.show(currentActivity.fragmentManager, "ProfileFragment")
        }

        /**
         * After the user confirms, it removes the account, clears the Firebase user id and
         * game_server, removes the credential and logs adnx_logout. All of this, completion
         * included, runs only when a stored username exists.
         */
        @JvmStatic
        fun logout(currentActivity: Activity, completion: (() -> Unit)?) {
            // Throws if configure has not set currentContext.
            val title = shared().currentContext!!.resources.getString(R.string.str_confirm_loggout)
            Util.showDialogConfirm(currentActivity, title) {
                LocalDataManager.getAccountFromList()?.userName?.let {
                    LocalDataManager.removeAccount(it)
                    shared().mFirebaseAnalytics?.setUserId(null)
                    // setUserId(null) doesn't reset user properties, so clear
                    // game_server too.
                    shared().mFirebaseAnalytics?.setUserProperty("game_server", null)
                    LocalDataManager.removeCredential()
                    shared().mFirebaseAnalytics?.logEvent("adnx_logout", null)
                    AppsFlyerLib.getInstance().logEvent(shared().currentContext, "adnx_logout", null)
                    completion?.let { it() }
                }
            }
        }

        /**
         * Does the same teardown as logout, but with no confirmation dialog. The listener fires
         * only when a stored account existed.
         */
        @JvmStatic
        fun silentLogout(currentActivity: Activity, logoutSuccessListener: LogoutSuccessListener?) {
            LocalDataManager.getAccountFromList()?.userName?.let {
                LocalDataManager.removeAccount(it)
                shared().mFirebaseAnalytics?.setUserId(null)
                // See logout() comment — clear game_server on teardown.
                shared().mFirebaseAnalytics?.setUserProperty("game_server", null)
                LocalDataManager.removeCredential()
                shared().mFirebaseAnalytics?.logEvent("adnx_logout", null)
                AppsFlyerLib.getInstance().logEvent(shared().currentContext, "adnx_logout", null)
                logoutSuccessListener?.onLogoutSuccess()
            }
        }

        /**
         * Same confirmed teardown as the completion overload, but it reports through
         * LogoutSuccessListener instead.
         */
        @JvmStatic
        fun logout(currentActivity: Activity, logoutSuccessListener: LogoutSuccessListener?) {
            val title = shared().currentContext!!.resources.getString(R.string.str_confirm_loggout)
            Util.showDialogConfirm(currentActivity, title) {
                LocalDataManager.getAccountFromList()?.userName?.let {
                    LocalDataManager.removeAccount(it)
                    shared().mFirebaseAnalytics?.setUserId(null)
                    // See logout() comment — clear game_server on teardown.
                    shared().mFirebaseAnalytics?.setUserProperty("game_server", null)
                    LocalDataManager.removeCredential()
                    shared().mFirebaseAnalytics?.logEvent("adnx_logout", null)
                    AppsFlyerLib.getInstance().logEvent(shared().currentContext, "adnx_logout", null)

                    logoutSuccessListener?.onLogoutSuccess()
                }
            }
        }

        /**
         * Currently a no-op.
         * */
        @JvmStatic
        fun consumePurchases() {
        }

        /**
         * Starts a purchase of [packageId] and reports the result through
         * [completion] or [failure].
         */
        @JvmStatic
        fun purchase(
            activity: Activity,
            packageId: String,
            player_id: String,
            server_id: String,
            extra_param: String,
            player_name: String,
            completion: () -> Unit,
            failure: (Int, String) -> Unit
        ) {
            // The player details are stored on the singleton before the purchase starts.
            shared().player_id       = player_id
            shared().server_id       = server_id
            shared().extra_param     = extra_param
            shared().player_name     = player_name

            // Forwards billing success and failure to the given callbacks. While appContainer is
            // null, no listener is set, nothing is purchased and neither callback fires.
            shared().appContainer?.inAppPurchaseManager?.setOnBillingListener(object : InAppPurchaseManager.OnBillingListener {
                override fun onSuccess() {
                    completion()
                }
                override fun onFailure(responseCode: Int, message: String) {
                    failure(responseCode, message)
                }
            })

            shared().appContainer?.iapRepository?.purchaseProduct(packageId, activity)

        }

        /**
         * Legacy purchase signature without [player_name]. Delegates to the
         * new signature with an empty string.
         */
        @JvmStatic
        @Deprecated(
            message = "Use purchase(activity, packageId, player_id, server_id, extra_param, player_name, completion, failure). " +
                    "player_name is sent to server-side receipt verification.",
            replaceWith = ReplaceWith("purchase(activity, packageId, player_id, server_id, extra_param, \"\", completion, failure)")
        )
        /**
         * Forwards to the full signature with an empty player_name.
         */
        fun purchase(
            activity: Activity,
            packageId: String,
            player_id: String,
            server_id: String,
            extra_param: String,
            completion: () -> Unit,
            failure: (Int, String) -> Unit
        ) {
            purchase(activity, packageId, player_id, server_id, extra_param, "", completion, failure)
        }

        /**
         * Manual purchase query through the InAppPurchaseManager.
         */
        @JvmStatic
        fun queryPurchase() {
            // Does nothing before configure has created appContainer.
            shared().appContainer?.inAppPurchaseManager?.queryPurchase()
        }

        @JvmStatic
        fun setLanguage(lang: String) {
            // Currently a no-op.
        }

        /**
         * Sends the same event name to AppsFlyer, the Facebook logger and Firebase. The latter two
         * are skipped when configure has not set them.
         */
        @JvmStatic
        fun logEvent0(event_name: String) {
            AppsFlyerLib.getInstance().logEvent(shared().currentContext, event_name, null)
            shared().logger?.logEvent(event_name)
            shared().mFirebaseAnalytics?.logEvent(event_name, null)
        }

        /**
         * AppsFlyer takes the pair in a map, while Facebook and Firebase take it in a Bundle, so
         * all three receive the same key and value.
         */
        @JvmStatic
        fun logEvent1(event_name: String, key1: String, val1: String) {
            val map = hashMapOf<String, Any>()
                map[key1] = val1
            AppsFlyerLib.getInstance().logEvent(shared().currentContext, event_name, map)

            val params = Bundle()
            params.putString(key1, val1)
            shared().logger?.logEvent(event_name, params)
            shared().mFirebaseAnalytics?.logEvent(event_name, params)
        }

        /**
         * Duplicate keys collapse in both the map and the Bundle. With key1 = key2 = "a", val1 =
         * "x" and val2 = "y", all three services see only a = "y".
         */
        @JvmStatic
        fun logEvent2(event_name: String, key1: String, val1: String, key2: String, val2: String) {
            val map = hashMapOf<String, Any>()
            map[key1] = val1
            map[key2] = val2
            AppsFlyerLib.getInstance().logEvent(shared().currentContext, event_name, map)

            val params = Bundle()
            params.putString(key1, val1)
            params.putString(key2, val2)
            shared().logger?.logEvent(event_name, params)
            shared().mFirebaseAnalytics?.logEvent(event_name, params)
        }

        /**
         * Same fan-out as logEvent2 with a third pair. A repeated key again keeps the last value.
         */
        @JvmStatic
        fun logEvent3(event_name: String, key1: String, val1: String, key2: String, val2: String, key3: String, val3: String) {
            val map = hashMapOf<String, Any>()
            map[key1] = val1
            map[key2] = val2
            map[key3] = val3
            AppsFlyerLib.getInstance().logEvent(shared().currentContext, event_name, map)

            val params = Bundle()
            params.putString(key1, val1)
            params.putString(key2, val2)
            params.putString(key3, val3)
            shared().logger?.logEvent(event_name, params)
            shared().mFirebaseAnalytics?.logEvent(event_name, params)
        }

        @JvmStatic
        fun logEvent_CharacterCreated(characterId:String, characterName:String)
        {
            // Logs CharacterCreateSucceed, with the character id as role_id and the name as
            // role_name.
            logEvent2("CharacterCreateSucceed", "role_id", characterId, "role_name", characterName)
        }

        @JvmStatic
        fun logEvent_CharacterLoggedIn(adnxId:String, characterId:String, characterName:String)
        {
            // Logs LoginSuccess, with the account id under account_id followed by role_id and
            // role_name.
            logEvent3("LoginSuccess", "account_id", adnxId, "role_id", characterId, "role_name", characterName)
        }
    }
}
