package br.lorbevex.app

import android.content.Context

/** Stub for a BLE-attached TraceBox. It never connects: without an address it
 *  reports OFF, otherwise UNAVAILABLE, and send writes nothing. */
class BleTraceLink(
    private val context: Context,
    private val address: String?,
) : BaseTraceLink() {

    override fun start() {
        // No transport: only the state is reported.
        state = if (address == null) TraceLinkState.OFF else TraceLinkState.UNAVAILABLE
    }

    /**
     * Always OFF, whatever the address.
     */
    override fun stop() {
        state = TraceLinkState.OFF
    }

    override fun send(cmd: Int, payload: ByteArray) {
        // Nothing is written.
    }
}
