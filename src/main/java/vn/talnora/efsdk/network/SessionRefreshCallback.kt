package vn.talnora.efsdk.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.model.response.RefreshTokenResponse

internal class SessionRefreshCallback internal constructor() : Callback<RefreshTokenResponse> {

    override fun onResponse(call: Call<RefreshTokenResponse>, response: Response<RefreshTokenResponse>) {
        val token = response.body()?.data?.access_token
        // A response with no access_token counts as a rejection too, so the account is removed
        // just as on 401 or 404, unless it is a server error (5xx), which is only reported.
        if (response.code() == 401 || response.code() == 404 || token == null) {
            // Refresh rejected: drop the stored account so the user has to log in again
            if (response.code() < 500) LocalDataManager.getAccountFromList()?.userName?.let(LocalDataManager::removeAccount)
            ApiUtil.finishRefresh(null, ApiUtil.createCommonError(response.message()))
        } else {
            // Saves the token before finishRefresh, so the stored JWT already matches the token
            // handed on.
            LocalDataManager.updateJwt(token)
            ApiUtil.finishRefresh(token, null)
        }
    }

    /**
     * A transport failure keeps the stored account and only reports the error.
     */
    override fun onFailure(call: Call<RefreshTokenResponse>, t: Throwable) {
        ApiUtil.finishRefresh(null, ApiUtil.createCommonError(t.message))
    }
}
