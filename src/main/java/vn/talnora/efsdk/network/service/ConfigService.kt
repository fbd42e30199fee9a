/*
 * Fetches the SDK configuration with a single GET that sends bundle id, app version and platform
 * as query parameters; platform is "android" when omitted.
 */
package vn.talnora.efsdk.network.service

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import vn.talnora.efsdk.mvc.model.response.SdkConfigResponse

interface ConfigService {
    @GET("sdk/config")
    @Headers("Content-Type:application/json")
    fun getConfig(
        @Query("bundle_id") bundleId: String,
        @Query("app_version") appVersion: String,
        @Query("platform") platform: String = "android"
    ): Call<SdkConfigResponse>
}
