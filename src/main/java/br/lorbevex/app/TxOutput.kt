package br.lorbevex.app

/** Saída do TX, com o rótulo vindo dos recursos. */
enum class TxOutput(private val labelRes: Int) {
    DASHBOARD(R.string.common_dashboard),
    VIDEO(R.string.common_video),
    DATA(R.string.tx_preset_so_os_dados);

    /**
     * Resolved from resources on every read instead of stored once.
     */
    val label get() = Str.of(labelRes)
}
