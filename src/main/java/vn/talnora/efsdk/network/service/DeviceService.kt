package vn.talnora.efsdk.network.service

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Headers
import retrofit2.http.Path
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse

interface DeviceService {
    /**
     * Forgets the device the server recorded at login or registration; an unknown uuid gives 404.
     */
    @DELETE("devices/{uuid}")
    @Headers("Content-Type:application/json")
    fun deleteDevice(@Path("uuid") uuid: String): Call<BaseAuthResponse>
}
