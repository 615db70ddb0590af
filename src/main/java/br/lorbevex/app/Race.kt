package br.lorbevex.app

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// Diagnóstico da grade salva: null = grade íntegra; senão, a mensagem do problema
// (setores faltando ou riscos sem rumo).
fun RaceTrack.problem(): String? {
    // Non-circuit layouts are never flagged.
    if (!circuit) return null
    // A circuit of N sectors needs exactly N-1 sector points; for example, 3 sectors need 2.
    if (sectors < 2 || sectorPts.size != sectors - 1) return Str.of(R.string.race_o_circuito_precisa_de_ao)
    if (start.bearing == null || sectorPts.any { it.bearing == null }) return Str.of(R.string.race_redesenhe_os_riscos_do_circuito)
    return null
}

/**
 * Tempos de volta por GPS: gates de largada/chegada (linha com rumo ou
 * círculo), setores e delta contra a melhor volta salva por pista (RaceRef).
 */
object Race {

    // Raio máximo até um marco de setor sem rumo (m).
    private const val MARK_REACH_M = 60.0

    // Volta não pode ser mais curta que isto (passagem dupla / ruído).
    private const val MIN_LAP_MS = 10_000L

    /** Callback chamado quando uma volta (ou a corrida ponto a ponto) conclui. */
    @Volatile var onLap: ((LapResult) -> Unit)? = null

    private var track: RaceTrack? = null
    @Synchronized fun current(): RaceTrack? = track

    /** Gate de chegada/largada: detecta a passagem e devolve o INSTANTE preciso. */
    private interface Gate { fun feed(t: Long, lat: Double, lon: Double): Long? }

    // Linha perpendicular ao rumo do ponto.
    private class LineGate(val line: GeoPoint, val half: Double) : Gate {
        private var has = false; private var pt = 0L; private var plat = 0.0; private var plon = 0.0
        override fun feed(t: Long, lat: Double, lon: Double): Long? {
            // If the timestamp does not increase, no crossing is reported, but the fix still
            // becomes the previous point.
            val c = if (has && t > pt) crossing(line, half, plat, plon, pt, lat, lon, t) else null
            pt = t; plat = lat; plon = lon; has = true
            return c
        }
    }

    // Círculo (ponto sem rumo): instante da menor distância ao centro, emitido ao sair do raio.
    private class CircleGate(val center: GeoPoint, val radius: Double) : Gate {
        private var has = false; private var px = 0.0; private var py = 0.0; private var pt = 0L
        private var passing = false; private var bestD = Double.MAX_VALUE; private var bestT = 0L
        private fun x(lat: Double, lon: Double) =
            (lon - center.lon) * cos(Math.toRadians(center.lat)) * 111320.0
        private fun y(lat: Double) = (lat - center.lat) * 110540.0
        override fun feed(t: Long, lat: Double, lon: Double): Long? {
            val x = x(lat, lon); val y = y(lat)
            var out: Long? = null
            if (has && t > pt) {
                val dx = x - px; val dy = y - py
                val len2 = dx * dx + dy * dy
                // f is where the segment comes closest to the centre (the origin). A zero-length
                // segment uses the current point.
                val f = if (len2 == 0.0) 1.0 else (-(px * dx) - (py * dy)) / len2
                val ff = f.coerceIn(0.0, 1.0)
                val d = hypot(px + dx * ff, py + dy * ff) // distância mínima do segmento
                if (d <= radius && d <= bestD) {
                    passing = true; bestD = d; bestT = pt + (ff * (t - pt)).toLong()
                }
            } else if (!has && hypot(x, y) <= radius) {
                passing = true; bestD = hypot(x, y); bestT = t
            }
            // The gate reports the time of closest approach, but only once a fix lands outside the
            // radius. The result arrives late but carries the closest-approach timestamp.
            if (passing && hypot(x, y) > radius) {
                out = bestT; passing = false; bestD = Double.MAX_VALUE
            }
            px = x; py = y; pt = t; has = true
            return out
        }
    }

    // Volta corrente (instantâneos do perfil) e setores
    private var running = false
    private var finished = false
    private var runStart = 0L          // largada da corrida
    private var lapStart = 0L
    private var finishT = 0L           // instante da chegada (ponto a ponto)
    private var lap = 0
    private var lastLap: Double? = null
    private var bestLap: Double? = null
    private val trailPts = ArrayList<DoubleArray>() // [lat,lon] recentes (até 600)

