/*
 * Exercises the race feature end to end: the Race screen's timing board, ranking and nearby list,
 * the guided standing start, the track list with its install, join, share, unpublish, edit and
 * remove actions, the publish wizard, and the lap and gate rules fed straight into Race. Positions
 * come from a circle helper that turns an angle and radius round a fixed centre into a GeoPoint
 * with its clockwise heading. drive and go advance that angle by arc length each simulated second.
 * Time moves when the main looper is idled, so positions, pings and redraws are paced by idle,
 * until and idleUntil; freshProcess resets the singletons before each test.
 */
package br.lorbevex.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.ChipGroup
import com.google.android.material.slider.Slider
import java.time.Duration
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** The race jobs against the backend stand-in, the phone's GPS fed through Robolectric's; what times by the wall clock runs on Robolectric's. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["br.lorbevex.app.Performance", "br.lorbevex.app.RaceLaunch", "br.lorbevex.app.RaceSync",
    "br.lorbevex.app.RaceActivity"])
class RaceJobsTest {
    /**
     * Gives each test its signed-in accounts, the app prefs and a backend that can be stopped,
     * restarted on a port or marked down.
     */
    @get:Rule val host = BackendRule()
    /**
     * Getters, so each use reads the current application and main-looper shadow.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Centre of every ring and straight in these tests.
     */
    private val lat0 = -22.9
    private val lon0 = -47.06
    /**
     * Degrees of longitude per metre at lat0: one degree spans 111320·cos(lat0) m, about 102 550 m
     * at -22.9°, so 900 * m is an offset of 900 m east.
     */
    private val m = 1 / (111320.0 * cos(Math.toRadians(lat0)))

    /** The race singletons keep the first context they meet, as in one process: each test is a new one. */
    @Before fun freshProcess() {
        // The launch switch and its armed state are reset here because RaceLaunch outlives each
        // test.
        RaceLaunch.enabled = false
        RaceLaunch.arm(null)
        // Nulls each singleton's cached field by reflection, so its next use binds to this test's
        // application.
        for ((o, f) in listOf(RaceSync to "app", RaceRef to "sp", RaceVoice to "app"))
            o.javaClass.getDeclaredField(f).apply { isAccessible = true; set(null, null) }
        // No ping yet: this clock starts near 0, not at the epoch.
        RaceSync.javaClass.getDeclaredField("lastBeat").apply { isAccessible = true; setLong(null, -30_000L) }
        // Drops the kept best laps, so no earlier test's lap sets this one's delta.
        RaceRef.forgetAll()
    }

    /** A point [deg] clockwise from north on a circle of [r] m round (lat0, lon0), heading clockwise. */
    private fun at(deg: Double, r: Double = 300.0) = Math.toRadians(deg).let {
        // Latitude uses 110540 m a degree and longitude the factor m; the heading is the tangent,
        // deg + 90 wrapped into 0..359, so at(0) faces 90, at(120) faces 210 and at(240) faces
        // 330, the values the publish test checks.
        GeoPoint(lat0 + r * cos(it) / 110540.0, lon0 + r * sin(it) * m, Math.floorMod(deg.roundToInt() + 90, 360))
    }

    /**
     * A clockwise circuit starting at the north point with sector lines at 120° and 240°, so three
     * sectors of a third of the circumference each, 628 m on the 300 m default.
     */
    private fun ring(r: Double = 300.0, name: String = "Anel", gate: Int = 30) = RaceTrack(name = name, circuit = true,
        start = at(0.0, r), radius = gate, city = "Campinas", state = "SP", sectorPts = listOf(at(120.0, r), at(240.0, r)))

    /**
     * Stores the track, selects it and sets the store's switch; the store is returned so a test
     * can add and select more.
     */
    private fun select(t: RaceTrack, on: Boolean = false) = RaceStore(app).apply { put(t); selectedId = t.id; enabled = on }

