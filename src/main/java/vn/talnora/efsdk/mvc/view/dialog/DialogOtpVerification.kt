/*
 * Shows an SMS message text for the user to send to a fixed number, then posts the typed code to
 * the auth service and reports the outcome through onVerified, onSkipped or onLogout. submitOtp
 * disables the verify button and builds a call with the stored account's JWT. On a 401 it
 * refreshes the session and retries once with the new token. Both the first call and the retry
 * pass through handleOtpResponse. pendingCall always holds the latest call so Skip and Back can
 * cancel it, and every failure path re-enables the verify button.
 */
package vn.talnora.efsdk.mvc.view.dialog

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.talnora.efsdk.R
import vn.talnora.efsdk.designsystem.EfButton
import vn.talnora.efsdk.designsystem.EfInputField
import vn.talnora.efsdk.designsystem.EfThemeManager
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.model.request.SmsOtpVerificationRequest
import vn.talnora.efsdk.mvc.model.response.SmsOtpResponse
import vn.talnora.efsdk.network.ApiUtil
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.service.AuthService

/**
 * OTP verification dialog with SMS syntax + manual OTP input.
 * Skip button visible only when [skippable] is true.
 */
internal class DialogOtpVerification(
    private val activity: Activity,
    private val smsSyntax: String,
    private val skippable: Boolean,
    private val onVerified: () -> Unit,
    private val onSkipped: () -> Unit,
    private val onLogout: () -> Unit
) : BaseDialog(activity) {

    /**
     * One constant feeds the subtitle, the number label and the smsto URI, so all three always
     * show the same number.
     */
    companion object {
        private const val SMS_NUMBER = "8077"
    }

    private lateinit var tvSmsSyntax: TextView
    private lateinit var tvSmsNumber: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var efOtp: EfInputField
    private lateinit var tvErrorOtp: TextView
    private lateinit var btnSendSms: EfButton
    internal lateinit var btnVerify: EfButton
    private lateinit var btnSkip: EfButton
    private lateinit var btnBack: EfButton
    // The verification request in flight, cancelled by Skip and Back so it reports no outcome.
    private var pendingCall: Call<SmsOtpResponse>? = null

    override fun getLayoutId(): Int = R.layout.dialog_otp_verification

    /**
     * Runs from BaseDialog.onCreate after the layout is set, so every lookup below finds its view
     * in the inflated content.
     */
    override fun initView() {
        tvSubtitle  = findViewById(R.id.tv_otp_subtitle)
        tvSmsSyntax = findViewById(R.id.tv_sms_syntax)
        tvSmsNumber = findViewById(R.id.tv_sms_number)
        efOtp       = findViewById(R.id.ef_otp)
        tvErrorOtp  = findViewById(R.id.tv_error_otp)
        btnSendSms  = findViewById(R.id.btn_send_sms)
        btnVerify   = findViewById(R.id.btn_otp_verify)
        btnSkip     = findViewById(R.id.btn_otp_skip)
        btnBack     = findViewById(R.id.btn_otp_back)

        // Apply theme
        val c = EfThemeManager.current.colors
        val m = EfThemeManager.current.metrics
        tvSmsSyntax.background = GradientDrawable().apply {
            setColor(c.fieldFill)
            // The stroke is clamped to at least one pixel; at a density of 0.75, 1dp converts to
            // 0.75, truncates to 0 and is raised to 1, so the border stays visible.
            setStroke(dpToPx(1f).coerceAtLeast(1), c.fieldBorder)
            cornerRadius = dpToPxF(m.cornerRadiusField)
        }
        tvSmsSyntax.setTextColor(c.inputText)

        // Content
        tvSmsSyntax.text = smsSyntax
        tvSubtitle.text = "Soạn tin nhắn dưới đây gửi tới $SMS_NUMBER"
        tvSmsNumber.text = "Số nhận tin: $SMS_NUMBER"

        // Skip button visibility
        btnSkip.visibility = if (skippable) View.VISIBLE else View.GONE

        // Button listeners
        btnSendSms.setOnClickListener { sendSms() }
        btnVerify.setOnClickListener { submitOtp() }
        // The call is cancelled before dismissing, so a late verification result cannot invoke
        // onVerified after the user has skipped or logged out.
        btnSkip.setOnClickListener { pendingCall?.cancel(); dismiss(); onSkipped() }
        btnBack.setOnClickListener { pendingCall?.cancel(); dismiss(); onLogout() }
    }

    /**
     * The conversion truncates toward zero, which is why the stroke width above is clamped.
     */
    private fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.resources.displayMetrics).toInt()

    private fun dpToPxF(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.resources.displayMetrics)

    /**
     * ACTION_SENDTO with an smsto URI targets messaging apps with the number and body prefilled.
     * If no app handles it, the exception is caught and logged, and the dialog stays open so the
     * user can still type a code.
     */
    private fun sendSms() {
        val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("smsto:$SMS_NUMBER")
            putExtra("sms_body", smsSyntax)
        }
        try {
            activity.startActivity(smsIntent)
        } catch (e: Exception) {
            Log.w("OtpDialog", "No SMS app available: ${e.message}")
        }
    }

    private fun submitOtp() {
        // Trimming makes whitespace-only input count as empty.
        val code = efOtp.text.toString().trim()
        if (code.isEmpty()) {
            showError("Vui lòng nhập mã xác thực")
            return
        }
        // Without a stored account the method returns silently, leaving the button enabled and no
        // message shown.
        val account = LocalDataManager.getAccountFromList() ?: return
        // Disabling the button blocks a second concurrent submission until a result or failure
        // re-enables it.
        btnVerify.isEnabled = false
        clearError()

        val endpoint = ApiUtil.Endpoint.AUTH

        // Shared by the first request and the retry. Success requires exactly status 200, so a 201
        // or 204 falls into the error branch. A 200 with a null body throws at the assertion.
        fun handleOtpResponse(response: Response<SmsOtpResponse>) {
            if (response.isSuccessful && response.code() == 200) {
                val body = response.body()!!
                Log.d("OtpDialog", "OTP verified: ${body.message}")
                dismiss()
                onVerified()
            } else {
                // The server's error body supplies the message, and a generic wrong-code text is
                // used when it has none.
                val err = ApiUtil.createErrorObj(response.errorBody())
                btnVerify.isEnabled = true
                showError(err.message ?: "Mã xác thực không đúng")
            }
        }

        // On 401 the session is refreshed and the request is retried once with the new token.
        Network(endpoint.baseUrl, account.getJwt()).create(
            AuthService::class.java
        ).postOTPAuthentication(SmsOtpVerificationRequest(code))
            .also { pendingCall = it }
            .enqueue(object : Callback<SmsOtpResponse> {
                override fun onFailure(call: Call<SmsOtpResponse>, t: Throwable?) {
                    val err = ApiUtil.createCommonError(t?.message)
                    btnVerify.isEnabled = true
                    showError(err.message ?: "Mã xác thực không đúng")
                }

                override fun onResponse(call: Call<SmsOtpResponse>, response: Response<SmsOtpResponse>) {
                    // A 401 is not passed to handleOtpResponse; it first triggers a session
                    // refresh using the stored account.
                    if (response.code() == 401) {
                        ApiUtil.sessionRefreshCommon(account, { jwt ->
                            // Skip or Back during the refresh cancelled the first call, so
                            // nothing is retried.
                            if (call.isCanceled) return@sessionRefreshCommon
                            // The retry replaces pendingCall so Skip and Back cancel it too. Its
                            // 401 goes straight to handleOtpResponse as an error, so at most one
                            // retry happens.
                            Network(endpoint.baseUrl, jwt)
                                .create(AuthService::class.java)
                                .postOTPAuthentication(SmsOtpVerificationRequest(code))
                                .also { pendingCall = it }
                                .enqueue(object : Callback<SmsOtpResponse> {
                                    override fun onFailure(call: Call<SmsOtpResponse>, t: Throwable?) {
                                        val err = ApiUtil.createCommonError(t?.message)
                                        btnVerify.isEnabled = true
                                        showError(err.message ?: "Mã xác thực không đúng")
                                    }

                                    override fun onResponse(call: Call<SmsOtpResponse>, response: Response<SmsOtpResponse>) {
                                        handleOtpResponse(response)
                                    }
                                })
                        }, { err ->
                            val common = ApiUtil.createCommonError(err.message)
                            // A failed refresh ends the attempt like any other error, with the
                            // button re-enabled.
                            btnVerify.isEnabled = true
                            showError(common.message ?: "Mã xác thực không đúng")
                        })
                        // Returning here keeps the 401 from also being handled as a plain error
                        // while the refresh is in progress.
                        return
                    }
                    handleOtpResponse(response)
                }
            })
    }

    internal fun showError(msg: String) {
        tvErrorOtp.text = msg
        tvErrorOtp.visibility = View.VISIBLE
    }

    /**
     * Only visibility changes; the old text stays until showError overwrites it.
     */
    private fun clearError() {
        tvErrorOtp.visibility = View.GONE
    }
}
