package br.lorbevex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

/**
 * Cache síncrono, por veículo, do spec de marcha (com a âncora aprendida) e da
 * configuração do SMART SHIFT (seção `shift` da ficha), persistido em
 * SharedPreferences.
 */
object GearSpecStore {
    /**
     * Spec, anchor and shift for the same vehicle live under separate keys, so each can be removed
     * on its own.
     */
    private const val KEY_V = "v_"
    private const val KEY_A = "a_"
    private const val KEY_S = "s_"

    private var sp: SharedPreferences? = null
    private var app: Context? = null

    private val specs = HashMap<String, GearSpec?>()
    private val shifts = HashMap<String, ShiftCfg>()

    @Synchronized
    fun attach(context: Context) {
        app = context.applicationContext
        // attach may run more than once; app is refreshed, but prefs are opened only the first
        // time.
        if (sp == null) {
            sp = context.applicationContext
                .getSharedPreferences("gear_spec", Context.MODE_PRIVATE)
        }
    }

    fun activeVehicle(): String? = app?.let { Prefs(it).vehicleId }?.ifEmpty { null }

    /** Spec do veículo, da memória ou das preferências; o resultado (mesmo null)
     *  fica em memória. */
    @Synchronized
    fun get(vehicleId: String): GearSpec? {
        if (vehicleId.isEmpty()) return null
        // containsKey is used so that a cached null, meaning no spec, also skips re-reading prefs.
        if (specs.containsKey(vehicleId)) return specs[vehicleId]
        val parsed = sp?.getString(KEY_V + vehicleId, null)?.let { s ->
            runCatching { GearSpec.fromJson(JSONObject(s), vehicleId) }.getOrNull()
        }
        // The anchor is stored apart from the spec JSON, as a Float. The default 0 or any
        // non-positive value becomes null.
        parsed?.learned = sp?.getFloat(KEY_A + vehicleId, 0f)
            ?.toDouble()?.takeIf { it > 0 }
        specs[vehicleId] = parsed
        return parsed
    }

    /** Configuração do smart shift do veículo; padrão se não houver ou for inválida. */
    @Synchronized
    fun shift(vehicleId: String): ShiftCfg {
        if (vehicleId.isEmpty()) return ShiftCfg()
        return shifts.getOrPut(vehicleId) {
            sp?.getString(KEY_S + vehicleId, null)
                ?.let { s -> runCatching { ShiftCfg.fromJson(JSONObject(s)) }.getOrNull() }
                ?: ShiftCfg()
        }
    }

    /** Carregamento da ficha: guarda spec, âncora e shift do veículo. A âncora
     *  da ficha vence; sem ela, a aprendida localmente só é mantida se o spec
     *  não mudou. */
    @Synchronized
    @Throws(JSONException::class)
    fun remember(v: Vehicle) {
        val old = get(v.id)
        val fresh = v.drivetrain?.let { GearSpec.fromJson(it, v.id) }
            ?.takeIf { !it.isEmpty }
        // Both null counts as unchanged.
        val unchanged = old?.toJson()?.toString() == fresh?.toJson()?.toString()
        // A positive anchor from the vehicle record always wins over the local one.
        fresh?.learned = v.gearAnchor?.takeIf { it > 0 }
            // sem âncora na ficha: a local só vale para o mesmo spec
            ?: if (unchanged) old?.learned else null
        specs[v.id] = fresh
        val cfg = v.shift?.let { runCatching { ShiftCfg.fromJson(it) }.getOrNull() } ?: ShiftCfg()
        shifts[v.id] = cfg
        sp?.edit()?.let { e ->
            if (fresh == null) e.remove(KEY_V + v.id) else e.putString(KEY_V + v.id, fresh.toJson().toString())
            val l = fresh?.learned; if (l == null) e.remove(KEY_A + v.id) else e.putFloat(KEY_A + v.id, l.toFloat())
            // An invalid shift section is stored as defaults. Only a missing section clears the
            // key.
            if (v.shift == null) e.remove(KEY_S + v.id)
            else e.putString(KEY_S + v.id, cfg.toJson().toString())
            e.apply()
        }
        // spec mudou: o estado do GearShift não vale mais
        if (!unchanged) GearShift.reset()
    }

    /** Âncora aprendida: grava localmente e envia ao servidor em segundo plano. */
    fun saveLearned(vehicleId: String, anchor: Double) {
        if (vehicleId.isEmpty()) return
        // Only prefs change here; the cached spec's learned field is not touched.
        synchronized(this) {
            sp?.edit()?.putFloat(KEY_A + vehicleId, anchor.toFloat())?.apply()
        }
        val ctx = app ?: return
        // The upload runs off the caller's thread, and any failure is swallowed.
        Thread {
            runCatching { Api(Prefs(ctx)).putGearAnchor(vehicleId, anchor) }
        }.start()
    }
}
