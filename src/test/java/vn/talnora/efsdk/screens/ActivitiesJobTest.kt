/*
 * Tests the SDK's own activities: AuthActivity hosting the login form, GamePlayActivity's account,
 * logout and purchase rows, and SingleActivity for profile screens. started() builds each Activity
 * from the Intent the previous one actually launched. Each test therefore follows the navigation
 * the code performed instead of constructing screens directly.
 */
package vn.talnora.efsdk.screens

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.SdkTestSupport
import vn.talnora.efsdk.view
import vn.talnora.efsdk.designsystem.EfInputField
import vn.talnora.efsdk.local.LocalData
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.activities.AuthActivity
import vn.talnora.efsdk.mvc.activities.GamePlayActivity
import vn.talnora.efsdk.mvc.activities.SingleActivity
import vn.talnora.efsdk.mvc.view.dialog.DialogProfileCompletion
import vn.talnora.efsdk.mvc.view.login.LoginFragment
import vn.talnora.efsdk.mvc.view.profile.ProfileFragment

@RunWith(RobolectricTestRunner::class)
class ActivitiesJobTest : SdkTestSupport() {

    /** Creates the Activity that [from] started last, checking its type. */
    private fun <A : Activity> started(from: Activity, type: Class<A>): A {
        // nextStartedActivity consumes the intent, so repeated calls walk through the launched
        // activities in order.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume with the launching intent,
        // so extras such as SingleActivityMode reach it.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun confirmDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.confirm() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Gives the work posted by the button click time to run.
        settle(50)
    }

    private fun gamePlay() = Robolectric.buildActivity(GamePlayActivity::class.java).setup().get()

    @Test
    fun authActivityShowsTheLoginFormAndLogsIn() {
        // Off mode, so a successful login is not held back by the profile gate.
        backend.config("vn.talnora.efsdk")!!.addProperty("verification_mode", "off")
        val game = gameActivity()
        configure(game)
        signIn("player02")
        // After signIn then removeAccount, the backend user exists but nothing is stored locally,
        // so showLogin must open the form.
        LocalDataManager.removeAccount("player02")

        EFSDK.showLogin(game)
        // showLogin with no listener finishes the game Activity and launches AuthActivity.
        assertTrue(game.isFinishing)
        val auth = started(game, AuthActivity::class.java)
        val left = auth.findViewById<View>(R.id.guideline3).layoutParams as ConstraintLayout.LayoutParams
        // The left guideline sits at AuthActivity.PORTRAIT_LEFT.
        assertEquals(AuthActivity.PORTRAIT_LEFT, left.guidePercent)
        val login = screen<LoginFragment>(auth)!!
        login.view<EfInputField>(R.id.ef_username).text = "player02"
        login.view<EfInputField>(R.id.ef_password).text = "secret1"
        login.view<View>(R.id.btn_login).performClick()
        idleUntil { LocalDataManager.getAccountFromList() != null }

        assertEquals("player02", LocalDataManager.getAccountFromList()!!.userName)
        // A successful login closes the LoginFragment.
        assertNull(screen<LoginFragment>(auth))
    }

    @Test
    fun gamePlayAsksAGuestToAddDetails() {
        configure()
        // tryInit is nullable; `!!` makes a rejected set of arguments fail the test here.
        // GamePlayActivity asks this stored account for details as soon as it opens.
        LocalDataManager.addAccountToList(LocalData.Account.tryInit("guest0001", "token", 7, "", "", 1)!!)
        val game = gamePlay()
        val ask = confirmDialog()
        assertEquals(game.getString(R.string.str_request_update_email), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.confirm()

        val single = started(game, SingleActivity::class.java)
        // Confirming opens SingleActivity in UPDATE_PROFILE mode, which then shows
        // DialogProfileCompletion.
        assertEquals(SingleActivity.Mode.UPDATE_PROFILE, single.intent.getSerializableExtra("SingleActivityMode"))
        settle(50)
        assertTrue(ShadowDialog.getLatestDialog().let { it is DialogProfileCompletion && it.isShowing })
    }

    @Test
    fun gamePlayOpensTheProfileAndLogsOut() {
        configure()
        val game = gamePlay()
        game.findViewById<View>(R.id.iv_account).performClick()
        // With no one logged in, both the account row and the logout row only toast, and nothing
        // is started.
        assertEquals(game.getString(R.string.str_not_yet_loggined), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        game.findViewById<View>(R.id.iv_logout).performClick()
        assertEquals(game.getString(R.string.str_not_yet_loggined), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(game).peekNextStartedActivity())

        signIn("player03")
        val devices = backend.user("player03")!!.devices
        // Signing in adds this device's device_uid to the backend user's devices; logout must
        // remove it.
        assertTrue(EFSDK.shared().device_uid in devices)
        game.findViewById<View>(R.id.iv_account).performClick()
        val single = started(game, SingleActivity::class.java)
        assertNotNull(screen<ProfileFragment>(single))

        game.findViewById<View>(R.id.iv_logout).performClick()
        // Logout asks for confirmation first. Confirming starts AuthActivity and clears the login
        // state and the credential.
        confirmDialog().confirm()
        idleUntil { shadowOf(game).peekNextStartedActivity() != null }
        assertEquals(AuthActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        assertFalse(EFSDK.shared().device_uid in devices)
        assertFalse(LocalDataManager.checkIsLogin())
        assertEquals("", LocalDataManager.loadCredential())
    }

    @Test
    fun gamePlayPurchaseRowBuysForTheStoredPlayerAndToastsBillingsAnswer() {
        configure()
        val account = signIn("player04")
        val game = gamePlay()
        game.findViewById<View>(R.id.tr_purchase).performClick()
        idleUntil { ShadowToast.getLatestToast() != null }
        // The purchase row sets player_id to the stored user's id, and the toast shows the billing
        // client's error text.
        assertEquals(account.userId.toString(), EFSDK.shared().player_id)
        assertEquals("Service connection is disconnected.", ShadowToast.getTextOfLatestToast())
    }
}
