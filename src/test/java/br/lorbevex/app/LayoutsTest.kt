package br.lorbevex.app

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Every layout of the app inflates under its theme. */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutInflates() {
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Obd)
        // R.layout also holds the libraries' layouts; the app's own are the files under res/layout*.
        val own = File("src/main/res").listFiles { f -> f.name.startsWith("layout") }!!
            .flatMap { it.list()!!.toList() }.map { it.removeSuffix(".xml") }.toSet()
        val fields = R.layout::class.java.fields.filter { it.name in own }
        assertTrue(fields.size >= 70)
        for (f in fields) {
            val root = try {
                LayoutInflater.from(ctx).inflate(f.getInt(null), FrameLayout(ctx), false)
            } catch (e: Exception) {
                throw AssertionError("${f.name}: $e", e)
            }
            root.measure(0, 0)
        }
    }
}
