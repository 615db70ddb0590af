/*
 * Robolectric tests drive the Log tab of MainActivity against a simulated Elm327Adapter listening
 * on a local port and the backend held by BackendRule, then check through its Api what reached the
 * server. setUp clears the QueueDb singleton and StreamState, starts the adapter and starts a
 * daemon thread that moves the shadow clock forward. tearDown destroys every StreamService
 * controller that start collected and waits for each to stop itself, and only then ends the clock
 * thread and closes the adapter. The helpers run in a fixed order: logTab opens the tab, pickWifi
 * and ready choose the link, start replays the start intent into a real service controller, and
 * stop replays the stop intent. The service works on its own threads, so the tests poll their
 * outcomes with waitFor.
 */
package br.lorbevex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.devices.DeviceProbe
import stubs.devices.Elm327Adapter

/** The Log tab's jobs: transmission through StreamService and its queue, modules, readings, PID definitions, CAN test, devices. */
@RunWith(RobolectricTestRunner::class)
class LogJobsTest {
    /**
     * Gives each test a signed-in Api, the app's prefs and a backend whose down flag the tests
     * switch to hold back uploads.
     */
    @get:Rule val host = BackendRule()
    private lateinit var adapter: Elm327Adapter
    @Volatile private var ticking = true
    /**
     * Every controller that start built is kept here, so tearDown can end each session even when a
     * test never calls stop.
     */
    private val services = ArrayList<ServiceController<StreamService>>()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Set by logTab; tests later read its fragment manager and started activities, and the modules
     * test pauses and resumes it.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before fun setUp() {
        // The queue is a process-wide singleton: each test gets its own app, so its own database.
        QueueDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.run { (get(null) as QueueDb?)?.close(); set(null, null) }
        // StreamState is process-wide, so counters such as sent left from an earlier test could
        // satisfy waits like sent > 0 before this test's session has sent anything.
        StreamState.apply { running = false; error = null; sent = 0; wanted = emptySet(); trace = null }
        // Port 0 is passed here, and the tests read the actual port back from adapter.port.
        adapter = Elm327Adapter(0).start()
        // Elm327 times out on SystemClock, which Robolectric holds still: let it follow real time.
        thread(isDaemon = true) { while (ticking) { Thread.sleep(10); ShadowSystemClock.advanceBy(Duration.ofMillis(10)) } }
    }

