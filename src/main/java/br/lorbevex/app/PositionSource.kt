package br.lorbevex.app

/**
 * De onde o app toma a posição no registro.
 *
 *  - PHONE: o GPS interno do próprio aparelho.
 *  - TRACE: o GPS externo do OBD Log Trace.
 *
 * Uma chave desconhecida cai em PHONE.
 */
enum class PositionSource(val key: String, private val labelRes: Int) {
    PHONE("phone", R.string.trace_gps_interno_smartphone),
    TRACE("trace", R.string.trace_gps_externo_obd_log_trace);

    val label: String get() = Str.of(labelRes)

    companion object {
        // A null or unknown stored key gives PHONE, so lookup never fails.
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: PHONE
    }
}
