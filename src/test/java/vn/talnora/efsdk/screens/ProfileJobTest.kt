/*
 * Tests the profile screens that EFSDK.showProfile opens for player01: the profile summary, the
 * change-password form and the identity-authorization form. Every test starts from signedIn.
 * Screens are looked up with screen<T>(activity), and a null result means the screen has closed.
 * error() reads an error text only while its view is visible, so null means no error is shown.
 */
package vn.talnora.efsdk.screens

import android.app.DialogFragment
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.GameActivity
import vn.talnora.efsdk.R
import vn.talnora.efsdk.SdkTestSupport
import vn.talnora.efsdk.view
import vn.talnora.efsdk.mvc.view.authorize_account.AuthorizeAccountFragment
import vn.talnora.efsdk.mvc.view.password.update.UpdatePasswordFragment
import vn.talnora.efsdk.mvc.view.profile.ProfileFragment

@RunWith(RobolectricTestRunner::class)
class ProfileJobTest : SdkTestSupport() {
    private lateinit var activity: GameActivity

    @Before
    fun signedIn() {
        activity = gameActivity()
        configure(activity)
        signIn("player01")
        backend.user("player01")!!.email = "player01@mail.test"
        EFSDK.showProfile(activity)
    }

    /**
     * setText on the EditText, so any text watchers run as they would for typing.
     */
    private fun text(screen: DialogFragment, id: Int, value: String) = screen.view<EditText>(id).setText(value)

    /**
     * A hidden error view counts as no error, even if it still holds older text.
     */
    private fun error(screen: DialogFragment, id: Int): String? =
        screen.view<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun openChangePassword(): UpdatePasswordFragment {
        screen<ProfileFragment>(activity)!!.view<View>(R.id.tr_change_password).performClick()
        // The screen type is inferred from the return type. Opening change-password closes the
        // profile screen.
        return screen(activity)!!
    }

    @Test
    fun profileShowsUsernameAndChangesThePassword() {
        val profile = screen<ProfileFragment>(activity)!!
        assertEquals("player01", profile.view<TextView>(R.id.tv_account).text.toString())
        assertEquals("Tài khoản: player01", profile.view<TextView>(R.id.tv_full_account).text.toString())

        val update = openChangePassword()
        assertNull(screen<ProfileFragment>(activity))
        text(update, R.id.edt_email, "player01@mail.test")
        text(update, R.id.edt_password, "newpass1")
        text(update, R.id.edt_repeat_password, "newpass1")
        update.view<View>(R.id.tv_update_password).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Đổi mật khẩu thành công", ShadowToast.getTextOfLatestToast())
        // On success the toast appears, the backend holds the new password, and the profile screen
        // returns in place of the form.
        assertEquals("newpass1", backend.user("player01")!!.password)
        assertNotNull(screen<ProfileFragment>(activity))
        assertNull(screen<UpdatePasswordFragment>(activity))
    }

    @Test
    fun changePasswordChecksFieldsTogglesAndShowsServerErrors() {
        val update = openChangePassword()
        text(update, R.id.edt_email, "not-an-email")
        text(update, R.id.edt_password, "123")
        update.view<View>(R.id.tv_update_password).performClick()
        // Local checks set all three errors on one click: bad email format, "123" outside 6 to 32
        // characters, and an empty repeat field.
        assertEquals("Email không đúng định dạng", error(update, R.id.msg_error_email))
        assertEquals("Mật khẩu có độ dài 6-32 ký tự", error(update, R.id.msg_error_password))
        assertEquals("Mật khẩu không được để trống", error(update, R.id.msg_error_repeat_password))

        // Clear icon shows with text and empties the field.
        val clear = update.view<View>(R.id.iv_clear_email)
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("", update.view<EditText>(R.id.edt_email).text.toString())
        // Clearing hides the icon as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, clear.visibility)

        // Reveal toggle flips the mask both ways.
        val password = update.view<EditText>(R.id.edt_password)
        update.view<View>(R.id.iv_toggle_password).performClick()
        assertTrue(password.transformationMethod !is PasswordTransformationMethod)
        update.view<View>(R.id.iv_toggle_password).performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)

        // Valid form, wrong email for the account: the server's field errors land under their fields.
        text(update, R.id.edt_email, "other@mail.test")
        text(update, R.id.edt_password, "newpass1")
        text(update, R.id.edt_repeat_password, "newpass2")
        update.view<View>(R.id.tv_update_password).performClick()
        // The mismatch is caught locally, before any request.
        assertEquals("Mật khẩu không khớp", error(update, R.id.msg_error_repeat_password))
        text(update, R.id.edt_repeat_password, "newpass1")
        update.view<View>(R.id.tv_update_password).performClick()
        // The wait is needed because this error arrives only with the server's answer. The
        // password stays secret1.
        idleUntil { error(update, R.id.msg_error_email) != null }
        assertEquals("Email không đúng với tài khoản", error(update, R.id.msg_error_email))
        assertEquals("secret1", backend.user("player01")!!.password)

        update.view<View>(R.id.iv_back).performClick()
        // Back returns to the profile screen.
        assertNotNull(screen<ProfileFragment>(activity))
    }

    @Test
    fun authorizeAccountChecksFieldsThenVerifies() {
        screen<ProfileFragment>(activity)!!.view<View>(R.id.tr_authorize_account).performClick()
        val authorize = screen<AuthorizeAccountFragment>(activity)!!
        authorize.view<View>(R.id.tv_authorize).performClick()
        // Both empty fields get the same empty-field error on one click.
        assertEquals("Trường này không được để trống", error(authorize, R.id.msg_error_identify))
        assertEquals("Trường này không được để trống", error(authorize, R.id.msg_error_full_name))
        text(authorize, R.id.edt_identify, "12a45")
        text(authorize, R.id.edt_full_name, "Nguyen Van A")
        authorize.view<View>(R.id.tv_authorize).performClick()
        // "12a45" is refused locally as not all digits, and the full-name error clears since that
        // field is now filled.
        assertEquals("Trường này chỉ được nhập số", error(authorize, R.id.msg_error_identify))
        assertNull(error(authorize, R.id.msg_error_full_name))

        // Digits only, but not a 9/12-digit number: the server's identity error shows under its field.
        text(authorize, R.id.edt_identify, "12345")
        authorize.view<View>(R.id.tv_authorize).performClick()
        // The wait is needed because the length error comes only from the server's answer.
        idleUntil { error(authorize, R.id.msg_error_identify) != null }
        assertEquals("Số CMND/CCCD phải gồm 9 hoặc 12 chữ số", error(authorize, R.id.msg_error_identify))

        text(authorize, R.id.edt_identify, "123456789")
        authorize.view<View>(R.id.tv_authorize).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Xác thực tài khoản thành công", ShadowToast.getTextOfLatestToast())
        // Success saves the identity number on the backend, toasts, and returns to the profile
        // screen.
        assertEquals("123456789", backend.user("player01")!!.identityNumber)
        assertNotNull(screen<ProfileFragment>(activity))
    }
}
