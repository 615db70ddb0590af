/*
 * Holds a race track's layout and settings and converts it to and from JSON. toJson writes every
 * set field, while toApiJson leaves out id, mine, city and state and sends sector points only when
 * their count is exactly sectors minus one. fromJson rebuilds a track: it makes a random id and a
 * default name when these are absent, clamps radius to 5..200, and falls back to 3 for any sector
 * count other than 0, 2, 3 or 4.
 */
package br.lorbevex.app

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** A reusable race track. [start] is the start gate; [end] closes a point-to-point stage;
 *  [circuit] marks a lap track. */
class RaceTrack(
  val id: String = UUID.randomUUID().toString(),
  var name: String,
  var circuit: Boolean,
  var start: GeoPoint,
  var end: GeoPoint? = null,
  /** Detection radius; default 30. */
  var radius: Int = 30,
  /** Created by this user. */
  var mine: Boolean = true,
  /** Location of the track. */
  var city: String? = null,
  var state: String? = null,
  /** Timing zones (0, 2, 3 or 4); [sectorPts] has [sectors] - 1 intermediate lines. */
  var sectors: Int = 3,
  var sectorPts: List<GeoPoint> = emptyList()
) {
  private fun ptsJson(): JSONArray = JSONArray(sectorPts.map { it.toJson() })

  fun toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name).put("circuit", circuit)
    .put("start", start.toJson()).put("radius", radius).put("mine", mine)
    .apply {
      if (end != null) put("end", end!!.toJson())
      if (city != null) put("city", city)
      if (state != null) put("state", state)
      put("sectors", sectors)
      if (sectorPts.isNotEmpty()) put("sector_points", ptsJson())
    }

  fun toApiJson(): JSONObject = JSONObject()
    .put("name", name).put("circuit", circuit).put("start", start.toJson())
    .put("radius", radius).put("sectors", sectors).apply {
      if (end != null) put("end", end!!.toJson())
      // Example: with sectors 3, the points go out only if there are exactly two. With sectors 0
      // the count would have to be -1, so no points are ever sent.
      if (sectorPts.size == sectors - 1) put("sector_points", ptsJson())
    }

  companion object {
    /**
     * Throws when start is absent or GeoPoint.fromJson yields null for it. Sector point entries
     * that yield null are dropped.
     */
    fun fromJson(o: JSONObject): RaceTrack = RaceTrack(
      id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
      name = o.optString("name").ifEmpty { Str.of(R.string.race_pista) },
      circuit = o.optBoolean("circuit", false),
      start = GeoPoint.fromJson(o.getJSONObject("start"))!!,
      end = GeoPoint.fromJson(o.optJSONObject("end")),
      radius = o.optInt("radius", 30).coerceIn(5, 200),
      mine = o.optBoolean("mine", true),
      city = o.optString("city").ifEmpty { null },
      state = o.optString("state").takeIf { it.isNotEmpty() },
      sectors = o.optInt("sectors", 3).let { if (it in intArrayOf(0, 2, 3, 4)) it else 3 },
      sectorPts = o.optJSONArray("sector_points")?.let { arr ->
        (0 until arr.length()).mapNotNull { GeoPoint.fromJson(arr.optJSONObject(it)) }
      } ?: emptyList()
    )
  }
}
