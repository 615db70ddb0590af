/*
 * Turns timed speed samples into performance results: acceleration times between two speeds,
 * braking time and distance, and 201 m and 400 m times. GPS and ECU samples are kept apart, each
 * source having its own set of runs and result marks, and keys ending in the ECU suffix belong to
 * the ECU side. Callers request extra keys through want, feed samples in increasing time order and
 * read results through snapshot. While acquired, the linear acceleration sensor records launch
 * onsets that move the start of standing runs back to when the car actually began to move.
 */
package br.lorbevex.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.SystemClock

object Performance : SensorEventListener {

    /**
     * The init block builds runs for these keys on the GPS side only; want never counts them
     * toward the custom limit.
     */
    val DEFAULT_KEYS = listOf("ta_0_100", "tb_100_0", "db_100_0",
                              "t_201m", "t_400m")

    const val MAX_SPEED = 400

    /**
     * Speeds have one to three digits and are matched against the whole key, so "ta_0_100" gives 0
     * and 100.
     */
    private val ACCEL = Regex("ta_(\\d{1,3})_(\\d{1,3})")
    private val BRAKE_T = Regex("tb_(\\d{1,3})_(\\d{1,3})")
    private val BRAKE_D = Regex("db_(\\d{1,3})_(\\d{1,3})")

    /**
     * An onset needs at least LAUNCH_G for LAUNCH_MIN_MS; dips shorter than LAUNCH_GAP_MS don't
     * end a rise.
     */
    private const val LAUNCH_MIN_MS = 250L
    private const val LAUNCH_G = 0.10
    private const val LAUNCH_GAP_MS = 120L
    private const val MAX_FIX_AGE_MS = 2000L

    /**
     * Holds the state of one source: results by key, runs by key, and the last sample accepted.
     */
    private class Engine {
        val marks = HashMap<String, Double>()
        val runs = LinkedHashMap<String, Run>()
        var hasLast = false
        var lastT = 0L
        var lastV = 0.0
    }
    private val gps = Engine()
    private val ecu = Engine()

    init {
        for (k in DEFAULT_KEYS) ensure(k)
    }

    const val ECU_SUFFIX = "_e"

    private fun sfx(ecu: Boolean) = if (ecu) ECU_SUFFIX else ""

    fun accelKey(from: Int, to: Int, ecu: Boolean = false): String = "ta_${from}_$to${sfx(ecu)}"

    fun brakeTimeKey(from: Int, to: Int, ecu: Boolean = false): String = "tb_${from}_$to${sfx(ecu)}"

    fun brakeDistKey(from: Int, to: Int, ecu: Boolean = false): String = "db_${from}_$to${sfx(ecu)}"

    /**
     * Ignores the ECU suffix, so "ta_0_100_e" counts just as "ta_0_100" does.
     */
    fun isPerfKey(key: String): Boolean =
        key == "g_total" || key.removeSuffix(ECU_SUFFIX).let { k ->
            k == "t_201m" || k == "t_400m" ||
                ACCEL.matches(k) || BRAKE_T.matches(k) || BRAKE_D.matches(k)
        }
    /**
     * Returns the two speeds of a ranged key, for example "db_100_0" gives (100, 0); distance keys
     * give null.
     */
    fun rangeOf(key: String): Pair<Int, Int>? {
        val k = key.removeSuffix(ECU_SUFFIX)
        val m = ACCEL.matchEntire(k) ?: BRAKE_T.matchEntire(k) ?: BRAKE_D.matchEntire(k) ?: return null
        val (a, b) = m.destructured
        return a.toInt() to b.toInt()
    }

    fun isEcu(key: String) = key.endsWith(ECU_SUFFIX)

    /**
     * Any prefix other than "ta" is treated as braking, so ("tb", 100, 0) is valid and ("tb", 0,
     * 100) is not.
     */
    fun validRange(prefix: String, from: Int, to: Int): Boolean =
        from in 0..MAX_SPEED && to in 0..MAX_SPEED && (if (prefix == "ta") to > from else from > to)

    private fun split(key: String): Pair<Engine, String> {
        val e = if (key.endsWith(ECU_SUFFIX)) ecu else gps
        val k = if (key.endsWith(ECU_SUFFIX)) key.removeSuffix(ECU_SUFFIX) else key
        return e to k
    }

