package br.lorbevex.app

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/** Rota rodoviária (snap-to-road) pelo OSRM público. Consulta em segundo plano,
 *  com cache por lista de pontos; qualquer falha ⇒ null e quem chama segue com
 *  a conexão reta. */
object RoadRoute {
    /** Endpoint público do OSRM, perfil de carro. */
    private const val BASE = "https://router.project-osrm.org/route/v1/driving/"

    private val cache = HashMap<String, List<DoubleArray>>()
    private val asking = HashSet<String>()

    /**
     * Points that round to the same 5 decimals share one cache entry.
     */
    private fun key(pts: List<GeoPoint>) =
        pts.joinToString(";") { String.format(Locale.US, "%.5f,%.5f", it.lat, it.lon) }

    /** Traçado rodoviário [lat, lon] p/ os vértices ou null (ainda carregando/
     *  falhou) ⇒ quem chama desenha a conexão reta. [done] roda na main quando
     *  um cálculo novo conclui. *Síncrono p/ quem desenha (leitura de cache); nunca bloqueia.*/
    @Synchronized fun get(pts: List<GeoPoint>, done: () -> Unit): List<DoubleArray>? {
        // Only 2 to 20 points are routed. Any other count returns null with no request.
        if (pts.size < 2 || pts.size > 20) return null
        val k = key(pts)
        // An empty entry marks a failed lookup. It returns null and is never requested again.
        cache[k]?.let { return it.ifEmpty { null } }
        // add() is false while this key is already being fetched, so each key gets one thread.
        if (!asking.add(k)) return null
        Thread {
            val route = try { fetch(pts) } catch (_: Throwable) { null }
            // This uses the same lock as get(), so asking and cache change together.
            synchronized(this) { asking.remove(k); cache[k] = route ?: emptyList() }
            if (route != null) Handler(Looper.getMainLooper()).post { done() }
        }.start()
        return null
    }

    /** Extrai o LineString (GeoJSON) de uma resposta OSRM como pares [lat, lon].
     *  code != "Ok" ⇒ vazio. */
    internal fun parse(json: String): List<DoubleArray> {
        val root = JSONObject(json)
        if (root.optString("code") != "Ok") return emptyList()
        val coords = root.getJSONArray("routes").getJSONObject(0)
            .getJSONObject("geometry").getJSONArray("coordinates")
        return (0 until coords.length()).map { i ->
            val c = coords.getJSONArray(i); doubleArrayOf(c.getDouble(1), c.getDouble(0))
        }
    }

    private fun fetch(pts: List<GeoPoint>): List<DoubleArray> {
        // OSRM takes lon,lat. Locale.US forces a dot separator so a comma locale can't break the
        // path.
        val path = pts.joinToString(";") { String.format(Locale.US, "%.6f,%.6f", it.lon, it.lat) }
        val con = URL("$BASE$path?overview=full&geometries=geojson&continue_straight=true")
            .openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 8000; con.readTimeout = 12000
            con.setRequestProperty("User-Agent", "br.lorbevex.app")
            // A non-200 reply yields an empty list, which is cached like a failure.
            if (con.responseCode != 200) return emptyList()
            val body = con.inputStream.bufferedReader().readText()
            return parse(body)
        } finally { con.disconnect() }
    }
}
