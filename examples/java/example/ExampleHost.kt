// Example host: a game Activity that embeds the SDK, run on Robolectric (the Android host here)
// against the backend stand-in. It does the host's part only: configure, showLogin, and print what
// the game's listeners receive; the "player" taps the login form's Play-now button.
// Run: mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn
import stubs.host.ProcessStart
import stubs.keystore.AndroidKeyStoreStandIn
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.LoginSuccessListener
import vn.talnora.efsdk.R
import vn.talnora.efsdk.local.LocalData

/**
 * Stands in for a game. onCreate configures the SDK against ExampleHost.backendUrl and calls
 * showLogin only inside configure's completion, so the form appears after configure has answered.
 */
class ExampleGameActivity : AppCompatActivity() {
    /**
     * Set by the login listener. run() reads it after the Play-now tap to report whether login
     * finished.
     */
    var loggedIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompatActivity needs an AppCompat theme, and it must be set before super.onCreate to
        // take effect.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        println("game: configure the SDK with ${ExampleHost.backendUrl}")
        EFSDK.configure(this, null, ExampleHost.backendUrl) { ok, err ->
            println("game: configure completion ok=$ok error=${err?.message} isReady=${EFSDK.isReady}")
            println("game: showLogin")
            EFSDK.showLogin(this, object : LoginSuccessListener {
                override fun onLoginSuccess(account: LocalData.Account, isRooted: Boolean) {
                    println("game: onLoginSuccess user=${account.userName} id=${account.userId} guest=${account.getIsPlayNow() == 1} rooted=$isRooted")
                    loggedIn = true
                }
            })
        }
    }
}

/**
 * Runs as a Robolectric test. NATIVE graphics mode makes view.draw paint real pixels into the
 * saved PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    companion object {
        /**
         * run() assigns this before building the activity, because Robolectric creates the
         * activity itself and onCreate reads the URL from here.
         */
        var backendUrl = ""
    }

    /**
     * Keeps running the main looper for about millis of wall-clock time, pausing 10 ms each pass.
     * Network posts its callbacks to the main thread, and a single idle() would return before the
     * HTTP answers arrive.
     */
    private fun idle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The view must already be laid out: createBitmap rejects a zero width or height.
     */
    private fun savePng(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("host: saved the screen to ${file.absolutePath}")
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        ProcessStart.installManifestProviders(app)
        val backend = BackendStandIn(apiSecret = app.getString(R.string.API_SECRET), apiPublic = app.getString(R.string.API_PUBLIC)).start()
        backendUrl = backend.baseUrl
        println("host: backend stand-in at $backendUrl")
        try {
            val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
            idle()
            // Looked up by tag in the framework fragment manager. The result is null if showLogin
            // never ran.
            val login = game.fragmentManager.findFragmentByTag("LoginFragment") as android.app.DialogFragment?
            println("host: login form shown=${login?.dialog?.isShowing == true}")
            // Without a shown dialog, run() returns here, and the finally block still stops the
            // backend.
            val dialog: Dialog = login?.dialog ?: return
            savePng(dialog.window!!.decorView, File("target/example/login.png"))
            println("player: taps Play now")
            // Starts the guest path. The idle() call after it gives the register and login answers
            // time to arrive.
            dialog.findViewById<View>(R.id.btn_play_now).performClick()
            idle()
            println("host: game logged in=${game.loggedIn}")
        } finally {
            backend.stop()
        }
    }
}
