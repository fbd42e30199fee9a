/*
 * Declares the Retrofit endpoints for reading the user profile, updating it and submitting
 * identity verification, each returning an unexecuted Call. All three share the user/ path prefix
 * and a JSON Content-Type header.
 */
package vn.talnora.efsdk.network.service

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import vn.talnora.efsdk.mvc.model.request.AuthorizeAccountRequest
import vn.talnora.efsdk.mvc.model.request.UpdateProfileRequest
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.mvc.model.response.LoginResponse
import vn.talnora.efsdk.mvc.model.response.ProfileResponse

interface UserService {
    @GET("user/profile")
    @Headers("Content-Type:application/json")
    fun getProfile(): Call<ProfileResponse?>

    /**
     * The profile update is parsed as a LoginResponse, not as a profile-specific type.
     */
    @POST("user/update_profile")
    @Headers("Content-Type:application/json")
    fun updateProfile(@Body body: UpdateProfileRequest?): Call<LoginResponse>

    @POST("user/identity_verification")
    @Headers("Content-Type:application/json")
    fun identifyVerification(@Body body: AuthorizeAccountRequest?): Call<BaseAuthResponse?>
}