    @After fun tearDown() {
        // The service ends its session and stops itself once its threads are done.
        services.forEach { s -> s.destroy(); waitFor(30_000) { shadowOf(s.get()).isStoppedBySelf } }
        ticking = false
        adapter.close()
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    /** A control the user can reach: shown on the screen. */
    private fun <T : View> shown(root: View, id: Int): T = root.findViewById<T>(id).also { assertTrue(it.isShown) }
    private fun type(root: View, id: Int, s: String) { shown<TextView>(root, id).text = s }
    private fun click(root: View, id: Int) = shown<View>(root, id).performClick()
    /**
     * Looks only in the most recently created dialog, so the caller must be sure the wanted sheet
     * is the latest one.
     */
    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)
    private fun sheetOk() = dialogView(R.id.confirmOk).performClick()
    private fun typeIn(id: Int, s: String) { (dialogView(id) as TextView).text = s }
    /** Waits for a confirmation sheet newer than the latest dialog now, and confirms it. */
    private fun confirmNext(work: () -> Unit) {
        // Captured before work runs, so a sheet that was already open is not taken for the new
        // one; the check compares identity, not equality.
        val before = ShadowDialog.getLatestDialog()
        work()
        // The new dialog must also contain confirmOk, so an AlertDialog raised along the way does
        // not count as the confirmation sheet.
        waitFor { ShadowDialog.getLatestDialog().let { it !== before && it.findViewById<View>(R.id.confirmOk) != null } }
        sheetOk()
    }
    /**
     * Pops the intent that from started and builds that activity through setup, because
     * Robolectric only records starts and does not launch anything.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T =
        Robolectric.buildActivity(cls, shadowOf(from).nextStartedActivity).setup().get()

    /** The Log tab of the main screen, its vehicle list loaded. */
    private fun logTab(): View {
        main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("tab", "log")).setup()
        // The Log tab is the fragment held in R.id.container.
        val root = main.get().supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        // txVehicle becomes visible once the vehicle list has loaded. Clicking before that could
        // act on a tab with no vehicle chosen.
        waitFor { root.findViewById<View>(R.id.txVehicle).visibility == View.VISIBLE }
        return root
    }

    /** ELM327 (or the CAN monitor) over WiFi at [hostText], chosen in the picker. */
    private fun pickWifi(root: View, hostText: String, type: Int = R.id.btnTypeElm) {
        // The order matters: first the adapter type, then the WiFi link, and only then the host
        // field.
        click(root, type)
        click(root, R.id.btnLinkWifi)
        type(root, R.id.wifiHost, hostText)
    }

    /** A signed-in owner of one vehicle, the Log tab open on ELM327 over WiFi to the stand-in, GPS [gps]. */
    private fun ready(gps: Boolean = false): Triple<Api, Vehicle, View> {
        val api = host.signedIn()
        val v = api.createVehicle("Gol", null, null)
        val root = logTab()
        pickWifi(root, "127.0.0.1:${adapter.port}")
        // The tab's GPS control is pressed only when gps is false, which treats GPS as on by
        // default.
        if (!gps) click(root, R.id.txGps)
        return Triple(api, v, root)
    }

    /** Presses start and hands the intent the app sent to a running StreamService. */
    private fun start(root: View): ServiceController<StreamService> {
        click(root, R.id.txStartStop)
        // A toast here would mean the tab refused to start, as the permission toast in the first
        // test does.
        assertNull(ShadowToast.getTextOfLatestToast())
        // Robolectric only records a startService call. The test builds the service itself from
        // that recorded intent.
        val sent = shadowOf(app).nextStartedService
        assertEquals(StreamService::class.java.name, sent.component!!.className)
        // The start is delivered with start id 1, and the controller is registered so tearDown can
        // destroy it.
        return Robolectric.buildService(StreamService::class.java, sent).create().startCommand(0, 1).also { services += it }
    }

    /** Presses stop and waits for the service to end its session and stop itself. */
    private fun stop(root: View, service: ServiceController<StreamService>) {
        click(root, R.id.txStartStop)
        // The stop press also goes out as an intent. It is delivered to the same service with
        // start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor(30_000) { shadowOf(service.get()).isStoppedBySelf }
    }

    @Test fun transmitsFromTheAdapterAndEndsTheTrip() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val (api, v, root) = ready(gps = true)
        // Position from a Trace over BLE, even with the adapter off, needs the Bluetooth permission, not granted here.
        host.prefs.traceAddress = "00:11:22:33:44:55"
        click(root, R.id.txAdapter)
        click(root, R.id.txPosTrace)
        click(root, R.id.txTraceBle)
        click(root, R.id.txStartStop)
        // The app refuses with a permission toast and never sends the service intent.
        assertEquals(Str.of(R.string.tx_starter_conceda_as_permissoes_pedidas_para), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        // Resetting the toast lets the later assertNull in start pass, and clearing traceAddress
        // means no BLE Trace is linked any more.
        ShadowToast.reset(); host.prefs.traceAddress = null
        // Pressing txAdapter again returns the adapter setting to how it was before the first
        // press.
        click(root, R.id.txAdapter)
        // Position from a Trace over WiFi: its WiFi link reports itself unavailable.
        click(root, R.id.txPosTrace)
        click(root, R.id.txTraceWifi)
        type(root, R.id.txTraceHost, "127.0.0.1")
        val service = start(root)
        // The test waits for both the counter and the on-screen label, so it checks the UI update
        // as well as the upload.
        waitFor(30_000) { StreamState.sent > 0 && text(root, R.id.txSent) != "0" }
        // The protocol the session detected is stored on the vehicle on the server.
        assertEquals("6", api.vehicles().first { it.id == v.id }.obdProtocol)
        assertEquals(TraceLinkState.UNAVAILABLE, StreamState.trace)
        stop(root, service)
        val trip = api.trips(v.id).single()
        assertTrue(trip.endedAt != null)
        val samples = api.tripSamples(trip.id).first.filter { "rpm" in it.pids && "speed" in it.pids }
        assertTrue(samples.isNotEmpty())
        // rpm and speed come from one multi-PID request: the simulated engine ties them.
        for (s in samples) assertTrue(s.pids.toString(), abs(s.pids.getValue("rpm") - 800 - 32 * s.pids.getValue("speed")) <= 16.5)
        // The trouble code the adapter stores must appear in the second element of some finding
        // from the trip analysis.
        assertTrue(api.analysis(trip.id).findings.any { adapter.storedDtc in it.second })
    }

    @Test fun aTripKeepsASampleASecondSoTheTripViewShowsItsHardStartAndBrake() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val (api, v, root) = ready(gps = true)
        // Wall-clock start, compared later with StreamState.liveAt to know when the car's first
        // answer arrived.
        val since = System.currentTimeMillis()
        val service = start(root)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // The phone's GPS: [kmh] for [ms], a fix every 100 ms.
        fun drive(kmh: Double, ms: Long) {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = -23.5; longitude = -46.6; speed = (kmh / 3.6).toFloat()
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                // Idling the main looper delivers the simulated fix to listeners registered on the
                // main thread.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
        }
        // Stopped until the car answers, so every sample has the GPS speed.
        while (StreamState.liveAt < since) drive(0.0, 100)
        // Each speed lasts about 3 s, giving 12 s in all. In m/s, 41 km/h is about 11.4, and the
        // drop from 59 to 8 km/h happens in one step between fixes.
        drive(0.0, 3_000); drive(41.0, 3_000); drive(59.0, 3_000); drive(8.0, 3_000)
        stop(root, service)
        val trip = api.trips(v.id).single()
        val times = api.tripSamples(trip.id).first.map { it.t }
        // Consecutive sample times must be at least 1000 ms apart: no more than one sample per
        // second is kept.
        assertTrue(times.zipWithNext().all { (a, b) -> b - a >= 1_000 })

        val trips = Robolectric.buildActivity(VehicleTripsActivity::class.java, Intent(app, VehicleTripsActivity::class.java).putExtra("vehicle_id", v.id)).setup().get()
        val list = trips.findViewById<ViewGroup>(R.id.tripList)
        // Only rows with a tripTitle are real trips, so the wait ends once the list has loaded.
        waitFor { (0 until list.childCount).any { list.getChildAt(it).findViewById<View>(R.id.tripTitle) != null } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<View>(R.id.tripTitle) != null }.performClick()
        val tv = next(trips, TripViewActivity::class.java)
        val events = tv.findViewById<ViewGroup>(R.id.tlEvents)
        waitFor { events.childCount >= 2 }
        // Each event's text is cut at " · ", so only its label is compared.
        val labels = (0 until events.childCount).map { (events.getChildAt(it) as TextView).text.toString().substringBefore(" · ") }
        // Exactly two events, in this order: the hard start first, then the hard brake.
        assertEquals(listOf(Str.of(R.string.trip_series_aceleracao_forte), Str.of(R.string.trip_series_frenagem_forte)), labels)
    }

    @Test fun anAdapterThatDoesNotAnswerShowsTheProblemAndStops() {
        // A port that was just bound and closed, so nothing is listening on it.
        val closed = ServerSocket(0).run { close(); localPort }
        val (api, v, root) = ready()
        // Replaces the working host that ready typed with the dead port.
        type(root, R.id.wifiHost, "127.0.0.1:$closed")
        click(root, R.id.txStep2Done)
        // Dashboard output, so after the start the main screen shows DashboardFragment, whose
        // status detail is checked below.
        click(root, R.id.txOutDash)
        val service = start(root)
        // When the adapter does not answer, the service stops itself without any stop press.
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        val dash = main.get().supportFragmentManager.findFragmentById(R.id.container) as DashboardFragment
        waitFor { text(dash.requireView(), R.id.statusDetail) == Str.of(R.string.stream_service_o_adaptador_nao_respondeu_confira) }
        // No trip is created for a session that never reached the car.
        assertTrue(api.trips(v.id).isEmpty())
    }

    @Test fun theQueueWaitsForTheBackendAndSettingsClearsIt() {
        val (api, v, root) = ready()
        val db = QueueDb.get(app)
        // With the backend down, readings have to pile up in QueueDb instead of being sent.
        host.backend.down = true
        var service = start(root)
        // The label's digits are kept and parsed, so "12 waiting" gives 12. A label with no digits
        // counts as 0.
        waitFor(20_000) { db.pendingCount() >= 5 && (text(root, R.id.txQueued).filter { it.isDigit() }.toIntOrNull() ?: 0) >= 5 }
        assertEquals(0L, StreamState.sent)
        // A snapshot of the queue. After the backend comes back, sent must reach at least this
        // many.
        val waiting = db.pendingCount()
        host.backend.down = false
        waitFor(20_000) { StreamState.sent >= waiting }
        stop(root, service)
        // Stopping with the backend up leaves nothing in the queue.
        assertEquals(0, db.pendingCount())
        val trip = api.trips(v.id).single()
        assertTrue(api.tripSamples(trip.id).first.size >= waiting)
        assertTrue(api.analysis(trip.id).findings.any { adapter.storedDtc in it.second })

        // A second session while the server is down; stopping it must leave its readings queued.
        host.backend.down = true
        service = start(root)
        waitFor(20_000) { db.pendingCount() >= 5 }
        stop(root, service)
        assertTrue(db.pendingCount() >= 5)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnClearQueue).performClick()
        // The clear button only empties the queue after its confirmation sheet is accepted.
        sheetOk()
        assertEquals(0, db.pendingCount())
        assertEquals(Str.of(R.string.settings_nenhuma_leitura_aguardando_envio), text(settings.window.decorView, R.id.queueInfo))

        // Frames heard on the CAN bus wait in batches too.
        pickWifi(root, "127.0.0.1:${adapter.port}", R.id.btnTypeCan)
        service = start(root)
        // Waits until the session that nextWork returns has some queued CAN batch.
        waitFor(20_000) { db.nextWork()?.let { db.canBatches(it.id, 1).isNotEmpty() } == true }
        host.backend.down = false
        stop(root, service)
        assertNull(db.nextWork())
        // Two trips: the first ELM session and the CAN session. The second ELM session was queued
        // only while the server was down, and its queue was then cleared.
        assertEquals(2, api.trips(v.id).size)
    }

    private fun chip(a: Activity, group: Int, label: Int): View {
        val g = a.findViewById<ChipGroup>(group)
        // Chips are matched by their localized text, so this follows the app's language resources.
        return (0 until g.childCount).map { g.getChildAt(it) as Chip }.first { it.text == Str.of(label) }
    }

    @Test fun modulesProbeTheNetworkAndSaveThePresetTheNextStartUses() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A second adapter on the fixed port that the probe is expected to report; use closes it
        // when the block ends.
        Elm327Adapter(35000).start().use {
            val v = host.signedIn().createVehicle("Gol", null, null)
            val root = logTab()
            // The change button of step 2 opens LogModulesActivity, and its intent is kept in
            // opened for reuse below.
            root.findViewById<View>(R.id.logStep2).findViewById<View>(R.id.stepChange).performClick()
            val opened = shadowOf(main.get()).nextStartedActivity
            var m = Robolectric.buildActivity(LogModulesActivity::class.java, opened).setup().get()
            chip(m, R.id.lmObdLink, R.string.fixed_wi_fi).performClick()
            // The candidates, pointed at 127.0.0.1 by obd.probe.host: the adapter answers on the ELM327's port.
            val rows = m.findViewById<View>(R.id.lmObdList).findViewById<ViewGroup>(R.id.ldRows)
            waitFor { rows.childCount > 0 }
            assertEquals(Str.of(R.string.log_modules_na_rede, "127.0.0.1:35000"), text(rows.getChildAt(0), R.id.devInfo))
            rows.getChildAt(0).performClick()
            // A Trace over Bluetooth needs a linked one.
            chip(m, R.id.lmGpsLink, R.string.fixed_bluetooth).performClick()
            // Bluetooth GPS with no Trace linked is refused: the screen stays open and shows the
            // message.
            click(m.window.decorView, R.id.lmApply)
            assertEquals(Str.of(R.string.log_modules_vincule_um_trace_em_configuracoes), text(m.window.decorView, R.id.lmMessage))
            chip(m, R.id.lmGpsLink, R.string.common_celular).performClick()
            click(m.window.decorView, R.id.lmApply)
            assertTrue(m.isFinishing)
            // The preset is stored per vehicle in prefs. The next start of the tab reads it.
            assertEquals(TxPreset(source = "elm_wifi", host = "127.0.0.1:35000"), host.prefs.preset(v.id))

            // A host typed without a port gets the ELM327's, as in the Log tab's picker.
            m = Robolectric.buildActivity(LogModulesActivity::class.java, opened).setup().get()
            type(m.findViewById(R.id.lmObdList), R.id.ldHost, "localhost")
            click(m.window.decorView, R.id.lmApply)
            assertEquals("localhost:35000", host.prefs.preset(v.id)!!.host)

            // Pause and resume make the Log tab read the saved preset into its picker again.
            main.pause().resume()
            waitFor { root.findViewById<TextView>(R.id.wifiHost).text.toString() == "localhost:35000" }
            click(root, R.id.txStartStop)
            val sent = shadowOf(app).nextStartedService
            // The start intent carries the preset's source and host, and gps is true because GPS
            // was never turned off in this test.
            assertEquals(listOf("elm_wifi", "localhost:35000", true), listOf(sent.getStringExtra("source"), sent.getStringExtra("host"), sent.getBooleanExtra("gps", false)))
        }
    }

    /**
     * Only LinearLayout children count as rows. Each row's first child is its label.
     */
    private fun rows(list: LinearLayout) = (0 until list.childCount).mapNotNull { list.getChildAt(it) as? LinearLayout }
    private fun row(list: LinearLayout, label: String) = rows(list).firstOrNull { (it.getChildAt(0) as TextView).text == label }
    /**
     * A stat is filled once its value text contains any digit.
     */
    private fun stat(a: Activity, id: Int) = text(a.findViewById(id), R.id.statValue).any { it.isDigit() }

    @Test fun liveDataAndAReadingsDetailLiveAndFromTheTrip() {
        val (api, v, root) = ready()
        // What a video overlay showing the oil temperature asks the service for.
        StreamState.wanted = setOf(0x5C)
        start(root)
        click(root, R.id.logNavData)
        val data = next(main.get(), LogDataActivity::class.java)
        val list = data.findViewById<LinearLayout>(R.id.dataList)
        val rpm = OverlaySources.find("rpm").label
        // Both rows are needed: rpm, and the extra PID's row, whose label is found through
        // extraKey.
        waitFor(20_000) { row(list, rpm) != null && row(list, OverlaySources.find(extraKey(0x5C)).label) != null }
        assertEquals(Str.of(R.string.common_coletando_dados), text(data.window.decorView, R.id.dataChip))
        row(list, rpm)!!.performClick()
        val reading = next(data, LogReadingActivity::class.java)
        waitFor(10_000) { stat(reading, R.id.statMax) && stat(reading, R.id.statAvg) }
        assertEquals(Str.of(R.string.log_reading_coletando), text(reading.window.decorView, R.id.readChip))

        // Trip mode, as the trip screen hands its series over: the trip's samples from the server.
        waitFor(10_000) { api.trips(v.id).isNotEmpty() && StreamState.sent > 0 }
        // The series is placed in TripSeriesStore before the activity starts, as the trip screen
        // does, because the activity reads it from there.
        val series = TripSeries(api.trips(v.id).single().id, v.id, live = true)
        TripSeriesStore.current = series
        val trip = Robolectric.buildActivity(LogReadingActivity::class.java, Intent(app, LogReadingActivity::class.java)
            .putExtra("key", "rpm").putExtra("from_trip", true).putExtra("live", true)).setup().get()
        waitFor(10_000) { stat(trip, R.id.statMax) }
        assertEquals(Str.of(R.string.log_reading_coletando), text(trip.window.decorView, R.id.readChip))
    }

    @Test fun aPidDefinitionDecodesARawPidUntilRemoved() {
        val (api, v, root) = ready()
        start(root)
        // The car reports PID 01, which no decoding of the app covers: the server lists it as raw.
        waitFor(20_000) { api.vehicles().single().obdProtocol != null }
        click(root, R.id.logNavData)
        val data = next(main.get(), LogDataActivity::class.java)
        val list = data.findViewById<LinearLayout>(R.id.dataList)
        val raw = Str.of(R.string.pid_defs_pid_cru_sem_significado, "01")
        waitFor(20_000) { row(list, raw) != null }
        row(list, raw)!!.performClick()
        typeIn(R.id.pdLabel, "Status")
        typeIn(R.id.pdBytes, "5")
        dialogView(R.id.pdSave).performClick()
        // A byte count of 5 is rejected with this message. The sheet stays open, and 1 is then
        // accepted.
        assertEquals(Str.of(R.string.pid_def_sheet_bytes_invalido), (dialogView(R.id.pdMessage) as TextView).text.toString())
        typeIn(R.id.pdBytes, "1")
        dialogView(R.id.pdSave).performClick()
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        // The key is built from the PID and the lowercased label: "01" and "Status" give
        // "01_status".
        assertEquals("01_status", api.pidDefs(v.id).getJSONArray("defs").getJSONObject(0).getString("key"))
        // Byte A of the monitor status: MIL on, one stored code.
        waitFor(10_000) { StreamState.live["x_01_status"] == 0x81.toDouble() && row(list, "Status") != null }

        row(list, raw)!!.performClick()
        dialogView(R.id.pdDelete).performClick()
        sheetOk()
        // Deleting the definition removes it on the server, and its value drops out of
        // StreamState.live.
        waitFor(10_000) { api.pidDefs(v.id).getJSONArray("defs").length() == 0 && "x_01_status" !in StreamState.live }
    }

    @Test fun canAdapterTestThenVideoOutputStartsTheCanCapture() {
        host.signedIn().createVehicle("Gol", null, null)
        val root = logTab()
        click(root, R.id.txGps)
        pickWifi(root, "127.0.0.1:${adapter.port}", R.id.btnTypeCan)
        click(root, R.id.btnCanTest)
        // A lambda that reads the dialog's message on every call, because the report text keeps
        // changing while the test runs.
        val report = { (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString() }
        waitFor(20_000) { Elm327Adapter.VERSION in report() }
        // The localized result is built with 111 and 222, then escaped as \Q…\E. Each number is
        // swapped for \E\d+\Q, so any counts match while the rest of the text matches literally.
        val frames = Regex(Regex.escape(Str.of(R.string.can_monitor_resultado_o_adaptador_le_a, 111, 222, Elm327Adapter.CAN_IDS.size))
            .replace("111", "\\E\\d+\\Q").replace("222", "\\E\\d+\\Q"))
        // The report must also contain a voltage with one decimal place, such as 12.6V.
        assertTrue(report(), frames.containsMatchIn(report()) && Regex("\\d+\\.\\dV").containsMatchIn(report()))
        ShadowDialog.getLatestDialog().dismiss()
        click(root, R.id.txStep2Done)
        click(root, R.id.txOutVideo)
        click(root, R.id.txStartStop)
        assertEquals("can_wifi", shadowOf(app).nextStartedService.getStringExtra("source"))
        // Choosing video output makes the start press open LiveVideoActivity as well as the
        // service.
        assertEquals(LiveVideoActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
    }

    @Test fun devicesLinkByWifiProbeAndSerialUnlinkAndScan() {
        host.signedIn().createVehicle("Gol", null, null)
        // Each manufacture call returns a serial and its activation code. Core and Trace devices
        // are made separately.
        val (core, code) = host.backend.manufacture(core = true)
        val (trace, traceCode) = host.backend.manufacture(core = false)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The current network is marked as a WiFi transport, so the screen sees a WiFi connection
        // when linking over WiFi.
        shadowOf(cm).setNetworkCapabilities(cm.allNetworks.first(),
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        val root = logTab()
        click(root, R.id.txPosTrace)
        click(root, R.id.txTraceDevices)
        val d = next(main.get(), DevicesActivity::class.java)
        val view = d.window.decorView
        val linked = d.findViewById<LinearLayout>(R.id.linkedList)
        // The free-plan chip shows that the screen has finished loading.
        waitFor { text(view, R.id.devPlanChip) == Str.of(R.string.common_plano_gratuito) }
        // Skeleton rows stand in while the list loads.
        fun serials() = (0 until linked.childCount).mapNotNull { linked.getChildAt(it).findViewById<TextView>(R.id.devSerial)?.text?.toString() }

        // WiFi: the device's probe gives its serial and code.
        DeviceProbe(WifiProbe.PORT, core, code).start().use {
            click(view, R.id.btnWifi)
            // The AlertDialog's positive button leads on to a confirmation sheet, which
            // confirmNext accepts.
            confirmNext { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
            waitFor { serials() == listOf(core) }
        }

        // A typed serial and activation code.
        click(view, R.id.btnEnterSerial)
        // The serial is typed in an InputActivity started for a result. Robolectric does not
        // return the result by itself.
        val asked = shadowOf(d).nextStartedActivityForResult
        val input = Robolectric.buildActivity(InputActivity::class.java, asked.intent).setup().get()
        type(input.window.decorView, R.id.inputField, trace)
        type(input.window.decorView, R.id.inputField2, traceCode)
        click(input.window.decorView, R.id.inputOk)
        waitFor { input.isFinishing }
        // The result is fed back by hand inside confirmNext, because linking then asks for
        // confirmation.
        confirmNext { shadowOf(d).receiveResult(asked.intent, shadowOf(input).resultCode, shadowOf(input).resultIntent) }
        waitFor { serials().toSet() == setOf(core, trace) }

        // Unlinking says whether the account stays PRO: the stand-in's account is unpaid.
        linked.getChildAt(serials().indexOf(core)).findViewById<View>(R.id.devUnlink).performClick()
        sheetOk()
        waitFor { serials() == listOf(trace) }
        assertEquals(Str.of(R.string.devices_dispositivo_desvinculado_sua_conta_deixo), ShadowToast.getTextOfLatestToast())

        // Robolectric's Bluetooth hears no advertiser.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Scanning needs both permissions and an enabled adapter, otherwise the screen would not
        // reach the scan at all.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        click(view, R.id.btnScan)
        // Idles past the scan window, so the scan finishes and reports that nothing was found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DeviceScanner.SCAN_MS + 100))
        assertEquals(Str.of(R.string.devices_nenhum_obd_log_core_ou), text(view, R.id.scanState))
    }
}
