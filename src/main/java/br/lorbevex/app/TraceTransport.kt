package br.lorbevex.app

/**
 * Meio de conexão com o box trace.
 */
enum class TraceTransport(val key: String, private val labelRes: Int) {
    /**
     * of() matches keys exactly, so an unknown or renamed key yields BLE.
     */
    BLE("ble", R.string.fixed_bluetooth_ble),
    WIFI("wifi", R.string.fixed_wi_fi);

    val label: String get() = Str.of(labelRes)

    companion object {
        /** Transporte pela chave; cai para BLE se não houver/for inválido. */
        fun of(key: String?) = values().firstOrNull { it.key == key } ?: BLE
    }
}
