/*
 * Turns the sdk/config response into RemoteConfigManager state. Success needs both HTTP 200 and a
 * config the resolver accepts, so a 200 whose data resolves to null still finishes as a failure
 * with an HTTP 200 message.
 */
package vn.talnora.efsdk.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import vn.talnora.efsdk.mvc.model.response.SdkConfigResponse
import vn.talnora.efsdk.utils.gate.SdkConfigResolver

internal class SdkConfigCallback internal constructor() : Callback<SdkConfigResponse> {

    override fun onResponse(call: Call<SdkConfigResponse>, response: Response<SdkConfigResponse>) {
        val data = response.body()?.data
        val config = SdkConfigResolver.resolved(data)
        if (response.code() == 200 && config != null) {
            // apply runs before finish so the completions already see isReady as true.
            RemoteConfigManager.apply(config)
            RemoteConfigManager.finish(true, null)
        } else {
            RemoteConfigManager.finish(false, IllegalStateException("sdk/config HTTP ${response.code()}"))
        }
    }

    override fun onFailure(call: Call<SdkConfigResponse>, t: Throwable) {
        RemoteConfigManager.finish(false, t)
    }
}