    /** Trecho recente do trajeto [lat,lon] (cópia). */
    @Synchronized fun trail(): List<DoubleArray> = ArrayList(trailPts)
    /** Melhor volta desde o último reset. */
    @Synchronized fun best(): Double? = bestLap
    private val profT = ArrayList<Long>()
    private val profD = ArrayList<Double>()
    private val profLat = ArrayList<Double>()
    private val profLon = ArrayList<Double>()
    private var cum = 0.0
    private val secCut = ArrayList<Long>()   // instante de cada corte de setor (desde o início da volta)
    private val secDist = ArrayList<Double>()// distância acumulada no corte
    private var liveDelta: Double? = null

    // Melhor volta da pista (referência de delta), carregada por pista
    private var ref: LapRef? = null

    private var startGate: Gate? = null
    private var endGate: Gate? = null
    private var lastLat = Double.NaN
    private var lastLon = Double.NaN

    /**
     * Every public entry point locks the object. Private helpers assume the lock is held.
     */
    @Synchronized
    fun setTrack(t: RaceTrack?) {
        // Fields are compared one by one, including sector points as (lat, lon, bearing). Any
        // difference resets the race and reloads the reference.
        if (track != null && t != null
            && track?.id == t?.id && track?.radius == t?.radius && track?.circuit == t?.circuit
            && track?.start?.lat == t?.start?.lat && track?.start?.lon == t?.start?.lon
            && track?.end?.lat == t?.end?.lat && track?.end?.lon == t?.end?.lon
            && track?.sectors == t?.sectors
            && track?.start?.bearing == t?.start?.bearing
            && track?.end?.bearing == t?.end?.bearing
            && track?.sectorPts?.map { Triple(it.lat, it.lon, it.bearing) } ==
               t?.sectorPts?.map { Triple(it.lat, it.lon, it.bearing) }) return // re-set idêntico: preserva a volta em curso
        track = t
        reset()
    }

    val active: Boolean get() = track != null

    @Synchronized
    fun reset() {
        running = false; finished = false; lap = 0; lastLap = null; bestLap = null; trailPts.clear(); lastLat = Double.NaN; lastLon = Double.NaN
        secCut.clear(); secDist.clear(); liveDelta = null
        val t = track
        ref = if (t != null) RaceRef.load(t) else null
        RaceLaunch.arm(t)
        startGate = t?.let { gateFor(it.start, it.radius.toDouble()) }
        endGate = t?.let {
            if (!it.circuit) it.end?.let { e -> gateFor(e, it.radius.toDouble()) } else null
        }
    }

