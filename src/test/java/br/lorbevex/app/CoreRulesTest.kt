/*
 * Exercises the pure rules that sit below the UI and need no backend. The tests are independent of
 * each other. Each test rebuilds its inputs: a CAN definition from a JSON string, a formula from
 * source text, and a circular GPS track from trigonometry. Robolectric is used only where an
 * Android Context is needed, which is for Race's attachment and for Prefs' shared preferences.
 */
package br.lorbevex.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.sin

/** The rules the jobs rest on: CAN definitions, formulas, lap timing and the sealed token. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /**
     * The rpm id is the quoted string "0x0", which parse must refuse, so tests swap it for the
     * number 1 before using this as a valid definition. The temp signal carries a mux: it is
     * decoded only when the 8 bits at bit 16 (byte 2) equal 2.
     */
    private val def = """{"format":1,"bus":{"bitrate":250000},"signals":[
        {"key":"rpm","can_id":"0x0","extended":false,"start_bit":0,"length":16,"byte_order":"intel","factor":0.25},
        {"key":"temp","can_id":1,"start_bit":7,"length":12,"byte_order":"motorola","signed":true,"factor":1,"offset":-40,
         "mux":{"start_bit":16,"length":8,"byte_order":"intel","value":2}}]}"""

    @Test
    fun canDefinitionParsesAndDecodesFrames() {
        // After the swap, both signals share standard id 1, so one frame can carry both.
        val d = CanSignals.parse(def.replace("\"0x0\"", "1"))
        assertEquals(250000, d.bitrate)
        assertEquals(false, d.extended)
        val decode = CanSignals.decoder(d)
        // Intel 16 bits from bit 0: 0x1F40 = 8000 × 0.25; Motorola 12 bits from bit 7: 0xFFF = -1, - 40.
        val v = decode(1, false, byteArrayOf(0x40, 0x1F, 0x01, 0))
        // Decoded keys come back with a "can_" prefix.
        assertEquals(2000.0, v.getValue("can_rpm"), 1e-9)
        // Byte 2 is 1, not the mux value 2, so temp is skipped rather than decoded.
        assertNull(v["can_temp"])
        // Byte 2 = 2 now selects temp. Motorola bit 7 takes all of 0xFF plus the top nibble of
        // 0xF0, giving 0xFFF, which is -1 as a signed 12-bit value; -1 × 1 - 40 = -41.
        val muxed = decode(1, false, byteArrayOf(0xFF.toByte(), 0xF0.toByte(), 0x02))
        assertEquals(-41.0, muxed.getValue("can_temp"), 1e-9)
        // An extended frame does not match the standard-id signals, even with the same id, so
        // nothing decodes.
        assertTrue(decode(1, true, byteArrayOf(1, 2, 3)).isEmpty())
        // A monitor line is a hex id followed by data bytes, so "7E8 03 41 0C" gives id 0x7E8 and
        // 3 bytes.
        val frame = CanSignals.parseMonitorLine("7E8 03 41 0C", false)!!
        assertEquals(0x7E8, frame.id)
        assertEquals(3, frame.data.size)
        // A one-digit byte token makes the whole line unparseable, and the call returns null.
        assertNull(CanSignals.parseMonitorLine("7E8 0", false))
    }

    @Test
    fun canDefinitionRejectsWhatItCannotDecode() {
        val ok = def.replace("\"0x0\"", "1")
        // The bad inputs are the quoted id, an unknown format, a zero factor, a duplicate key, and
        // a JSON array. Each must throw IllegalArgumentException; fail() throws AssertionError,
        // which escapes the catch.
        for (bad in listOf(def, ok.replace("\"format\":1", "\"format\":2"), ok.replace("0.25", "0"),
            ok.replace("\"rpm\"", "\"temp\""), "[]")) {
            try {
                CanSignals.parse(bad); fail(bad)
            } catch (e: IllegalArgumentException) {
                assertTrue(e.message!!.isNotBlank())
            }
        }
    }

    @Test
    fun formulaEvaluatesAndRejectsBadInput() {
        // Traced: (1800 - 800) × 2 / 50 + -1 = 2000 / 50 - 1 = 39.
        val e = Expr.parse("(rpm - 800) * 2 / speed + -1")
        assertEquals(setOf("rpm", "speed"), e.names)
        assertEquals(39.0, e.eval(mapOf("rpm" to 1800.0, "speed" to 50.0))!!, 1e-9)
        // A missing variable yields null, not an exception.
        assertNull(e.eval(mapOf("rpm" to 1800.0)))
        assertNull(e.eval(mapOf("rpm" to 1800.0, "speed" to 0.0)))
        // The inputs are empty text, a trailing operator, an unclosed parenthesis, an unknown
        // symbol, an uppercase name, and 121 characters, one over the 120 limit.
        for (bad in listOf("", "rpm +", "(rpm", "rpm $ 2", "RPM", "x".repeat(121))) {
            try {
                Expr.parse(bad); fail(bad)
            } catch (_: Expr.ParseError) {
            }
        }
    }

    @Test
    fun lapsAndSectorsAreTimedFromGps() {
        // Race needs the application attached before any track or fix is fed.
        RaceRef.attach(RuntimeEnvironment.getApplication())
        // A circle of 300 m driven clockwise at 30 m/s: about 62.8 s a lap.
        val r = 300.0; val lat0 = -23.5; val lon0 = -46.6
        // Angle 0 is north and 90 is east, so increasing angles run clockwise. Metres become
        // degrees at 111320 m per degree, with longitude widened by 1/cos(latitude). The heading
        // is the tangent, angle + 90.
        fun at(deg: Double) = Math.toRadians(deg).let {
            GeoPoint(lat0 + r * cos(it) / 111320.0, lon0 + r * sin(it) / (111320.0 * cos(Math.toRadians(lat0))), ((deg + 90) % 360).toInt())
        }
        // The start line is at 0°, and the sector points at 120° and 240° split the lap into equal
        // thirds.
        Race.setTrack(RaceTrack(name = "Anel", circuit = true, start = at(0.0), sectors = 3, sectorPts = listOf(at(120.0), at(240.0))))
        Race.reset()
        val laps = ArrayList<LapResult>()
        Race.onLap = { laps.add(it) }
        // 2π × 300 / 30 ≈ 62.83 s, i.e. about 62832 ms.
        val lapMs = 2 * Math.PI * r / 30.0 * 1000
        // Start a little before the line, one fix a second, for 2.5 laps.
        for (s in 0..160) Race.feed(s * 1000L, at(-10.0 + s * 360.0 / (lapMs / 1000)).lat, at(-10.0 + s * 360.0 / (lapMs / 1000)).lon)
        // The first crossing only opens lap 1; the crossings at 360° and 720° close two laps.
        assertEquals(2, laps.size)
        for (lap in laps) {
            assertEquals(lapMs, lap.totalMs.toDouble(), 300.0)
            val sectors = lap.sectorsMs!!
            assertEquals(3, sectors.size)
            // Sector times must add up to the lap time exactly, not just approximately.
            assertEquals(lap.totalMs, sectors.sum())
            for (sec in sectors) assertEquals(lapMs / 3, sec.toDouble(), 300.0)
        }
        // At 160 s the third lap is under way.
        assertEquals(3, Race.board(160_000)!!.lap)
    }

    @Test
    fun tokenIsStoredSealedAndOpensBack() {
        // Prefs writes to the "lorbevex" preferences, under the key "token_enc".
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.token = "abc.def"
        val sp = RuntimeEnvironment.getApplication().getSharedPreferences("lorbevex", Context.MODE_PRIVATE)
        val sealed = sp.getString("token_enc", null)!!
        assertNotEquals("abc.def", sealed)
        assertEquals("abc.def", prefs.token)
        // A sealed value with a damaged tail must open to null rather than throw.
        assertNull(TokenVault.open(sealed.dropLast(4) + "AAAA"))
        // Setting null clears the stored token.
        prefs.token = null
        assertNull(prefs.token)
    }
}
