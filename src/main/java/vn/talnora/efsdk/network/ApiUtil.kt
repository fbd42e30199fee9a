package vn.talnora.efsdk.network

import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.local.LocalData
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.model.response.BaseAuthResponse
import vn.talnora.efsdk.network.service.AuthService

object ApiUtil {

    enum class Endpoint {
        AUTH;

        /**
         * The base URL that configure stored, read on each use.
         */
        val baseUrl: String
            get() = checkNotNull(EFSDK.shared().endpointURL) { "EFSDK.configure has not run" }
    }

    private const val COMMON_ERROR_CODE = -1
    private const val COMMON_ERROR_MESSAGE = "Đã có lỗi xảy ra, vui lòng thử lại"

    private val gson = Gson()

    // Callers waiting for the refresh in flight; the first one added starts it.
    private val refreshWaiters = mutableListOf<Pair<(String) -> Unit, (BaseAuthResponse) -> Unit>>()

    /**
     * Reads the server's error body; a missing or unreadable body gives the common error.
     */
    fun createErrorObj(errorBody: ResponseBody?): BaseAuthResponse {
        val parsed = try {
            gson.fromJson(errorBody?.string(), BaseAuthResponse::class.java)
        } catch (e: Exception) {
            null
        }
        return parsed ?: createCommonError(null)
    }

    fun createCommonError(message: String?): BaseAuthResponse =
        BaseAuthResponse(COMMON_ERROR_CODE, message ?: COMMON_ERROR_MESSAGE, null)

    /**
     * Refreshes the session of [account] and hands the new raw token to onJwt, or the error to
     * onError. While a refresh is in flight, later callers wait for its result instead of starting
     * another one.
     */
    @Synchronized
    fun sessionRefreshCommon(
        account: LocalData.Account,
        onJwt: (String) -> Unit,
        onError: (BaseAuthResponse) -> Unit
    ) {
        refreshWaiters += onJwt to onError
        if (refreshWaiters.size > 1) return
        Network(Endpoint.AUTH.baseUrl, account.getJwt())
            .create(AuthService::class.java)
            .refreshToken()
            .enqueue(SessionRefreshCallback())
    }

    /**
     * Called by SessionRefreshCallback. Copying and clearing first lets a waiter start a new
     * refresh.
     */
    @Synchronized
    internal fun finishRefresh(token: String?, error: BaseAuthResponse?) {
        val waiters = ArrayList(refreshWaiters)
        refreshWaiters.clear()
        waiters.forEach { (onJwt, onError) ->
            if (token != null) onJwt(token) else onError(error ?: createCommonError(null))
        }
    }

    /**
     * Sends the call built by [request] with the stored account's jwt. A 401 refreshes the session
     * once and sends the call again with the new token.
     */
    inline fun <reified S : Any, T> requestWithAuth(
        endpoint: Endpoint,
        noinline request: (S) -> Call<T>,
        noinline completion: (T?, BaseAuthResponse?) -> Unit
    ) = requestWithAuth(endpoint, S::class.java, request, completion)

    @PublishedApi
    internal fun <S, T> requestWithAuth(
        endpoint: Endpoint,
        service: Class<S>,
        request: (S) -> Call<T>,
        completion: (T?, BaseAuthResponse?) -> Unit
    ) {
        val account = LocalDataManager.getAccountFromList() ?: return completion(null, createCommonError(null))

        fun send(jwt: String, refreshOn401: Boolean) {
            request(Network(endpoint.baseUrl, jwt).create(service)).enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    when {
                        response.code() == 401 && refreshOn401 ->
                            sessionRefreshCommon(account, { send(it, false) }, { completion(null, it) })
                        response.isSuccessful -> completion(response.body(), null)
                        else -> completion(null, createErrorObj(response.errorBody()))
                    }
                }

                override fun onFailure(call: Call<T>, t: Throwable) {
                    completion(null, createCommonError(t.message))
                }
            })
        }
        send(account.getJwt(), true)
    }
}
