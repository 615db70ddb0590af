package br.lorbevex.app

/** Shared cached-state plumbing for TraceLink. Subclasses implement the
 *  transport half (start/stop/send); the packet callbacks here do nothing. */
abstract class BaseTraceLink : TraceLink {
    /**
     * Volatile so readers on other threads see the latest value. Only subclasses may write it.
     */
    @Volatile override var state: TraceLinkState = TraceLinkState.OFF; protected set
    @Volatile override var lastStatus: TraceStatus? = null; protected set
    @Volatile override var lastFix: TraceFix? = null; protected set
    @Volatile override var lastFixAt: Long = 0; protected set
    /**
     * The default is a no-op, so it can be called without a null check.
     */
    override var onImu: ((List<TraceImuSample>) -> Unit)? = {}

    protected fun onStatusPacket(bytes: ByteArray) {
    }

    protected fun onGnssPacket(bytes: ByteArray) {
    }

    protected fun onImuPacket(bytes: ByteArray) {
    }
}
