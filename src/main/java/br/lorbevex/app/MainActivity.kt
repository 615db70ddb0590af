/*
 * Hosts the app's tab pages in one container, where each fragment is tagged with its tab key, and
 * runs the startup checks. onCreate wires each tab's clickable parent to show, restores or opens
 * the requested tab, then starts background work: a pending invite, the profile (greeting and
 * terms check) and, on self-updating builds, a release check. While resumed it listens to
 * ServerStatus; a state other than OK shows the banner and schedules probe, which polls the status
 * endpoint every five seconds until OK is reported. mark only changes how the tabs look, while
 * show also swaps the fragment.
 */
package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import java.net.URL
import org.json.JSONObject

/**
 * Tela principal: as sete abas (barra embaixo, trilho em paisagem), o aviso de estado do
 * servidor, o convite pendente, o aceite dos Termos e a atualização do flavor "site".
 */
class MainActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private lateinit var banner: TextView
    /**
     * Main-thread handler; probe reposts itself here, and onServer and onPause cancel it.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** Aba → ícone; o item clicável é o pai do ícone. */
    private val tabs = linkedMapOf(
        "dash" to R.id.iconDash, "vehicles" to R.id.iconVehicles, "log" to R.id.iconLog,
        "race" to R.id.iconRace, "can" to R.id.iconCan, "ai" to R.id.iconAi, "profile" to R.id.iconProfile,
    )

    /** Enquanto o servidor está fora, sonda GET /status; a resposta devolve o estado OK. */
    private val probe = object : Runnable {
        // The request runs on a plain thread, its result is dropped and runCatching swallows
        // failures. The next run is posted right away, without waiting for the request, so runs
        // start five seconds apart however long each request takes.
        override fun run() {
            Thread { runCatching { api.status() } }.start()
            ui.postDelayed(this, 5_000)
        }
    }

    /**
     * Held in a val so the same instance can be unregistered in onPause. removeCallbacks keeps at
     * most one probe pending however often a state arrives; OK stops the polling, and any other
     * state restarts the five-second wait.
     */
    private val onServer: (ServerStatus.Kind) -> Unit = { k ->
        banner.text = ServerStatus.message(k)
        banner.visibility = if (k == ServerStatus.Kind.OK) View.GONE else View.VISIBLE
        ui.removeCallbacks(probe)
        if (k != ServerStatus.Kind.OK) ui.postDelayed(probe, 5_000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        api = Api(prefs)
        banner = findViewById(R.id.serverBanner)
        // The tabs map holds icon ids; the click target is each icon's parent view.
        for ((key, id) in tabs) (findViewById<View>(id).parent as View).setOnClickListener { show(key) }
        // Recreated (e.g. rotation): the fragment manager has already put the tab back.
        val restored = supportFragmentManager.findFragmentById(R.id.container)?.tag
        // A fragment restored by the fragment manager is only re-marked, not replaced; otherwise
        // the tab comes from the intent extra, falling back to dash.
        if (restored != null) mark(restored) else show(intent.getStringExtra("tab") ?: "dash")
        // The invite is cleared before asking, so it is offered once even if the activity is later
        // recreated.
        prefs.pendingInvite?.let { prefs.pendingInvite = null; VehicleActions.askInviteCode(this, it) }
        // Failures are ignored here through the empty error callback; with no name the greeting
        // falls back to the email.
        async({ api.me() }, { }) { me ->
            findViewById<TextView>(R.id.greetingSub).text = me.name ?: me.email
            if (!me.termsAccepted) askTerms()
        }
        // Asks the server at most once per 24 hours (86,400,000 ms) after the last offer.
        // updateAskedAt is written only in offerUpdate when a newer version turns up, so a check
        // that finds nothing repeats on the next start.
        if (BuildConfig.SELF_UPDATE && System.currentTimeMillis() - prefs.updateAskedAt >= 86_400_000L)
            async({ JSONObject(api.appRelease(Str.locale.toLanguageTag())) }, { }) { offerUpdate(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("tab")?.let { show(it) }
    }

    override fun onResume() {
        super.onResume()
        // The current kind is applied right after listening starts, so the banner is correct even
        // if the state changed while paused.
        ServerStatus.listen(onServer)
        onServer(ServerStatus.kind)
    }

    override fun onPause() {
        ServerStatus.unlisten(onServer)
        // Also cancels a pending probe; polling restarts through onServer on the next resume if
        // the server is still not OK.
        ui.removeCallbacks(probe)
        super.onPause()
    }

    /** Abre a aba [tab] (uma chave desconhecida abre "dash"); [reload] recria a aba mesmo se já está aberta. */
    fun show(tab: String, reload: Boolean = false) {
        // Unknown keys fall back to dash. The fragment is replaced only when the container's tag
        // differs or reload is set, so tapping the tab already open just re-marks it.
        val key = if (tab in tabs) tab else "dash"
        if (reload || supportFragmentManager.findFragmentById(R.id.container)?.tag != key)
            supportFragmentManager.beginTransaction().replace(R.id.container, page(key), key).commit()
        mark(key)
    }

    private fun page(key: String): Fragment = when (key) {
        "vehicles" -> VehiclesFragment()
        "log" -> LogFragment()
        "race" -> RaceMenuFragment()
        "can" -> CanMenuFragment()
        "ai" -> AiFragment()
        "profile" -> ProfileFragment()
        else -> DashboardFragment()
    }

    private fun mark(key: String) {
        // The center log icon has its own background pair, set apart from the selected state of
        // the other items.
        for ((k, id) in tabs) (findViewById<View>(id).parent as View).isSelected = k == key
        findViewById<View>(R.id.iconLog).setBackgroundResource(
            if (key == "log") R.drawable.bg_nav_center_selected else R.drawable.bg_nav_center)
    }

    /** Conta sem o aceite dos Termos: as abas ficam fechadas até aceitar (POST /me/terms) ou sair. */
    private fun askTerms() {
        // While the terms are pending, the container hides behind the empty page, so no tab can be
        // used.
        val page = findViewById<View>(R.id.emptyPage)
        val box = findViewById<View>(R.id.container)
        page.visibility = View.VISIBLE
        box.visibility = View.GONE
        ConfirmSheet.show(this, Str.of(R.string.common_privacidade_e_termos),
            Str.of(R.string.ui_aceite_a_politica_de_privacidade), Str.of(R.string.sign_up_li_e_aceito_a_politica),
            Str.of(R.string.common_sair), false, { finish() }) {
            // A failed accept shows the error and opens the sheet again, so only a successful
            // accept gets past it. On success the tab in the container, or dash, is recreated
            // through show with reload set.
            async({ api.acceptTerms() }, { Ui.toast(this, Ui.friendly(it)); askTerms() }) {
                page.visibility = View.GONE
                box.visibility = View.VISIBLE
                show(supportFragmentManager.findFragmentById(R.id.container)?.tag ?: "dash", true)
            }
        }
    }

    /** Versão mais nova que a instalada: pergunta (no máximo uma vez por dia), baixa e abre o instalador. */
    private fun offerUpdate(o: JSONObject) {
        // A missing version_code reads as 0 from optInt, which never exceeds the installed code,
        // so nothing is offered.
        if (o.optInt("version_code") <= BuildConfig.VERSION_CODE) return
        // Stamped when the offer is shown, before the user answers, so declining it also waits a
        // day.
        prefs.updateAskedAt = System.currentTimeMillis()
        // Blank lines are dropped; for example, empty notes leave only the version and size lines.
        val text = listOf(
            Str.of(R.string.update_versao_nova) + ": " + o.optString("version_name"),
            Str.of(R.string.update_tamanho) + ": " + Formatter.formatShortFileSize(this, o.optLong("size")),
            o.optString("notes"),
        ).filter { it.isNotBlank() }.joinToString("\n")
        ConfirmSheet.show(this, Str.of(R.string.update_atualizacao_disponivel), text, Str.of(R.string.update_atualizar)) {
            Ui.toast(this, Str.of(R.string.update_baixando))
            // Always the same cache path, so each download overwrites the previous one.
            val apk = File(cacheDir, "updates/app.apk")
            async({
                apk.parentFile!!.mkdirs()
                URL(o.getString("url")).openStream().use { i -> apk.outputStream().use { i.copyTo(it) } }
            }, { Ui.toast(this, Str.of(R.string.update_nao_deu_para_baixar)) }) {
                // The APK is passed to the installer as a FileProvider content URI with read
                // permission granted, since other apps cannot read the app's cache directory by
                // file path.
                startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(this, "$packageName.fileprovider", apk),
                        "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }
    }
}
