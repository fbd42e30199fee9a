/*
 * Tests the gate that can stop a login until the player completes a profile and verifies their
 * phone by SMS. ProfileTestSupport sets the verification_mode on the backend config, then logs in
 * through the login form and fills the profile-completion dialog. GateJobTest checks what the
 * force, soft and off modes do after login. A login ends in one of two ways: the listener receives
 * the account, or a dialog with btn_pc_confirm is showing. Tests therefore read each gate dialog
 * from ShadowDialog.getLatestDialog(). They check progress through GateStateStore and the stored
 * account through LocalDataManager.
 */
package vn.talnora.efsdk.profile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.LoginSuccessListener
import vn.talnora.efsdk.R
import vn.talnora.efsdk.SdkTestSupport
import vn.talnora.efsdk.designsystem.EfCheckbox
import vn.talnora.efsdk.designsystem.EfInputField
import vn.talnora.efsdk.local.LocalData
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.view.login.LoginFragment
import vn.talnora.efsdk.network.RemoteConfigManager
import vn.talnora.efsdk.utils.gate.GateStateStore

/** Login through the SDK's form against the stand-in, and the dialogs' views, for the profile tests. */
abstract class ProfileTestSupport : SdkTestSupport() {
    /**
     * Collects the user names passed to onLoginSuccess. logIn clears it first, so afterwards it
     * holds only that login's names, and an empty list means the gate held the login back.
     */
    val entered = mutableListOf<String>()
    val listener = object : LoginSuccessListener {
        override fun onLoginSuccess(account: LocalData.Account, isRooted: Boolean) { entered += account.userName }
    }

    /** Configures with [mode] as verification_mode and registers player01 / secret1. */
    fun setUp(mode: String): Activity {
        // The property goes into the backend config before configure runs, so the first remote
        // config the SDK loads already carries this mode.
        backend.config("vn.talnora.efsdk")!!.addProperty("verification_mode", mode)
        val activity = gameActivity()
        assertTrue(configure(activity).first)
        registerUser("player01", email = "p@x.vn")
        return activity
    }

    /**
     * Changes the mode after setUp. RemoteConfigManager.reset() comes before configure so the new
     * verification_mode is fetched instead of the one already loaded.
     */
    fun reconfigure(activity: Activity, mode: String) {
        backend.config("vn.talnora.efsdk")!!.addProperty("verification_mode", mode)
        RemoteConfigManager.reset()
        configure(activity)
    }

    /**
     * Null when no LoginFragment is shown or it has no dialog. Tests wait on this null check, for
     * example after a logout reopens the form.
     */
    fun loginForm(activity: Activity): Dialog? = shownFragment<LoginFragment>(activity, "LoginFragment")?.dialog

    /** Logs in through the login form (shown by EFSDK.showLogin unless already up); guest = Play now. */
    fun logIn(activity: Activity, guest: Boolean = false) {
        entered.clear()
        // Reuses a form that is still up, such as the one reopened by logout, rather than calling
        // showLogin a second time.
        if (loginForm(activity) == null) EFSDK.showLogin(activity, listener)
        idleUntil { loginForm(activity) != null }
        val form = loginForm(activity)!!
        if (!guest) {
            form.type(R.id.ef_username, "player01")
            form.type(R.id.ef_password, "secret1")
        }
        form.click(if (guest) R.id.btn_play_now else R.id.btn_login)
        // Waits for either outcome: the listener fired, or the latest dialog is a shown profile
        // form, recognised by btn_pc_confirm. Without the second condition, a gated login would
        // never satisfy the wait.
        idleUntil { entered.isNotEmpty() || ShadowDialog.getLatestDialog().let { it.isShowing && it.findViewById<View>(R.id.btn_pc_confirm) != null } }
    }

    /** Fills the profile form (phone, birth date as typed, terms), confirms and waits for the next dialog. */
    fun submitProfile(form: Dialog, phone: String, dob: String, awaitNext: Boolean = true) {
        form.type(R.id.ef_pc_phone, phone)
        form.type(R.id.ef_pc_dob, dob)
        // performClick toggles the checkbox, so this helper assumes the terms start unticked.
        form.findViewById<EfCheckbox>(R.id.cb_pc_terms).performClick()
        form.click(R.id.btn_pc_confirm)
        // Callers passing awaitNext = false step through the requests themselves.
        if (awaitNext) idleUntil { ShadowDialog.getLatestDialog() !== form }
    }

