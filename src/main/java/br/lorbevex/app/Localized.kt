package br.lorbevex.app

import java.util.Locale
import kotlin.reflect.KProperty

/** A value computed from the active locale, rebuilt whenever the locale changes.
 *
 *  This re-reads [Str.locale] on every access and only rebuilds when it moved. */
class Localized<T>(private val build: () -> T) {
    private var made: Pair<Locale, T>? = null

    @Synchronized
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val locale = Str.locale
        val cached = made
        // The value is rebuilt on first access and whenever the locale differs. Synchronized, so
        // concurrent readers cannot build twice.
        if (cached == null || cached.first != locale) {
            made = locale to build()
        }
        return made!!.second
    }
}
