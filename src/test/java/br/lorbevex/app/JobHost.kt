package br.lorbevex.app

import android.os.Looper
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/** Runs the main looper until [cond] holds: async work finishes on its own thread and posts back. */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The backend stand-in in-process on 127.0.0.1, with the app pointed at it. */
class BackendRule : ExternalResource() {
    val backend = Backend()
    val prefs get() = Prefs(RuntimeEnvironment.getApplication())
    val api get() = Api(prefs)

    override fun before() { System.setProperty("obd.server", "http://127.0.0.1:${backend.start(0)}") }
    override fun after() { backend.stop(); System.clearProperty("obd.server") }

    /** The last code the stand-in e-mailed to [email]. */
    fun mailedCode(email: String) = Regex("\\d{6}").find(backend.mails.last { it.first == email }.second)!!.value

    /** A new verified account, logged in on this device, with the first-use wizard done. */
    fun signedIn(email: String = "ana@example.com"): Api = api.also {
        it.register(email, "segredo123", email.substringBefore('@'))
        it.verifyEmail(mailedCode(email))
        prefs.wizardDone = true
    }
}
