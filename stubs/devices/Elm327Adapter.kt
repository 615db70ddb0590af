// Stand-in for an ELM327 OBD-II adapter on WiFi (plain TCP, as Elm327.kt and CanMonitor.kt drive it) plugged
// into a car on CAN (ISO 15765-4, 11-bit ids, 500 kbit/s). Every reply is computed from a small simulated engine.
// Start: stubs.devices.Elm327AdapterKt [port] (default 35000); it listens on 127.0.0.1 only.
package stubs.devices

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/** The engine [t] seconds after start: one drive a minute (pull away, cruise, brake), warming up. */
class EngineState(val t: Double) {
    private val phase = 2 * PI * t / 60
    val speed = 50 * (1 - cos(phase))             // km/h
    val throttle = 10 + 60 * max(0.0, sin(phase)) // %, open while speeding up
    val rpm = 800 + 32 * speed
    val load = 20 + 0.8 * throttle                // %
    val coolant = 90 - 70 * exp(-t / 90)          // °C
    val battery = 14.1 - 0.2 * sin(phase)         // V
}

class Engine {
    private val t0 = System.nanoTime()
    fun now() = EngineState((System.nanoTime() - t0) / 1e9)
}

/** Accepts clients on a daemon thread and serves each on its own. */
internal fun ServerSocket.serveEach(handle: (Socket) -> Unit) = apply {
    thread(isDaemon = true) {
        while (!isClosed) runCatching { accept() }.getOrNull()?.let { s -> thread(isDaemon = true) { runCatching { s.use(handle) } } }
    }
}

class Elm327Adapter(port: Int = 35000) : AutoCloseable {
    val engine = Engine()
    /** The one stored trouble code (mode 03); none pending (mode 07). */
    val storedDtc = "P0301"
    private val server = ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    fun start() = apply { server.serveEach { Session(it).run() } }
    override fun close() = server.close()

    companion object {
        const val VERSION = "ELM327 v1.5"
        /** Ids the car broadcasts, seen under ATMA. */
        val CAN_IDS = listOf(0x0C9, 0x1F5, 0x4C1)
    }

