package br.lorbevex.app

/**
 * Um sinal tirado de um frame da CAN. *key* vai sem o prefixo `can_`, que o pidKey acrescenta.
 */
class CanSignal(
    val key: String,
    val label: String,
    val canId: Int,
    val extended: Boolean,
    val startBit: Int,
    val length: Int,
    val intel: Boolean,
    val signed: Boolean,
    val factor: Double,
    val offset: Double,
    val unit: String?,
    val min: Double?,
    val max: Double?,
    val mux: CanMux?,   // null quando o sinal nao depende de multiplexador
) {
    /**
     * For example, key "rpm" gives "can_rpm".
     */
    val pidKey: String get() = "can_$key"
}
