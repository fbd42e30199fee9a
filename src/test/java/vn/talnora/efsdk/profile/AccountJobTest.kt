/*
 * Exercises account flows from the game's side on top of ProfileTestSupport. They cover a guest
 * upgrading through the profile form and OTP, the two confirming logout calls and the silent one,
 * and the same calls made with no account. Listener and completion callbacks append to `events` in
 * call order, so each test ends by comparing the whole list. Dialogs are read through
 * getLatestDialog, so each step expects the dialog it just opened to be the newest.
 */
package vn.talnora.efsdk.profile

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.LogoutSuccessListener
import vn.talnora.efsdk.R
import vn.talnora.efsdk.UpdateProfileListener
import vn.talnora.efsdk.local.LocalDataManager

@RunWith(RobolectricTestRunner::class)
class AccountJobTest : ProfileTestSupport() {
    private val events = mutableListOf<String>()
    private val logoutListener = object : LogoutSuccessListener {
        override fun onLogoutSuccess() { events += "logout" }
    }

    /** Answers the latest confirm dialog (androidx AlertDialog) and returns its message. */
    private fun answerConfirm(button: Int): String {
        // The cast expects the newest dialog to be an androidx AlertDialog; any other dialog on
        // top throws ClassCastException.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(button).performClick()
        settle(50)
        return message
    }

    @Test
    fun guestUpdatesProfileFromTheGame() {
        val activity = setUp("soft")
        logIn(activity, guest = true)
        val guestName = entered.single()
        // A fresh guest both reports itself as a guest and is eligible to change its username.
        assertTrue(EFSDK.isGuestAccount() && EFSDK.isEligibleForUpdateUsername())
        EFSDK.showUpdateProfile(activity, object : UpdateProfileListener {
            override fun onUpdateProfileSuccess(oldUsername: String, newUsername: String) { events += "$oldUsername>$newUsername" }
        })
        settle(50)
        val form = ShadowDialog.getLatestDialog()
        assertEquals("Đóng", form.textOf(R.id.btn_pc_skip))
        assertEquals(View.GONE, form.findViewById<View>(R.id.btn_pc_logout).visibility)
        // Submitting the empty form shows required-field errors for username and password; the
        // mismatch check is asserted separately once both fields are filled.
        form.click(R.id.btn_pc_confirm)
        assertEquals("Tài khoản không được để trống", form.textOf(R.id.tv_error_pc_username))
        assertEquals("Mật khẩu không được để trống", form.textOf(R.id.tv_error_pc_password))
        form.type(R.id.ef_pc_username, "newplayer1")
        form.type(R.id.ef_pc_password, "secret2")
        form.type(R.id.ef_pc_confirm_password, "secret3")
        form.click(R.id.btn_pc_confirm)
        assertEquals("Mật khẩu không khớp", form.textOf(R.id.tv_error_pc_confirm_password))
        form.type(R.id.ef_pc_confirm_password, "secret2")
        // After the profile is submitted, the guest is renamed locally and on the backend with the
        // new password, and is no longer a guest or eligible for a rename.
        submitProfile(form, "0912345678", "15032000")
        assertEquals("newplayer1", LocalDataManager.getAccountFromList()!!.userName)
        assertFalse(EFSDK.isGuestAccount() || EFSDK.isEligibleForUpdateUsername())
        assertEquals("secret2", backend.user("newplayer1")!!.password)

        val otp = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, otp.findViewById<View>(R.id.btn_otp_skip).visibility)
        otp.type(R.id.ef_otp, backend.smsGateway.send("0912345678", otp.textOf(R.id.tv_sms_syntax))!!)
        otp.click(R.id.btn_otp_verify)
        // The update listener fires only after OTP verification, with the old guest name and the
        // new one.
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("$guestName>newplayer1"), events)
    }

    @Test
    fun bothLogoutsConfirmAndSilentLogoutDoesNot() {
        val activity = setUp("off")
        logIn(activity)
        EFSDK.logout(activity) { events += "completion" }
        // Cancelling keeps the account; confirming clears both the account and the stored
        // credential, which then reads as an empty string.
        assertEquals("Bạn có chắc chắn muốn đăng xuất?", answerConfirm(DialogInterface.BUTTON_NEGATIVE))
        assertEquals("player01", LocalDataManager.getAccountFromList()!!.userName)
        EFSDK.logout(activity) { events += "completion" }
        answerConfirm(DialogInterface.BUTTON_POSITIVE)
        assertNull(LocalDataManager.getAccountFromList())
        assertEquals("", LocalDataManager.loadCredential())
        logIn(activity)
        EFSDK.logout(activity, logoutListener)
        answerConfirm(DialogInterface.BUTTON_POSITIVE)
        assertNull(LocalDataManager.getAccountFromList())
        logIn(activity)
        // silentLogout opens no dialog, so the shown-dialog count is unchanged while the account
        // is still cleared.
        val shown = ShadowDialog.getShownDialogs().size
        EFSDK.silentLogout(activity, logoutListener)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertNull(LocalDataManager.getAccountFromList())
        // The completion runs once, for the confirmed logout only, and the listener runs for each
        // of the two later logouts.
        assertEquals(listOf("completion", "logout", "logout"), events)
    }

    @Test
    fun nothingIsShownOrCalledBackWithoutAnAccount() {
        val activity = gameActivity()
        configure(activity)
        EFSDK.showUpdateProfile(activity, object : UpdateProfileListener {
            override fun onUpdateProfileSuccess(oldUsername: String, newUsername: String) { events += "update" }
        })
        settle(50)
        // With no account, showUpdateProfile shows nothing. Logout still asks for confirmation,
        // but neither the completion nor the listener is called.
        assertNull(ShadowDialog.getLatestDialog())
        EFSDK.logout(activity) { events += "completion" }
        answerConfirm(DialogInterface.BUTTON_POSITIVE)
        EFSDK.logout(activity, logoutListener)
        answerConfirm(DialogInterface.BUTTON_POSITIVE)
        EFSDK.silentLogout(activity, logoutListener)
        assertTrue(events.isEmpty())
        assertFalse(EFSDK.isGuestAccount() || EFSDK.isEligibleForUpdateUsername())
    }
}
