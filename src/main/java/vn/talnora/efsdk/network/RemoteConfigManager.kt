/*
 * Fetches the SDK's remote configuration and lets callers wait for the outcome. configure queues
 * its completion and starts the request. SdkConfigCallback then calls apply on success and finish,
 * which drains the three callback queues. reset keeps the last arguments, so retry can reissue the
 * request.
 */
package vn.talnora.efsdk.network

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import vn.talnora.efsdk.network.service.ConfigService
import vn.talnora.efsdk.utils.gate.ResolvedSdkConfig

object RemoteConfigManager {

    @Volatile
    var resolved: ResolvedSdkConfig? = null
        private set

    @Volatile
    var isReady = false
        private set

    @Volatile
    private var hasFailed = false

    private var lastBaseUrl: String? = null
    private var lastBundleId: String? = null
    private var lastAppVersion: String? = null

    private val inFlight = AtomicBoolean(false)
    private val waiters = mutableListOf<(Boolean, Throwable?) -> Unit>()
    private val readyWaiters = mutableListOf<() -> Unit>()
    private val resultWaiters = mutableListOf<(Boolean) -> Unit>()

    @Synchronized
    fun onReady(callback: () -> Unit) {
        // Ready callbacks run only after a successful fetch, so a failure leaves them queued until
        // a later success or a reset.
        if (isReady) callback.invoke() else readyWaiters += callback
    }

    @Synchronized
    fun onResult(callback: (Boolean) -> Unit) {
        when {
            isReady -> callback.invoke(true)
            // After a finished failure the answer is already known, so false is given at once,
            // while a running request makes the callback wait.
            hasFailed && !inFlight.get() -> callback.invoke(false)
            else -> resultWaiters += callback
        }
    }

    @Synchronized
    fun retry(completion: (Boolean, Throwable?) -> Unit) {
        val baseUrl = lastBaseUrl
        val bundleId = lastBundleId
        val appVersion = lastAppVersion
        if (baseUrl == null || bundleId == null || appVersion == null) {
            completion(false, null)
            return
        }
        configure(baseUrl, bundleId, appVersion, completion)
    }

    @Synchronized
    fun configure(
        baseUrl: String,
        bundleId: String,
        appVersion: String,
        completion: (Boolean, Throwable?) -> Unit,
    ) {
        if (isReady) {
            completion(true, null)
            return
        }
        lastBaseUrl = baseUrl
        lastBundleId = bundleId
        lastAppVersion = appVersion
        // The completion is queued before the in-flight check, so a second caller during a
        // request, such as two configure calls in a row, is still answered by the single finish.
        waiters += completion
        // Only one request at a time; later callers wait for its result
        if (!inFlight.compareAndSet(false, true)) return
        hasFailed = false

        Network(baseUrl, null).create(ConfigService::class.java)
            .getConfig(bundleId, appVersion)
            .enqueue(SdkConfigCallback())
    }

    /**
     * This is not synchronized, but resolved is written before the volatile isReady, so any reader
     * that sees isReady true also sees the config.
     */
    internal fun apply(config: ResolvedSdkConfig) {
        resolved = config
        isReady = true
    }

    @Synchronized
    internal fun finish(success: Boolean, error: Throwable?) {
        inFlight.set(false)
        hasFailed = !success
        // The lists are copied and cleared first, so a callback that calls configure or onResult
        // again adds to fresh lists rather than the ones being iterated.
        val w = ArrayList(waiters)
        waiters.clear()
        w.forEach { it(success, error) }
        if (success) {
            val rw = ArrayList(readyWaiters)
            readyWaiters.clear()
            rw.forEach { it() }
        }
        val rsw = ArrayList(resultWaiters)
        resultWaiters.clear()
        rsw.forEach { it(success) }
    }

    @Synchronized
    fun reset() {
        isReady = false
        resolved = null
        inFlight.set(false)
        hasFailed = false
        waiters.clear()
        readyWaiters.clear()
        resultWaiters.clear()
    }
}
