/*
 * Keeps the app language in Prefs.language and applies it, limited to Portuguese, English and
 * Spanish. The value "system" follows the device, with English as the fallback when the device
 * language is unsupported. choose stores a new choice and applies it. apply, run at startup, first
 * reads the locale the system keeps for the app on Android 13 and later back into prefs, so a
 * change made in system settings wins.
 */
package br.lorbevex.app

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.LocaleManagerCompat
import androidx.core.os.LocaleListCompat

object AppLocale {
    private val supported = setOf("pt", "en", "es")

    fun choose(context: Context, prefs: Prefs, language: String) {
        prefs.language = language
        use(context, language)
    }

    fun apply(context: Context, prefs: Prefs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val manager = context.getSystemService(LocaleManager::class.java)
            val current = manager.applicationLocales.get(0)?.language
            // When "system" falls back, use() itself sets "en". Seeing "en" then must not count as
            // an explicit English choice, so the preference stays "system".
            val migratedFallback = current == "en" && prefs.language == "system" && !systemSupported(context)
            // Example: no app locale gives "system", "pt" gives "pt-BR", "es" is kept, and an
            // unsupported language keeps the stored preference.
            val stored = if (current == null || migratedFallback) "system" else when (current) {
                "pt" -> "pt-BR"
                in supported -> current
                else -> prefs.language
            }
            prefs.language = stored
        }
        use(context, prefs.language)
    }

    private fun use(context: Context, language: String) {
        // Example: "system" on a French device gives "en", while on a Spanish device it gives
        // null, an empty list that follows the device.
        val tags = language.takeUnless { it == "system" }
            ?: if (systemSupported(context)) null else "en"
        val locales = if (tags == null) LocaleListCompat.getEmptyLocaleList()
        else LocaleListCompat.forLanguageTags(tags)
        set(context, locales)
    }

    private fun systemSupported(context: Context): Boolean =
        LocaleManagerCompat.getSystemLocales(context).get(0)?.language in supported

    private fun set(context: Context, locales: LocaleListCompat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val manager = context.getSystemService(LocaleManager::class.java)
            val requested = LocaleList.forLanguageTags(locales.toLanguageTags())
            // The list is written only when it differs from the current one.
            if (manager.applicationLocales != requested) manager.applicationLocales = requested
        } else {
            // Below Android 13, AppCompat stores and applies the locales itself.
            AppCompatDelegate.setApplicationLocales(locales)
        }
    }
}
