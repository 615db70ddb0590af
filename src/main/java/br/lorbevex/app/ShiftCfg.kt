package br.lorbevex.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Configuração de troca de marcha. `limits` dá um limite de rpm por marcha; launch_rpm é o
 * corte de partida. Ao ler, valores fora de 500..20000 são descartados.
 */
class ShiftCfg(
    val limits: List<Int> = emptyList(),
    val launchRpm: Int = 0,
    val beep: Boolean = true,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("limits", JSONArray(limits))
        .put("launch_rpm", launchRpm)
        .put("beep", beep)

    companion object {
        fun fromJson(o: JSONObject): ShiftCfg {
            val a = o.optJSONArray("limits")
            // Out-of-range entries are dropped, not clamped, so later limits shift position: [300,
            // 6500] becomes [6500].
            val limits = if (a == null) emptyList() else (0 until a.length()).map { a.optInt(it) }
                .filter { it in 500..20000 }
            // An out-of-range launch value falls back to 0.
            val launch = o.optInt("launch_rpm", 0).let { if (it in 500..20000) it else 0 }
            return ShiftCfg(limits, launch, o.optBoolean("beep", true))
        }
    }
}
