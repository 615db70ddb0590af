package br.lorbevex.app

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/** Localized-string access through the application context. */
object Str {
    /**
     * Set once by init; every lookup before that throws, except the pt-BR fallback in locale.
     */
    private var app: Context? = null

    /** Test seam: null in production (real Android resources). When set, it is asked first with
     *  (id, quantity), where quantity is null for [of]; a null answer falls back to resources. */
    @Volatile
    var fake: ((Int, Int?) -> String?)? = null

    fun init(application: Application) { app = application }

    // Cached configuration Context for the AppCompatDelegate application locale, keyed by its
    // language tags.
    private var localized: Pair<String, Context>? = null

    // Below API 33, build (and cache) a configuration Context whose Locales equal the
    // AppCompatDelegate application locale; of()/plural() resolve their string/plural
    // resources against it. On API 33+ the app context is returned as-is.
    private fun context(): Context {
        val ctx = checkNotNull(app) { "Str.init não foi chamado" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return ctx
        val tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // Empty tags mean no per-app locale is set, so the app context's own configuration is
        // used.
        if (tags.isEmpty()) return ctx
        // The cache is reused only while the tags are unchanged; a new locale builds and caches a
        // new context.
        val c = localized?.takeIf { it.first == tags }
        if (c != null) return c.second
        val cfg = Configuration(ctx.resources.configuration)
        cfg.setLocales(LocaleList.forLanguageTags(tags))
        return ctx.createConfigurationContext(cfg).also { localized = tags to it }
    }

    /** Locale efetiva do app; pt-BR enquanto init não foi chamado. */
    val locale: Locale
        get() = if (app == null) Locale("pt", "BR") else context().resources.configuration.locales[0]

    fun of(id: Int, vararg args: Any?): String {
        // A fake answer wins; a null from it falls back to the real resource.
        val v = fake?.invoke(id, null) ?: context().getString(id)
        // Without args the text is returned untouched, so a literal % is not treated as a format
        // specifier.
        return if (args.isEmpty()) v else String.format(locale, v, *args)
    }

    /** Plural-aware lookup for [quantity], formatted with [args] in the app [locale]. */
    fun plural(id: Int, quantity: Int, vararg args: Any): String {
        val v = fake?.invoke(id, quantity) ?: context().resources.getQuantityString(id, quantity)
        return if (args.isEmpty()) v else String.format(locale, v, *args)
    }
}
