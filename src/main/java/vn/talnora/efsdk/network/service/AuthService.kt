/*
 * Declares the Retrofit endpoints for sign-in, token refresh, registration, password recovery and
 * SMS OTP verification. Each method only builds a Call, and nothing is sent until the caller
 * executes or enqueues it. Paths resolve against the base URL of whichever Retrofit instance
 * creates the service, and every method sends a JSON Content-Type header.
 */
package vn.talnora.efsdk.network.service

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import vn.talnora.efsdk.mvc.model.request.ForgotPasswordRequest
import vn.talnora.efsdk.mvc.model.request.LoginRequest
import vn.talnora.efsdk.mvc.model.request.RegisterRequest
import vn.talnora.efsdk.mvc.model.request.SmsOtpVerificationRequest
import vn.talnora.efsdk.mvc.model.request.UpdatePasswordRequest
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.model.response.LoginResponse
import vn.talnora.efsdk.mvc.model.response.RefreshTokenResponse
import vn.talnora.efsdk.mvc.model.response.SmsOtpResponse
import vn.talnora.efsdk.mvc.model.response.SmsSyntaxResponse
import vn.talnora.efsdk.mvc.model.response.UpdatePasswordResponse

interface AuthService {
    @POST("login")
    @Headers("Content-Type:application/json")
    fun login(@Body body: LoginRequest): Call<LoginResponse>

    /**
     * Has no parameters and no body, so the request carries only the path, this header and
     * whatever the client itself attaches.
     */
    @POST("refresh")
    @Headers("Content-Type:application/json")
    fun refreshToken(): Call<RefreshTokenResponse>

    @POST("register")
    @Headers("Content-Type:application/json")
    fun register(@Body body: RegisterRequest?): Call<BaseAuthResponse>

    @POST("forgot-password")
    @Headers("Content-Type:application/json")
    fun forgotPassword(@Body body: ForgotPasswordRequest?): Call<BaseAuthResponse>

    /**
     * A GET with no body that still declares the JSON Content-Type like the other calls.
     */
    @GET("sms/content")
    @Headers("Content-Type:application/json")
    fun requestSmsSyntax(): Call<SmsSyntaxResponse>

    /**
     * The only path here under users/; its response type differs from the registration and
     * forgot-password calls, which share BaseAuthResponse.
     */
    @POST("users/verify-sms-code")
    @Headers("Content-Type:application/json")
    fun postOTPAuthentication(@Body body: SmsOtpVerificationRequest?): Call<SmsOtpResponse>

    @POST("update-password")
    @Headers("Content-Type:application/json")
    fun updatePassword(@Body body: UpdatePasswordRequest?): Call<UpdatePasswordResponse>
}