    private fun grantGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Stamps each position with the wall time and elapsed realtime of the moment it is made, both
     * advanced by the looper, so its age reads the same on either clock.
     */
    private fun fix(p: GeoPoint) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = p.lat; longitude = p.lon; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Drives the circle of [r] m at [v] m/s from [deg], one phone fix a second, for [secs] s. */
    private fun drive(deg: Double, secs: Int, r: Double = 300.0, v: Double = 30.0) = repeat(secs) { s ->
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(at(deg + Math.toDegrees(s * v / r), r)))
        // Position s lies s·v/r radians past deg: at the 30 m/s and 300 m defaults that is 0.1
        // rad, about 5.73°, a second, and a round of 2π·300 m takes 62.83 s. The 1 s idle after
        // each lets the screens and Race handle it; with v = 0 the car stands at deg.
        idle(1000)
    }

    /** Like [waitFor], the clock moving 500 ms a step. */
    private fun until(cond: () -> Boolean) = waitFor { cond().also { if (!it) idle(500) } }

    /**
     * Polls every 50 ms of looper time, at most 400 times, so the state has up to 20 s to arrive
     * before the assertion fails; once reached, the remaining steps do nothing.
     */
    private fun idleUntil(state: LaunchState) {
        repeat(400) { if (RaceLaunch.current() != state) idle(50) }
        assertEquals(state, RaceLaunch.current())
    }

    /** Taps card [i] of the main screen's Race tab and returns what it starts. */
    private fun fromRaceTab(i: Int): Intent {
        // Card indices used below: 0 opens the Race screen, 1 the track list, 2 the publish
        // wizard; the intent is returned unstarted so each test builds the target itself.
        val main = start<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", "race"))
        main.findViewById<LinearLayout>(R.id.menuCards).getChildAt(i).performClick()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * setup() runs create, start, resume and makes the activity visible, so views are laid out
     * before the test clicks them.
     */
    private inline fun <reified A : Activity> start(i: Intent? = null) = Robolectric.buildActivity(A::class.java, i).setup().get()
    /**
     * Advances Robolectric's clocks by ms and runs every main-looper task due in that span.
     */
    private fun idle(ms: Long) = looper.idleFor(Duration.ofMillis(ms))
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Bottom sheets, confirms and alert dialogs are all reached as the latest dialog shown.
     */
    private fun sheet() = ShadowDialog.getLatestDialog()
    private fun tap(id: Int) = sheet().findViewById<View>(id).performClick()

    /** Answers the map pick [from] asked for with [p], into [to]: the same screen, or the one recreated from it. */
    private fun mapPick(from: Activity, to: Activity, p: GeoPoint) {
        // When from and to differ, the request was made by an instance since recreated, and the
        // answer goes to the new one under the same request code.
        val asked = shadowOf(from).nextStartedActivityForResult
        val map = start<MapPickActivity>(asked.intent)
        // Zoom 18 and centring on p make p the picked point; the slider carries the gate heading,
        // so p needs a bearing, as every point from at() has.
        map.findViewById<MapView>(R.id.map).controller.apply { setZoom(18.0); setCenter(org.osmdroid.util.GeoPoint(p.lat, p.lon)) }
        map.findViewById<Slider>(R.id.bearingSlider).value = p.bearing!!.toFloat()
        click(map, R.id.btnUse)
        shadowOf(to).callOnActivityResult(asked.requestCode, shadowOf(map).resultCode, shadowOf(map).resultIntent)
    }

    /** Taps the action [label] of the latest action sheet. */
    private fun act(label: Int) {
        // Rows are matched by their localized label; first throws if none carries it, so a missing
        // action fails the test here.
        val list = sheet().findViewById<LinearLayout>(R.id.actList)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.actLabel).text.toString() == Str.of(label) }.performClick()
    }

    @Test fun raceScreenTimesLapsAndSectorsWithTheDeltaAgainstTheBestLap() {
        host.signedIn(); grantGps()
        val t = ring()
        select(t)
        val race = start<RaceActivity>(fromRaceTab(0))
        assertEquals(Str.of(R.string.common_desligado), race.text(R.id.raceStatus))
        assertNull(Race.current())
        // Turning the master switch on hands the selected track to Race.
        click(race, R.id.btnRaceToggle)
        assertEquals(t.id, Race.current()?.id)
        // 62.8 s a lap: the line is crossed at 1.7 s, the laps close at 64.6 s and 127.4 s.
        drive(-10.0, 136)
        // Read after 136 s of driving: laps 1 and 2 have closed and lap 3 is running, so lastS is
        // one full round, 2π·300/30 = 62.83 s.
        val b = Race.board(SystemClock.uptimeMillis())!!
        assertEquals(3, b.lap)
        assertEquals(62.83, b.lastS!!, 0.3)
        assertTrue(race.text(R.id.raceStatus).startsWith(Str.of(R.string.race_volta, 3, "")))
        assertTrue(race.text(R.id.raceInfo).contains(Str.of(R.string.overlay_sources_melhor_volta) + " " + OverlaySources.lapTime(b.bestS!!)))
        // One split per third of the ring, joined by the middle dot.
        assertEquals(3, race.text(R.id.raceSectors).split("·").size)
        // The best lap is kept; the live delta against it shows on the board and, with trails, on the map.
        assertEquals(62_830.0, RaceRef.load(t)!!.totalMs.toDouble(), 300.0)
        // Lap 3 runs at the kept best's speed, so the live delta stays near 0.
        assertEquals(0.0, race.text(R.id.raceDelta).toDouble(), 0.5)
        val map = race.findViewById<TrackMapView>(R.id.map)
        val overlays = map.overlays.size
        click(race, R.id.layerTrails)
        assertEquals(overlays + 2, map.overlays.size)
        click(race, R.id.btnRaceReset)
        assertEquals(Str.of(R.string.common_aguardando_a_largada), race.text(R.id.raceStatus))
        // Reset keeps the track but clears the board to lap 0, waiting for the line.
        assertEquals(0, Race.board()!!.lap)
    }

    @Test fun raceScreenRanksTheTrackByFiltersAndShowsWhoSharesIt() {
        val ana = host.signedIn()
        val t = ring()
        select(t, on = true)
        // Published public so its laps can be ranked; each lap below carries this revision.
        val rev = ana.publishRaceTrack(t, "", "public").rev
        // Ana: 65.0 s from the phone, sector 1 in 20.0 s; Bia below: 63.0 s from an external
        // trace, sector 1 in 21.0 s.
        ana.postRaceLap(t.id, rev, "Uno 2012", "phone", 65_000, longArrayOf(20_000, 22_000, 23_000), true)
        host.signedIn("bia@example.com").apply {
            postRaceLap(t.id, rev, "Gol 2010", "trace", 63_000, longArrayOf(21_000, 19_000, 23_000), true)
            // Bia also announces herself on the track, so she shows in the nearby list once Ana
            // shares.
            racePresence(t.id, true, "Gol 2010", "trace", 63_000, 2, "volta 2")
        }
        // Signing Bia in switched the session; logging in again makes the screen's calls Ana's.
        host.api.login("ana@example.com", "segredo123")
        grantGps()
        val race = start<RaceActivity>()
        val rows = race.findViewById<LinearLayout>(R.id.rankList)
        fun rank() = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
        // Rows read like "1. bia …", so the name is the word after the rank.
        fun names() = rank().map { it.substringAfter(". ").substringBefore(' ') }
        // By total time Bia's 63 s heads Ana's 65 s.
        waitFor { names() == listOf("bia", "ana") }
        // Sector 1 from every source, then sector 1 from the external GPS only.
        for ((group, want) in listOf(R.id.filterGroup to listOf("ana", "bia"), R.id.typeFilterGroup to listOf("bia"))) {
            click(race, R.id.btnRankFilters)
            // Chip 0 of the first group picks sector 1, where Ana's 20 s beats Bia's 21 s; chip 1
            // of the type group keeps external GPS laps only, leaving Bia, and the sector filter
            // still holds, so her row ends in 21.0.
            sheet().findViewById<ChipGroup>(group).getChildAt(if (group == R.id.filterGroup) 0 else 1).performClick()
            tap(R.id.filterApply)
            waitFor { names() == want }
        }
        assertTrue(rank()[0].endsWith(OverlaySources.lapTime(21.0)))
        // Not sharing, the driver is hidden and sees no one; sharing shows who is on the track.
        val hint = race.findViewById<TextView>(R.id.nearHint)
        val near = race.findViewById<LinearLayout>(R.id.nearList)
        // Sharing starts off, so Ana is told she is hidden.
        until { hint.text.toString() == Str.of(R.string.race_voce_esta_oculto) }
        click(race, R.id.nearBox)
        assertTrue(host.prefs.raceShare)
        until { near.childCount == 1 }
        assertEquals("bia", near.getChildAt(0).findViewById<TextView>(R.id.nearName).text.toString())
        click(race, R.id.nearBox)
        until { near.childCount == 0 && hint.text.toString() == Str.of(R.string.race_voce_esta_oculto) }
        // The server agrees: Ana's presence is marked hidden.
        assertTrue(ana.raceNearby(t.id).hidden)
    }

    @Test fun raceStartSetsSourceAndCarThenGuidesAStandingStart() {
        // The only vehicle, listed in the start screen as "Uno 2012".
        host.signedIn().createVehicle("Uno", "generic", null, "Fiat", "Uno", 2012)
        grantGps()
        val sm = app.getSystemService(SensorManager::class.java)
        // Gives the start screen a linear-acceleration sensor whose motion times the reaction.
        val accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        shadowOf(sm).addSensor(accel)
        select(ring(), on = true)
        val race = start<RaceActivity>()
        click(race, R.id.btnRace)
        val asked = shadowOf(race).nextStartedActivityForResult
        val start = start<RaceStartActivity>(asked.intent)
        val cars = start.findViewById<LinearLayout>(R.id.startVehicles)
        // Vehicle rows load asynchronously; the first is clicked only once it has a title.
        waitFor { cars.getChildAt(0)?.findViewById<View>(R.id.optTitle) != null }
        cars.getChildAt(0).performClick()
        // Option 1 of the GPS list is the phone, as the saved pref checked below shows.
        start.findViewById<LinearLayout>(R.id.startGps).getChildAt(1).performClick()
        click(start, R.id.startGuided)
        click(start, R.id.startNear)
        click(start, R.id.startOk)
        assertEquals(Activity.RESULT_OK, shadowOf(start).resultCode)
        assertEquals("phone" to "Uno 2012", host.prefs.raceGps to host.prefs.raceCar)
        assertTrue(RaceLaunch.enabled && RaceLaunch.proximity)
        // The result is fed back to the Race screen, which moves the launch to GOTO.
        shadowOf(race).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals(LaunchState.GOTO, RaceLaunch.current())
        // Guided to the line at 10 m/s, then standing 5 m before it.
        drive(-40.0, 20, v = 10.0)
        // At 10 m/s on the 300 m ring the car turns 1.91° a second, so the 20 positions end at
        // -3.7°, about 19 m short of the line.
        assertTrue(race.text(R.id.raceStatus).startsWith(Str.of(R.string.race_launch_va_ate_a_largada, "", "").trim()))
        // Four still positions at -1°, about 5.2 m before the line.
        drive(-1.0, 4, v = 0.0)
        assertEquals(Str.of(R.string.race_launch_na_posicao_fique_parado), race.text(R.id.raceStatus))
        idleUntil(LaunchState.COUNT)
        idle(600)
        // 600 ms into the count the first of four lights is on.
        assertEquals(Str.of(R.string.race_launch_luzes_de, 1, 4), race.text(R.id.raceStatus))
        idleUntil(LaunchState.GO)
        // Still for 200 ms after the green, then moving: the reaction is timed from the motion onset.
        fun move() = (List(4) { 0f } + List(8) { 2.5f }).forEach { a ->
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(floatArrayOf(0f, a, 0f)).build())
            // The 12 samples are 50 ms apart: 4 at rest cover the first 200 ms after GO, then 8 at
            // 2.5 m/s² along y, 600 ms in all.
            idle(50)
        }
        move()
        assertEquals(LaunchState.DONE, RaceLaunch.current())
        val reaction = Race.snapshot()["race_reaction"]!!
        // Expected 0.225 s, within 30 ms, timed from the green to the motion onset after 200 ms at
        // rest.
        assertEquals(0.225, reaction, 0.03)
        idle(500)
        assertTrue(race.text(R.id.raceInfo).contains(Str.of(R.string.race_launch_reacao_s, OverlaySources.format(reaction, 3))))
        // A new start: moving while the lights count is a false start.
        click(race, R.id.btnRaceReset)
        // Standing again at -1° brings back the count, and the same motion now comes before any
        // green.
        drive(-1.0, 4, v = 0.0)
        idleUntil(LaunchState.COUNT)
        move()
        assertEquals(LaunchState.FALSE_START, RaceLaunch.current())
        idle(500)
        assertEquals(Str.of(R.string.race_launch_largada_queimada_2), race.text(R.id.raceStatus))
    }

    @Test fun tracksSearchFilterInstallViewJoinByCodeAndUse() {
        val bia = host.signedIn("bia@example.com")
        val inter = ring(name = "Interlagos")
        // Interlagos is public with a description and Bia's 63 s lap; the 100 m Kart ring is
        // private, reachable by its invite code.
        bia.publishRaceTrack(inter, "Anel rápido", "public")
        bia.postRaceLap(inter.id, 1, "Gol 2010", "trace", 63_000, longArrayOf(21_000, 19_000, 23_000), true)
        val code = bia.publishRaceTrack(ring(100.0, "Kart da Bia"), "", "private").inviteCode!!
        host.signedIn()
        grantGps()
        // Ana's last known position is 2000 m east of the centre: Reta starts 2000 m away and
        // Interlagos about 2022 m, the order the list shows.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(at(90.0, 2000.0)))
        // A straight kept only on this phone, 900 m east from the centre.
        RaceStore(app).put(RaceTrack(name = "Reta", circuit = false, start = GeoPoint(lat0, lon0, 90), end = GeoPoint(lat0, lon0 + 900 * m, 90)))
        val tracks = start<TracksActivity>(fromRaceTab(1))
        val list = tracks.findViewById<LinearLayout>(R.id.trackList)
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.rowTitle) != null }
        fun titles() = rows().map { it.findViewById<TextView>(R.id.rowTitle).text.toString() }
        fun open(name: String, label: Int) {
            waitFor { name in titles() }
            rows()[titles().indexOf(name)].findViewById<View>(R.id.rowBody).performClick()
            act(label)
        }
        // The private Kart ring is absent until joined by code.
        waitFor { titles() == listOf("Reta", "Interlagos") }
        assertTrue(rows()[1].findViewById<TextView>(R.id.rowExtra).text.contains("bia"))
        // "inter" finds "Interlagos" despite the case.
        tracks.findViewById<TextView>(R.id.search).text = "inter"
        click(tracks, R.id.btnSearch)
        waitFor { titles() == listOf("Interlagos") }
        tracks.findViewById<TextView>(R.id.search).text = ""
        click(tracks, R.id.btnFilters)
        // Chip 1 of the type group leaves only the point-to-point Reta.
        sheet().findViewById<ChipGroup>(R.id.typeFilterGroup).getChildAt(1).performClick()
        tap(R.id.filterApply)
        waitFor { titles() == listOf("Reta") }
        click(tracks, R.id.btnFilters)
        // Clearing then applying brings the full list back before the next action.
        tap(R.id.filterClear)
        tap(R.id.filterApply)
        open("Interlagos", R.string.tracks_instalar_neste_aparelho)
        waitFor { ShadowToast.getTextOfLatestToast() == Str.of(R.string.tracks_instalada_toque_em_usar_para, "Interlagos") }
        // Installing also makes the track the selected one.
        assertEquals(inter.id, RaceStore(app).selected()?.id)
        open("Interlagos", R.string.common_visualizar)
        val view = sheet()
        val top = view.findViewById<LinearLayout>(R.id.vRank)
        assertEquals(inter.id, view.findViewById<TrackMapView>(R.id.vMap).track?.id)
        waitFor { top.childCount == 1 }
        // Bia's lap heads the ranking in the view sheet.
        assertTrue((top.getChildAt(0) as TextView).text.startsWith("1. bia"))
        assertEquals("Anel rápido", view.findViewById<TextView>(R.id.vDesc).text.toString())
        tap(R.id.vClose)
        click(tracks, R.id.btnJoin)
        // The code is typed in lower case and still joins.
        sheet().findViewById<TextView>(R.id.inputField).text = code.lowercase()
        tap(R.id.inputOk)
        waitFor { ShadowToast.getTextOfLatestToast() == Str.of(R.string.input_form_pista_instalada, "Kart da Bia") }
        // A joined track is installed as not the user's own.
        assertTrue(RaceStore(app).all().any { it.name == "Kart da Bia" && !it.mine })
        // "Usar no Race": the Race's master switch makes it the race's track.
        open("Interlagos", R.string.tracks_usar_no_race)
        // Using the track closes the list and starts the Race screen, built here from the recorded
        // intent.
        assertTrue(tracks.isFinishing)
        val race = start<RaceActivity>(shadowOf(tracks).nextStartedActivity)
        assertEquals("Interlagos", race.text(R.id.raceTrack))
        click(race, R.id.btnRaceToggle)
        assertEquals(inter.id, Race.current()?.id)
    }

    @Test fun ownTrackSharesItsCodeUnpublishesOpensForEditAndIsRemoved() {
        val api = host.signedIn()
        val own = ring(name = "Meu anel")
        select(own, on = true)
        // Private, with description "Treino" and an invite code.
        val code = api.publishRaceTrack(own, "Treino", "private").inviteCode!!
        val tracks = start<TracksActivity>()
        val list = tracks.findViewById<LinearLayout>(R.id.trackList)
        fun extra() = list.getChildAt(0)?.findViewById<TextView>(R.id.rowExtra)?.text?.toString().orEmpty()
        fun open(label: Int) { list.getChildAt(0).findViewById<View>(R.id.rowBody).performClick(); act(label) }
        // The row shows the code once the server's copy is read.
        waitFor { extra().contains(code) }
        open(R.string.tracks_compartilhar_codigo_de_convite)
        val dialog = sheet() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains(code))
        // The neutral button copies the code; idling lets the clipboard write run.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        looper.idle()
        assertEquals(code, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        open(R.string.common_despublicar)
        tap(R.id.confirmOk)
        waitFor { extra().isNotEmpty() && !extra().contains(code) }
        // Unpublishing leaves the track local on the server, and the row drops the code.
        assertEquals("local", api.raceTrack(own.id).visibility)
        open(R.string.tracks_alterar_anuncio_pontos_e_setores)
        val edit = shadowOf(tracks).nextStartedActivity
        val pub = Robolectric.buildActivity(PublishTrackActivity::class.java, edit).setup()
        // The editor fills name and description from the server before the test edits them.
        waitFor { pub.get().text(R.id.pName) == "Meu anel" && pub.get().text(R.id.pDesc) == "Treino" }
        // What the user changed stays when the screen is recreated: the server's copy is not read again over it.
        pub.get().findViewById<TextView>(R.id.pDesc).text = "Treino de sábado"
        pub.get().findViewById<MaterialButtonToggleGroup>(R.id.pVis).check(R.id.pPrivate)
        pub.recreate()
        // The real 500 ms sleep gives a server read started by the recreated screen time to
        // return, and idle runs its callback; the edits must survive it.
        Thread.sleep(500); looper.idle()
        assertEquals("Treino de sábado", pub.get().text(R.id.pDesc))
        assertEquals(R.id.pPrivate, pub.get().findViewById<MaterialButtonToggleGroup>(R.id.pVis).checkedButtonId)
        // Without the server's description and visibility there is nothing to save over them: the screen says why and closes.
        host.backend.down = true
        val offline = start<PublishTrackActivity>(edit)
        waitFor { offline.isFinishing }
        assertEquals(Str.of(R.string.ui_sem_conexao_com_o_servidor), ShadowToast.getTextOfLatestToast())
        host.backend.down = false
        open(R.string.common_remover_do_aparelho)
        tap(R.id.confirmOk)
        // Removing the only track empties the store, turns its switch off and leaves Race with no
        // track.
        assertTrue(RaceStore(app).all().isEmpty())
        assertFalse(RaceStore(app).enabled)
        assertNull(Race.current())
    }

    @Test fun publishTrackWalksFiveStepsWithGatesPickedOnTheMap() {
        val api = host.signedIn()
        val pub = start<PublishTrackActivity>(fromRaceTab(2))
        fun next() = click(pub, R.id.btnNext)
        fun pick(button: Int, vararg pts: GeoPoint) {
            click(pub, button)
            for (p in pts) mapPick(pub, pub, p)
        }
        // The state is typed in lower case.
        for ((id, v) in listOf(R.id.pName to "Anel do teste", R.id.pCity to "Campinas", R.id.pState to "sp"))
            pub.findViewById<TextView>(id).text = v
        next()
        pub.findViewById<TextView>(R.id.pRadius).text = "25"
        next()
        // Moving on without a start line is refused with a toast naming it.
        assertEquals(Str.of(R.string.publish_track_marque_o_risco_da_largada), ShadowToast.getTextOfLatestToast())
        pick(R.id.pPickPoints, at(0.0))
        next()
        next()
        // A circuit cannot go on without its sector lines.
        assertEquals(Str.of(R.string.publish_track_no_circuito_desenhe_o_risco), ShadowToast.getTextOfLatestToast())
        // Marks at 120° and 240° split the ring into three sectors.
        pick(R.id.pPickSectors, at(120.0), at(240.0))
        next()
        pub.findViewById<MaterialButtonToggleGroup>(R.id.pVis).check(R.id.pPrivate)
        next()
        next()
        // Confirming publishes; an alert then shows the invite code.
        tap(R.id.confirmOk)
        waitFor { sheet() is AlertDialog }
        val t = RaceStore(app).all().single()
        val server = api.raceTrack(t.id)
        assertTrue((sheet() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.contains(server.inviteCode!!))
        assertEquals("private", server.visibility)
        // The local copy is the user's, a circuit with the typed 25 m gate, three sectors, and
        // selected for racing.
        assertTrue(t.mine && t.circuit && t.radius == 25 && t.sectors == 3 && t.id == RaceStore(app).selectedId)
        // The slider headings 90, 210 and 330, the tangents at 0°, 120° and 240°.
        assertEquals(listOf(90, 210, 330), (listOf(t.start) + t.sectorPts).map { it.bearing })
        // Picks land within 3 m of the intended points.
        assertTrue(t.start.distanceTo(at(0.0)) < 3 && t.sectorPts[1].distanceTo(at(240.0)) < 3)
    }

    @Test fun aRouteKeepsItsPointsAndSectorMarksWhenTheScreenIsRecreatedEvenWithTheMapOpen() {
        host.signedIn()
        val pub = Robolectric.buildActivity(PublishTrackActivity::class.java, fromRaceTab(2)).setup()
        for ((id, v) in listOf(R.id.pName to "Subida", R.id.pCity to "Campinas", R.id.pState to "SP"))
            pub.get().findViewById<TextView>(id).text = v
        click(pub.get(), R.id.btnNext)
        // As a route, the points step asks for A and then B.
        click(pub.get(), R.id.pRoute)
        // A is picked, then the screen is recreated while the map is open for B.
        click(pub.get(), R.id.pPickPoints)
        // After A the screen itself opens the map again for B, so that request belongs to the
        // instance before the recreate.
        mapPick(pub.get(), pub.get(), at(0.0))
        val before = pub.get()
        pub.recreate()
        // B's answer reaches the recreated screen under the old request.
        mapPick(before, pub.get(), at(90.0))
        assertEquals(Str.of(R.string.publish_track_pontos_a_e_b_marcados), pub.get().text(R.id.pPointsState))
        click(pub.get(), R.id.btnNext)
        click(pub.get(), R.id.pPickSectors)
        mapPick(pub.get(), pub.get(), at(30.0))
        // Two marks on a route make three sectors.
        mapPick(pub.get(), pub.get(), at(60.0))
        // A second recreate must keep the marks.
        pub.recreate()
        assertEquals(Str.of(R.string.publish_track_marcados, Str.plural(R.plurals.count_sectors, 3, 3)), pub.get().text(R.id.pSectorsSummary))
    }

    @Test fun aCircuitMissingSectorsOrGateDirectionsShowsItsProblemAndStopsTheClock() {
        host.signedIn(); grantGps()
        // One sector point is too few, so the screen reports it before any driving.
        val store = select(ring().apply { sectorPts = sectorPts.take(1) }, on = true)
        val race = start<RaceActivity>()
        assertEquals(Str.of(R.string.race_o_circuito_precisa_de_ao), race.text(R.id.raceStatus))
        drive(-10.0, 10)
        // Ten seconds round the ring start no board.
        assertNull(Race.board())
        assertEquals(View.GONE, race.findViewById<View>(R.id.raceBoard).visibility)
        // The first sector mark is rebuilt without a bearing.
        val undirected = ring().apply { sectorPts = listOf(GeoPoint(sectorPts[0].lat, sectorPts[0].lon), sectorPts[1]) }
        store.put(undirected)
        store.selectedId = undirected.id
        click(race, R.id.btnRaceToggle)
        // Off then on reloads the selected track, whose undirected mark is reported.
        click(race, R.id.btnRaceToggle)
        assertEquals(Str.of(R.string.race_redesenhe_os_riscos_do_circuito), race.text(R.id.raceStatus))
    }

    @Test fun lapsGoUpWaitOfflineAtMostFiftyAndPresencePingsEveryThirtySeconds() {
        val api = host.signedIn()
        host.prefs.raceShare = true
        host.prefs.raceCar = "Uno 2012"
        val t = ring(100.0)
        val store = select(t, on = true)
        // Race gets the track directly; go() feeds it as the screens would.
        Race.setTrack(store.active())
        val sync = app.getSharedPreferences("race_sync", Context.MODE_PRIVATE)
        fun pending() = sync.getString("pending", "[]")!!
        // -180° is the south point, half a round before the line.
        var deg = -180.0
        /** One fix a second round the 100 m ring at [v] m/s, into Race as the screens feed it. */
        fun go(v: Double = 30.0) {
            at(deg, 100.0).let { Race.feed(SystemClock.uptimeMillis(), it.lat, it.lon) }
            // 30 m/s on the 100 m ring is 0.3 rad, about 17.2°, a second; a round of 628 m takes
            // 20.94 s.
            deg += Math.toDegrees(v / 100.0)
            idle(1000)
        }
        // Up to 40 one-second steps until the lap number moves, room for one 20.9 s lap.
        fun lap(v: Double = 30.0) = Race.board()!!.lap.let { n -> repeat(40) { if (Race.board()!!.lap == n) go(v) } }
        // A failing call counts as hidden.
        fun hidden() = runCatching { api.raceNearby(t.id).hidden }.getOrDefault(true)
        go()
        waitFor { !hidden() }
        // Hiding Ana by hand makes the next ping visible as a change.
        api.racePresence(t.id, false, "", "phone", null, null, "")
        // The line is crossed at 10.5 s and no lap closes before 31.4 s: the presence still goes every 30 s.
        repeat(25) { go() }
        Thread.sleep(300)
        assertTrue(hidden())
        // Positions up to 31 s pass the 30 s interval since the first ping.
        repeat(6) { go() }
        waitFor { !hidden() }
        // The first lap closes at 31.4 s.
        lap()
        waitFor { api.raceRanking(t.id, null, null).size == 1 }
        val row = api.raceRanking(t.id, null, null)[0]
        assertEquals("phone" to "Uno 2012", row.src to row.car)
        // 2π·100/30 s = 20 944 ms.
        assertEquals(20_944.0, row.ms.toDouble(), 300.0)
        // With the backend down the laps wait in the queue, 50 at most, and go up with the next lap once it is back.
        val port = System.getProperty("obd.server").substringAfterLast(':').toInt()
        host.backend.stop()
        for (k in 1..51) {
            val before = pending()
            // 0.05 m/s more per k gives each queued lap its own time.
            lap(30.0 + k * 0.05)
            waitFor { pending() != before }
        }
        // 51 laps closed while down, 50 kept.
        assertEquals(50, JSONArray(pending()).length())
        host.backend.start(port)
        lap()
        // 52 on the server: the first lap, the 50 kept and the one just closed.
        waitFor { pending() == "[]" && api.raceTrack(t.id).laps == 52L }
        // A direction-only edit, published as the publish screen does, still takes the next laps.
        val turned = RaceTrack(t.id, t.name, true, GeoPoint(t.start.lat, t.start.lon, 100), null, t.radius, true,
            t.city, t.state, t.sectors, t.sectorPts)
        // Only the start's heading changes, from 90 to 100.
        api.publishRaceTrack(turned, "", "public")
        store.put(turned)
        Race.setTrack(store.active())
        // After setTrack the board starts over: the first lap() only crosses the line, the second
        // closes the lap that makes 53.
        lap(); lap()
        waitFor { api.raceTrack(t.id).laps == 53L }
    }

    @Test fun gatesCountForwardCrossingsOnlyAndLapsOfTenSecondsOrMore() {
        val laps = ArrayList<LapResult>()
        Race.onLap = { laps += it }
        // Round a clockwise track counter-clockwise: its lines are crossed backwards and the clock never starts.
        Race.setTrack(ring())
        // Backwards at 5.73° a second, 30 m/s on 300 m, for 140 s, more than two rounds.
        for (s in 0..140) at(10.0 - s * 5.73).let { Race.feed(s * 1000L, it.lat, it.lon) }
        assertTrue(laps.isEmpty())
        assertNull(Race.snapshot(140_000)["race_time"])
        // A 20 m ring at 20 m/s goes round in 6.3 s: the crossing at 6.3 s is no lap, the one at 12.6 s is.
        Race.setTrack(ring(20.0, gate = 10))
        // Each 250 ms step turns 0.25 rad, 5 m on the 20 m ring, so 20 m/s and a round of 6.28 s;
        // from -20° the line falls at 0.35, 6.63, 12.9, 19.2, 25.5, 31.8 and 38.0 s of the 40 s
        // fed.
        for (s in 0..160) at(-20.0 + s * 250 * 57.2958 / 1000, 20.0).let { Race.feed(s * 250L, it.lat, it.lon) }
        assertEquals(3, laps.size)
        // Each lap spans two rounds, 4π s: 0.35 to 12.9, 12.9 to 25.5, 25.5 to 38.0.
        for (lap in laps) assertEquals(4 * Math.PI * 1000, lap.totalMs.toDouble(), 150.0)
        // From A to B, 100 m at 30 m/s: a run under 10 s does not finish.
        laps.clear()
        Race.setTrack(RaceTrack(name = "Curta", circuit = false, start = GeoPoint(lat0, lon0, 90), end = GeoPoint(lat0, lon0 + 100 * m, 90)))
        // x runs from -60 to 300 m; the start is crossed at 10 s and the end, 100 m on, at 13.3 s,
        // a 3.3 s run.
        for (s in -2..10) Race.feed(10_000L + s * 1000L, lat0, lon0 + s * 30 * m)
        assertTrue(laps.isEmpty())
    }

    @Test fun pointToPointRunEndsAtTheEndGateWithSectorsSplitByDistance() {
        val laps = ArrayList<LapResult>()
        Race.onLap = { laps += it }
        Race.setTrack(RaceTrack(name = "Subida", circuit = false, start = GeoPoint(lat0, lon0, 90), end = GeoPoint(lat0, lon0 + 900 * m, 90)))
        // 300 m at 10 m/s, then 600 m at 30 m/s: the thirds of the distance take 30 s, 10 s and 10 s.
        var x = -50.0
        // x starts 50 m short: the start is crossed at 5 s, 300 m is reached at 35 s and the 900 m
        // end at 55 s.
        for (s in 0..70) {
            Race.feed(s * 1000L, lat0, lon0 + x * m)
            x += if (x < 300) 10.0 else 30.0
        }
        assertEquals(1, laps.size)
        assertEquals(50_000.0, laps[0].totalMs.toDouble(), 200.0)
        for ((k, want) in listOf(30_000.0, 10_000.0, 10_000.0).withIndex()) assertEquals(want, laps[0].sectorsMs!![k].toDouble(), 300.0)
        // The snapshot gives the run in seconds, 50.0.
        assertEquals(50.0, Race.snapshot(200_000)["race_total"]!!, 0.2)
    }
}