    /**
     * Returns true for a valid key even if its run already exists. A brake distance key creates or
     * reuses the run stored under the matching time key, so "db_100_0" and "tb_100_0" share one
     * run.
     */
    private fun ensure(key: String): Boolean {
        val (e, k) = split(key)
        val m = e.marks
        return when {
            ACCEL.matchEntire(k) != null -> {
                val (a, b) = ACCEL.matchEntire(k)!!.destructured
                if (!validRange("ta", a.toInt(), b.toInt())) return false
                e.runs.getOrPut(key) { AccelRun(a.toInt(), b.toInt(), key, m) }; true
            }
            (BRAKE_T.matchEntire(k) ?: BRAKE_D.matchEntire(k))?.destructured != null -> {
                val (_, a, b) = (BRAKE_T.matchEntire(k) ?: BRAKE_D.matchEntire(k))!!.groupValues
                val (fa, ta) = a.toInt() to b.toInt()
                if (!validRange("tb", fa, ta)) return false
                // brake time and distance share one run, keyed by the time key
                val onEcu = e == ecu
                e.runs.getOrPut(brakeTimeKey(fa, ta, onEcu)) {
                    BrakeRun(brakeTimeKey(fa, ta, onEcu), brakeDistKey(fa, ta, onEcu), fa, ta,
                             m)
                }; true
            }
            k == "t_201m" -> {
                e.runs.getOrPut(key) { DistRun(201.0, key, m) }; true
            }
            k == "t_400m" -> {
                e.runs.getOrPut(key) { DistRun(400.0, key, m) }; true
            }
            else -> false
        }
    }

    private const val MAX_CUSTOM = 6

    /**
     * Adds runs and never removes them. At most MAX_CUSTOM valid keys are counted per call,
     * invalid keys don't count, and a repeated key counts again.
     */
    @Synchronized
    fun want(keys: Collection<String>) {
        var custom = 0
        for (u in keys) {
            if (u in DEFAULT_KEYS) continue
            if (custom >= MAX_CUSTOM) continue
            if (ensure(u)) custom++
        }
    }

    /** Wall-clock time of a fix, corrected by its age (capped). */
    fun fixTimeMs(fix: Location): Long {
        // Age is in milliseconds and clamped to 0..MAX_FIX_AGE_MS; a fix 500 ms old gives the
        // current wall time minus 500.
        val age = (SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos) / 1_000_000
        return System.currentTimeMillis() - age.coerceIn(0L, MAX_FIX_AGE_MS)
    }

    fun feedGps(t: Long, kmh: Double) = feed(gps, t, kmh)
    fun feedEcu(t: Long, kmh: Double) = feed(ecu, t, kmh)

    @Synchronized
    private fun feed(e: Engine, t: Long, kmh: Double) {
        // Drops samples that are not newer than the last one, which keeps the interval length
        // positive.
        if (e.hasLast && t <= e.lastT) return
        val pt = e.lastT
        val pv = e.lastV
        val first = !e.hasLast
        e.lastT = t; e.lastV = kmh; e.hasLast = true
        if (first) {
            e.runs.values.forEach { it.first(t, kmh) }
            return
        }
        // distance covered since the previous sample, in metres (trapezoid)
        val dd = (pv + kmh) / 2 / 3.6 * ((t - pt) / 1000.0)
        e.runs.values.forEach { it.step(t, pt, pv, kmh, dd) }
    }

    @Synchronized
    fun reset() {
        // Keys are taken before clearing so custom runs come back; shared brake runs come back
        // through their time key.
        val keys = (gps.runs.keys + ecu.runs.keys).toList()
        for (e in listOf(gps, ecu)) {
            e.marks.clear(); e.runs.clear(); e.hasLast = false
        }
        onsets.clear(); riseT = 0L; belowT = 0L
        // Rebuilds the same runs with fresh state.
        for (u in DEFAULT_KEYS + keys) ensure(u)
    }

