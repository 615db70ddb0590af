package br.lorbevex.app

/**
 * Link de trace via Wi-Fi. Ainda sem transporte: com host informado fica
 * UNAVAILABLE, sem host fica OFF, e [send] não envia nada.
 */
class WifiTraceLink(private val host: String?) : BaseTraceLink() {
    override fun start() {
        state = if (host.isNullOrBlank()) TraceLinkState.OFF else TraceLinkState.UNAVAILABLE
    }

    /**
     * Payloads are dropped in every state; nothing is queued.
     */
    override fun send(cmd: Int, payload: ByteArray) = Unit

    override fun stop() { state = TraceLinkState.OFF }
}
