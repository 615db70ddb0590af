package br.lorbevex.app

/**
 * Um equipamento Trace, como o portal o entrega.
 *
 * `status`: "free" — pronto para atrelar; "mine" — ligado à conta;
 * "other_account" — preso a outra conta.
 */
data class Device(
    val serial: String,
    val kind: String,
    val status: String,
    val linkedAt: Long?,
) {
    /**
     * Exact match only: "free", "other_account" and any other value give false.
     */
    val isMine: Boolean get() = status == "mine"
    val kindLabel: String get() = DeviceSerial.kindLabel(kind)
}