    /** Alimenta um fix GPS. Detecção do INSTANTE na largada/chegada. */
    @Synchronized
    fun feed(t: Long, lat: Double, lon: Double) {
        val tr = track ?: return
        // The trail keeps at most 600 points and drops the oldest.
        trailPts.add(doubleArrayOf(lat, lon)); if (trailPts.size > 600) trailPts.removeAt(0)
        RaceLaunch.onFix(t, lat, lon)
        // While the track has a problem, only the last fix is kept. There is no distance, profile
        // or gate update.
        if (tr.problem() != null) { lastLat = lat; lastLon = lon; return } // pista com problema: cronômetro PARA (sem avanços nem gates)
        // A previous fix is needed. Otherwise the distance step would be NaN and would spoil cum.
        val runRef = running && !finished && !lastLat.isNaN()
        if (runRef) {
            cum += distance(lastLat, lastLon, lat, lon)
            profT.add(t); profD.add(cum); profLat.add(lat); profLon.add(lon)
            trackSector(tr, t, lat, lon)
            liveDelta = deltaAt(t)
        }
        // This must run before the gates, because startProfile seeds the new profile with
        // lastLat/lastLon. The new lap then starts at the crossing time, placed at the current
        // fix.
        lastLat = lat; lastLon = lon
        RaceSync.beat()   // presence every 30 s, whether or not this fix closes a lap

        val sg = startGate ?: return
        val s = sg.feed(t, lat, lon)
        val e = endGate?.feed(t, lat, lon)
        if (tr.circuit) {
            if (s == null) return
            if (!running) {  // primeira travessia = LARGADA
                running = true; runStart = s; lapStart = s; lap = 1; startProfile(s); return
            }
            // Example: a crossing 8 s after lapStart is ignored, and the lap in progress
            // continues.
            if (s - lapStart < MIN_LAP_MS) return  // passagem dupla
            val total = (s - lapStart) / 1000.0
            val start = lapStart
            val res = result(start, s, lap)       // sectorsMs null = setores faltaram (volta descartada)
            if (res.sectorsMs == null) {          // precisa validar a volta inteira: reinicia do zero
                lapStart = s; startProfile(s); return
            }
            lastLap = total
            bestLap = minOf(bestLap ?: total, total)
            // Computed before captureRef, which may replace ref with this very lap and make the
            // delta 0.
            val deltaRef = ref?.let { ((res.totalMs - it.totalMs) / 1000.0) }
            captureRef(tr, start, s, res)
            lapStart = s; lap++; startProfile(s)
            // Set after startProfile, because startProfile clears liveDelta.
            liveDelta = deltaRef    // delta da volta concluída (startProfile o zerou)
            onLap?.invoke(res)
        } else {
            // Ponto a ponto: largada = gate inicial; chegada = gate final.
            if (finished) return
            // In point to point, a start crossing within MIN_LAP_MS of runStart is ignored. A
            // later one restarts the run.
            if (s != null && (!running || s - runStart >= MIN_LAP_MS)) {  // nova largada após MIN_LAP_MS rearma a corrida
                running = true; runStart = s; lapStart = s; startProfile(s)
            }
            if (running && e != null && e - runStart >= MIN_LAP_MS) {
                val res = result(runStart, e, 1)
                // A run is required to have sectors only when the track defines 2 or more.
                if (tr.sectors >= 2 && res.sectorsMs == null) return  // setores faltaram: não conclui
                liveDelta = ref?.let { ((res.totalMs - it.totalMs) / 1000.0) }
                captureRef(tr, runStart, e, res)
                finished = true; finishT = e; lastLap = (e - runStart) / 1000.0
                onLap?.invoke(res)
            }
        }
    }

    /**
     * Resultado da volta [from, endT]: tempo total e tempos por setor. Os cortes
     * vêm dos marcos da pista (linha com rumo ou ponto mais próximo) ou, sem
     * marcos, da divisão da distância em partes iguais. sectorsMs é null se
     * algum corte falta ou sai de ordem.
     */
    private fun result(from: Long, endT: Long, lapNo: Int): LapResult {
        val total = endT - from
        val tr = track ?: return LapResult(total, null, lapNo)
        val n = tr.sectors
        val dist = cumAt(endT)
        // Below 100 m of profile or 4 points, no sectors are computed.
        if (n < 2 || dist < 100.0 || profT.size < 4) return LapResult(total, null, lapNo)
        val cuts = LongArray(n - 1)
        // Marks are used only when there are exactly n-1 of them. Otherwise the distance is split
        // evenly.
        if (tr.sectorPts.size == n - 1) {
            var next = 0
            for ((k, sp) in tr.sectorPts.withIndex()) {
                if (sp.bearing != null) {
                    // marco com rumo: primeira travessia da linha a partir do último corte
                    var found = -1
                    var cut = 0L
                    // Starts at 1 or later, because each segment uses point i-1.
                    var i = maxOf(next, 1)
                    while (i < profT.size) {
                        val c = crossing(sp, tr.radius.toDouble(), profLat[i - 1], profLon[i - 1], profT[i - 1],
                            profLat[i], profLon[i], profT[i])
                        if (c != null) { cut = c; found = i; break }
                        i++
                    }
                    if (found < 0) return LapResult(total, null, lapNo)
                    cuts[k] = cut - from
                    next = found
                } else {
                    // marco sem rumo: ponto do perfil mais próximo, até MARK_REACH_M
                    var bestD = Double.MAX_VALUE
                    var bestI = -1
                    var i = next
                    while (i < profT.size) {
                        val d = distance(profLat[i], profLon[i], sp.lat, sp.lon)
                        if (d < bestD) { bestI = i; bestD = d }
                        i++
                    }
                    if (bestI < 0 || bestD > MARK_REACH_M) return LapResult(total, null, lapNo)
                    cuts[k] = profT[bestI] - from
                    // The next mark searches strictly after this point, so cuts stay in profile
                    // order.
                    next = bestI + 1
                }
            }
        } else {
            // Example: n = 3 and dist = 1500 m cut at 500 m and 1000 m.
            for (k in 0 until n - 1) cuts[k] = timeAt((k + 1) * dist / n) - from
        }
        var prev = 0L
        for (k in 0 until n - 1) {
            val c = cuts[k]
            // Cuts must be strictly increasing and strictly inside (0, total).
            if (c <= prev || c >= total) return LapResult(total, null, lapNo)
            prev = c
        }
        // Example: total 90000 and cuts [30000, 62000] give sectors [30000, 32000, 28000].
        val sectorsMs = LongArray(n) { k -> (if (k < n - 1) cuts[k] else total) - (if (k == 0) 0L else cuts[k - 1]) }
        return LapResult(total, sectorsMs, lapNo)
    }

