package br.lorbevex.app

/** A signal config installed on this device: the signal list + the bitrate the
 *  transceiver is set to. */
class CanDefinition(val signals: List<CanSignal>, val bitrate: Int = 500_000) {
    /** Extended-ID requirement: true → need extended IDs, false → need standard,
     *  null → mixed. */
    val extended: Boolean?
        get() = when {
            // This gives the same result all() would give for an empty list.
            signals.isEmpty() -> true // no signals
            signals.all { it.extended } -> true
            // A mix of extended and standard ids yields null.
            signals.any { it.extended } -> null
            else -> false
        }
}
