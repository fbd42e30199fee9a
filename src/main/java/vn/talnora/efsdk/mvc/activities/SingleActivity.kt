/*
 * Opens an EFSDK screen chosen by a Mode carried in the launching intent. createIntent stores the
 * mode under a private extra key, and the lazy mode property reads it back on first use in
 * initView, so this activity should be started through createIntent. In UPDATE_PROFILE mode the
 * activity finishes once a profile update succeeds.
 */
package vn.talnora.efsdk.mvc.activities

import android.content.Context
import android.content.Intent
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.R
import vn.talnora.efsdk.UpdateProfileListener

class SingleActivity : BaseActivity() {

    enum class Mode {
        PROFILE,
        UPDATE_PROFILE
    }

    private val mode : SingleActivity.Mode by lazy {
        // The cast throws if the extra is missing or is not a Mode; lazy reads it only once and
        // caches it.
        intent.getSerializableExtra(MODE) as Mode
    }

    companion object {
        private const val MODE = "SingleActivityMode"

        fun createIntent(context: Context, mode: Mode) : Intent {
            val intent = Intent(context, SingleActivity::class.java)
            // Enums are Serializable, so this resolves to the Serializable overload that
            // getSerializableExtra reads.
            intent.putExtra(MODE, mode)
            return intent
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_single

    override fun initData() {
    }

    override fun initView() {
        when (mode) {
            SingleActivity.Mode.PROFILE -> {
                EFSDK.showProfile(this)
            }
            SingleActivity.Mode.UPDATE_PROFILE -> {
                EFSDK.showUpdateProfile(this, object : UpdateProfileListener {
                    // Both usernames are ignored; a successful update just closes this activity.
                    override fun onUpdateProfileSuccess(oldUsername: String, newUsername: String) = finish()
                })
            }
        }
    }

    override fun getContentId(): Int = R.id.root_view_single
}
