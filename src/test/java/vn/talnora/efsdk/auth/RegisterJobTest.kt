/*
 * Exercises the registration and forgot-password screens through real fragments. Registration is
 * reached from the login form's register button, filled in with the helpers and submitted until
 * the success dialog shows. The tests then read what the backend stored, and the first test goes
 * on to log in with the new account. Other cases cover local and server field errors, the terms
 * checkbox, the privacy link, the landscape and compact layouts, and the forgot-password form's
 * local then server email checks. `entered` marks a finished login, as in the login tests.
 */
package vn.talnora.efsdk.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.LoginSuccessListener
import vn.talnora.efsdk.R
import vn.talnora.efsdk.SdkTestSupport
import vn.talnora.efsdk.designsystem.EfButton
import vn.talnora.efsdk.designsystem.EfInputField
import vn.talnora.efsdk.local.LocalData
import vn.talnora.efsdk.mvc.view.BaseFragment
import vn.talnora.efsdk.mvc.view.login.LoginFragment
import vn.talnora.efsdk.mvc.view.password.forgot.ForgotPasswordFragment
import vn.talnora.efsdk.mvc.view.register.RegisterFragment
import vn.talnora.efsdk.network.RemoteConfigManager

@RunWith(RobolectricTestRunner::class)
class RegisterJobTest : SdkTestSupport() {
    private var entered: LocalData.Account? = null
    private val listener = object : LoginSuccessListener {
        override fun onLoginSuccess(account: LocalData.Account, isRooted: Boolean) { entered = account }
    }

    /**
     * Picks the last added fragment of type T from the platform fragment manager, skipping
     * instances that are no longer added. It throws when none is added.
     */
    private inline fun <reified T : BaseFragment<*>> Activity.shown(): T =
        fragmentManager.fragments.filterIsInstance<T>().last { it.isAdded }

    /** The login form from EFSDK.showLogin, then its register button. */
    private fun openRegisterForm(activity: Activity): RegisterFragment {
        EFSDK.showLogin(activity, listener)
        settle()
        // The first settle() lets the login form's views exist before the click. The second lets
        // the register form be added.
        activity.shown<LoginFragment>().findViewById<EfButton>(R.id.btn_register).performClick()
        settle()
        return activity.shown()
    }

    private fun BaseFragment<*>.type(id: Int, value: String) { findViewById<EfInputField>(id).text = value }
    private fun BaseFragment<*>.click(id: Int) = findViewById<View>(id).performClick()
    private fun BaseFragment<*>.error(id: Int): String? =
        findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * Empty birth date or phone values are not typed at all, which fits the compact form where
     * those fields are hidden. dobDigits is typed as day, month, year: "01021995" is stored as
     * "1995-02-01".
     */
    private fun RegisterFragment.fill(name: String, fullName: String, dobDigits: String, phone: String, password: String, confirm: String) {
        type(R.id.ef_reg_username, name)
        type(R.id.ef_reg_fullname, fullName)
        if (dobDigits.isNotEmpty()) type(R.id.ef_reg_dob, dobDigits)
        if (phone.isNotEmpty()) type(R.id.ef_reg_phone, phone)
        type(R.id.ef_reg_password, password)
        type(R.id.ef_reg_confirm_password, confirm)
    }

    private fun RegisterFragment.submitUntilSuccessDialog(): AlertDialog {
        click(R.id.btn_register_submit)
        // Submitting goes over the network, so this waits until the latest dialog is a showing
        // AlertDialog.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun registerFromTheLoginFormThenLogInWithTheNewAccount() {
        // Turned off so that the login at the end enters without phone verification.
        backend.config("vn.talnora.efsdk")!!.addProperty("verification_mode", "off")
        val activity = gameActivity()
        configure(activity)
        val form = openRegisterForm(activity)
        // "Nguyen Van B" comes back whole because the backend joins first_name and last_name with
        // a space, dropping blank parts. "Newbie01" is stored as "newbie01".
        form.fill("Newbie01", "Nguyen Van B", "01021995", "0912345678", "secret9", "secret9")
        // Submit stays disabled until the terms box is ticked.
        assertFalse(form.findViewById<EfButton>(R.id.btn_register_submit).isEnabled)
        form.click(R.id.cb_terms)
        assertTrue(form.findViewById<EfButton>(R.id.btn_register_submit).isEnabled)

        val success = form.submitUntilSuccessDialog()
        with(backend.user("newbie01")!!) {
            assertEquals("Nguyen Van B", fullName)
            assertEquals("1995-02-01", dateOfBirth)
            assertEquals("0912345678", phoneNumber)
        }
        // The positive button closes the register form and leaves the login form underneath.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(form.isAdded)
        val login = activity.shown<LoginFragment>()
        login.type(R.id.ef_username, "newbie01")
        login.type(R.id.ef_password, "secret9")
        login.click(R.id.btn_login)
        idleUntil { entered != null }
        assertEquals("newbie01", entered!!.userName)
    }

