/*
 * Hosts a floating control with account, logout and purchase actions for the player. initData asks
 * a play-now account to add an email and opens SingleActivity in UPDATE_PROFILE mode from the
 * dialog callback. The account and logout taps first check the login state in LocalDataManager;
 * otherwise they show a not-logged-in toast. Purchase takes the user id of the stored account and
 * a fixed product id and passes them to EFSDK.purchase, with a toast for either result. After
 * confirmation, logout deletes the device on the auth endpoint, then clears the stored account and
 * credential and opens AuthActivity.
 */
package vn.talnora.efsdk.mvc.activities

import android.content.Intent
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TableRow
import android.widget.Toast
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.lib.SingleTapConfirm
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.network.ApiUtil
import vn.talnora.efsdk.network.service.DeviceService
import vn.talnora.efsdk.utils.Util

class GamePlayActivity : BaseActivity(), View.OnTouchListener {
    private var xDelta = 0
    private var yDelta = 0

    private lateinit var gestureDetector: GestureDetector
    private lateinit var frFloatingView: FrameLayout
    private lateinit var trChildLayout: TableRow
    private lateinit var ivAccount: ImageView
    private lateinit var ivLogout: ImageView

    override fun getLayoutId(): Int = R.layout.activity_game_play

    override fun initData() {
        // Only play-now accounts are prompted; other accounts see no dialog here.
        if (LocalDataManager.accountIsPlayNow()) {
            Util.showDialogConfirm(
                this,
                getString(R.string.str_request_update_email)
            ) {
                startActivity(SingleActivity.createIntent(this, SingleActivity.Mode.UPDATE_PROFILE))
            }
        }
    }

    override fun initView() {
        frFloatingView = findViewById(R.id.fr_floating_view)
        trChildLayout = findViewById(R.id.tr_child_icon)
        ivAccount = findViewById(R.id.iv_account)
        ivLogout = findViewById(R.id.iv_logout)

        gestureDetector = GestureDetector(this, SingleTapConfirm())
        frFloatingView.setOnTouchListener(this)

        ivAccount.setOnClickListener { handleViewProfile() }
        ivLogout.setOnClickListener { handleLogout() }
        findViewById<TableRow>(R.id.tr_purchase).setOnClickListener { requestPurchase() }
    }

    private fun requestPurchase() {
        val account = LocalDataManager.getAccountFromList()
            ?: return Toast.makeText(this, getString(R.string.str_not_yet_loggined), Toast.LENGTH_SHORT).show()
        // The numeric userId is sent as a string, with empty strings for the three remaining
        // arguments. The failure callback ignores its first argument and shows only the message it
        // receives.
        EFSDK.purchase(this, Product.product_8000.product_id, account.userId.toString(), "", "", "",
            { Toast.makeText(this, "Thanh toán thành công!", Toast.LENGTH_SHORT).show() },
            { _, message -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show() })
    }

    override fun getContentId(): Int = R.id.root_view

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return true
    }

    private fun handleViewProfile() {
        if (LocalDataManager.checkIsLogin()) {
            navigateToProfileActivity()
        } else {
            Toast.makeText(this, getString(R.string.str_not_yet_loggined), Toast.LENGTH_SHORT).show()
        }
    }

    private fun navigateToProfileActivity() {
        startActivity(SingleActivity.createIntent(this, SingleActivity.Mode.PROFILE))
    }

    fun navigateToLoginActivity() {
        this.startActivity(Intent(this, AuthActivity::class.java))
    }

    private fun handleLogout() {
        // The uuid is read before the dialog opens and captured by the lambda, so deleteDevice
        // targets this device.
        val uuid = Util.getUuid(this)
        if (LocalDataManager.checkIsLogin()) {
            Util.showDialogConfirm(
                this,
                getString(R.string.str_confirm_loggout)
            ) {
                // Unregister this device with the auth server, drop the stored account and
                // credential, then return to login
                ApiUtil.requestWithAuth(
                    ApiUtil.Endpoint.AUTH,
                    { service: DeviceService -> service.deleteDevice(uuid) }
                ) { _, _ ->
                    LocalDataManager.getAccountFromList()?.userName?.let(LocalDataManager::removeAccount)
                    LocalDataManager.removeCredential()
                    // This activity is not finished here, only the login screen is started.
                    navigateToLoginActivity()
                }
            }

        } else {
            Toast.makeText(this, getString(R.string.str_not_yet_loggined), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps each purchasable item to its store product id; product_8000 is the only entry and is
     * what requestPurchase buys.
     */
    enum class Product constructor(val product_id: String) {
        product_8000("vn.talnora.efsdkapp.1");
    }
}
