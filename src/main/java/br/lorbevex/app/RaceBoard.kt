/*
 * Values for the race panel: lap, times in seconds, and seconds per sector with null for sectors
 * not yet known. current is the open sector index, or -1 when no sector is open.
 */
package br.lorbevex.app

class RaceBoard(
    val circuit: Boolean,
    val lap: Int,
    val timeS: Double?,
    val totalS: Double?,
    val lastS: Double?,
    val bestS: Double?,
    val sectors: List<Double?>,
    val current: Int,
    val reactionS: Double? = null,
) {
    companion object {
        // Exemplo: circuito na 3ª volta aos 47,31 s.
        val demo = RaceBoard(
            circuit = true, lap = 3, timeS = 47.31, totalS = 192.62, lastS = 62.10, bestS = 61.38,
            sectors = listOf(17.03, 30.28, null), current = 1,
        )
    }
}
