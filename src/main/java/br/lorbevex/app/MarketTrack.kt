/*
 * Describes one track listing with location, owner, visibility and usage figures, and can turn
 * itself into a RaceTrack.
 */
package br.lorbevex.app

class MarketTrack(
    val id: String, val name: String, val circuit: Boolean,
    val city: String?, val state: String?, val description: String?,
    val radius: Int, val rev: Int, val visibility: String,
    val mine: Boolean, val start: GeoPoint, val end: GeoPoint?,
    val inviteCode: String?, val owner: String, val laps: Long, val km: Double?,
    val sectors: Int = 3,
    val sectorPts: List<GeoPoint> = emptyList(),
) {
    /**
     * Joins only the non-null parts, so with both null it yields an empty string.
     */
    val place: String get() = listOfNotNull(city, state).joinToString(", ")
    fun toRaceTrack() = RaceTrack(id, name, circuit, start, end, radius, mine, city, state, sectors, sectorPts)
}
