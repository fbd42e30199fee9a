/*
 * Shows a form where the user submits an identity number and a full name. initView binds the
 * views, the back arrow and the clear icons. handleAuthorize has the presenter validate both
 * trimmed inputs, and only if both pass does it send the request. Its callback either toasts the
 * server message and moves to the profile screen, or shows returned field errors. Through
 * IAuthorizeAccountFragment, the presenter can read the inputs and show validation errors.
 */
package vn.talnora.efsdk.mvc.view.authorize_account

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import vn.talnora.efsdk.R
import vn.talnora.efsdk.mvc.presenter.authorize.AuthorizeAccountPresenter
import vn.talnora.efsdk.mvc.presenter.authorize.IAuthorizeAccountPresenter
import vn.talnora.efsdk.mvc.view.BaseFragment
import vn.talnora.efsdk.mvc.view.profile.ProfileFragment
import vn.talnora.efsdk.utils.Util

class AuthorizeAccountFragment:
    BaseFragment<IAuthorizeAccountPresenter>(), IAuthorizeAccountFragment {
    private lateinit var edtIdentifyNumber: EditText
    private lateinit var edtFullName: EditText
    private lateinit var ivClearIdentifyNumber: ImageView
    private lateinit var ivClearFullName: ImageView
    private lateinit var tvErrorIdentifyNumber: TextView
    private lateinit var tvErrorFullName: TextView
    private lateinit var tvAuthorize: TextView

    companion object {
        fun newInstance(): AuthorizeAccountFragment {
            return AuthorizeAccountFragment()
        }
    }

    /**
     * BaseFragment calls this in onCreateDialog before initView, handing this fragment to the
     * presenter as its view.
     */
    override fun getPresent(): IAuthorizeAccountPresenter =
        AuthorizeAccountPresenter(this)

    override fun getLayoutId(): Int = R.layout.fragment_authorize_account

    override fun initView() {
        edtIdentifyNumber = findViewById(R.id.edt_identify)
        edtFullName = findViewById(R.id.edt_full_name)
        ivClearIdentifyNumber = findViewById(R.id.iv_clear_identify)
        ivClearFullName = findViewById(R.id.iv_clear_full_name)
        tvErrorIdentifyNumber = findViewById(R.id.msg_error_identify)
        tvErrorFullName = findViewById(R.id.msg_error_full_name)
        tvAuthorize = findViewById(R.id.tv_authorize)
        // Going back dismisses this dialog and shows a new ProfileFragment rather than popping a
        // back stack.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            navigateFragment(
                ProfileFragment.newInstance()
                    .apply { setCancelable(false) })
        }

        // check Input
        Util.addSimpleTextWatcher(edtIdentifyNumber) {
            // The clear icon is INVISIBLE rather than GONE, so it keeps its space in the layout
            // while hidden.
            if (getIdentifyNumber().isBlank()) {
                ivClearIdentifyNumber.visibility = View.INVISIBLE
            } else {
                ivClearIdentifyNumber.visibility = View.VISIBLE
            }
        }

        Util.addSimpleTextWatcher(edtFullName) {
            if (getFullName().isBlank()) {
                ivClearFullName.visibility = View.INVISIBLE
            } else {
                ivClearFullName.visibility = View.VISIBLE
            }
        }
        // Clearing the text triggers the watcher above, which then hides the icon.
        ivClearFullName.setOnClickListener { setEditTextToEmpty(edtFullName) }
        ivClearIdentifyNumber.setOnClickListener { setEditTextToEmpty(edtIdentifyNumber) }
        tvAuthorize.setOnClickListener { handleAuthorize() }
    }

    private fun handleAuthorize() {
        // Both results are stored before the && check, so both fields are validated even when the
        // first one fails.
        val resultValidateIdentifyNumber = presenter.validateIdentifyNumber(getIdentifyNumber())
        val resultValidateFullName = presenter.validateFullName(getFullName())

        if(resultValidateIdentifyNumber && resultValidateFullName) {
            presenter.requestAuthorizeAccount(
                getIdentifyNumber(), getFullName(),
                updateDataAuthorizeSuccess@{ response, error ->
                    response?.run {
                        this@AuthorizeAccountFragment.toast(message)

                        navigateFragment(
                            ProfileFragment.newInstance()
                                .apply { setCancelable(false) })
                    }

                    // A null or empty error list shows nothing.
                    error?.run errorNotNull@{
                        if(!errors.isNullOrEmpty()) {
                            errors.forEach {
                                // Only the Identity field has a branch here, so errors for any
                                // other field are not shown.
                                when(it.field) {
                                    AuthorizeAccountField.Identity.field -> {
                                        Util.showErrorMessage(tvErrorIdentifyNumber, it.message)
                                    }
                                }
                            }
                        }
                    }
                })
        }
    }

    /**
     * The input is trimmed, so "  012 " is passed on as "012".
     */
    override fun getIdentifyNumber(): String = edtIdentifyNumber.text.toString().trim()

    override fun getFullName(): String = edtFullName.text.toString().trim()

    override fun switchIdentifyNumberValidateError(invalid: String) {
        Util.showErrorMessage(tvErrorIdentifyNumber, invalid)
    }

    override fun switchFullNameValidateError(invalid: String) {
        Util.showErrorMessage(tvErrorFullName, invalid)
    }
}
