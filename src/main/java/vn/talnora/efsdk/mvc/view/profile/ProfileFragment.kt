/*
 * Shows a profile screen with the stored account's user name and rows that open the
 * password-change and account-authorization screens. The layout comes from getLayoutId and the
 * presenter from getPresent. initView binds the rows and labels, wires the click handlers and
 * fills in the name from LocalDataManager. Both navigation methods build a new fragment, make it
 * non-cancelable and pass it to navigateFragment.
 */
package vn.talnora.efsdk.mvc.view.profile

import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView

import vn.talnora.efsdk.R
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.presenter.profile.IProfilePresenter
import vn.talnora.efsdk.mvc.presenter.profile.ProfilePresenter
import vn.talnora.efsdk.mvc.view.BaseFragment
import vn.talnora.efsdk.mvc.view.authorize_account.AuthorizeAccountFragment
import vn.talnora.efsdk.mvc.view.password.update.UpdatePasswordFragment

class ProfileFragment : BaseFragment<IProfilePresenter>(), IProfileFragment {

    private lateinit var trChangePassword: TableRow
    private lateinit var trAuthorizeAccount: TableRow
    private lateinit var tvUsername: TextView
    private lateinit var tvFullUsername: TextView

    companion object {
        fun newInstance() = ProfileFragment()
    }

    override fun getPresent(): IProfilePresenter {
        return ProfilePresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_profile
    }

    /**
     * The findViewById calls must run before any lateinit field is read, because the click
     * listeners and setUpUsername depend on them.
     */
    override fun initView() {
        trChangePassword = findViewById(R.id.tr_change_password)
        trAuthorizeAccount = findViewById(R.id.tr_authorize_account)
        tvUsername = findViewById(R.id.tv_account)
        tvFullUsername = findViewById(R.id.tv_full_account)

        trChangePassword.setOnClickListener {
            navigateToChangePasswordFragment()
        }

        trAuthorizeAccount.setOnClickListener {
            navigateToAuthorizeAccountFragment()
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            dismiss()
        }

        val account = LocalDataManager.getAccountFromList()
        setUpUsername(account?.userName)
    }

    /**
     * When userName is null nothing is written, so both labels keep their layout text. Otherwise
     * the short label gets the bare name and the full label gets the same name after a fixed
     * prefix.
     */
    private fun setUpUsername(userName: String?) {
        userName?.let {
            tvUsername.text = userName
            tvFullUsername.text = "Tài khoản: $userName"
        }
    }

    override fun navigateToChangePasswordFragment() {
        val fragment = UpdatePasswordFragment.newInstance()
        // The fragment is marked non-cancelable before navigateFragment receives it, and the
        // authorization screen below is handled the same way.
        fragment.isCancelable = false
        navigateFragment(fragment)
    }

    override fun navigateToAuthorizeAccountFragment() {
        val fragment = AuthorizeAccountFragment.newInstance()
        fragment.isCancelable = false
        navigateFragment(fragment)
    }
}
