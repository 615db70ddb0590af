package br.lorbevex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Ranking Global do Race: ouve as voltas do `Race`, cria/atualiza a pista na API, sobe a volta e
 * mantém a presença do app na pista (heartbeat).
 *
 * Voltas que falham por erro de rede ou erro transitório do servidor ficam na fila de pendentes
 * e são reenviadas no próximo envio. Registrada uma vez no `RaceStore`.
 */
object RaceSync {

    private const val MAX_PENDING = 50

    private var app: Context? = null
    private const val BEAT_MS = 30_000L
    @Volatile private var lastBeat = 0L

    fun attach(context: Context) {
        // Only the first context is kept. Its applicationContext is stored so no Activity is
        // retained.
        if (app != null) return
        app = context.applicationContext
        // Each lap uploads on its own thread. Any failure is swallowed here.
        Race.onLap = { res -> Thread { runCatching { upload(res) } }.start() }
    }

    private fun sp() = app!!.getSharedPreferences("race_sync", Context.MODE_PRIVATE)

    /** Assinatura do conteúdo da pista: se mudar, reenvia. */
    private fun sig(t: RaceTrack): String = buildString {
        // Any change to these fields changes the signature and forces a new PUT. Example: a radius
        // going from 30 to 40.
        append(t.circuit).append('|').append(t.start.lat).append('|').append(t.start.lon).append('|').append(t.start.bearing)
        append('|').append(t.end?.lat).append('|').append(t.end?.lon).append('|').append(t.end?.bearing)
        append('|').append(t.radius).append('|').append(t.name).append('|').append(t.sectors)
        append('|').append(t.sectorPts.joinToString(",") { "${it.lat}:${it.lon}:${it.bearing}" })
    }

    /** Revisão atual da pista no servidor. Pista criada aqui é criada/atualizada se o conteúdo
     *  mudou desde o último envio; pista baixada só consulta a revisão. Lança em caso de erro. */
    fun ensureTrack(api: Api, t: RaceTrack): Int {
        if (!t.mine) {
            // Pista baixada: revisão em cache por até 10 min antes de consultar o servidor de novo.
            val checkedAt = sp().getLong("revat_" + t.id, 0L)
            val cached = sp().getInt("rev_" + t.id, 0)
            // The revision is cached for 10 × 60 000 = 600 000 ms. A cached rev of 0 means nothing
            // is stored yet, so the server is always asked.
            if (cached > 0 && System.currentTimeMillis() - checkedAt < 10 * 60_000L) return cached
            val rev = api.raceTrack(t.id).rev
            sp().edit().putInt("rev_" + t.id, rev).putLong("revat_" + t.id, System.currentTimeMillis()).apply()
            return rev
        }
        val s = sig(t)
        // The stored revision is reused only when the signature matches and the revision is
        // positive.
        val rev = if (sp().getString("sig_" + t.id, null) == s && sp().getInt("rev_" + t.id, 0) > 0) {
            sp().getInt("rev_" + t.id, 0)
        } else {
            val r = api.putRaceTrack(t)
            sp().edit().putString("sig_" + t.id, s).putInt("rev_" + t.id, r).apply()
            r
        }
        return rev
    }

    private fun pending(): JSONArray =
        runCatching { JSONArray(sp().getString("pending", "[]")) }.getOrElse { JSONArray() }

    // One lap at a time: each reads the pending queue and writes it back whole.
    @Synchronized
    private fun upload(res: LapResult) {
        val ctx = app ?: return
        val prefs = Prefs(ctx)
        val track = Race.current() ?: return
        // Returns before queueing, so laps set while logged out are dropped, not kept.
        if (prefs.token == null) return               // não logado não enfileira nem tenta
        val q = pending()
        q.put(JSONObject().apply {
            put("track", track.id)
            put("total", res.totalMs)
            put("sectors", res.sectorsMs?.toList()?.let { JSONArray(it) })
            put("src", prefs.raceGps)
            put("car", prefs.raceCar)
            put("shared", prefs.raceShare)
            put("reaction", RaceLaunch.takeReaction())
        })
        flush(prefs, q)
        beat(force = true)
    }

    private fun flush(prefs: Prefs, q: JSONArray) {
        val api = Api(prefs)
        val retry = JSONArray()
        // Building a RaceStore runs its init, which calls attach() again; that call returns early.
        val store = RaceStore(app!!)
        for (i in 0 until q.length()) {
            val o = q.getJSONObject(i)
            // Laps whose track is no longer stored locally are dropped, not retried.
            val track = store.all().firstOrNull { it.id == o.getString("track") } ?: continue
            try {
                val rev = ensureTrack(api, track)
                api.postRaceLap(track.id, rev, o.optString("car"), o.getString("src"),
                    o.getLong("total"),
                    o.optJSONArray("sectors")?.let { a -> LongArray(a.length()) { a.getLong(it) } },
                    o.optBoolean("shared"),
                    if (o.has("reaction")) o.getLong("reaction") else null)
            } catch (e: ApiException) {
                // A 409 only refreshes downloaded tracks. The lap itself is not requeued, and
                // neither are other 4xx errors.
                if (e.code == 409 && !track.mine) refreshInstalled(api, store, track)
                if (e.code >= 500 || e.code == 429) retry.put(o)   // transitório: tenta depois
            } catch (e: IOException) {
                retry.put(o)                       // sem rede: segura pra reenviar depois
            }
        }
        // limita a fila pra não crescer pra sempre se o servidor nunca voltar
        while (retry.length() > MAX_PENDING) retry.remove(0)
        sp().edit().putString("pending", retry.toString()).apply()
    }

    /** A pista da comunidade mudou no servidor (409): baixa a versão nova, limpa a revisão em
     *  cache e, se for a pista em uso, recarrega no Race. */
    private fun refreshInstalled(api: Api, store: RaceStore, old: RaceTrack) {
        val track = runCatching { api.raceTrack(old.id) }.getOrNull() ?: return
        sp().edit().remove("rev_" + old.id).remove("revat_" + old.id).apply()
        store.put(track.toRaceTrack())
        if (Race.current()?.id == old.id) Race.setTrack(store.active())
    }

    fun beat(force: Boolean = false) {
        val ctx = app ?: return
        val now = System.currentTimeMillis()
        // force skips the 30 s throttle, but still resets lastBeat.
        if (!force && now - lastBeat < BEAT_MS) return   // throttle: no máx. 1 ping/30s
        lastBeat = now
        Thread {
            runCatching {
                val prefs = Prefs(ctx)
                val track = Race.current() ?: return@runCatching
                // Presence is sent only when sharing is on and the user is logged in.
                if (!prefs.raceShare || prefs.token == null) return@runCatching
                val api = Api(prefs)
                ensureTrack(api, track)
                val snap = Race.snapshot()
                val lap = snap["race_lap"]?.toInt()
                api.racePresence(track.id, true, prefs.raceCar, prefs.raceGps,
                    Race.best()?.let { (it * 1000).toLong() }, lap,
                    if (snap.containsKey("race_time")) "volta ${lap ?: 1}" else "aquecendo")
            }
        }.start()
    }

    /** Tira a presença do app desta pista no ranking. */
    fun hide(trackId: String) {
        val ctx = app ?: return
        Thread { runCatching { Api(Prefs(ctx)).racePresence(trackId, false, "", "phone", null, null, "") } }.start()
    }
}