    @Synchronized
    fun snapshot(): Map<String, Double> {
        // Result keys for ECU carry the suffix, so putAll does not overwrite GPS values. g_total
        // is included only if the sensor reported within G_FRESH_MS.
        val m = HashMap<String, Double>(gps.marks)
        m.putAll(ecu.marks)
        if (gAt != 0L && SystemClock.elapsedRealtime() - gAt < G_FRESH_MS)
            m["g_total"] = gValue
        return m
    }

    private const val G = 9.80665

    /**
     * Wall-clock times of the most recent launch onsets, oldest first, with at most MAX_ONSETS
     * kept.
     */
    private val onsets = ArrayDeque<Long>()
    private const val MAX_ONSETS = 6
    private var manager: SensorManager? = null
    /**
     * Reference count of acquire calls; only the first registers the listener and only the last
     * release removes it.
     */
    private var users = 0
    @Volatile
    private var gValue = 0.0
    @Volatile
    private var gAt = 0L
    private var riseT = 0L
    private var belowT = 0L
    private var riseCounted = false
    private const val G_FRESH_MS = 1000L

    @Synchronized
    fun acquire(context: Context) {
        // The count still goes up when the device has no linear acceleration sensor.
        if (users++ > 0) return
        val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE)
            as SensorManager
        manager = sm
        sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    @Synchronized
    fun release() {
        // Extra releases at zero are ignored. Clearing gAt stops snapshot from reporting a stale
        // g_total.
        if (users == 0 || --users > 0) return
        manager?.unregisterListener(this)
        manager = null
        gAt = 0L
    }

    override fun onSensorChanged(e: SensorEvent) {
        val (x, y, z) = e.values
        // The magnitude is in g, so a vector of (0, 0, 1.96) gives 0.2.
        val g = Math.sqrt((x * x + y * y + z * z).toDouble()) / G
        // smoothed magnitude for display
        gValue = gValue * 0.6 + 0.4 * g
        gAt = SystemClock.elapsedRealtime()
        // Converts the event time to wall-clock time with the same clamp that fixTimeMs uses.
        val lag = ((SystemClock.elapsedRealtimeNanos() - e.timestamp) / 1_000_000)
            .coerceIn(0L, MAX_FIX_AGE_MS)
        onAccelSample(System.currentTimeMillis() - lag, g)
    }

    /** Records a launch onset once acceleration stays above the threshold long enough. */
    @Synchronized
    fun onAccelSample(t: Long, g: Double) {
        if (g >= LAUNCH_G) {
            belowT = 0L
            if (riseT == 0L) { riseT = t; riseCounted = false }
            if (!riseCounted && t - riseT >= LAUNCH_MIN_MS) {
                riseCounted = true
                onsets.addLast(riseT)
                if (onsets.size > MAX_ONSETS) onsets.removeFirst()
            }
        } else {
            if (belowT == 0L) belowT = t
            if (t - belowT >= LAUNCH_GAP_MS) { riseT = 0L; belowT = 0L }
        }
    }

    /**
     * Returns the earliest stored onset at or after t, or null.
     */
    @Synchronized
    fun onsetAfter(t: Long): Long? =
        onsets.firstOrNull { it >= t }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // first accelerometer onset between the last stop and the first movement
    @Synchronized
    private fun launchStart(after: Long, t: Long): Long =
        onsets.firstOrNull { it in after..<t } ?: after

    /**
     * first receives the first sample of a source; step receives each later sample with the
     * previous time and speed and the distance dd covered since then.
     */
    private abstract class Run {
        abstract fun first(t: Long, v: Double)
        abstract fun step(t: Long, pt: Long, pv: Double, v: Double, dd: Double)
    }

