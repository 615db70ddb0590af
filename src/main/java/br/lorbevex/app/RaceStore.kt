/*
 * Stores race tracks as a JSON array in private shared preferences, together with the selected
 * track id and several on/off flags. Every read parses the whole array again, and put and delete
 * rewrite it whole. Constructing a store calls attach on RaceSync, RaceRef and RaceVoice, then
 * copies the saved launch flags into RaceLaunch.
 */
package br.lorbevex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** Repositório local de pistas. */
class RaceStore(context: Context) {

    private val sp = context.getSharedPreferences("race_tracks", Context.MODE_PRIVATE)

    /**
     * Runs on every construction. RaceSync.attach returns early after its first call, so the extra
     * stores that RaceSync.flush builds don't register the lap listener again.
     */
    init {
        RaceSync.attach(context)   // envia voltas pro ranking assim que o Race cronometra
        RaceRef.attach(context)
        RaceVoice.attach(context)
        RaceLaunch.enabled = sp.getBoolean(KEY_GUIDED, false)
        RaceLaunch.proximity = sp.getBoolean(KEY_NEAR, false)
    }

    fun all(): List<RaceTrack> {
        val raw = sp.getString("tracks", null) ?: return emptyList()
        // Unreadable stored text gives an empty list instead of throwing, and any entry that fails
        // to parse is skipped on its own.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            runCatching { RaceTrack.fromJson(arr.getJSONObject(it)) }.getOrNull()
        }
    }

    fun put(track: RaceTrack) {
        val list = all().toMutableList()
        val i = list.indexOfFirst { it.id == track.id }
        // An existing id is replaced in place so list order is kept; a new id is appended.
        if (i >= 0) list[i] = track else list += track
        save(list)
    }

    fun delete(id: String) {
        save(all().filterNot { it.id == id })
        // Clearing the selection makes selected() and active() return null.
        if (selectedId == id) selectedId = ""
    }

    var selectedId: String
        get() = sp.getString("selected", "").orEmpty()
        set(v) = sp.edit().putString("selected", v).apply()

    fun selected(): RaceTrack? = all().firstOrNull { it.id == selectedId }

    /** Bipe de proximidade da largada; repassado ao RaceLaunch. */
    var nearBeep: Boolean
        get() = sp.getBoolean(KEY_NEAR, false)
        set(v) {
            sp.edit().putBoolean(KEY_NEAR, v).apply()
            RaceLaunch.proximity = v
        }

    /** Largada guiada; repassada ao RaceLaunch. */
    var guided: Boolean
        get() = sp.getBoolean(KEY_GUIDED, false)
        set(v) {
            sp.edit().putBoolean(KEY_GUIDED, v).apply()
            RaceLaunch.enabled = v
        }

    /** Interruptor mestre ("Ativar pista"). O padrão é OFF. */
    var enabled: Boolean
        get() = sp.getBoolean("enabled", false)
        set(v) { sp.edit().putBoolean("enabled", v).apply() }

    /** Pista selecionada, só quando ativada; desligada, devolve null. */
    fun active(): RaceTrack? = if (enabled) selected() else null

    /**
     * apply() writes to disk later, but the in-memory preferences change at once, so an all() call
     * right after sees the new list.
     */
    private fun save(list: List<RaceTrack>) {
        sp.edit().putString("tracks", JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    companion object {
        private const val KEY_NEAR = "near_beep"
        private const val KEY_GUIDED = "guided"
    }
}
