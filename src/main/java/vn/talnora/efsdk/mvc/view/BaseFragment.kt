/*
 * Runs a screen as a full-screen dialog whose content and presenter come from the subclass.
 * onCreateDialog inflates getLayoutId(), stores the host activity, calls
 * GameSurfaceCompat.preserveGameSurface, builds the presenter and then calls initView before
 * wrapping rootView in a themed, untitled Dialog. onResume restyles the window and calls
 * GameSurfaceCompat.resumeGameSurface. Helpers look up views in rootView and attach click
 * handlers, show messages, and move between screens by dismissing this dialog and showing the next
 * one.
 */
package vn.talnora.efsdk.mvc.view

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog

import vn.talnora.efsdk.R
import vn.talnora.efsdk.mvc.activities.BaseActivity
import vn.talnora.efsdk.mvc.presenter.Presenter
import vn.talnora.efsdk.util.GameSurfaceCompat

abstract class BaseFragment<T : Presenter> : DialogFragment() {
    companion object {
        const val LEVEL_NOT_SHOW = 0
        const val LEVEL_SHOW = 1
    }

    /**
     * Set in onCreateDialog. Reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var contextActivity: Activity

    protected lateinit var rootView: View

    protected lateinit var presenter: T
    protected var lastInstanceState: Bundle? = null

    // Dialogs built on this fragment are never cancelable.
    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated first because every findViewById helper, and so every lookup in initView, goes
        // through rootView.
        rootView = activity!!.layoutInflater.inflate(getLayoutId(), null)
        contextActivity = activity!!
        GameSurfaceCompat.preserveGameSurface(contextActivity)
        // Built before initView so that handlers wired there can reach the presenter.
        presenter = getPresent()
        initView()
        return Dialog(activity, R.style.dialog_theme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(rootView)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        dialog.window?.apply {
            setFormat(PixelFormat.TRANSLUCENT)
            // This is an ARGB colour: alpha 0x99 (153 of 255, about 60%) over black.
            setBackgroundDrawable(ColorDrawable(0x99000000.toInt()))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            // Window dimming is turned off, so only the background drawable darkens what lies
            // behind.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0f)
        }
        GameSurfaceCompat.resumeGameSurface(contextActivity)
        super.onResume()
    }

    abstract fun getLayoutId() : Int

    abstract fun getPresent() : T

    abstract fun initView() : Unit

    protected fun requireActivity(): Activity {
        return activity
    }
    protected fun requireContext(): Context {
        return context
    }

    protected fun snackbar(view: View?, msg: String) {
        val name = contextActivity.applicationInfo.loadLabel(contextActivity.packageManager)
        AlertDialog.Builder(contextActivity).setMessage(msg).setTitle(name.toString())
            .setPositiveButton("OK", null).show()
    }

    protected fun toast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }


    /**
     * The listener is attached only when onClick is non-null, and it receives the looked-up view
     * typed as T.
     */
    fun <T: View> findViewById(@IdRes id: Int, onClick: ((T) -> Unit)? = null): T {
        val view = rootView.findViewById<T>(id)

        onClick?.run {
            view.setOnClickListener {
                onClick.invoke(view)
            }
        }

        return view
    }

    /**
     * This overload always replaces any existing click listener on the view.
     */
    fun <T: View> findViewById(@IdRes id: Int, onClick: View.OnClickListener): T {
        val view = rootView.findViewById<T>(id)

        view.setOnClickListener(onClick)

        return view
    }

    fun setEditTextToEmpty(editText: EditText) {
        editText.setText("")
    }

    fun navigateFragment(fragment: BaseFragment<*>) {
        // The window animation is cleared so this dialog closes without an exit animation before
        // the next one appears.
        dialog?.window?.setWindowAnimations(0)
        dismiss()
        // The new fragment's toString() is used as its tag.
        fragment.show(activity!!.fragmentManager, fragment.toString())
    }

    fun backPrevious() {
        activity?.onBackPressed()
    }

    /**
     * Throws ClassCastException if the host activity is not a BaseActivity.
     */
    fun getParent(): BaseActivity {
        return activity as BaseActivity
    }

    fun showDialogConfirmOneChoice(messageConfirm: String, callback: () -> Unit) {
        val dialog = AlertDialog.Builder(requireContext()).create()
        dialog.apply {
            setMessage(messageConfirm)
            setButton(AlertDialog.BUTTON_POSITIVE, "X\u00e1c nh\u1eadn") { dialog, which ->
                callback()
                dialog.dismiss()
            }
            // This is the AlertDialog's own flag, so only the confirm button closes it, and that
            // button runs callback before dismissing.
            setCancelable(false)
            show()
        }
    }
}
