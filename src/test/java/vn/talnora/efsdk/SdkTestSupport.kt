package vn.talnora.efsdk

import android.app.Activity
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import android.app.DialogFragment
import android.view.View
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn
import stubs.host.ProcessStart
import stubs.keystore.AndroidKeyStoreStandIn
import vn.talnora.efsdk.local.LocalData
import vn.talnora.efsdk.local.LocalDataManager
import vn.talnora.efsdk.mvc.model.request.LoginRequest
import vn.talnora.efsdk.mvc.model.request.RegisterRequest
import vn.talnora.efsdk.network.Network
import vn.talnora.efsdk.network.service.AuthService
import vn.talnora.efsdk.network.RemoteConfigManager

/** A game Activity as a host would have one (AppCompat, as the SDK's dialogs need). */
class GameActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

/**
 * Base of the Robolectric tests: the device's key store stand-in, a fresh backend stand-in with the
 * SDK's own API secret, no stored account and no resolved config before each test.
 */
abstract class SdkTestSupport {
    lateinit var backend: BackendStandIn

    @Before
    fun startBackend() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        ProcessStart.installManifestProviders(app)
        backend = BackendStandIn(apiSecret = app.getString(R.string.API_SECRET), apiPublic = app.getString(R.string.API_PUBLIC)).start()
        RemoteConfigManager.reset()
        EFSDK.shared().currentContext = app
        LocalDataManager.getAccountFromList()?.let { LocalDataManager.removeAccount(it.userName) }
        LocalDataManager.removeCredential()
    }

    @After
    fun stopBackend() = backend.stop()

    /** Runs the main looper until [done] holds (network callbacks arrive there), for at most 10 s. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles the main looper a few rounds so pending callbacks and requests finish. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun gameActivity(): GameActivity = Robolectric.buildActivity(GameActivity::class.java).setup().get()

    /** EFSDK.configure against the stand-in, as a game does; returns the completion's values. */
    fun configure(context: android.content.Context = gameActivity()): Pair<Boolean, Throwable?> {
        var result: Pair<Boolean, Throwable?>? = null
        EFSDK.configure(context, null, backend.baseUrl) { ok, err -> result = ok to err }
        idleUntil { result != null }
        return result!!
    }

    /** Registers [name] on the stand-in with the SDK's own signed request. */
    fun registerUser(name: String, password: String = "secret1", email: String? = null) {
        val request = RegisterRequest(name, email = email, password = password, password_confirmation = password).apply { setToken() }
        assertTrue(Network(backend.baseUrl, null).create(AuthService::class.java).register(request).execute().isSuccessful)
    }

    /** Registers [name], logs it in with the SDK's requests and stores it as the login form does. */
    fun signIn(name: String, password: String = "secret1"): LocalData.Account {
        registerUser(name, password)
        val login = LoginRequest(name, password, 0, EFSDK.shared().device_uid).apply { setToken() }
        val data = Network(backend.baseUrl, null).create(AuthService::class.java).login(login).execute().body()!!.data
        return LocalData.Account.tryInit(name, data.access_token, data.user_id, data.created_at, data.updated_at, data.is_play_now)!!
            .also { LocalDataManager.addAccountToList(it); LocalDataManager.saveCredential(password) }
    }

    /** The shown SDK screen of type [T] on [activity], if any. */
    inline fun <reified T : DialogFragment> screen(activity: Activity): T? {
        settle(50)
        return activity.fragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : android.app.Fragment> shownFragment(activity: Activity, tag: String): T? =
        activity.fragmentManager.findFragmentByTag(tag) as T?
}

fun <V : View> DialogFragment.view(id: Int): V = dialog.findViewById(id)
