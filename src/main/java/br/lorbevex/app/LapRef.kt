package br.lorbevex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Volta de referência: tempo decorrido por distância acumulada.
 */
class LapRef(
    val totalMs: Long,
    /** Distância acumulada de cada amostra. Eixo monótono. */
    val d: DoubleArray,
    /** Tempo decorrido em cada amostra (mesmo tamanho de d). */
    val t: LongArray,
    /** Âncoras (divisórias) em metros de volta. */
    val anchors: DoubleArray,
    /**
     * Traçado da volta, achatado como [lat0, lng0, lat1, lng1, ...]. Vazio quando não há traçado.
     */
    val path: DoubleArray = DoubleArray(0)
) {

    /**
     * Tempo em que a volta de referência estava na distância [dist]. Interpola entre amostras vizinhas.
     * A distância pode passar um pouco da última amostra (até END_SLACK_M); além disso devolve null.
     */
    fun timeAt(dist: Double): Long? {
        // With fewer than two samples there is no segment to interpolate on.
        if (d.size < 2) return null
        // Any distance at or before the start maps to 0, not to t[0].
        if (dist <= 0) return 0
        if (dist > d.last() + END_SLACK_M) return null
        for (i in 1 until d.size) {
            if (d[i] >= dist) {
                val span = d[i] - d[i - 1]
                // A zero-length segment takes the later sample's time, and coerceIn keeps f within
                // the segment.
                val f = if (span <= 0) 1.0 else ((dist - d[i - 1]) / span).coerceIn(0.0, 1.0)
                // Example: d=[0,100], t=[0,20000] and dist=25 give f=0.25 and a time of 5000 ms.
                return t[i - 1] + (f * (t[i] - t[i - 1])).toLong()
            }
        }
        // This is reached only for a distance past the last sample but within the slack. It
        // returns the last time and does not extrapolate.
        return t.last()
    }

    /** JSON da metadata: geometria, total, distâncias, tempos, âncoras e traçado. */
    fun toJson(geometry: String): JSONObject = JSONObject()
        .put("g", geometry)
        .put("tot", totalMs)
        .put("d", JSONArray(d.map { round1(it) }))
        .put("t", JSONArray(t.toList()))
        .put("a", JSONArray(anchors.map { round1(it) }))
        .put("p", JSONArray(path.map { round6(it) }))

    companion object {
        /** Folga, em metros, além da última amostra. */
        private const val END_SLACK_M = 40.0

        // A missing "tot", "d", "t" or "a" makes this throw JSONException. "g" is written but
        // never read back.
        fun fromJson(o: JSONObject): LapRef {
            val d = o.getJSONArray("d")
            val t = o.getJSONArray("t")
            val a = o.getJSONArray("a")
            return LapRef(
                o.getLong("tot"),
                DoubleArray(d.length()) { i -> d.getDouble(i) },
                LongArray(t.length()) { i -> t.getLong(i) },
                DoubleArray(a.length()) { i -> a.getDouble(i) },
                // "p" é opcional: sem ele, a volta fica sem o traçado.
                o.optJSONArray("p")?.let { p -> DoubleArray(p.length()) { i -> p.getDouble(i) } }
                    ?: DoubleArray(0)
            )
        }

        // Keeps one decimal: 12.345 becomes 12.3.
        private fun round1(v: Double): Double = Math.round(v * 10) / 10.0

        private fun round6(v: Double): Double = Math.round(v * 1_000_000) / 1_000_000.0
    }
}
