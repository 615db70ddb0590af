package br.lorbevex.app

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONException
import org.json.JSONObject

/** Ponto geográfico, com o rumo do carro naquele ponto (0..359) opcional. */
class GeoPoint(val lat: Double, val lon: Double, val bearing: Int? = null) {

    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject().put("lat", lat).put("lon", lon).also { j ->
            bearing?.let { j.put("b", it) }
        }

    /** Desloca [m] metros em [headingDeg] (0=norte). */
    fun offset(headingDeg: Double, m: Double): GeoPoint {
        val rad = Math.toRadians(headingDeg)
        // Flat approximation: 110540 m per degree of latitude and 111320·cos(lat) m per degree of
        // longitude. For example, 100 m north adds about 0.000905°.
        val dLat = m * cos(rad) / 110540.0
        val dLon = m * sin(rad) / (111320.0 * cos(Math.toRadians(lat)))
        return GeoPoint(lat + dLat, lon + dLon)
    }

    /** Extremos de uma linha perpendicular ao rumo (bearing ±90°), a [half]
     *  metros de cada lado. null sem rumo. */
    fun lineEnds(half: Double): Pair<GeoPoint, GeoPoint>? {
        val b = bearing ?: return null
        // Headings past 360 or below 0 need no wrapping, since sin and cos are periodic.
        return offset(b + 90.0, half) to offset(b - 90.0, half)
    }

    fun distanceTo(o: GeoPoint): Double {
        // haversine; 1.2742E7 = diâmetro da Terra em metros
        val lat1 = Math.toRadians(lat)
        val lat2 = Math.toRadians(o.lat)
        val dLon = Math.toRadians(o.lon - lon)
        val sLat = sin((lat2 - lat1) / 2)
        val sLon = sin(dLon / 2)
        val a = sLat * sLat + cos(lat1) * cos(lat2) * (sLon * sLon)
        // asin(√a) × diameter equals 2R·asin(√a).
        return asin(sqrt(a)) * 1.2742E7
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject?): GeoPoint? =
            o?.let {
                GeoPoint(
                    it.getDouble("lat"), it.getDouble("lon"),
                    if (it.isNull("b")) null else Math.floorMod(it.getInt("b"), 360),
                )
            }

        /** Parse de coordenadas "lat, lon" (aceita vírgula decimal).
         *  null se não for um par válido. */
        fun parse(text: String): GeoPoint? {
            // A comma directly followed by digits is read as a decimal, so "-23,55, -46,63" gives
            // (-23.55, -46.63), while "10,20" is a single number and is rejected.
            val nums = Regex("-?\\d+(?:[.,]\\d+)?").findAll(text)
                .map { it.value.replace(',', '.').toDouble() }.toList()
            return if (nums.size == 2 && nums[0] in -90.0..90.0 && nums[1] in -180.0..180.0)
                GeoPoint(nums[0], nums[1]) else null
        }
    }
}
