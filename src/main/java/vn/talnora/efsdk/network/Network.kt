package vn.talnora.efsdk.network

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A Retrofit client for one base URL. With a jwt, every request carries it as
 * `Authorization: Bearer <token>`; the stored form "Bearer x" and a raw token are both accepted.
 * Callbacks run on the main thread.
 */
class Network(baseUrl: String, jwt: String?) {

    companion object {
        private const val BEARER = "Bearer "
        private val mainHandler = Handler(Looper.getMainLooper())
        private val baseClient = OkHttpClient()
    }

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(baseClient.newBuilder().apply {
            if (jwt != null) {
                val authorization = if (jwt.startsWith(BEARER)) jwt else "$BEARER$jwt"
                addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("Authorization", authorization).build())
                }
            }
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { mainHandler.post(it) }
        .build()

    fun <T> create(service: Class<T>): T = retrofit.create(service)
}
