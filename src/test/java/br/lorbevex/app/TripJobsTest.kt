/*
 * Robolectric tests of TripViewActivity and TripSeries against the BackendRule backend. Each test
 * seeds a trip through the signed-in API helper and opens the trip view the way the app does: from
 * the vehicle's trips list, from the Vehicles tab's live action, or by a direct intent. The test
 * then checks the map line, the timeline bars, the events, the data rows and the rename/delete
 * sheets. The bars' private state is read by reflection, and taps are synthesized at bar centres.
 * The last test calls TripSeries directly for interpolation, gaps, polling and a one-sample trip.
 */
package br.lorbevex.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The trip view: a recorded trip opened from the vehicle's trips, a live one from the vehicle's live action, and TripSeries' rules. */
@RunWith(RobolectricTestRunner::class)
class TripJobsTest {
    @get:Rule val host = BackendRule()

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()
    private fun ViewGroup.kids() = (0 until childCount).map { getChildAt(it) }
    private fun View.t(id: Int) = findViewById<TextView>(id)?.text?.toString()
    /**
     * ShadowDialog keeps the most recently shown dialog, so every sheet() call refers to whichever
     * sheet opened last, not to a particular one.
     */
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Finds the action row whose actLabel text equals label; first throws if no row matches, which
     * fails the test on a missing or renamed action.
     */
    private fun action(label: String) =
        sheet().findViewById<ViewGroup>(R.id.actList).kids().first { it.t(R.id.actLabel) == label }.performClick()
    /**
     * peekNextStartedActivity only looks, while nextStartedActivity removes the intent, so each
     * recorded start is returned once and a later call waits for a new one.
     */
    private fun next(a: Activity): Intent {
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }
    /**
     * Both formatters use Str.locale and the default time zone, so the expected strings are built
     * the same way for any machine the test runs on.
     */
    private fun hm(t: Long) = SimpleDateFormat("HH:mm", Str.locale).format(Date(t))
    private fun hms(t: Long) = SimpleDateFormat("HH:mm:ss", Str.locale).format(Date(t))
    private fun label(key: String) = OverlaySources.find(key).label
    /** The data row of [key] in the trip view's list. */
    private fun row(a: Activity, key: String) = a.v<LinearLayout>(R.id.tripList).kids()
        .filterIsInstance<LinearLayout>().first { (it.getChildAt(0) as TextView).text == label(key) }
    /**
     * Reads a private TimelineBarsView field by name through reflection; renaming "values" or
     * "selected" in that class breaks these tests at run time, not at compile time.
     */
    private fun bars(a: Activity, field: String) =
        TimelineBarsView::class.java.getDeclaredField(field).apply { isAccessible = true }.get(a.v(R.id.tlBars))
    /**
     * The x coordinate is the centre of a bar, assuming 40 equal bars across the view. For
     * example, bar 20 on a 1080 px wide view gives 1080 × 20.5 / 40 = 553.5 px.
     */
    private fun touch(view: View, action: Int, bar: Int) = view.dispatchTouchEvent(MotionEvent.obtain(
        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, view.width * (bar + 0.5f) / 40, 5f, 0))

    /** One sample as the transmission uploads it: GPS speed in `spd`, the car's readings in `pids`. */
    private fun sample(t: Long, spd: Double, lat: Double?, lon: Double?, pids: Map<String, Any> = emptyMap()) =
        JSONObject().put("t", t).put("spd", spd).put("lat", lat).put("lon", lon).put("pids", JSONObject(pids))

    /**
     * Two minutes, a sample every 2 s: stopped for 30 s, a hard start to 40 km/h climbing to 57, a hard brake to 5.
     * No position from 60 to 68 s; the coolant is read only in the first 20 s.
     */
    private fun drive(t0: Long) = (0..60).map { i ->
        val spd = when { i <= 15 -> 0.0; i <= 50 -> 40 + (i - 16) * 0.5; else -> 5.0 }
        // Samples 30 to 34 (60 to 68 s) carry no position. JSONObject.put with a null value leaves
        // the key out, so 56 of the 61 samples have lat/lon.
        val pos = i !in 30..34
        // The car's own "speed" runs 2 km/h below GPS, so the header can be told apart from it.
        // rpm is 800 + 40 per km/h. "coolant" exists only for i ≤ 10, so its last reading is at 20
        // s.
        sample(t0 + 2000L * i, spd, if (pos) -23.5 + i * 0.0005 else null, if (pos) -46.6 else null,
            mapOf("rpm" to 800 + spd * 40, "speed" to spd - 2, "r01_8" to 0x41018107L) + (if (i <= 10) mapOf("coolant" to 90) else emptyMap()))
    }

