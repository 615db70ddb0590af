package br.lorbevex.app

import android.content.Context

/**
 * Transporte do box trace: GNSS, IMU, status e comandos.
 *
 * Implementado por [BleTraceLink] (GATT 0x0BD1xxxx) e [WifiTraceLink] (SoftAP).
 */
interface TraceLink {
    val state: TraceLinkState

    val lastFix: TraceFix?
    /** Momento em que o último fix chegou. */
    val lastFixAt: Long

    val lastStatus: TraceStatus?

    var onImu: ((List<TraceImuSample>) -> Unit)?

    fun start()
    fun stop()
    /** Envia um comando opcode+payload ao trace. */
    fun send(cmd: Int, payload: ByteArray = ByteArray(0))

    companion object {
        /** Idade máxima de um fix considerado recente. */
        const val FRESH_MS = 1_500L

        // Only the argument for the chosen transport is passed on: address for BLE, host for
        // Wi-Fi. The other may be null.
        fun create(
            context: Context,
            transport: TraceTransport,
            address: String?,
            host: String?
        ): TraceLink = when (transport) {
            TraceTransport.BLE -> BleTraceLink(context, address)
            TraceTransport.WIFI -> WifiTraceLink(host)
        }
    }
}
