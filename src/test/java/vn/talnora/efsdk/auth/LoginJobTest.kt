/*
 * Drives the SDK's login flow end to end under Robolectric. Each test first changes the backend's
 * config for the bundle, registers users and opens the login UI with EFSDK.showLogin. It then
 * types into the LoginFragment, clicks, and waits until the LoginSuccessListener has set
 * `entered`. The tests check what LocalDataManager kept afterwards. The cases are login from the
 * form, silent login from a stored account, a fall back to the form when the stored credential is
 * refused, field and server errors, guest play-now, and hiding the form.
 */
package vn.talnora.efsdk.auth

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.LoginSuccessListener
import vn.talnora.efsdk.R
import vn.talnora.efsdk.SdkTestSupport
import vn.talnora.efsdk.designsystem.EfButton
import vn.talnora.efsdk.designsystem.EfInputField
import vn.talnora.efsdk.local.LocalData
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.view.login.LoginFragment

@RunWith(RobolectricTestRunner::class)
class LoginJobTest : SdkTestSupport() {
    /**
     * Null until the listener fires; tests poll it with idleUntil. JUnit makes a new instance for
     * each test, so every test starts from null.
     */
    private var entered: LocalData.Account? = null
    private val listener = object : LoginSuccessListener {
        override fun onLoginSuccess(account: LocalData.Account, isRooted: Boolean) { entered = account }
    }

    /**
     * The backend hands out its live config object, so properties added here show in the next
     * sdk/config answer. The tests therefore add them before calling configure(activity).
     */
    private fun config() = backend.config("vn.talnora.efsdk")!!

    /**
     * Seeds the local store as though an earlier session had logged in: a saved account holding a
     * placeholder token the backend never issued, plus the saved password.
     */
    private fun storeAccount(name: String, credential: String) {
        LocalDataManager.addAccountToList(LocalData.Account.tryInit(name, "stale-token", 0, "", "", 0)!!)
        LocalDataManager.saveCredential(credential)
    }

    /**
     * settle() lets the fragment be added before it is looked up. The `!!` fails the test when no
     * LoginFragment was shown, for example when a stored account logged in silently instead.
     */
    private fun showLoginForm(activity: Activity): LoginFragment {
        EFSDK.showLogin(activity, listener)
        settle()
        return shownFragment(activity, "LoginFragment")!!
    }

    /**
     * Names go in exactly as typed, so tests can check how the form treats them.
     */
    private fun LoginFragment.logIn(name: String, password: String) {
        findViewById<EfInputField>(R.id.ef_username).text = name
        findViewById<EfInputField>(R.id.ef_password).text = password
        findViewById<EfButton>(R.id.btn_login).performClick()
    }

    /**
     * A label that is hidden counts as no error even if it still holds older text.
     */
    private fun LoginFragment.error(id: Int): String? =
        findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun logInFromTheFormStoresTheAccountAndEntersTheGame() {
        // With verification_mode set to "off", the backend's loginData reports
        // verification_required as false, so a normal account enters without phone verification.
        config().addProperty("verification_mode", "off")
        val activity = gameActivity()
        configure(activity)
        registerUser("player01", "secret1")
        val form = showLoginForm(activity)
        // The button stays disabled while both fields are empty.
        assertFalse(form.findViewById<EfButton>(R.id.btn_login).isEnabled)

        // The backend trims the name and looks it up exactly. Logging in as "Player01" therefore
        // only reaches user "player01" if the SDK sends the name in lower case.
        form.logIn("Player01", "secret1")
        idleUntil { entered != null }
        assertEquals("player01", entered!!.userName)
        assertEquals(backend.user("player01")!!.id, entered!!.userId)
        assertEquals(entered, LocalDataManager.getAccountFromList())
        // The backend answers with token_type "Bearer", and the stored JWT carries that prefix.
        assertTrue(entered!!.getJwt().startsWith("Bearer "))
        // The typed password is kept as the credential for later silent logins.
        assertEquals("secret1", LocalDataManager.loadCredential())
        assertFalse(form.isAdded)
    }

    @Test
    fun storedAccountLogsInSilentlyOnceTheConfigIsReady() {
        config().addProperty("verification_mode", "off")
        registerUser("player02", "secret2")
        storeAccount("player02", "secret2")
        val activity = gameActivity()
        EFSDK.showLogin(activity, listener)
        settle()
        // showLogin came before configure, so nothing happens until the config is ready.
        assertNull(entered)

        configure(activity)
        idleUntil { entered != null }
        assertEquals(backend.user("player02")!!.id, entered!!.userId)
        // The stored "stale-token" was replaced, so a fresh login took place.
        assertTrue(entered!!.getJwt() != "Bearer stale-token")
        assertNull(shownFragment(activity, "LoginFragment"))
    }

