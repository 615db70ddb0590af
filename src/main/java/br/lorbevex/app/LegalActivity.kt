/*
 * Shows one legal document as styled HTML in a WebView, with buttons to switch between Portuguese,
 * English and Spanish. onCreate takes the document and language from saved state, the launching
 * intent or the device locale, then calls load. load marks the language button, shows any copy
 * cached in the "legal" preferences under "doc.lang", and fetches a fresh copy through api.legal.
 * A successful reply overwrites that cache entry and is passed to show only if the same document
 * and language are still selected. Links inside the page either switch the document and reload, or
 * open in another app.
 */
package br.lorbevex.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButtonToggleGroup
import org.json.JSONObject

/** Legal documents rendered in the chosen language. */
class LegalActivity : AppCompatActivity() {

    private lateinit var api: Api
    private lateinit var web: WebView
    private lateinit var message: TextView
    private lateinit var titleView: TextView
    /**
     * doc and lang together form the cache key and are written to saved state, so both survive
     * recreation.
     */
    private var doc = "privacy"
    private var lang = "pt-BR"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)
        api = Api(Prefs(this))
        web = findViewById(R.id.legalWeb)
        message = findViewById(R.id.legalMessage)
        titleView = findViewById(R.id.legalTitle)
        // Saved state is checked before the intent extra, so a recreated screen keeps a document
        // reached through a legal: link instead of the one it was launched with.
        doc = savedInstanceState?.getString("doc") ?: intent.getStringExtra(EXTRA_DOC) ?: "privacy"
        // Only the language part of the locale is used; for example "fr" gives "pt-BR" through
        // pick.
        lang = savedInstanceState?.getString("lang") ?: pick(Str.locale.language)

        web.settings.javaScriptEnabled = false
        web.settings.allowFileAccess = false
        web.setBackgroundColor(0)
        web.webViewClient = object : WebViewClient() {
            // Nothing loads in the WebView itself: legal: switches the document, other links open outside.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                when (uri.scheme) {
                    "legal" -> { doc = uri.schemeSpecificPart; load() }
                    "https" -> startActivity(Intent(Intent.ACTION_VIEW, uri))
                    "mailto" -> startActivity(Intent(Intent.ACTION_SENDTO, uri))
                }
                // Returning true for every URL keeps the WebView from navigating; a scheme other
                // than legal, https or mailto does nothing.
                return true
            }
        }

        Chrome.bindSub(this, Str.of(R.string.common_privacidade_e_termos), "profile")
        findViewById<View>(R.id.langPt).setOnClickListener { lang = "pt-BR"; load() }
        findViewById<View>(R.id.langEn).setOnClickListener { lang = "en"; load() }
        findViewById<View>(R.id.langEs).setOnClickListener { lang = "es"; load() }
        load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("doc", doc)
        outState.putString("lang", lang)
    }

    private fun load() {
        // Runs on every load, including button clicks and legal: links, so the toggle group always
        // matches lang; any value other than "en" or "es" selects Portuguese.
        findViewById<MaterialButtonToggleGroup>(R.id.langGroup).check(
            when (lang) {
                "en" -> R.id.langEn
                "es" -> R.id.langEs
                else -> R.id.langPt
            },
        )
        // Each document is cached per language and shown at once; the error message only
        // appears when there is no cached copy on screen.
        val cacheKey = "$doc.$lang"
        val prefs = getSharedPreferences("legal", MODE_PRIVATE)
        prefs.getString(cacheKey, null)?.let { show(JSONObject(it)) }
        // Clears a message left by an earlier failed load before the new request starts.
        message.visibility = View.GONE
        async(
            this,
            { api.legal(doc, lang) },
            {
                // The cache is read again when the request fails, so the error appears only when
                // no copy exists for this key. A reply for a document or language left since is
                // not shown.
                if (cacheKey == "$doc.$lang" && prefs.getString(cacheKey, null) == null) {
                    message.visibility = View.VISIBLE
                    message.text = Str.of(R.string.legal_nao_deu_para_carregar_o)
                }
            },
        ) {
            // Saved under the key captured when the request began, even if the user has moved on,
            // so switching back later shows it at once.
            prefs.edit().putString(cacheKey, it).apply()
            if (cacheKey == "$doc.$lang") show(JSONObject(it))
        }
    }

    /** Renders the document's HTML with colours for the current day/night mode. */
    private fun show(j: JSONObject) {
        titleView.text = j.getString("title")
        // The infix and applies before ==, so only the night bits of uiMode are compared with
        // UI_MODE_NIGHT_YES.
        val night = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val palette = if (night) {
            listOf("#12100e", "#ede6dd", "#ffb070", "#4a443d", "#564500", "#ffe787", "#b8aea2")
        } else {
            listOf("#fff8f3", "#1f1b16", "#8f4a00", "#d4c4b6", "#ffe787", "#231b00", "#50453a")
        }
        // Kotlin lists destructure only up to five components, so the sixth and seventh colours
        // are read by index below.
        val (bg, fg, link, rule, note) = palette
        val noteFg = palette[5]
        val muted = palette[6]
        val css = "body{margin:0;padding:8px 16px 32px;background:$bg;color:$fg;font:16px/1.6 sans-serif}" +
            "a{color:$link}h2{font-size:20px;margin:28px 0 6px}table{width:100%;border-collapse:collapse;" +
            "font-size:14px;line-height:1.4}th,td{text-align:left;vertical-align:top;padding:8px 6px;" +
            "border-bottom:1px solid $rule}.note{background:$note;color:$noteFg;border-radius:12px;" +
            "padding:4px 14px;font-size:14px;margin:16px 0}.note p{color:inherit}" +
            ".meta{color:$muted;font-size:14px}"
        val html = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<style>$css</style></head><body><p class=\"meta\">${j.getString("version")} · " +
            "${j.getString("effective")}</p>${j.getString("html")}</body></html>"
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    companion object {
        const val EXTRA_DOC = "doc"

        /**
         * The document name travels in EXTRA_DOC and is read in onCreate only when there is no
         * saved state.
         */
        fun intent(ctx: Context, doc: String) = Intent(ctx, LegalActivity::class.java).putExtra(EXTRA_DOC, doc)

        /** English and Spanish keep their own language; anything else reads in Portuguese. */
        private fun pick(language: String) = when (language) {
            "en" -> "en"
            "es" -> "es"
            else -> "pt-BR"
        }
    }
}