    fun Dialog.type(id: Int, text: String) { findViewById<EfInputField>(id).text = text }
    fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    fun Dialog.textOf(id: Int) = findViewById<TextView>(id).text.toString()
}

@RunWith(RobolectricTestRunner::class)
class GateJobTest : ProfileTestSupport() {

    @Test
    fun forcedGateCompletesProfileAndVerifiesPhoneBySms() {
        // In force mode the skip button is hidden, and empty fields and unticked terms are refused
        // before anything is sent. Once the form is accepted, the account's birth date is saved
        // and the stored gate step becomes OTP_PENDING.
        val activity = setUp("force")
        logIn(activity)
        val form = ShadowDialog.getLatestDialog()
        assertEquals("player01", form.textOf(R.id.tv_display_username))
        assertEquals(View.GONE, form.findViewById<View>(R.id.btn_pc_skip).visibility)
        form.click(R.id.btn_pc_confirm)
        // One confirm on an empty form sets both field errors, so validation checks every field
        // rather than stopping at the first.
        assertEquals("Trường này không được để trống", form.textOf(R.id.tv_error_pc_phone))
        assertEquals("Vui lòng chọn ngày sinh", form.textOf(R.id.tv_error_pc_dob))
        form.type(R.id.ef_pc_phone, "0912345678")
        form.type(R.id.ef_pc_dob, "15032000")
        form.click(R.id.btn_pc_confirm)
        // With valid fields but unticked terms, the refusal is a toast, not a field error.
        assertEquals("Vui lòng đồng ý với điều khoản sử dụng", ShadowToast.getTextOfLatestToast())
        form.findViewById<EfCheckbox>(R.id.cb_pc_terms).performClick()
        form.click(R.id.btn_pc_confirm)
        idleUntil { ShadowDialog.getLatestDialog() !== form }
        // The birth date typed as the digits 15032000 (day, month, year) is saved as 2000-03-15.
        assertEquals("2000-03-15", LocalDataManager.getAccountFromList()!!.dateOfBirth)
        assertEquals(GateStateStore.GateStep.OTP_PENDING, GateStateStore.load(activity)!!.step)

        val otp = ShadowDialog.getLatestDialog()
        val smsText = otp.textOf(R.id.tv_sms_syntax)
        otp.click(R.id.btn_send_sms)
        // The send button starts an ACTION_SENDTO intent whose sms_body must equal the syntax text
        // shown in the dialog.
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:8077", sms.dataString)
        assertEquals(smsText, sms.getStringExtra("sms_body"))
        otp.click(R.id.btn_otp_verify)
        assertEquals("Vui lòng nhập mã xác thực", otp.textOf(R.id.tv_error_otp))
        // A malformed code is not refused locally. The wait below ends only once the error text
        // moves past the empty-code message, that is, when the answer to the verify request
        // arrives.
        otp.type(R.id.ef_otp, "000000x")
        otp.click(R.id.btn_otp_verify)
        idleUntil { otp.textOf(R.id.tv_error_otp) != "Vui lòng nhập mã xác thực" }
        assertEquals("Mã xác thực không đúng hoặc đã hết hạn", otp.textOf(R.id.tv_error_otp))
        // The code the SMS gateway returns for this phone and text is accepted. Entering it
        // finishes the login, marks the phone verified and clears the stored gate state.
        otp.type(R.id.ef_otp, backend.smsGateway.send("0912345678", smsText)!!)
        otp.click(R.id.btn_otp_verify)
        idleUntil { entered.isNotEmpty() }
        assertEquals(listOf("player01"), entered)
        assertTrue(backend.user("player01")!!.phoneVerified)
        assertNull(GateStateStore.load(activity))
    }

