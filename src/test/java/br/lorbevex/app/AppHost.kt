package br.lorbevex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import stubs.devices.DeviceProbe
import stubs.devices.Elm327Adapter
import java.io.File

/**
 * The README's start command (`mvn test -Dtest=AppHost`): runs the app in its host here, Robolectric, with the stand-ins
 * of stubs/ on 127.0.0.1 and the settings pointing at them; opens the manifest's launcher activity, prints the screen's
 * visible texts and draws it to target/start.png (the drawing needs Robolectric's native graphics:
 * -Drobolectric.graphicsMode=NATIVE, which Robolectric ships for x86_64 Linux only).
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test fun start() {
        val backend = Backend()
        System.setProperty("obd.server", "http://127.0.0.1:${backend.start(0)}")
        val elm = Elm327Adapter(0).start()
        val probe = DeviceProbe().start()
        println("backend ${System.getProperty("obd.server")}, ELM327 127.0.0.1:${elm.port}, probe 127.0.0.1:${probe.port}")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        println("${cls.simpleName}:\n" + texts(root).joinToString("\n") { "  $it" })
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/start.png")
        elm.close(); probe.close(); backend.stop()
    }
}
