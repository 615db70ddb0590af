package br.lorbevex.app

import android.location.Location

/**
 * Shared between the stream and the UI. Each field is volatile on its own, so a reader can see one
 * field already updated and another not yet.
 */
object StreamState {
    @Volatile var running: Boolean = false
    @Volatile var status: String = ""
    @Volatile var phase: StreamPhase = StreamPhase.CONNECTING
    @Volatile var sent: Long = 0
    @Volatile var queued: Int = 0
    @Volatile var lastLine: String = ""
    /**
     * History is recorded only when a new map is assigned.
     */
    @Volatile var live: Map<String, Double> = emptyMap()
        set(v) { field = v; ReadingHistory.add(v) }
    /** Instante dos dados mais recentes em [live] — 0 = nunca vieram. */
    @Volatile var liveAt: Long = 0L
    @Volatile var error: String? = null
    @Volatile var supported: Set<Int> = emptySet()
    @Volatile var wanted: Set<Int> = emptySet()

    /** Leituras adicionais, fora do mapa [live]; também vão para o histórico. */
    @Volatile var extra: Map<String, Double> = emptyMap()
        set(v) { field = v; ReadingHistory.add(v) }
    /** Instante dos dados de [extra], como [liveAt]. */
    @Volatile var extraAt: Long = 0L
    @Volatile var gps: Location? = null
    @Volatile var trace: TraceLinkState? = null
    @Volatile var hz: Double = 0.0
    @Volatile var paused: Boolean = false
}