    /** One client: its own adapter settings, as after power-up. */
    private inner class Session(s: Socket) {
        private val inp = s.getInputStream()
        private val out = s.getOutputStream()
        private val on = HashMap<String, Boolean>()
        private var proto = '0'
        private var found = false
        private val sep get() = if (on["S"] == true) " " else ""

        private fun reset() {
            on.clear(); on += mapOf("E" to true, "L" to false, "S" to true, "H" to false)
            proto = '0'; found = false
        }

        fun run() {
            reset()
            val line = StringBuilder()
            var last = ""
            while (true) {
                val b = inp.read()
                if (b < 0) return
                when (b.toChar()) {
                    '\r' -> {
                        // A bare CR repeats the last command.
                        val cmd = line.toString().uppercase().replace(" ", "").ifEmpty { last }
                        line.setLength(0); last = cmd
                        val eol = if (on["L"] == true) "\r\n" else "\r"
                        val sb = StringBuilder(if (on["E"] == true) cmd + eol else "")
                        if (cmd == "ATMA") { write(sb); sb.setLength(0); sb.append(monitor(eol)) }
                        else answer(cmd).forEach { sb.append(it).append(eol) }
                        write(sb.append(eol).append('>'))
                    }
                    '\n' -> {}
                    else -> line.append(b.toChar())
                }
            }
        }

        private fun write(s: CharSequence) { out.write(s.toString().toByteArray()); out.flush() }
        private fun hex(b: List<Int>) = b.joinToString(sep) { "%02X".format(it) }

        /** What the bus answers for the protocol set; null when it is the car's. */
        private fun busError() = when (proto) {
            '0', '6' -> null
            '3', '4', '5' -> "BUS INIT: ...ERROR"
            '1', '2', '7' -> "NO DATA"
            else -> "CAN ERROR"
        }

        private fun answer(c: String): List<String> {
            if (c.startsWith("AT")) return listOf(at(c.substring(2)))
            // An odd digit count ends in the number of replies to wait for.
            val hexs = if (c.length % 2 == 1) c.dropLast(1) else c
            if (hexs.isEmpty() || !c.all { it in '0'..'9' || it in 'A'..'F' }) return listOf("?")
            busError()?.let { return listOf(it) }
            val searching = if (proto == '0' && !found) listOf("SEARCHING...") else emptyList()
            found = true
            val p = obd(hexs.chunked(2).map { it.toInt(16) }, engine.now()) ?: return searching + "NO DATA"
            return searching + format(p)
        }

        private fun at(a: String): String {
            val flag = Regex("(E|L|S|H|CAF|CSM)([01])").matchEntire(a)
            return when {
                a == "Z" || a == "I" -> { if (a == "Z") reset(); VERSION }
                flag != null -> { on[flag.groupValues[1]] = flag.groupValues[2] == "1"; "OK" }
                a.matches(Regex("SPA?[0-9A-C]")) -> { proto = if (a.length == 4) '0' else a[2]; found = false; "OK" }
                a.matches(Regex("AT[0-2]|ST[0-9A-F]{2}|IIA[0-9A-F]{2}|PC")) -> "OK"
                a == "DPN" -> if (proto == '0') "A" + (if (found) "6" else "0") else "$proto"
                a == "RV" -> "%.1fV".format(Locale.US, engine.now().battery)
                else -> "?"
            }
        }

        /** The ECU's reply bytes to a request, or null when it stays silent. */
        private fun obd(r: List<Int>, e: EngineState): List<Int>? = when {
            r[0] == 1 && r.size in 2..7 -> r.drop(1).flatMap { pid -> pidData(pid, e)?.let { listOf(pid) + it } ?: emptyList() }
                .takeIf { it.isNotEmpty() }?.let { listOf(0x41) + it }
            r == listOf(3) -> listOf(0x43, 1) + ("PCBU".indexOf(storedDtc[0]) shl 14 or storedDtc.substring(1).toInt(16)).let { listOf(it shr 8, it and 0xFF) }
            r == listOf(7) -> listOf(0x47, 0)
            else -> null
        }

        private fun one(x: Double) = listOf(x.roundToInt().coerceIn(0, 255))
        private fun two(x: Double) = x.roundToInt().coerceIn(0, 65535).let { listOf(it shr 8, it and 0xFF) }

        /** Mode 01 data bytes, encoded so the standard formulas give the engine's values. */
        private fun pidData(pid: Int, e: EngineState): List<Int>? = when (pid) {
            0x00, 0x20, 0x40 -> (1..32).filter { pidData(pid + it, e) != null }
                .fold(0L) { m, i -> m or (1L shl (32 - i)) }.let { m -> (3 downTo 0).map { (m shr (8 * it)).toInt() and 0xFF } }
            0x01 -> listOf(0x80 or 1, 0x07, 0x65, 0x00)     // monitor status: MIL on, the one stored code
            0x04 -> one(e.load * 2.55)
            0x05 -> one(e.coolant + 40)
            0x06 -> one(128 + 2.56 * sin(e.t))            // short-term trim ±2 %
            0x07 -> one(130.0)                             // long-term trim +1.6 %
            0x0B -> one(30 + 0.7 * e.load)                 // MAP, kPa
            0x0C -> two(e.rpm * 4)
            0x0D -> one(e.speed)
            0x0E -> one((10 + e.rpm / 400 + 64) * 2)       // advance, °
            0x0F -> one(30 + 40.0)                         // intake air 30 °C
            0x10 -> two(e.rpm * e.load / 20)               // MAF rpm·load/2000 g/s
            0x11 -> one(e.throttle * 2.55)
            0x14 -> one(if (sin(e.t * 6) > 0) 160.0 else 20.0) + 0xFF // front O2 switching 0.8/0.1 V, no trim
            0x15 -> one(140.0) + 0xFF                      // rear O2 0.7 V, no trim
            0x1F -> two(e.t)
            0x2F -> one((62 - e.t / 600) * 2.55)           // fuel level %
            0x33 -> one(101.0)
            0x42 -> two(e.battery * 1000)
            0x5C -> one(e.coolant + 5 + 40)                // oil a little above the coolant
            else -> null
        }

        /** ISO-TP framing as the ELM prints it: one line, or a length line and numbered lines (headers off). */
        private fun format(p: List<Int>): List<String> {
            val frames = if (p.size <= 7) listOf(listOf(p.size) + p)
                else listOf(listOf(0x10 or (p.size shr 8), p.size and 0xFF) + p.take(6)) +
                    p.drop(6).chunked(7).mapIndexed { i, c -> listOf(0x20 or ((i + 1) and 0xF)) + c }
            return when {
                on["H"] == true -> frames.map { "7E8" + sep + hex(it) }
                frames.size == 1 -> listOf(hex(p))
                else -> listOf("%03X".format(p.size)) +
                    frames.mapIndexed { i, f -> "%X:".format(i and 0xF) + sep + hex(f.drop(if (i == 0) 2 else 1)) }
            }
        }

        /** ATMA: the car's broadcast frames until any byte arrives (that byte is dropped). */
        private fun monitor(eol: String): String {
            val err = busError()
            if (err != null && err != "NO DATA") return err + eol
            while (inp.available() == 0) {
                val e = engine.now()
                if (err == null) write(CAN_IDS.zip(listOf(two(e.rpm * 4) + one(e.throttle * 2.55) + one(e.load * 2.55),
                    two(e.speed * 100), one(e.coolant + 40) + one(e.battery * 10))).joinToString("") { (id, d) ->
                    (if (on["H"] == true) "%03X".format(id) + sep else "") + hex(d + List(8 - d.size) { 0 }) + eol
                })
                Thread.sleep(50)
            }
            inp.read()
            return ""
        }
    }
}

fun main(args: Array<String>) {
    val a = Elm327Adapter(args.firstOrNull()?.toInt() ?: 35000).start()
    println("ELM327 stand-in on 127.0.0.1:${a.port}")
    Thread.sleep(Long.MAX_VALUE)
}