    @Test fun aRecordedTripFromTheTripsListShowsRouteTimelineEventsAndDataThenRenamesAndDeletes() {
        val api = host.signedIn()
        val gol = api.createVehicle("Gol", null, null)
        // Starts the trip ten minutes in the past, so all 120 s of samples are already old when
        // the view loads.
        val t0 = System.currentTimeMillis() - 600_000
        val trip = api.startTrip(gol.id, "celular")
        api.sendSamples(trip, drive(t0), emptyList())
        api.endTrip(trip)
        // The controller is kept rather than only its activity, so the list can later be paused
        // and resumed to reload after the delete.
        val trips: ActivityController<VehicleTripsActivity> = Robolectric.buildActivity(VehicleTripsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), VehicleTripsActivity::class.java).putExtra("vehicle_id", gol.id)).setup()
        // Only children with a tripTitle view count as trip rows; other children of the list are
        // skipped.
        val tripRows = { trips.get().v<ViewGroup>(R.id.tripList).kids().filter { it.t(R.id.tripTitle) != null } }
        waitFor { tripRows().size == 1 }
        tripRows().single().performClick()
        val tv = Robolectric.buildActivity(TripViewActivity::class.java, next(trips.get())).setup().get()
        // The clock text is empty until the trip has loaded, so it serves as the load signal for
        // everything below.
        waitFor { tv.text(R.id.tlClock).isNotEmpty() }

        // The route: every positioned sample on the line, though tiles can't load.
        assertEquals(56, (tv.v<MapView>(R.id.tripMap).overlays[0] as Polyline).actualPoints.size)
        assertEquals(View.GONE, tv.v<View>(R.id.tripMapEmpty).visibility)
        // Speed over the trip against its peak, the end selected; GPS speed, not the car's, in the header.
        val values = bars(tv, "values") as FloatArray
        // 40 bars; the first is 0 because the car stands still at the start. The largest bar is 1
        // because values are scaled to the trip's peak speed (57 km/h at sample 50).
        assertEquals(listOf(40, 0f, 1f), listOf(values.size, values.first(), values.max()))
        assertEquals(39, bars(tv, "selected"))
        assertEquals("5 km/h", tv.text(R.id.tripSpeed))
        // The last sample is at 60 × 2 s = 120 s, so the clock shows the end time and "2 of 2"
        // minutes.
        assertEquals("${hms(t0 + 120_000)} · ${Str.of(R.string.trip_view_min_de_min, 2L, 2L)}", tv.text(R.id.tlClock))
        // The coolant's last reading is 100 s old at the end.
        assertEquals(Str.of(R.string.common_ha_min, 1L), (row(tv, "coolant").getChildAt(1) as TextView).text.toString())

        // Events, each a jump to its moment.
        val events = tv.v<ViewGroup>(R.id.tlEvents).kids().map { it as TextView }
        // Stop at t0, since speed is 0 from the start. Hard start at 32 s: sample 16 jumps from 0
        // to 40 km/h. Hard brake at 102 s: sample 51 drops from 57 to 5 km/h.
        assertEquals(listOf("${Str.of(R.string.trip_series_parada)} · ${hm(t0)}",
            "${Str.of(R.string.trip_series_aceleracao_forte)} · ${hm(t0 + 32_000)}",
            "${Str.of(R.string.trip_series_frenagem_forte)} · ${hm(t0 + 102_000)}"), events.map { it.text.toString() })
        events[1].performClick()
        assertEquals("40 km/h", tv.text(R.id.tripSpeed))
        // 32 s into the trip is still minute 0 of 2.
        assertEquals("${hms(t0 + 32_000)} · ${Str.of(R.string.trip_view_min_de_min, 0L, 2L)}", tv.text(R.id.tlClock))

        // A tap on a bar picks its moment and lights that bar; a drag follows the finger.
        val bars = tv.v<View>(R.id.tlBars)
        // touch() derives x from the width, so the bars must already be laid out.
        assertTrue(bars.width > 0)
        touch(bars, MotionEvent.ACTION_DOWN, 20)
        assertEquals(20, bars(tv, "selected"))
        // 40 bars over 120 s make 3 s per bar, so bar 20 starts at 60 s. There, sample 30 has 40 +
        // 14 × 0.5 = 47 km/h.
        assertEquals("47 km/h", tv.text(R.id.tripSpeed))
        touch(bars, MotionEvent.ACTION_MOVE, 39)
        assertEquals(39, bars(tv, "selected"))
        assertEquals("5 km/h", tv.text(R.id.tripSpeed))

        // A reading opens its history over the trip; a raw PID its definition sheet.
        row(tv, "rpm").performClick()
        next(tv).let {
            assertEquals(LogReadingActivity::class.java.name, it.component!!.className)
            // The bar selected last is 39, so "at" is the trip's end time t0 + 120 s.
            assertEquals(listOf("rpm", true, t0 + 120_000), listOf(it.getStringExtra("key"), it.getBooleanExtra("from_trip", false), it.getLongExtra("at", 0)))
        }
        // The loaded series, with every sample including the unpositioned ones, is held in
        // TripSeriesStore.current.
        assertEquals(61, TripSeriesStore.current!!.samples.size)
        row(tv, "r01_8").performClick()
        assertEquals(Str.of(R.string.pid_def_sheet_definir_pid, "01"), sheet().findViewById<TextView>(R.id.pdTitle).text.toString())
        // Dismissed so the definition sheet does not stay open over the rename steps that follow.
        sheet().dismiss()

        // Play and pause, each with its word.
        val play = tv.v<TextView>(R.id.tlPlay)
        assertEquals(Str.of(R.string.trip_view_reproduzir), play.text.toString())
        play.performClick()
        assertEquals(Str.of(R.string.trip_view_pausar), play.text.toString())
        // The second tap pauses again, so the selected moment does not move during the rename and
        // delete steps.
        play.performClick()

        tv.v<View>(R.id.btnRename).performClick()
        // The rename action opens a second sheet, the text prompt, which sheet() then returns.
        action(Str.of(R.string.trip_view_renomear_viagem))
        sheet().findViewById<EditText>(R.id.inputField).setText("Serra")
        sheet().findViewById<View>(R.id.inputOk).performClick()
        // The name is shown only after the backend call completes, hence the wait before checking
        // the stored trip.
        waitFor { tv.text(R.id.tripName) == "Serra" }
        assertEquals("Serra", api.trips(gol.id).single().name)

        tv.v<View>(R.id.btnRename).performClick()
        action(Str.of(R.string.trip_view_apagar_viagem))
        assertEquals(Str.of(R.string.trip_view_apagar_esta_viagem), sheet().findViewById<TextView>(R.id.confirmTitle).text.toString())
        sheet().findViewById<View>(R.id.confirmOk).performClick()
        waitFor { tv.isFinishing }
        assertEquals(Str.of(R.string.trip_view_viagem_apagada), ShadowToast.getTextOfLatestToast())
        // Pausing and resuming the kept list is what makes it show the deletion here; the row
        // disappears only after that reload.
        trips.pause().resume()
        waitFor { tripRows().isEmpty() }
        assertTrue(api.trips(gol.id).isEmpty())
    }

    @Test fun aLiveTripFromTheVehiclesLiveActionPollsOnlyWhatIsNew() {
        val api = host.signedIn()
        val gol = api.createVehicle("Gol", null, null)
        val trip = api.startTrip(gol.id, "celular")
        val now = System.currentTimeMillis()
        // Two samples 4 s and 2 s before now, so the trip is open and its latest speed is 32 km/h.
        api.sendSamples(trip, listOf(sample(now - 4000, 30.0, -23.5, -46.6), sample(now - 2000, 32.0, -23.501, -46.6)), emptyList())
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("tab", "vehicles")).setup().get()
        val list = main.v<ViewGroup>(R.id.vehicleList)
        waitFor { list.kids().any { it.t(R.id.rowTitle) == "Gol" } }
        list.kids().first { it.t(R.id.rowTitle) == "Gol" }.performClick()
        // actLive belongs to the vehicle's action sheet opened by the row tap above.
        sheet().findViewById<View>(R.id.actLive).performClick()
        val tv = Robolectric.buildActivity(TripViewActivity::class.java, next(main)).setup().get()
        waitFor { tv.text(R.id.tripSpeed) == "32 km/h" }
        assertEquals(listOf(Str.of(R.string.common_ao_vivo), "Gol"), listOf(tv.text(R.id.tripLiveChip), tv.text(R.id.tripName)))
        // The rename/delete button is hidden while the trip is live.
        assertEquals(View.GONE, tv.v<View>(R.id.btnRename).visibility)

        api.sendSamples(trip, listOf(sample(now, 50.0, -23.502, -46.6)), emptyList())
        // Each check advances the main looper by one second, so the view's timed poll gets to run
        // before the speed is read again.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); tv.text(R.id.tripSpeed) == "50 km/h" }
        // Still exactly three samples: the poll added only the new one and did not fetch the two
        // known samples a second time.
        assertEquals(3, TripSeriesStore.current!!.samples.size)
        assertEquals(3, (tv.v<MapView>(R.id.tripMap).overlays[0] as Polyline).actualPoints.size)
        assertTrue(tv.text(R.id.tlClock).endsWith(Str.of(R.string.trip_view_ao_vivo)))
    }

    @Test fun seriesBridgesGapsKeepsOneSampleAndFollowsALiveTrip() {
        val api = host.signedIn()
        val gol = api.createVehicle("Gol", null, null)
        val t0 = System.currentTimeMillis() - 600_000
        val trip = api.startTrip(gol.id, "celular")
        // No position at 2 s, then five minutes without samples.
        api.sendSamples(trip, listOf(sample(t0, 0.0, 10.0, 20.0), sample(t0 + 2000, 36.0, null, null),
            sample(t0 + 4000, 36.0, 10.002, 20.0), sample(t0 + 304_000, 0.0, 10.004, 20.0)), emptyList())
        val s = TripSeries(trip, gol.id, live = true).apply { load(api) }
        // Position at 1 s is interpolated between the positioned samples at 0 s and 4 s, skipping
        // the one at 2 s. That gives 10.0 + 0.002 × 1000 / 4000 = 10.0005.
        assertEquals(10.0005, s.positionAt(t0 + 1000)!!.first, 1e-9)
        assertEquals(3, s.path().size)
        // Returns the latest value at or before the asked time with that sample's time: at 3 s
        // that is 36 km/h from the 2 s sample.
        assertEquals(Pair(36.0, t0 + 2000), s.valueAt(TripSeries.GPS_SPEED, t0 + 3000))
        // A hard start, but no braking across the gap.
        assertEquals(listOf(Str.of(R.string.trip_series_aceleracao_forte)), s.events().map { it.label })
        // With no new samples, poll returns false; after one more is sent it returns true and
        // appends it in time order.
        assertFalse(s.poll(api))
        api.sendSamples(trip, listOf(sample(t0 + 306_000, 10.0, 10.005, 20.0)), emptyList())
        assertTrue(s.poll(api))
        assertEquals(listOf(t0, t0 + 2000, t0 + 4000, t0 + 304_000, t0 + 306_000), s.samples.map { it.t })

        val one = api.startTrip(gol.id, "celular")
        api.sendSamples(one, listOf(sample(t0, 20.0, 1.0, 2.0)), emptyList())
        api.endTrip(one)
        val o = TripSeries(one, gol.id, live = false).apply { load(api) }
        // With a single sample, the start and end are the same instant.
        assertEquals(o.start, o.end)
        assertEquals(Pair(1.0, 2.0), o.positionAt(t0))
        // Before the first sample there is no position, even one millisecond earlier.
        assertNull(o.positionAt(t0 - 1))
        assertEquals(listOf(0.0, 0), listOf(o.distanceKm(), o.events().size))
        val tv = Robolectric.buildActivity(TripViewActivity::class.java, Intent(RuntimeEnvironment.getApplication(), TripViewActivity::class.java)
            .putExtra("trip_id", one).putExtra("vehicle_id", gol.id)).setup().get()
        waitFor { tv.text(R.id.tlClock).isNotEmpty() }
        // A one-sample trip shows minute 0 of 0.
        assertEquals("${hms(t0)} · ${Str.of(R.string.trip_view_min_de_min, 0L, 0L)}", tv.text(R.id.tlClock))
        // One positioned point is enough for the map, so the empty-map notice stays hidden.
        assertEquals(listOf("20 km/h", View.GONE), listOf(tv.text(R.id.tripSpeed), tv.v<View>(R.id.tripMapEmpty).visibility))
    }
}