    /**
     * Standing runs (from <= 2) start from the last sample at or below 2 km/h, refined by
     * launchStart. Rolling runs start at the interpolated moment the speed crosses from. While
     * unfinished, the mark shows elapsed time.
     */
    private class AccelRun(val from: Int, val to: Int, val key: String,
                           val marks: HashMap<String, Double>) : Run() {
        private var startT = -1L
        private var active = false
        private var done = false
        private val standing = from <= 2
        override fun first(t: Long, v: Double) { if (standing && v <= 2.0) startT = t }
        override fun step(t: Long, pt: Long, pv: Double, v: Double, dd: Double) {
            if (standing) {
                // A standstill resets the run; an unfinished mark is removed, but a finished one
                // stays until the next launch.
                if (v <= 2.0) {
                    if (active && !done) marks.remove(key)
                    startT = t; active = false; done = false
                    return
                }
                if (startT < 0) return
                if (!active) { active = true; marks.remove(key)
                    startT = launchStart(startT, t) }
            } else {
                // Falling more than 2 km/h below from abandons the attempt; a finished result is
                // kept.
                if (active && v < from - 2) { if (!done) marks.remove(key); active = false; done = false }
                if (!active) {
                    if (!(pv < from && v >= from)) return
                    // For example from=60 with pv=50 at 1000 and v=70 at 1200 gives a start of
                    // 1100.
                    startT = pt + ((from - pv) / (v - pv) * (t - pt)).toLong()
                    active = true; done = false; marks.remove(key)
                }
            }
            if (done) return
            // For example to=100 with pv=96 at 9000 and v=104 at 9400 interpolates the finish to
            // 9200.
            if (pv < to && v >= to) {
                marks[key] = (pt + ((to - pv) / (v - pv) * (t - pt)).toLong() - startT) / 1000.0
                done = true
            } else marks[key] = (t - startT) / 1000.0
        }
    }

    /**
     * Starts when the speed drops through from, with the start interpolated. For example pv=104 at
     * 0 and v=96 at 400 start at 200, with an initial distance of about 5.4 m. A rise of more than
     * 3 km/h between samples aborts the run and clears both marks.
     */
    private class BrakeRun(val keyT: String, val keyD: String, val from: Int, val to: Int,
                           val marks: HashMap<String, Double>) : Run() {
        private var active = false
        private var startT = 0L
        private var dist = 0.0
        override fun first(t: Long, v: Double) {}
        override fun step(t: Long, pt: Long, pv: Double, v: Double, dd: Double) {
            if (!active) {
                if (!(pv >= from && v < from)) return
                active = true
                startT = pt + ((pv - from) / (pv - v) * (t - pt)).toLong()
                dist = (from + v) / 2 / 3.6 * ((t - startT) / 1000.0)
                marks.remove(keyT); marks.remove(keyD)
            } else {
                if (v > pv + 3) { active = false; marks.remove(keyT); marks.remove(keyD); return }
                dist += dd
            }
            // A target of 2 km/h or below is treated as a stop at 2 km/h.
            val stop = if (to <= 2) 2.0 else to.toDouble()
            if (v <= stop) {
                if (to > 2 && pv > to) {
                    // f is the part of the interval before the target was crossed; the distance
                    // after the crossing is taken back off.
                    val f = (pv - to) / (pv - v)
                    dist -= (1 - f) * dd
                    marks[keyT] = ((pt + ((t - pt) * f).toLong()) - startT) / 1000.0
                } else marks[keyT] = (t - startT) / 1000.0
                marks[keyD] = dist; active = false
            } else { marks[keyT] = (t - startT) / 1000.0; marks[keyD] = dist }
        }
    }

    /**
     * Measures time from launch until the distance is covered. Coming back to 2 km/h or below
     * restarts the run, and a finished result is kept until the next launch.
     */
    private class DistRun(val meters: Double, val key: String,
                          val marks: HashMap<String, Double>) : Run() {
        private var startT = -1L
        private var active = false
        private var done = false
        private var dist = 0.0
        override fun first(t: Long, v: Double) { if (v <= 2.0) startT = t }
        override fun step(t: Long, pt: Long, pv: Double, v: Double, dd: Double) {
            if (v <= 2.0) {
                if (active && !done) marks.remove(key)
                startT = t; dist = 0.0; active = false; done = false; return
            }
            if (startT < 0) return
            if (!active) { active = true; marks.remove(key)
                startT = launchStart(startT, t) }
            if (done) return
            val before = dist
            dist += dd
            // The dd > 0 check guards the division. For example meters=201, before=195 and dd=12
            // from 10000 to 10500 give a finish at 10250.
            if (dist >= meters && dd > 0) {
                marks[key] = (pt + (((meters - before) / dd) * (t - pt)).toLong() - startT) / 1000.0
                done = true
            } else marks[key] = (t - startT) / 1000.0
        }
    }
}
