package br.lorbevex.app

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Relações de câmbio, diferencial e pneus do veículo.
 *
 * A marcha é estimada pelo rpm por km/h: relação da marcha × âncora, onde a
 * âncora é a teórica (diferencial e pneu da ECU) ou, sem ela, a aprendida em uso.
 */
class GearSpec(
    val ratios: List<Double> = emptyList(),
    val finalDrive: Double? = null,
    /** Pneu de fábrica (o da TABELA da ECU) — geometria. */
    val original: Tire? = null,
    /** Pneu MONTADO hoje — geometria. */
    val current: Tire? = null,
    val vehicleId: String = "",
) {
    /**
     * Assigned after construction by GearSpecStore; only used when there is no theoretical anchor,
     * because anchor prefers theoretical.
     */
    @Volatile var learned: Double? = null   // âncora do aprender-em-uso

    /**
     * Fewer than two ratios cannot be told apart by rpm per km/h, so such a spec is not usable for
     * gear estimation.
     */
    val usable: Boolean get() = ratios.size >= 2

    /** Foi preenchido alguma coisa? */
    val isEmpty: Boolean
        get() = ratios.isEmpty() && finalDrive == null &&
            original == null && current == null

    /** Pneu da tabela da ECU: o original, ou o montado se não houver original. */
    val ecuTire: Tire? get() = original ?: current

    /** rpm/km/h teórico: final × 1000 ÷ (circunferência do pneu da ECU × 60). */
    val theoretical: Double?
        get() = finalDrive?.let { fd ->
            ecuTire?.let { t -> fd * 1000.0 / (t.circumferenceM * 60.0) }
        }

    /** Âncora em uso: a teórica ou, sem ela, a aprendida. */
    val anchor: Double?
        get() = theoretical ?: learned

    /** rpm/km/h previsto na marcha [gear] (a partir de 1). null = sem âncora ainda. */
    fun rpmPerKmh(gear: Int): Double? = anchor?.let { a -> ratios[gear - 1] * a }

    /** Razão circunferência montado ÷ original; null sem os dois pneus. */
    val speedFactor: Double?
        get() {
            val o = original ?: return null
            val c = current ?: return null
            // Example: 2.00 m mounted over 1.90 m original gives about 1.053.
            return c.circumferenceM / o.circumferenceM
        }

    /** "4.111, 2.28, ..." */
    val ratiosText: String
        get() = ratios.joinToString(", ") { trim(it) }

    /**
     * Absent or empty fields are omitted, and vehicleId and learned are never written.
     * GearSpecStore compares these strings to detect a spec change, so those two never count as a
     * change.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        if (ratios.isNotEmpty()) put("ratios", JSONArray(ratios))
        finalDrive?.let { put("final_drive", it) }
        original?.let { put("tire_original", it.toJson()) }
        current?.let { put("tire_current", it.toJson()) }
    }

    companion object {
        /** 3.12 mas 4.111 (sem zero final) */
        fun trim(v: Double): String =
            String.format(Locale.US, "%.3f", v).trimEnd('0').trimEnd('.')

        /** Relação entre 0,3 e 8 (aceita vírgula decimal). */
        fun parseRatio(text: String): Double? =
            text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it in 0.3..8.0 }

        /** Erro legível se o passo não for um perfil válido (≥2 marchas, e cada
         *  marcha menor que a anterior em pelo menos 2%).
         */
        fun ratiosError(list: List<Double>): String? {
            if (list.size < 2) return Str.of(R.string.gear_spec_informe_pelo_menos_2_marchas)
            for (i in 1 until list.size) {
                // Each gear must be at least 2% shorter than the one before. For example, 4.111
                // then 2.28 gives 1.80 and passes, while 4.111 then 4.05 gives 1.015 and fails.
                // Messages use 1-based gears (i + 1 and i).
                if (list[i - 1] / list[i] < 1.02) return Str.of(R.string.gear_spec_a_a_marcha_precisa_ter, i + 1, i)
            }
            return null
        }

        /**
         * Final drive is accepted from 1.5 to 7.0, inclusive, with a comma or a dot as decimal.
         */
        fun parseFinal(text: String): Double? =
            text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it in 1.5..7.0 }

        /**
         * A malformed value, such as a non-numeric ratio, yields null instead of throwing. Ranges
         * and ordering are not checked here.
         */
        fun fromJson(o: JSONObject, vehicleId: String = ""): GearSpec? = runCatching {
            val arr = o.optJSONArray("ratios")
            val r = arr?.let { a -> List(a.length()) { a.getDouble(it) } } ?: emptyList()
            // getDouble em chave AUSENTE lança — por isso o has() antes.
            val fd = if (o.has("final_drive")) o.getDouble("final_drive") else null
            GearSpec(r, fd,
                Tire.fromJson(o.optJSONObject("tire_original")),
                Tire.fromJson(o.optJSONObject("tire_current")),
                vehicleId)
        }.getOrNull()
    }
}
