/*
 * Checks that picking a language in Settings becomes the app's locale, which is read back through
 * LocaleManager. It also checks that AppLocale picks English when the system language is not
 * offered. The class starts in pt-BR, and each switch is undone afterwards.
 */
package br.lorbevex.app

import android.app.LocaleManager
import android.content.res.Configuration
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

/** The language chosen in Settings is the app's, and an unsupported system language falls back to English. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class LanguageTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The app's current locales, as language tags.
     */
    private val locales get() = app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags()

    /**
     * Resolves a string in a given language, independently of the current configuration.
     */
    private fun inLanguage(tag: String, id: Int) =
        app.createConfigurationContext(Configuration().apply { setLocale(Locale.forLanguageTag(tag)) }).getString(id)

    @Test fun settingsSwitchesTheTexts() {
        val title = inLanguage("pt-BR", R.string.common_configuracoes)
        // Spinner positions 2 and 3 are English and Spanish.
        for ((position, tag) in listOf(2 to "en", 3 to "es")) {
            val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            assertEquals(title, a.findViewById<TextView>(R.id.chromeTitle).text.toString())
            a.findViewById<Spinner>(R.id.languageSpinner).setSelection(position)
            // The choice is applied asynchronously, so the test idles until LocaleManager reports
            // it.
            waitFor { locales == tag }
            // The system applies the app's locale to its configuration and recreates the screen.
            RuntimeEnvironment.setQualifiers(tag)
            val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            val shown = again.findViewById<TextView>(R.id.chromeTitle).text.toString()
            assertEquals(inLanguage(tag, R.string.common_configuracoes), shown)
            assertNotEquals(title, shown)
            // Restoring pt-BR lets the next pass start from the Portuguese title again.
            RuntimeEnvironment.setQualifiers("pt-rBR")
        }
    }

    @Test fun anUnsupportedSystemLanguageFallsBackToEnglish() {
        RuntimeEnvironment.setQualifiers("fr-rFR")
        AppLocale.apply(app, Prefs(app))
        assertEquals("en", locales)
    }
}
