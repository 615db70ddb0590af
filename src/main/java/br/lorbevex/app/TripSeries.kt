package br.lorbevex.app

/** Série de amostras de uma viagem (histórico ou ao vivo), com consultas por
 *  instante: posição, valor de canal, velocidade, percurso e eventos. */
class TripSeries(val tripId: String, val vehicleId: String, val live: Boolean) {
    private var cursor: Long? = null
    val samples = ArrayList<TripSample>()
    val keys = ArrayList<String>()

    val start get() = samples.firstOrNull()?.t
    val end get() = samples.lastOrNull()?.t

    private fun add(list: List<TripSample>) {
        if (list.isEmpty()) return
        samples.addAll(list)
        // Sort after appending, since a batch may fall before existing samples and indexAt's
        // binary search needs ascending t.
        if (samples.size > 1) samples.sortBy { it.t }
        // Canais na ordem de OverlaySources; chaves desconhecidas vão para o fim.
        val known = HashSet(keys)
        list.forEach { s ->
            if (s.speed != null && known.add(GPS_SPEED)) keys.add(GPS_SPEED)
            s.pids.keys.forEach { if (known.add(it)) keys.add(it) }
        }
        val order = OverlaySources.all.map { it.key }
        if (keys.size > 1)
            // sortBy is stable, so unknown keys keep their order of first appearance.
            keys.sortBy { order.indexOf(it).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    }

    /** Carga inicial das amostras (até MAX_POINTS). */
    fun load(api: Api) {
        PidDefs.refresh(api, vehicleId)
        val (list, head) = api.tripSamples(tripId, MAX_POINTS)
        add(list)
        // Without a head from the API the cursor becomes the last sample time; with no samples it
        // stays null.
        cursor = head ?: end
    }

    /** Poll incremental a partir do cursor; `false` se não veio nada novo. */
    fun poll(api: Api): Boolean {
        val (list, head) = api.tripSamples(tripId, after = cursor)
        if (list.isEmpty()) return false
        add(list)
        cursor = head ?: end
        return true
    }

    /** Posição interpolada no instante, entre a última amostra com posição até
     *  `t` e a próxima amostra com posição. `null` sem dados. */
    fun positionAt(t: Long): Pair<Double, Double>? {
        // indexAt gives -1 when t precedes every sample, so the loop is skipped and null is
        // returned.
        for (i in indexAt(t) downTo 0) {
            val a = samples[i]
            val alat = a.lat ?: continue
            val alon = a.lon ?: continue
            var j = i + 1
            while (j < samples.size && (samples[j].lat == null || samples[j].lon == null)) j++
            val b = samples.getOrNull(j) ?: return Pair(alat, alon)
            // b.t == a.t resolve para 0 sem divisão.
            val f = if (b.t == a.t) 0.0
            else ((t - a.t).toDouble() / (b.t - a.t)).coerceIn(0.0, 1.0)
            // The `!!` cannot fail: the scan above stopped only at a sample with both coordinates.
            return Pair(alat + (b.lat!! - alat) * f, alon + (b.lon!! - alon) * f)
        }
        return null
    }

    /**
     * Last value of the channel at or before t, with the time of the sample that carried it; null
     * if none.
     */
    fun valueAt(key: String, t: Long): Pair<Double, Long>? {
        for (i in indexAt(t) downTo 0) {
            val s = samples[i]
            (if (key == GPS_SPEED) s.speed else s.pids[key])?.let { return Pair(it, s.t) }
        }
        return null
    }

    /** Velocidade no instante — GPS com fallback no PID `speed`; 0 sem dados. */
    fun speedAt(t: Long): Double =
        valueAt(GPS_SPEED, t)?.first ?: valueAt("speed", t)?.first ?: 0.0

    /** Último índice com `t ≤ instante` (busca binária). */
    private fun indexAt(t: Long): Int {
        var lo = 0; var hi = samples.size - 1; var best = -1
        while (lo <= hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            if (samples[mid].t <= t) { best = mid; lo = mid + 1 } else hi = mid - 1
        }
        return best
    }

    /** Sequência de pontos até o instante (inclusive).
     *  Só amostras com lat E lon. */
    fun path(upTo: Long = Long.MAX_VALUE): List<Pair<Double, Double>> =
        samples.filter { it.t <= upTo && it.lat != null && it.lon != null }
            .map { Pair(it.lat!!, it.lon!!) }

    /** Distância aproximada (km): soma Haversine entre pontos consecutivos do
     *  percurso. */
    fun distanceKm(): Double = path().let { p ->
        (1 until p.size).sumOf { haversineKm(p[it - 1], p[it]) }
    }

    /** Eventos para a timeline: paradas de pelo menos 30 s e acelerações ou
     *  frenagens fortes. Dedup num raio de 20 s com a mesma etiqueta. */
    fun events(): List<TripEvent> {
        val raw = ArrayList<TripEvent>()
        var prevSpeed = 0.0
        var prevT = 0L
        var first = true
        var stopSince: Long? = null
        var stopWarned = false
        for (s in samples) {
            val sp = s.speed ?: s.pids["speed"] ?: continue
            if (sp <= 2.0) {
                // A stop starts at the first sample at or below 2 km/h and a faster sample resets
                // it, so each stop is reported once.
                val since = stopSince ?: s.t.also { stopSince = it; stopWarned = false }
                if (!stopWarned && s.t - since >= 30_000) {
                    raw.add(TripEvent(since, Str.of(R.string.trip_series_parada)))
                    stopWarned = true
                }
            } else stopSince = null
            if (!first) {
                // Aceleração em m/s² entre amostras consecutivas com velocidade.
                val dt = (s.t - prevT) / 1000.0
                // Gaps outside 0.5–3 s give no event, but prevSpeed still advances.
                if (dt in 0.5..3.0) {
                    // Converts km/h to m/s: 0 to 40 km/h in 2 s gives 40 / 3.6 / 2 ≈ 5.6 m/s².
                    val accel = (sp - prevSpeed) / 3.6 / dt
                    when {
                        accel >= 3.0 -> raw.add(TripEvent(s.t, Str.of(R.string.trip_series_aceleracao_forte)))
                        accel <= -3.0 -> raw.add(TripEvent(s.t,Str.of(R.string.trip_series_frenagem_forte)))
                    }
                }
            }
            prevSpeed = sp
            prevT = s.t
            first = false
        }
        val out = ArrayList<TripEvent>()
        for (e in raw.sortedBy { it.t }) {
            // Events arrive sorted, so the earliest of each cluster is the one kept.
            if (out.none { Math.abs(it.t - e.t) < 20_000 && it.label == e.label }) out.add(e)
        }
        return out
    }

    companion object {
        /** Chave do canal de velocidade do GPS. */
        const val GPS_SPEED = "gps_speed"
        private const val MAX_POINTS = 1500

        /** Distância Haversine entre dois pontos (lat, lon), em km. */
        fun haversineKm(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val r = 6371.0
            val dLat = Math.toRadians(b.first - a.first)
            val dLon = Math.toRadians(b.second - a.second)
            val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(a.first)) * Math.cos(Math.toRadians(b.first)) *
                    Math.sin(dLon / 2) * Math.sin(dLon / 2)
            return 2 * r * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))
        }
    }
}