    // Corte ao vivo do próximo marco de setor com rumo (travessia da linha no último segmento).
    private fun trackSector(tr: RaceTrack, t: Long, lat: Double, lon: Double) {
        val n = secCut.size; val m = profT.size
        // Cuts happen live only in mark order. A mark without a bearing stops live cuts for the
        // rest of the lap.
        if (n >= tr.sectorPts.size || m < 2) return
        val sp = tr.sectorPts[n]
        if (sp.bearing == null) return
        val c = crossing(sp, tr.radius.toDouble(), profLat[m - 2], profLon[m - 2], profT[m - 2], lat, lon, t) ?: return
        // frac places the crossing inside the last segment so the cut distance can be
        // interpolated. A zero time span uses the segment end.
        val frac = (t - profT[m - 2]).let { span -> if (span <= 0) 1.0 else (c - profT[m - 2]).toDouble() / span }.coerceIn(0.0, 1.0)
        val cumC = profD[m - 2] + frac * (profD[m - 1] - profD[m - 2])
        secCut.add(c - lapStart)
        secDist.add(cumC)
    }

    // Delta vs referência pela distância acumulada.
    private fun deltaAt(t: Long): Double? {
        val r = ref ?: return null
        // Distância de referência correspondente a quanto já rodamos
        val n = secDist.size
        // After n live cuts, the reference distance restarts from reference anchor n-1, which
        // stops drift between the two paths. Example: anchor 800 m, cut at 790 m, cum 850 m gives
        // 860 m. A positive delta means slower than the reference.
        val distInLap = if (n > 0 && r.anchors.size >= n)
            (r.anchors[n - 1] + (cum - secDist[n - 1]))
        else cum
        val refTime = r.timeAt(distInLap) ?: return null
        return (t - lapStart - refTime) / 1000.0
    }

    /** Captura o trajeto (distância cumulativa + tempo começando em 0) e os
     *  setores de referência para a pista. */
    private fun captureRef(tr: RaceTrack, start: Long, end: Long, res: LapResult) {
        val cur = ref
        // Saved only with no reference yet or a strictly faster lap. A tie keeps the old one.
        if (cur != null && res.totalMs >= cur.totalMs) return   // só substitui se melhor
        val times = ArrayList<Long>()
        val dists = ArrayList<Double>()
        for (i in profT.indices) {
            if (profT[i] > end) break
            times.add(profT[i] - start); dists.add(profD[i])
        }
        // Adds the end point when the last sample falls before `end`, so the times reach the full
        // lap time.
        if (times.isEmpty() || times.last() < end - start) {
            times.add(end - start); dists.add(cumAt(end))
        }
        // Fewer than 4 distance points are not saved.
        if (dists.size < 4) return
        // âncoras = distância acumulada no fim de cada setor
        val anchors = res.sectorsMs?.let { s ->
            val out = DoubleArray(s.size - 1); var acc = 0L
            // Each anchor is the cumulative distance at the end of a sector, for example 500 m and
            // 1000 m for three sectors.
            for (i in 0 until s.size - 1) { acc += s[i]; out[i] = cumAt(start + acc) }
            DoubleArray(out.size) { out[it] }
        } ?: DoubleArray(0)
        // Traço da volta [lat,lon], amostrado com passo tamanho/300
        val traceLL = ArrayList<Double>()
        // Example: 1200 samples give a step of 4, so about 300 points.
        val step = maxOf(1, profT.size / 300)
        for (i in profT.indices step step) {
            if (profT[i] > end) break
            if (!profLat[i].isNaN() && !profLon[i].isNaN()) { traceLL.add(profLat[i]); traceLL.add(profLon[i]) }
        }
        val lref = LapRef(res.totalMs, dists.toDoubleArray(), times.toLongArray(), anchors, traceLL.toDoubleArray())
        ref = lref
        RaceRef.save(tr, lref)
    }

