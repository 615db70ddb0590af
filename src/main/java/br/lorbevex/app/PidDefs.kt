package br.lorbevex.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

// Definições de PID definidas por você, por veículo. Guarda em cache local
// (SharedPreferences), aplica e expõe quais PIDs são crus.
object PidDefs {
    /**
     * Stays null until attach() runs; before that, use() loads nothing and refresh() skips the
     * cache write.
     */
    private var sp: SharedPreferences? = null
    @Volatile var vehicleId = ""
        private set
    @Volatile var defs: List<PidDef> = emptyList()
        private set
    @Volatile var rawPids: Set<Int> = emptySet()    // PIDs crus da lista "raw"
        private set
    @Volatile var owner = false
        private set

    @Synchronized fun attach(context: Context) {
        if (sp == null) sp = context.applicationContext.getSharedPreferences("pid_defs", Context.MODE_PRIVATE)
    }
    @Synchronized fun use(vehicle: String) {
        // Switching to the same vehicle keeps the current state, so repeated use() calls cost
        // nothing.
        if (vehicle == vehicleId) return
        vehicleId = vehicle
        val o = sp?.getString(vehicle, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        apply(o)
    }
    fun refresh(api: Api, vehicle: String) {
        use(vehicle)
        // On a failed or null fetch the cached definitions stay in effect.
        val o = runCatching { api.pidDefs(vehicle) }.getOrNull() ?: return
        sp?.edit()?.putString(vehicle, o.toString())?.apply()
        // refresh is not synchronized, so use() may switch vehicles during the request. The
        // response is cached either way but applied only to the vehicle still current, checked
        // and applied under use()'s lock.
        synchronized(this) { if (vehicle == vehicleId) apply(o) }
    }
    private fun apply(o: JSONObject?) {
        val arr = o?.optJSONArray("defs")
        val raw = o?.optJSONArray("raw")
        // A malformed definition is dropped on its own; the others are kept.
        defs = arr?.let { a -> (0 until a.length()).mapNotNull { i -> runCatching { PidDef.parse(a.getJSONObject(i)) }.getOrNull() } } ?: emptyList()
        // "pid" is hex: "0C" gives 12. Entries whose value is not hex are skipped.
        rawPids = raw?.let { a -> (0 until a.length()).mapNotNull { i -> a.getJSONObject(i).optString("pid").toIntOrNull(16) }.toSet() } ?: emptySet()
        owner = o?.optString("role") == "owner"
    }

    // Decodifica os valores crus do carro pelas definições. Devolve key -> valor.
    fun decode(values: Map<String, Double>): Map<String, Double> {
        // Read the volatile once so the whole loop sees one list.
        val defs = PidDefs.defs
        if (defs.isEmpty()) return emptyMap()
        val raw = RawPid.assemble(values)
        if (raw.isEmpty()) return emptyMap()
        val out = HashMap<String, Double>()
        for (d in defs) {
            // A definition is skipped if its PID has no raw value or it decodes to NaN or
            // infinity. A later definition with the same outKey overwrites an earlier one.
            val v = raw[d.pid]?.let { d.decode(it) }?.takeIf { it.isFinite() } ?: continue
            out[d.outKey] = v
        }
        return out
    }

    fun defsOf(pid: Int): List<PidDef> = defs.filter { it.pid == pid }

    // Fonte do overlay para uma key: definição própria ou PID cru conhecido.
    fun source(key: String): OverlaySource? {
        defs.firstOrNull { it.outKey == key }?.let { d ->
            return OverlaySource(key, d.label, d.unit ?: "", Str.of(R.string.pid_defs_dados_definidos_por_voce),
                null, null, if (d.factor % 1.0 == 0.0) 0 else 2)
        }
        val pid = RawPid.pidOf(key) ?: return null
        return OverlaySource(key, Str.of(R.string.pid_defs_pid_cru_sem_significado, "%02X".format(pid)), "",
            Str.of(R.string.common_dados_do_carro_pids), null, null, 0)
    }
    fun sources(): List<OverlaySource> = defs.mapNotNull { source(it.outKey) }
}
