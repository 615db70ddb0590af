/*
 * Runs Elm327 and CanMonitor against a simulated adapter on a local TCP port. Each link() call
 * opens a new socket, and the clients take it as a factory so they can open their own connection.
 * A daemon thread advances the Robolectric clock in 10 ms steps while the tests run, so waits
 * based on SystemClock progress. tearDown stops that thread and closes the adapter.
 */
package br.lorbevex.app

import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.devices.Elm327Adapter

/** Elm327 and CanMonitor over the app's own StreamLink, talking TCP to the ELM327 stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Elm327Test {
    private lateinit var adapter: Elm327Adapter
    /**
     * The ticker thread reads this flag and tearDown writes it, so it is volatile.
     */
    @Volatile private var ticking = true

    @Before fun setUp() {
        // The adapter's actual port is read back through adapter.port.
        adapter = Elm327Adapter(0).start()
        // StreamLink's clock is SystemClock, which Robolectric holds still: let it follow real time.
        thread(isDaemon = true) { while (ticking) { Thread.sleep(10); ShadowSystemClock.advanceBy(Duration.ofMillis(10)) } }
    }

    @After fun tearDown() { ticking = false; adapter.close() }

    private fun link(): StreamLink = Socket("127.0.0.1", adapter.port).let { StreamLink(it.getInputStream(), it.getOutputStream(), it) }

    /**
     * The engine keeps changing, so a reading must lie between the values taken before and after
     * it, with a tolerance.
     */
    private fun near(value: Double?, a: Double, b: Double, tolerance: Double) =
        assertTrue("$value not in $a..$b", value != null && value >= minOf(a, b) - tolerance && value <= maxOf(a, b) + tolerance)

    @Test fun readsTheSimulatedCar() {
        val elm = Elm327({ link() })
        assertEquals("6", elm.connect(PROTOCOL_DEFAULT))
        val supported = elm.supportedPids()
        // Every PID in the table must be reported as supported.
        assertTrue(PID_TABLE.all { it.code in supported })
        val rpm = PID_TABLE.first { it.key == "rpm" }
        val speed = PID_TABLE.first { it.key == "speed" }
        val before = adapter.engine.now()
        val r = elm.read(rpm)
        val s = elm.read(speed)
        val after = adapter.engine.now()
        near(r, before.rpm, after.rpm, 0.5)
        near(s, before.speed, after.speed, 1.0)
        // readMany must return a value for every key in the table.
        assertEquals(PID_TABLE.map { it.key }.toSet(), elm.readMany(PID_TABLE).keys)
        assertEquals(listOf(adapter.storedDtc to "stored"), elm.dtcs())
        near(elm.adapterVoltage(), 13.9, 14.3, 0.05)
        elm.close()
    }

    @Test fun diagnoseHearsTheBus() {
        // The diagnosis listens at 500 kbit/s, on standard ids, for one second.
        val report = CanMonitor({ link() }).diagnose(500_000, extended = false, listenMs = 1_000)
        assertNull(report.problem)
        assertEquals(Elm327Adapter.VERSION, report.version)
        assertEquals(emptyList<String>(), report.refused)
        assertTrue(report.frames > 0)
        // Each CAN id the adapter sends must be heard.
        assertEquals(Elm327Adapter.CAN_IDS.size, report.ids)
    }
}