    // === painel ao vivo ===

    /**
     * Linha de status: o problema da pista, a mensagem do RaceLaunch (antes de
     * concluir) ou o estado da corrida.
     */
    @Synchronized
    fun statusLine(now: Long = System.currentTimeMillis()): String {
        val tr = track ?: return Str.of(R.string.common_desligado)
        tr.problem()?.let { return it }
        val s = snapshot(now)
        val launch = RaceLaunch.statusText(lastLat, lastLon)
        // Until the launch reaches DONE, its text replaces the race status. After that it becomes
        // a prefix.
        if (launch.isNotEmpty() && RaceLaunch.current() != LaunchState.DONE) return launch
        val lc = if (launch.isNotEmpty()) "$launch · " else ""
        val root = when {
            finished -> Str.of(R.string.race_concluido, OverlaySources.lapTime(s["race_total"] ?: 0.0))
            !running -> s["race_dist"]?.let { Str.of(R.string.race_aguardando_a_largada_a_m, it.toInt()) }
                ?: Str.of(R.string.common_aguardando_a_largada)
            tr.circuit -> Str.of(R.string.race_volta, lap, OverlaySources.lapTime(s["race_time"] ?: 0.0))
            else -> Str.of(R.string.race_em_andamento, OverlaySources.lapTime(s["race_time"] ?: 0.0))
        }
        return lc + root
    }

    /**
     * Painel: tempos por setor da volta em curso (o setor aberto mostra o
     * parcial até agora), setor corrente e os valores do snapshot.
     */
    @Synchronized
    fun board(now: Long = System.currentTimeMillis()): RaceBoard? {
        val tr = track ?: return null
        if (tr.problem() != null) return null   // pista com problema: sem volta/delta
        val s = snapshot(now)
        val ns = if (tr.sectors >= 2) tr.sectors else 0   // sectors<2 desliga setores
        val tEnd = if (finished) finishT else now   // concluído congela no instante da chegada
        val sectorSec = ArrayList<Double?>(ns)
        var prev = 0L
        for (i in 0 until ns) {
            // A closed sector is the difference between cuts. The open sector shows the partial up
            // to tEnd, and later sectors are null.
            val v: Double? = if (!running) null
            else if (i < secCut.size) { val d = (secCut[i] - prev) / 1000.0; prev = secCut[i]; d }
            else if (i == secCut.size) (tEnd - lapStart - prev) / 1000.0 // em aberto, parcial
            else null
            sectorSec.add(v)
        }
        return RaceBoard(
            tr.circuit,
            s["race_lap"]?.toInt() ?: 0,
            s["race_time"],
            s["race_total"],
            s["race_last"],
            s["race_best"],
            sectorSec,
            if (running && !finished && ns > 0) secCut.size.coerceAtMost(ns - 1) else -1,
            s["race_reaction"]
        )
    }

    @Synchronized
    fun snapshot(now: Long = System.currentTimeMillis()): Map<String, Double> {
        val tr = track ?: return emptyMap()
        val m = HashMap<String, Double>()
        val tEnd = if (finished) finishT else now   // concluído congela no instante da chegada
        if (running) {
            m["race_time"] = (tEnd - lapStart) / 1000.0
            m["race_total"] = (tEnd - runStart) / 1000.0
        }
        if (tr.circuit && running) m["race_lap"] = lap.toDouble()
        lastLap?.let { m["race_last"] = it }
        bestLap?.let { m["race_best"] = it }
        // delta vs melhor: última − melhor
        if (tr.circuit && lastLap != null && bestLap != null) m["race_delta"] = lastLap!! - bestLap!!
        if (running) liveDelta?.let { m["race_delta_live"] = it }
        m.putAll(RaceLaunch.values())
        if (!lastLat.isNaN()) {
            // dist = até o gate VIGENTE: aguardando largada→largada; corrida
            // ponto a ponto em marcha→a chegada; volta→a linha. Concluído → só tempos.
            val target = if (tr.circuit || !running || finished) tr.start else tr.end
            if (target != null && !finished) {
                m["race_dist"] = distance(lastLat, lastLon, target.lat, target.lon)
            }
        }
        return m
    }