    @Test
    fun rejectedStoredCredentialShowsTheFormWhereAnotherPlayerLogsIn() {
        config().addProperty("verification_mode", "off")
        registerUser("player03", "secret3")
        registerUser("player05", "secret5")
        // "wrong3" does not match "secret3", so the silent attempt gets the backend's password
        // error.
        storeAccount("player03", "wrong3")
        val activity = gameActivity()
        configure(activity)
        EFSDK.showLogin(activity, listener)
        // The form only appears after the silent attempt has failed, which is asynchronous.
        idleUntil { shownFragment<LoginFragment>(activity, "LoginFragment") != null }
        settle()
        assertNull(entered)
        val form = shownFragment<LoginFragment>(activity, "LoginFragment")!!
        // The form is filled in with the stored credential that was refused.
        assertEquals("wrong3", form.findViewById<EfInputField>(R.id.ef_password).text)

        form.logIn("player05", "secret5")
        idleUntil { entered != null }
        assertEquals("player05", entered!!.userName)
        assertEquals(entered, LocalDataManager.getAccountFromList())
        assertFalse(form.isAdded)
    }

    @Test
    fun loginFormChecksFieldsAndShowsServerErrorsUnderThem() {
        // With guests turned off, the play-now button is hidden (checked below).
        config().addProperty("enable_guest", false)
        val activity = gameActivity()
        configure(activity)
        registerUser("player04", "secret4")
        val form = showLoginForm(activity)
        assertEquals(View.GONE, form.findViewById<View>(R.id.btn_play_now).visibility)

        // Length rules are checked locally, so the errors show at once without waiting. Here "abc"
        // has 3 characters and "12" has 2, both below 6.
        form.logIn("abc", "12")
        assertEquals("Tài khoản có độ dài 6-32 ký tự", form.error(R.id.tv_error_username))
        assertEquals("Mật khẩu có độ dài 6-32 ký tự", form.error(R.id.tv_error_password))
        // Only the name breaks a rule now, so the password label is cleared.
        form.logIn("bad_name!", "secret4")
        assertEquals("Tên tài khoản chỉ gồm các ký tự a-z, A-Z và 0-9", form.error(R.id.tv_error_username))
        assertNull(form.error(R.id.tv_error_password))

        // The backend answers 422 with field "password", and the form shows the message under the
        // password field.
        form.logIn("player04", "wrong4")
        idleUntil { form.error(R.id.tv_error_password) != null }
        assertEquals("Mật khẩu không đúng", form.error(R.id.tv_error_password))
        assertNull(form.error(R.id.tv_error_username))
        // An unknown name gives a 422 error on field "username" instead.
        form.logIn("nobody99", "secret4")
        idleUntil { form.error(R.id.tv_error_username) != null }
        assertEquals("Tài khoản không tồn tại", form.error(R.id.tv_error_username))
        assertNull(LocalDataManager.getAccountFromList())
        // Failed logins store neither an account nor a credential.
        assertEquals("", LocalDataManager.loadCredential())
        assertTrue(form.isAdded)
        assertNull(entered)
    }

    @Test
    fun playNowRegistersAndLogsInAGuestOnTheDeviceId() {
        val activity = gameActivity()
        configure(activity)
        val form = showLoginForm(activity)
        val playNow = form.findViewById<EfButton>(R.id.btn_play_now)
        assertEquals(View.VISIBLE, playNow.visibility)

        playNow.performClick()
        idleUntil { entered != null }
        assertEquals(1, entered!!.getIsPlayNow())
        // The backend creates the guest from the play-now login with isPlayNow 1 and a null
        // password.
        assertEquals(1, backend.user(entered!!.userName)!!.isPlayNow)
        assertTrue(EFSDK.isGuestAccount())
        // A guest has no password, so no credential is stored.
        assertEquals("", LocalDataManager.loadCredential())
        assertFalse(form.isAdded)
    }

    @Test
    fun hideLoginFormClosesTheFormAndCallsBack() {
        val activity = gameActivity()
        configure(activity)
        val form = showLoginForm(activity)
        var hidden = false
        EFSDK.hideLoginForm { hidden = true }
        settle()
        assertTrue(hidden)
        assertFalse(form.isAdded)
    }
}
