package vn.talnora.efsdk.unity

import android.app.Activity
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.EFSDKInterface
import vn.talnora.efsdk.LoginSuccessListener
import vn.talnora.efsdk.LogoutSuccessListener
import vn.talnora.efsdk.UpdateProfileListener
import vn.talnora.efsdk.local.LocalData

/**
 * Unity Android bridge that exposes [EFSDK] through static methods callable from
 * Unity C# scripts.
 *
 * Every callback-style call in [EFSDK] is bridged to a simple interface in this
 * package that Unity C# can implement (e.g. with an `AndroidJavaProxy`).
 *
 * Every method here is annotated with @[JvmStatic] so that Unity can call them
 * with plain static invocation semantics.
 */
object EFSDKUnityBridge {

    /**
     * Looked up by name, so the bridge builds without Unity's classes on the classpath.
     */
    private const val UNITY_PLAYER = "com.unity3d.player.UnityPlayer"

    // Default no-op delegate passed to EFSDK.configure.
    private val delegate = object : EFSDKInterface {}

    // ── Init ──────────────────────────────────────────────────────────────────

    @JvmStatic
    fun isReady(): Boolean = EFSDK.isReady

    /** An empty [domain] is passed on as null. */
    @JvmStatic
    fun configureSDK(domain: String, cb: ConfigListener) {
        // configureSDK is the only call that reports a missing Activity. Every other method
        // returns silently and never invokes its listener.
        val activity = currentActivity() ?: run {
            cb.onResult(false, "no_activity")
            return
        }
        // The SDK's error object is reduced to its message text for the C# side.
        EFSDK.configure(activity, delegate, domain.ifEmpty { null }) { status, err ->
            cb.onResult(status, err?.message)
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    @JvmStatic
    fun showLogin(cb: LoginListener) {
        // Without an Activity, cb is never called, so Unity code should not block waiting on it.
        val activity = currentActivity() ?: return
        EFSDK.showLogin(activity, object : LoginSuccessListener {
            override fun onLoginSuccess(account: LocalData.Account, isRooted: Boolean) {
                // userId is turned into a string for C#. isPlayNow stays an Int and isRooted is
                // passed through.
                cb.onSuccess(
                    account.userId.toString(),
                    account.rawJwt,
                    account.getIsPlayNow(),
                    isRooted
                )
            }
        })
    }

    @JvmStatic
    fun logout(cb: LogoutListener) {
        // Same no-Activity rule as showLogin: no Activity means no onDone.
        val activity = currentActivity() ?: return
        EFSDK.logout(activity, object : LogoutSuccessListener {
            override fun onLogoutSuccess() = cb.onDone()
        })
    }

    @JvmStatic
    fun silentLogout(cb: LogoutListener) {
        val activity = currentActivity() ?: return
        EFSDK.silentLogout(activity, object : LogoutSuccessListener {
            override fun onLogoutSuccess() = cb.onDone()
        })
    }

    // ── Profile ───────────────────────────────────────────────────────────────

    @JvmStatic
    fun showUpdateProfile(cb: UpdateProfileDoneListener) {
        val activity = currentActivity() ?: return
        // The old and new usernames are dropped. Unity only learns that the update succeeded.
        EFSDK.showUpdateProfile(activity, object : UpdateProfileListener {
            override fun onUpdateProfileSuccess(oldUsername: String, newUsername: String) {
                cb.onDone()
            }
        })
    }

    // ── Billing ───────────────────────────────────────────────────────────────

    /**
     * Starts a billing flow.
     *
     * @param playerName Sent to server-side receipt verification.
     */
    @JvmStatic
    fun purchase(
        packageId: String,
        playerId: String,
        serverId: String,
        extraParam: String,
        playerName: String
    ) {
        val activity = currentActivity() ?: return
        EFSDK.purchase(activity, packageId, playerId, serverId, extraParam, playerName,
            { },
            { _, _ -> }
        )
    }

    @Deprecated(
        message = "Use purchase(packageId, playerId, serverId, extraParam, playerName). playerName is sent to server-side receipt verification.",
        replaceWith = ReplaceWith("purchase(packageId, playerId, serverId, extraParam, \"\")")
    )
    @JvmStatic
    fun purchase(
        packageId: String,
        playerId: String,
        serverId: String,
        extraParam: String
    ) {
        val activity = currentActivity() ?: return
        // This overload always sends an empty playerName to the SDK purchase call.
        EFSDK.purchase(activity, packageId, playerId, serverId, extraParam, "",
            { },
            { _, _ -> }
        )
    }

    // ── Analytics ─────────────────────────────────────────────────────────────

    @JvmStatic
    fun logEvent0(name: String) {
        EFSDK.logEvent0(name)
    }

    @JvmStatic
    fun logEvent1(name: String, k1: String, v1: String) {
        EFSDK.logEvent1(name, k1, v1)
    }

    @JvmStatic
    fun logEvent2(name: String, k1: String, v1: String, k2: String, v2: String) {
        EFSDK.logEvent2(name, k1, v1, k2, v2)
    }

    @JvmStatic
    fun logEvent3(
        name: String,
        k1: String, v1: String,
        k2: String, v2: String,
        k3: String, v3: String,
    ) {
        EFSDK.logEvent3(name, k1, v1, k2, v2, k3, v3)
    }

    // ── Age badge overlay customization ───────────────────────────────────────

    @JvmStatic
    fun setAgeBadgePosition(x: Float, y: Float) = EFSDK.setAgeBadgePosition(x, y)

    @JvmStatic
    fun setAgeBadgeScale(scale: Float) = EFSDK.setAgeBadgeScale(scale)

    @JvmStatic
    fun setAgeBadgeOpacity(alpha: Float) = EFSDK.setAgeBadgeOpacity(alpha)

    @JvmStatic
    fun setAgeBadgeMode(mode: Int) = EFSDK.setAgeBadgeMode(mode)

    @JvmStatic
    fun setAgeBadgeForceHidden(hidden: Boolean) = EFSDK.setAgeBadgeForceHidden(hidden)

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Resolves Unity's current Activity via reflection, without a compile-time
     * dependency on `unity-classes.jar`. If the Unity player class or field can't
     * be accessed, falls back to the SDK's current context when it is an
     * [Activity]. Returns null otherwise; the caller then no-ops.
     */
    private fun currentActivity(): Activity? {
        var activity: Activity? = null
        try {
            // Catching Throwable covers ClassNotFoundException, NoSuchFieldException and linkage
            // errors when the Unity player isn't present.
            val clazz = Class.forName(UNITY_PLAYER)
            val field = clazz.getField("currentActivity")
            // currentActivity is a static field, so no receiver instance is passed.
            val obj = field.get(null)
            // If the field holds null or a non-Activity, the EFSDK fallback is not tried and null
            // is returned. The fallback runs only when reflection throws.
            if (obj is Activity) activity = obj
        } catch (_: Throwable) {
            val ctx = EFSDK.shared().currentContext
            if (ctx is Activity) activity = ctx
        }
        return activity
    }
}