    @Test
    fun registerChecksFieldsTermsAndPrivacyLinkAndShowsServerErrorsUnderFields() {
        val activity = gameActivity()
        configure(activity)
        // Creates the name that is reused later to trigger the server's duplicate-name error.
        registerUser("taken001")
        val form = openRegisterForm(activity)
        form.click(R.id.tv_terms_link)
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        // The privacy link opens a browser intent instead of an in-app screen.
        assertEquals("http://127.0.0.1:8765/privacy", privacy.dataString)

        // Every field breaks one rule: "ab" is too short, " " is a blank full name, a 2020 birth
        // date is under age, "12345" is a bad phone, "123" is too short and "1234" does not match
        // the confirmation.
        form.fill("ab", " ", "01012020", "12345", "123", "1234")
        form.click(R.id.cb_terms)
        // These checks are local, so the errors are read straight after the click.
        form.click(R.id.btn_register_submit)
        assertEquals("Tài khoản có độ dài 6-32 ký tự", form.error(R.id.tv_error_username))
        assertEquals("Vui lòng nhập họ tên", form.error(R.id.tv_error_fullname))
        assertEquals("Bạn chưa đủ tuổi quy định", form.error(R.id.tv_error_dob))
        assertEquals("Số điện thoại không đúng định dạng", form.error(R.id.tv_error_phone))
        assertEquals("Mật khẩu có độ dài 6-32 ký tự", form.error(R.id.tv_error_password))
        assertEquals("Mật khẩu không khớp", form.error(R.id.tv_error_confirm_password))
        // Unticking the box disables submit again, so it is ticked again below before the next
        // submit.
        form.click(R.id.cb_terms)
        assertFalse(form.findViewById<EfButton>(R.id.btn_register_submit).isEnabled)

        form.fill("taken001", "Nguyen Van C", "01021995", "0912345678", "secret9", "secret9")
        form.click(R.id.cb_terms)
        form.click(R.id.btn_register_submit)
        // Only the backend knows the name is taken. It answers 422 on field "username", so the
        // test waits for that label.
        idleUntil { form.error(R.id.tv_error_username) == "Tên đăng nhập đã tồn tại" }
        listOf(R.id.tv_error_fullname, R.id.tv_error_dob, R.id.tv_error_phone, R.id.tv_error_password, R.id.tv_error_confirm_password)
            .forEach { assertNull(form.error(it)) }
        // A failed registration keeps the form open.
        assertTrue(form.isAdded)
    }

    @Config(qualifiers = "land")
    @Test
    fun fullFormUsesTheLandscapeLayoutAndCompactFormSkipsPhoneAndBirthDate() {
        val activity = gameActivity()
        configure(activity)
        val full = openRegisterForm(activity)
        // In the full landscape form, the username and phone fields sit in different containers.
        assertNotSame(full.findViewById<View>(R.id.ef_reg_username).parent, full.findViewById<View>(R.id.ef_reg_phone).parent)
        full.click(R.id.btn_back_to_login)
        settle()
        assertFalse(full.isAdded)

        // Reset so that the register_form change below takes effect when configure runs again.
        RemoteConfigManager.reset()
        backend.config("vn.talnora.efsdk")!!.addProperty("register_form", "compact")
        configure(activity)
        // The login form from the first part is still shown, so its register button is clicked
        // directly.
        activity.shown<LoginFragment>().click(R.id.btn_register)
        settle()
        val compact = activity.shown<RegisterFragment>()
        assertSame(compact.findViewById<View>(R.id.ef_reg_username).parent, compact.findViewById<View>(R.id.ef_reg_phone).parent)
        assertEquals(View.GONE, compact.findViewById<View>(R.id.ef_reg_phone).visibility)
        assertEquals(View.GONE, compact.findViewById<View>(R.id.ef_reg_dob).visibility)
        compact.fill("compact01", "Nguyen Van D", "", "", "secret9", "secret9")
        compact.click(R.id.cb_terms)
        assertTrue(compact.findViewById<EfButton>(R.id.btn_register_submit).isEnabled)
        compact.submitUntilSuccessDialog()
        // The backend stores empty phone and birth-date values as null.
        assertNull(backend.user("compact01")!!.phoneNumber)
        assertNull(backend.user("compact01")!!.dateOfBirth)
    }

    private fun showForgotPassword(activity: Activity): ForgotPasswordFragment {
        configure(activity)
        // Shown directly, not through the login form.
        ForgotPasswordFragment.newInstance().show(activity.fragmentManager, "ForgotPasswordFragment")
        settle()
        return activity.shown()
    }

    @Test
    fun forgotPasswordSendsTheResetMailForAKnownEmail() {
        val form = showForgotPassword(gameActivity())
        registerUser("mailer01")
        backend.user("mailer01")!!.email = "mailer01@example.com"
        // The address is typed with surrounding spaces. The mail and the toast must still use the
        // trimmed address.
        form.type(R.id.ef_forgot_email, " mailer01@example.com ")
        form.click(R.id.btn_get_password)
        // Success is reported by a toast, so the test waits for one to appear.
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("mailer01@example.com", backend.mailOutbox.single().first)
        assertEquals("Hướng dẫn đặt lại mật khẩu đã được gửi tới mailer01@example.com", ShadowToast.getTextOfLatestToast())
        assertNull(form.error(R.id.msg_error_email))
    }

    @Test
    fun forgotPasswordChecksTheEmailLocallyThenOnTheServer() {
        val form = showForgotPassword(gameActivity())
        // An empty field and a malformed address are caught locally, with no request sent.
        form.click(R.id.btn_get_password)
        assertEquals("Trường này không được để trống", form.error(R.id.msg_error_email))
        form.type(R.id.ef_forgot_email, "not-an-email")
        form.click(R.id.btn_get_password)
        assertEquals("Email không đúng định dạng", form.error(R.id.msg_error_email))

        form.type(R.id.ef_forgot_email, "nobody@example.com")
        form.click(R.id.btn_get_password)
        // A well-formed but unknown address gets the backend's 422 error on "email", and no mail
        // is queued.
        idleUntil { form.error(R.id.msg_error_email) == "Email không tồn tại" }
        assertTrue(backend.mailOutbox.isEmpty())
    }
}
