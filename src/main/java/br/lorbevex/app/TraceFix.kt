package br.lorbevex.app

/** Fix GNSS recebido do trace. */
data class TraceFix(
    val utcMs: Long,
    val lat: Double,
    val lon: Double,
    val altM: Double,
    val speedKmh: Double,
    val courseDeg: Double,
    val fix: Int,
    val sats: Int,
    val hdop: Double,
    val ppsAgeMs: Int,
) {
    /** válido = fix >= 2 */
    val valid: Boolean get() = fix >= 2
}
