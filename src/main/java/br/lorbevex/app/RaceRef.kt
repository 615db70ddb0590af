package br.lorbevex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Volta de referência por pista, persistida no celular.
 *
 * Cada referência guarda a geometria da pista (circuito + raio + setores +
 * lat/lon/bearing dos portais de largada, chegada e setores) e só vale
 * enquanto essa geometria não mudar.
 */
object RaceRef {

    private var sp: SharedPreferences? = null
    // trackId -> (geometria que gerou a chave, referência)
    private val mem = HashMap<String, Pair<String, LapRef>>()

    fun attach(context: Context) {
        // Only the first call binds storage, using the application context so the singleton holds
        // no Activity; until then, load returns null and save/clear touch only memory.
        if (sp == null) sp = context.applicationContext.getSharedPreferences("race_ref", Context.MODE_PRIVATE)
    }

    /** Cadeia estável de identidade geométrica da pista. */
    fun geometry(tr: RaceTrack) = buildString {
        // Any change to circuit, radius, sector count or any portal's lat, lon or bearing changes
        // this string and so invalidates the saved reference.
        append(tr.circuit).append('|').append(tr.radius).append('|').append(tr.sectors).append('|')
        append(fmt(tr.start)).append('|').append(fmt(tr.end))
        tr.sectorPts.forEach { append('|').append(fmt(it)) }
    }

    /**
     * A missing portal becomes "-", so a null point never matches a set one.
     */
    private fun fmt(p: GeoPoint?) = if (p == null) "-" else "${p.lat},${p.lon},${p.bearing}"

    @Synchronized
    fun load(tr: RaceTrack): LapRef? {
        val g = geometry(tr)
        // A cached entry decides alone: on a geometry mismatch it returns null without reading
        // disk.
        mem[tr.id]?.let { return if (it.first == g) it.second else null }
        val raw = sp?.getString("ref_${tr.id}", null) ?: return null
        // Corrupt or unparsable stored JSON yields no reference instead of throwing.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (obj.optString("g") != g) return null       // pista foi alterada: ref. não vale
        val ref = runCatching { LapRef.fromJson(obj) }.getOrNull() ?: return null
        mem[tr.id] = g to ref
        return ref
    }

    @Synchronized
    fun save(tr: RaceTrack, ref: LapRef) {
        val g = geometry(tr)
        mem[tr.id] = g to ref
        sp?.edit()?.putString("ref_${tr.id}", ref.toJson(g).toString())?.apply()
    }

    @Synchronized
    fun clear(trackId: String) {
        mem.remove(trackId)
        sp?.edit()?.remove("ref_$trackId")?.apply()
    }

    /**
     * Drops only the memory cache; stored references are read again on the next load.
     */
    @Synchronized fun forgetAll() { mem.clear() }
}