    @Test
    fun gateLetsVerifiedAdultsGuestsAndOffModeStraightIn() {
        // A verified adult, a guest using Play now, and any user in off mode all reach the
        // listener without the profile form.
        val activity = setUp("force")
        backend.user("player01")!!.apply { phoneNumber = "0912345678"; dateOfBirth = "2000-03-15"; phoneVerified = true }
        logIn(activity)
        assertEquals(listOf("player01"), entered)
        // Removing the stored account makes the next logIn show the form instead of reusing a
        // stored login.
        LocalDataManager.removeAccount("player01")
        logIn(activity, guest = true)
        assertEquals(1, entered.size)
        assertTrue(EFSDK.isGuestAccount())
        // The guest's name is only known from entered, so it is removed by that value.
        LocalDataManager.removeAccount(entered[0])
        backend.user("player01")!!.phoneVerified = false
        reconfigure(activity, "off")
        logIn(activity)
        assertEquals(listOf("player01"), entered)
        // No dialog shown at any point had btn_pc_confirm, so off mode never opened the profile
        // form, even for the now-unverified user.
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.btn_pc_confirm) != null })
    }

    @Test
    fun softGateSkipsAndForcedGateLogsOut() {
        // Soft mode hides logout and lets the player skip. Force mode offers logout, and pressing
        // back during verification also ends in logout.
        val activity = setUp("soft")
        logIn(activity)
        var form = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, form.findViewById<View>(R.id.btn_pc_logout).visibility)
        assertEquals(GateStateStore.GateStep.PROFILE_COMPLETION, GateStateStore.load(activity)!!.step)
        submitProfile(form, "0912345678", "01012015")
        // An under-age date sets this error on the form, yet submitProfile still returned, so a
        // newer dialog is showing. In soft mode that dialog has btn_otp_skip.
        assertEquals("Bạn chưa đủ tuổi quy định", form.textOf(R.id.tv_error_pc_dob))
        ShadowDialog.getLatestDialog().click(R.id.btn_otp_skip)
        assertEquals(listOf("player01"), entered)
        assertNull(GateStateStore.load(activity))

        reconfigure(activity, "force")
        LocalDataManager.removeAccount("player01")
        logIn(activity)
        form = ShadowDialog.getLatestDialog()
        // The phone number saved during the soft-mode attempt is filled in on the forced form.
        assertEquals("0912345678", form.findViewById<EfInputField>(R.id.ef_pc_phone).text)
        form.click(R.id.btn_pc_logout)
        idleUntil { loginForm(activity) != null }
        // Logout from the gate clears the stored account, the credential and the gate state, and
        // reopens the login form.
        assertNull(LocalDataManager.getAccountFromList())
        assertEquals("", LocalDataManager.loadCredential())
        assertNull(GateStateStore.load(activity))

        logIn(activity)
        form = ShadowDialog.getLatestDialog()
        submitProfile(form, "0912345678", "15032000")
        val otp = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, otp.findViewById<View>(R.id.btn_otp_skip).visibility)
        // Back while the right code is being verified: the logout stands, the game is not entered
        otp.type(R.id.ef_otp, backend.smsGateway.send("0912345678", otp.textOf(R.id.tv_sms_syntax))!!)
        // Both clicks run inside one synchronized(backend) block, so backend code that locks the
        // same object cannot run between the verify press and the back press.
        synchronized(backend) { otp.click(R.id.btn_otp_verify); otp.click(R.id.btn_otp_back) }
        idleUntil { loginForm(activity) != null }
        // settle(1000) gives a late verify answer time to arrive. The asserts then show it neither
        // restored the account nor called the listener.
        settle(1000)
        assertNull(LocalDataManager.getAccountFromList())
        assertTrue(entered.isEmpty())
        // Reset so the next login reaches the gate again, whatever the interrupted verify did on
        // the server.
        backend.user("player01")!!.phoneVerified = false

        // Phone and birth date valid, only verification missing: no terms to accept
        logIn(activity)
        form = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, form.findViewById<View>(R.id.row_pc_terms).visibility)
        // A birth date already saved is shown as 15/03/2000, with slashes, on the reopened form.
        assertEquals("15/03/2000", form.findViewById<EfInputField>(R.id.ef_pc_dob).text)
        // Confirming with no terms row goes straight on to the OTP dialog.
        form.click(R.id.btn_pc_confirm)
        idleUntil { ShadowDialog.getLatestDialog() !== form }
        assertTrue(ShadowDialog.getLatestDialog().textOf(R.id.tv_sms_syntax).startsWith("EFSDK XN "))
    }
}