    private fun startProfile(t: Long) {
        profT.clear(); profD.clear(); profLat.clear(); profLon.clear()
        cum = 0.0; secCut.clear(); secDist.clear(); liveDelta = null
        profT.add(t); profD.add(0.0); profLat.add(lastLat); profLon.add(lastLon)
    }

    // Distância acumulada (do trajeto do piloto) no instante t, por interpolação.
    private fun cumAt(t: Long): Double {
        // Uses the first sample at or after t. Times before the profile clamp to its first
        // distance, and times after it return the last distance.
        for (i in 1 until profT.size) {
            if (profT[i] >= t) {
                val span = profT[i] - profT[i - 1]
                val f = if (span <= 0) 1.0 else (t - profT[i - 1]).toDouble() / span
                return profD[i - 1] + f.coerceIn(0.0, 1.0) * (profD[i] - profD[i - 1])
            }
        }
        return profD.lastOrNull() ?: 0.0
    }

    // Instante correspondente a uma distância acumulada (inversa de cumAt), por
    // interpolação no perfil da volta atual. Alvo além do fim → fim do perfil.
    private fun timeAt(targetDist: Double): Long {
        for (i in 1 until profD.size) {
            if (profD[i] >= targetDist) {
                val span = profD[i] - profD[i - 1]
                val f = if (span <= 0.0) 1.0 else (targetDist - profD[i - 1]) / span
                return profT[i - 1] + (f.coerceIn(0.0, 1.0) * (profT[i] - profT[i - 1])).toLong()
            }
        }
        // Throws on an empty profile. Callers reach this only with at least 4 samples.
        return profT.last()
    }

    // Distância em metros entre duas coords (aprox. equirretangular).
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Metres per degree: about 111320 for longitude at the equator, scaled by cos(lat), and
        // 110540 for latitude. Example: 0.001° of latitude is about 110.5 m. Meant for short
        // distances.
        val midLat = (lat1 + lat2) / 2.0
        val dx = (lon2 - lon1) * cos(Math.toRadians(midLat)) * 111320.0
        val dy = (lat2 - lat1) * 110540.0
        return hypot(dx, dy)
    }

    /** Gate pelo tipo do ponto: com rumo → linha; sem rumo → círculo. */
    private fun gateFor(p: GeoPoint, radius: Double): Gate =
        if (p.bearing != null) LineGate(p, radius) else CircleGate(p, radius)

    // Ponto de cruzamento da linha (centro c, perpendicular a rumo `bearing`,
    // comprimento ±half) pela trajetória a→b dentro de [ta,tb]; null se não cruza.
    private fun crossing(
        c: GeoPoint, half: Double,
        latA: Double, lonA: Double, ta: Long,
        latB: Double, lonB: Double, tb: Long
    ): Long? {
        val brg = c.bearing ?: return null
        val h = Math.toRadians(brg.toDouble())
        val kx = cos(Math.toRadians(c.lat)) * 111320.0
        val ky = 110540.0
        fun x(lon: Double) = (lon - c.lon) * kx
        fun y(lat: Double) = (lat - c.lat) * ky
        val ax = x(lonA); val ay = y(latA); val bx = x(lonB); val by = y(latB)
        val ux = sin(h); val uy = cos(h)        // unitário na direção do rumo (leste/norte)
        val nx = uy; val ny = -ux               // unitário ao longo da linha
        val da = ax * ux + ay * uy; val db = bx * ux + by * uy  // sinal da distância à linha
        // Only a crossing from behind the line to on or past it, in the direction of the bearing,
        // counts, so driving through backwards never fires. da and db are signed distances along
        // the bearing, in local metres around the line centre.
        if (!(da < 0 && db >= 0)) return null
        // Linear interpolation: da = -2 m and db = 6 m give f = 0.25, so with ta = 1000 and tb =
        // 2000 the crossing time is 1250.
        val f = da / (da - db)                  // fração no cruzamento
        val mx = ax + f * (bx - ax); val my = ay + f * (by - ay)
        // A crossing more than `half` metres to either side of the centre, measured along the
        // line, is rejected.
        if (abs(mx * nx + my * ny) > half) return null  // cruza fora do trecho
        return ta + (f * (tb - ta)).toLong()
    }
}
