/*
 * Robolectric tests drive the video and overlay screens end to end: they open activities, click
 * views, fill the latest dialog, and then check the next started intent, toasts, the clipboard and
 * the overlay and race stores. The backend rule supplies sign-in and prefs. The Texts canvas
 * records every drawn string and round-rect fill, so a test can check what a draw showed. Tests
 * that need time to pass start tick(), and results that arrive later are awaited with waitFor.
 * tearDown stops the clock thread, the service and the adapter, then resets the static stream,
 * race and canvas-factory state that tests overwrite, so each test starts clean.
 */
package br.lorbevex.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.effects.OverlayEffect
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.ChipGroup
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Vector
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.devices.Elm327Adapter

/** Video and overlay jobs: the Log tab's video entry, recording with the overlay, layouts, editor, full-screen run, OBS link, stream key. */
@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {
    /**
     * Each test reaches the backend through this rule: signedIn(), whose result offers
     * createVehicle, and prefs for the server, vehicle, source and CAN settings.
     */
    @get:Rule val host = BackendRule()
    private val app get() = RuntimeEnvironment.getApplication()
    @Volatile private var ticking = false
    /**
     * Set only by tests that start an adapter or a service, so tearDown can close what was opened;
     * both stay null otherwise.
     */
    private var adapter: Elm327Adapter? = null
    private var service: ServiceController<StreamService>? = null

    /**
     * The clock thread stops first so no further advances race with cleanup. The StreamState
     * fields and the race track are static and are set directly by tests, and canvasFor is
     * replaced by a recording factory in one test, so each goes back to its default here.
     */
    @After fun tearDown() {
        ticking = false; service?.destroy(); adapter?.close()
        StreamState.running = false; StreamState.live = emptyMap(); StreamState.liveAt = 0L
        Race.setTrack(null); OverlayEffect.canvasFor = ::Canvas
    }

    /**
     * Always the most recently shown dialog, so helpers act on whichever sheet the last click
     * opened; the order of clicks decides which dialog a call reaches.
     */
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.type(id: Int, t: String) = findViewById<EditText>(id).setText(t)
    private fun confirm() = sheet().click(R.id.confirmOk)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The !! fails the test at once if nothing was copied, instead of comparing against a stale
     * value.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each call pops one started intent and asserts its target class, so successive calls see
     * successive starts in order.
     */
    private fun next(a: Activity, cls: Class<*>) = shadowOf(a).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    private fun video(portrait: Boolean) = Intent(app, LiveVideoActivity::class.java).putExtra(LiveVideoActivity.EXTRA_PORTRAIT, portrait)
    /**
     * A null id opens the editor without a layout id; the orientation rides along as a boolean
     * extra.
     */
    private fun edit(id: String?, portrait: Boolean) = Intent(app, OverlayEditorActivity::class.java).putExtra("layout_id", id).putExtra("layout_portrait", portrait)
    private fun grantAll() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Robolectric numbers inserted rows from 1, so n picks which insert into the video collection
     * has its writes captured in out: 1 for the first recording, 2 and 3 for the next ones.
     */
    private fun output(out: ByteArrayOutputStream, n: Int = 1) = shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/$n"), out)
    /**
     * setup() runs create, start, post-create, resume and visible, so the returned activity is
     * already on screen.
     */
    private fun <T : Activity> open(cls: Class<T>, i: Intent? = null) = Robolectric.buildActivity(cls, i).setup().get()
    /**
     * Measuring and laying out at exactly 1080 by 1920 gives views real sizes; slider touches and
     * editor bounds depend on non-zero width and height.
     */
    private fun layOut(a: Activity) = a.window.decorView.run { measure(exact(1080), exact(1920)); layout(0, 0, 1080, 1920) }
    private fun exact(n: Int) = View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY)
    /** SystemClock follows real time, so the camera stand-in's frames and the adapter's timeouts run. */
    private fun tick() { ticking = true; thread(isDaemon = true) { while (ticking) { Thread.sleep(10); ShadowSystemClock.advanceBy(Duration.ofMillis(10)) } } }
    /**
     * Both the down time and the event time are 0 and there is no meta state; only the action and
     * position matter to the views under test.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** The texts a draw puts on the canvas, and the round rects it fills with their colour. */
    private class Texts(b: Bitmap) : Canvas(b) {
        // Backs the recording canvas with a real ARGB_8888 bitmap of the given size, so super
        // calls draw as usual.
        constructor(w: Int, h: Int) : this(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
        val all = ArrayList<String>()
        val fills = ArrayList<Pair<RectF, Int>>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { all += text; super.drawText(text, x, y, paint) }
        // The rect is copied so that a caller reusing the same RectF for the next widget cannot
        // change a fill that was already recorded.
        override fun drawRoundRect(r: RectF, rx: Float, ry: Float, p: Paint) { fills += RectF(r) to p.color; super.drawRoundRect(r, rx, ry, p) }
    }

    /**
     * From the Log tab's video entry the camera button opens the live view in landscape without
     * autostart, the record button opens it with autostart, and the OBS sheet and stream key field
     * show their empty-state texts.
     */
    @Test fun videoEntryFromTheLogTabLeadsToRecordingObsAndTheStreamKey() {
        host.signedIn()
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("tab", "log"))
        main.click(R.id.logNavVideo)
        val v = open(LogVideoActivity::class.java, next(main, LogVideoActivity::class.java))
        v.findViewById<MaterialButtonToggleGroup>(R.id.vidOrient).check(R.id.vidLandscape)
        v.click(R.id.vidCamera)
        // The default of true in getBooleanExtra means this passes only if both extras were
        // explicitly put as false, not merely left out.
        next(v, LiveVideoActivity::class.java).run { assertEquals(listOf(false, false), listOf(LiveVideoActivity.EXTRA_PORTRAIT, LiveVideoActivity.EXTRA_AUTOSTART).map { getBooleanExtra(it, true) }) }
        v.click(R.id.btnRecord)
        assertTrue(next(v, LiveVideoActivity::class.java).getBooleanExtra(LiveVideoActivity.EXTRA_AUTOSTART, false))
        v.click(R.id.vidObs)
        assertEquals(Str.of(R.string.obs_overlay_nenhum_link_criado_ainda), sheet().findViewById<TextView>(R.id.obsUrl).text.toString())
        assertEquals(Str.of(R.string.log_video_nenhuma_chave_gerada_ainda), v.text(R.id.streamPath))
    }

    /**
     * No permissions are granted here, so opening the live view requests them; denying all of them
     * must show the camera message and leave recording disabled.
     */
    @Test fun withoutTheCameraPermissionTheCameraMessageShows() {
        val a = open(LiveVideoActivity::class.java, video(false))
        val ask = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in ask.requestedPermissions)
        @Suppress("DEPRECATION")
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitFor { a.text(R.id.cameraMessage).isNotEmpty() }
        assertEquals(Str.of(R.string.live_video_sem_acesso_a_camera_permita), a.text(R.id.cameraMessage))
        assertFalse(a.findViewById<View>(R.id.btnRecord).isEnabled)
    }

    /**
     * A full recording: engine values through the local adapter, GPS through the shadow location
     * manager and race distance along a straight track all feed the overlay drawn on each frame,
     * and the video is saved as JPEG frames into the first registered output.
     */
    @Test fun recordsToMoviesWithTheLiveOverlayOnEachFrame() {
        val car = host.signedIn().createVehicle("Gol", null, null)
        // Port 0 lets the adapter take any free port; the real one is read back as elm.port.
        val elm = Elm327Adapter(0).start().also { adapter = it }
        // Points the app's ECU source at the adapter on loopback for the chosen car.
        host.prefs.apply { vehicleId = car.id; source = "elm_wifi"; ecuHost = "127.0.0.1:${elm.port}" }
        // One bar a source: engine (through the adapter), GPS and race; each fills in its colour while it has a value.
        fun bar(src: String, y: Float, c: Int) = OverlayWidget(src = src, style = OverlayStyle.BAR, x = 0.05f, y = y, size = 0.2f, color = c)
        val bars = OverlayLayout(name = "B", widgets = mutableListOf(bar("rpm", 0.05f, Color.RED), bar("gps_speed", 0.35f, Color.GREEN), bar("race_dist", 0.65f, Color.BLUE)))
        OverlayStore(app).apply { put(bars); selectedId = bars.id }
        // A straight track along latitude -23 from longitude -46 to -45.9; the simulated fix at
        // -45.98 lies between its ends, so race distance gets a value.
        val track = RaceTrack(name = "Reta", circuit = false, start = GeoPoint(-23.0, -46.0), end = GeoPoint(-23.0, -45.9), sectors = 0)
        RaceStore(app).apply { put(track); selectedId = track.id; enabled = true }
        grantAll()
        // The phone held sideways: the frame needs no turn, so the layout maps straight onto it.
        RuntimeEnvironment.setQualifiers("+land")
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Registered as insert 1, so the first recording's bytes land here.
        val file = ByteArrayOutputStream().also(::output)
        // The camera stand-in hands the app's draw callback a canvas each frame: record what it draws.
        val drawn = Vector<Texts>()
        // Set before the activity opens so its effect picks up the recording factory. Each canvas
        // is added when created, before anything is drawn on it.
        OverlayEffect.canvasFor = { Texts(it).also(drawn::add) }
        // Started before opening so the camera frames and the adapter's timeouts run from the
        // first moment.
        tick()
        val a = open(LiveVideoActivity::class.java, video(false))
        // "Ligar OBD" starts the stream the way the Log tab does, with the car's preset.
        a.click(R.id.btnObd)
        var sent: Intent? = null
        // Keeps the first started service intent; the next lines check it and run the service from
        // it.
        waitFor { shadowOf(app).nextStartedService?.also { sent = it } != null }
        val p = TxStarter.presetFor(host.prefs, car.id)
        // The extras must match the car's preset as computed from the same prefs, with GPS turned
        // on.
        assertEquals(listOf(car.id, p.streamSource, p.host, p.position.key, p.traceTransport.key, "true"),
            listOf("vehicle_id", "source", "host", "position", "trace_transport").map { sent!!.getStringExtra(it) } + "${sent!!.getBooleanExtra("gps", false)}")
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and given one start command (flags 0, start id 1).
        service = Robolectric.buildService(StreamService::class.java, sent).create().startCommand(0, 1)
        // The adapter's first rpm reply can take a while, hence the longer wait.
        waitFor(20_000) { StreamState.live["rpm"] != null }
        a.click(R.id.btnRecord)
        waitFor { a.text(R.id.btnRecord) == Str.of(R.string.live_video_parar) }
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.0; longitude = -45.98; speed = 20f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Draws counted so far precede the GPS fix and are left out of the check.
        val from = drawn.size
        // Offsets where a JPEG start-of-image marker, FF D8, is followed by another marker byte
        // FF; each offset is where one saved frame begins.
        fun frames() = file.toByteArray().let { b -> (0 until b.size - 2).filter { b[it] == 0xFF.toByte() && b[it + 1] == 0xD8.toByte() && b[it + 2] == 0xFF.toByte() } }
        // Only once race distance exists do all three bars have values, so frames counted from
        // here on can show them all.
        waitFor { Race.snapshot()["race_dist"] != null }
        val seen = frames().size
        // At least two more saved frames and four more draws ensure several complete overlay draws
        // after all sources have values.
        waitFor { frames().size >= seen + 2 && drawn.size >= from + 4 }
        // The newest canvas may still be mid-draw, since it was added before drawing, so it is
        // dropped.
        val shown = drawn.toList().drop(from).dropLast(1)
        a.click(R.id.btnRecord)
        waitFor { toast() == Str.of(R.string.live_video_video_salvo_em_filmes_obd) }
        // The video's metadata is the last insert the content resolver recorded.
        val saved = shadowOf(app.contentResolver).insertStatements.last().contentValues
        assertEquals("Movies/OBD Log", saved.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        // The name is OBD- followed by groups of 8 and 6 digits.
        assertTrue(saved.getAsString(MediaStore.Video.Media.DISPLAY_NAME).matches(Regex("OBD-\\d{8}-\\d{6}")))
        val bytes = file.toByteArray()
        // The last frame is decoded from its marker to the end of the stream; in landscape the
        // saved frame is 1920 wide.
        assertEquals(1920, frames().last().let { BitmapFactory.decodeByteArray(bytes, it, bytes.size - it) }.width)
        // On a frame drawn while recording, each bar (216 px tall at x 96) fills in its colour in proportion to the value.
        assertTrue(shown.any { f ->
            bars.widgets.all { w -> f.fills.any { (r, c) -> c == w.color && r.contains(168f, w.y * 1080 + 160) && !r.contains(1110f, w.y * 1080 + 160) } }
        })
    }

    /**
     * Leaving the app while recording enters picture-in-picture without stopping, the PiP stop
     * broadcast saves the video, and a quick stop-then-start keeps the new recording running with
     * the orientation locked.
     */
    @Test fun pipKeepsTheRecordingAndTheCallersOrientationStaysAfterIt() {
        grantAll()
        // Without this feature flag the activity cannot enter picture-in-picture.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        output(ByteArrayOutputStream())
        // The controller is kept so the test can drive pause and resume by hand.
        val c = Robolectric.buildActivity(LiveVideoActivity::class.java, video(true)).setup()
        val a = c.get()
        // A portrait request becomes USER_PORTRAIT, which the test expects to see again after the
        // recording ends.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, a.requestedOrientation)
        a.click(R.id.btnRecord)
        // userLeaving followed by pause stands for the user pressing Home.
        c.userLeaving().pause()
        assertTrue(a.isInPictureInPictureMode)
        assertEquals(Str.of(R.string.live_video_parar), a.text(R.id.btnRecord))
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(Intent("br.lorbevex.app.PIP_STOP_RECORD").setPackage(app.packageName))
        waitFor { toast() == Str.of(R.string.live_video_video_salvo_em_filmes_obd) }
        // Stopping from picture-in-picture hands back the orientation the caller asked for.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, a.requestedOrientation)

        // Stopped and started again before the first one's end arrives: the new recording runs on, locked.
        for (n in 2..3) output(ByteArrayOutputStream(), n)
        c.resume()
        // Start, stop, start: the stop's save finishes after the second start has already begun.
        a.click(R.id.btnRecord); a.click(R.id.btnRecord); a.click(R.id.btnRecord)
        val toasts = ShadowToast.shownToastCount()
        // The save toast of the stopped recording marks the moment the late end has arrived.
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertEquals(Str.of(R.string.live_video_parar), a.text(R.id.btnRecord))
        // The recording still running at that point keeps the screen locked.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.requestedOrientation)
    }

    /**
     * The dashboards screen lists stored layouts, rejects a duplicate name, creates a portrait
     * layout through the editor, and on a row's sheet runs, edits, renames and deletes it.
     */
    @Test fun layoutsAreListedCreatedWithAUniqueNameRenamedRunEditedAndDeleted() {
        val c = Robolectric.buildActivity(LogDashboardsActivity::class.java).setup()
        val dash = c.get()
        val boards = dash.findViewById<LinearLayout>(R.id.dashBoards)
        // The store starts with exactly one layout; single() fails otherwise.
        val first = OverlayStore(app).all().single()
        assertEquals(1, boards.childCount)
        dash.click(R.id.dashCreate)
        val name = sheet()
        // The leading space and the upper case still count as a duplicate, so the check trims and
        // ignores case.
        name.type(R.id.nmField, " " + first.name.uppercase())
        name.click(R.id.nmSave)
        assertEquals(Str.of(R.string.common_ja_existe_um_layout_com), name.findViewById<TextInputLayout>(R.id.nmBox).error)
        name.type(R.id.nmField, "Pista")
        name.click(R.id.nmSave)
        val create = next(dash, OverlayEditorActivity::class.java)
        // A new layout opens in the editor as portrait.
        assertTrue(create.getBooleanExtra("layout_portrait", false))
        open(OverlayEditorActivity::class.java, create).click(R.id.btnSave)
        // Pausing and resuming makes the list reload from the store, which picks up the saved
        // layout.
        c.pause().resume()
        assertEquals(listOf(first.name, "Pista"), OverlayStore(app).all().map { it.name })
        assertEquals(2, boards.childCount)
        // The sheet's rows: run, edit, rename, delete.
        fun action(i: Int) { boards.getChildAt(1).performClick(); sheet().findViewById<LinearLayout>(R.id.dsList).getChildAt(i).performClick() }
        // Index 2 is rename; the name sheet opens on top of the row sheet.
        action(2)
        sheet().run { type(R.id.nmField, "Pista 2"); click(R.id.nmSave) }
        val made = OverlayStore(app).all().last()
        assertEquals("Pista 2", made.name)
        // The second orientation button picks landscape, so the next run intent carries portrait
        // false.
        dash.findViewById<ViewGroup>(R.id.dashOrient).getChildAt(1).performClick()
        action(0)
        next(dash, DashboardRunActivity::class.java).run { assertEquals(made.id, getStringExtra("layout_id")); assertFalse(getBooleanExtra("layout_portrait", true)) }
        action(1)
        assertEquals(made.id, next(dash, OverlayEditorActivity::class.java).getStringExtra("layout_id"))
        action(3)
        // Delete asks for confirmation before removing the layout.
        confirm()
        assertEquals(listOf(first.id), OverlayStore(app).all().map { it.id })
        assertEquals(1, boards.childCount)
    }

    /**
     * The editor's picker shows every source group, including CAN and car sources, and searching
     * narrows it to one row. The picked widget's style, background, unit, colour, range and size
     * are set, a copy is added and removed, and the saved widget survives a reopen unchanged.
     */
    @Test fun editorAddsAWidgetFromThePickerSetsItUpAndSavesIt() {
        // A CAN definition with one signal, oil, made active so the picker lists a can_oil source.
        host.prefs.saveCanDef("d1", """{"format":1,"signals":[{"key":"oil","can_id":1,"start_bit":0,"length":8,"byte_order":"intel","factor":1}]}""", 1, "Def")
        host.prefs.activeCanDef = "d1"
        val store = OverlayStore(app)
        val l = store.all().single()
        val a = open(OverlayEditorActivity::class.java, edit(l.id, false))
        a.click(R.id.btnAddWidget)
        val pick = sheet()
        val rows = pick.findViewById<LinearLayout>(R.id.lyList)
        // Each row's subtitle starts with its group name before " · ".
        val groups = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.rowSub).text.split(" · ")[0] }.toSet()
        // The first car source's group stands for the car group, whatever its sources are.
        val want = listOf("rpm", "gps_speed", "race_time", "time", "can_oil").map { OverlaySources.find(it).group } + OverlaySources.carSources(emptySet()).first().group
        assertTrue("$groups", groups.containsAll(want))
        pick.type(R.id.lySearch, "gps_alt")
        assertEquals(1, rows.childCount)
        rows.getChildAt(0).performClick()
        val ed = a.findViewById<OverlayEditorView>(R.id.editorView)
        val w = ed.layout.widgets.last()
        assertEquals(listOf("gps_alt", w.id), listOf(w.src, ed.selectedId))
        fun chip(group: Int, i: Int) = a.findViewById<ChipGroup>(group).getChildAt(i).performClick()
        // Chip positions follow OverlayStyle.data order and the OverlayBack ordinal.
        chip(R.id.propStyle, OverlayStyle.data.indexOf(OverlayStyle.BAR))
        chip(R.id.propBack, OverlayBack.NONE.ordinal)
        // For an altitude source, unit chip 1 is saved as "ft".
        chip(R.id.propUnits, 1)
        a.findViewById<LinearLayout>(R.id.propColors).getChildAt(3).performClick()
        a.findViewById<EditText>(R.id.propMin).setText("10"); a.findViewById<EditText>(R.id.propMax).setText("9000")
        // Layout is needed for the slider to have a width to touch.
        layOut(a)
        val size = a.findViewById<Slider>(R.id.propSize)
        // A tap at 90% of the slider's width moves the size well above 0.4.
        for (e in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) touch(size, e, size.width * 0.9f, size.height / 2f)
        assertTrue(w.size > 0.4f)
        // The copy is placed 0.03 to the right of the original, and it becomes the selected
        // widget.
        a.click(R.id.btnCopyWidget)
        assertEquals(w.x + 0.03f, ed.layout.widgets.last().x, 1e-4f)
        // Removing deletes the selected copy, leaving one widget more than the stored layout had.
        a.click(R.id.btnRemoveWidget)
        assertEquals(l.widgets.size + 1, ed.layout.widgets.size)
        a.click(R.id.btnSave)
        val saved = store.get(l.id)!!.widgets.single { it.id == w.id }
        assertEquals(listOf(OverlayStyle.BAR, OverlayBack.NONE, "ft", OverlayPalette.colors[3], 10.0, 9000.0, w.size),
            listOf(saved.style, saved.back, saved.unit, saved.color, saved.min, saved.max, saved.size))
        val again = open(OverlayEditorActivity::class.java, edit(l.id, false)).findViewById<OverlayEditorView>(R.id.editorView)
        // Reopening compares full JSON, so every property must come back unchanged.
        assertEquals(saved.toJson().toString(), again.layout.widgets.single { it.id == w.id }.toJson().toString())
    }

    /**
     * Dragging clamps a widget to the canvas. The align buttons act on the selected widget,
     * distributing evens out the gaps, and a picked image becomes an IMAGE widget whose file is
     * copied into the app's files.
     */
    @Test fun editorMovesAlignsAndDistributesWidgetsAndPlacesAnImage() {
        val store = OverlayStore(app)
        // Three gauges share y 0.3 at uneven x positions, so distributing has gaps to even out.
        val row = OverlayLayout(name = "Linha", widgets = mapOf("rpm" to 0.05f, "speed" to 0.2f, "coolant" to 0.75f)
            .map { (k, x) -> OverlayWidget(src = k, style = OverlayStyle.GAUGE, x = x, y = 0.3f, size = 0.2f) }.toMutableList())
        store.put(row)
        val a = open(OverlayEditorActivity::class.java, edit(row.id, false))
        layOut(a)
        val ed = a.findViewById<OverlayEditorView>(R.id.editorView)
        val cw = ed.width.toFloat(); val ch = ed.height.toFloat()
        val r = OverlayRenderer(true)
        // Bounds as the renderer would compute them with its sample values, in the editor's own
        // pixel size.
        fun box(i: Int) = r.bounds(ed.layout.widgets[i], cw, ch, OverlayRenderer.sample)
        // Drag the middle one down past the bottom edge: it stops at the edge.
        val start = box(1)
        touch(ed, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY())
        // A move of 40 px right and a full canvas height down; only the vertical move is clamped.
        for (e in listOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) touch(ed, e, start.centerX() + 40f, start.centerY() + ch)
        assertEquals(ch, box(1).bottom, 1f)
        assertEquals(start.left + 40f, box(1).left, 1f)
        a.click(R.id.alignMiddle)
        assertEquals(ch / 2, box(1).centerY(), 1f)
        a.click(R.id.alignRight)
        // Aligning right leaves a margin of OverlayAlign.MARGIN times the width.
        assertEquals(cw * (1 - OverlayAlign.MARGIN), box(1).right, 1f)
        a.click(R.id.alignCenter)
        // Centering first puts the middle widget near the centre before the gaps are evened.
        a.click(R.id.distributeH)
        val gaps = (0..2).map { box(it) }.sortedBy { it.left }.zipWithNext { p, q -> q.left - p.right }
        assertEquals(gaps[0], gaps[1], 1f)
        // An image sticker from the file picker is kept in the app's folder.
        val png = File(app.cacheDir, "logo.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        a.click(R.id.btnAddImage)
        // Answers the picker the button started with the PNG's file URI.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // Importing the image is asynchronous, so the test waits for a fourth widget.
        waitFor { ed.layout.widgets.size == 4 }
        val img = ed.layout.widgets.last()
        a.click(R.id.btnSave)
        assertEquals(listOf(OverlayStyle.IMAGE, img.image), store.get(row.id)!!.widgets.last().run { listOf(style, image) })
        assertTrue(File(app.filesDir, "overlay_images/${img.image}").isFile)
    }

    /**
     * The run screen opens the layout in landscape, and its preview draws fresh live values, with
     * the missing text for sources that have no value.
     */
    @Test fun runShowsTheLayoutFullScreenWithLiveValues() {
        val l = OverlayStore(app).all().single()
        val run = open(DashboardRunActivity::class.java, Intent(app, DashboardRunActivity::class.java).putExtra("layout_id", l.id))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, run.requestedOrientation)
        // The preview is the first child of the content view's first child.
        val board = (run.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as OverlayPreviewView
        // liveAt is set to now so the values count as current.
        StreamState.live = mapOf("rpm" to 3456.0, "coolant" to 91.0); StreamState.liveAt = System.currentTimeMillis()
        val c = Texts(1920, 1080)
        board.layout(0, 0, 1920, 1080); board.draw(c)
        // 3456 and 91 are drawn as plain integers; any widget of the default layout whose source
        // has no value draws the missing text.
        assertTrue("${c.all}", c.all.containsAll(listOf("3456", "91", Reading.MISSING.text)))
    }

    /**
     * An OBS link needs a chosen vehicle. Once created it shows as the server URL plus /o/ and the
     * token, is copied, is never stored in plain text, and can be updated, renewed with a new
     * token or deleted.
     */
    @Test fun obsLinkNeedsAVehicleThenIsCreatedCopiedUpdatedRenewedAndDeleted() {
        val api = host.signedIn()
        val v = open(LogVideoActivity::class.java)
        v.click(R.id.vidObs)
        val obs = sheet()
        val url = obs.findViewById<TextView>(R.id.obsUrl)
        // With no vehicle chosen, the primary button only shows a toast.
        obs.click(R.id.obsPrimary)
        assertEquals(Str.of(R.string.obs_overlay_escolha_um_veiculo_em_log), toast())
        val car = api.createVehicle("Gol", null, null)
        host.prefs.vehicleId = car.id
        obs.click(R.id.obsPrimary)
        // Creating the link is asynchronous.
        waitFor { ObsOverlay.token(v) != null }
        val token = ObsOverlay.token(v)!!
        assertEquals("${host.prefs.server}/o/$token", url.text.toString())
        assertEquals(url.text.toString(), clip())
        // No value in the obs_overlay prefs contains the token as plain text.
        assertFalse(app.getSharedPreferences("obs_overlay", Context.MODE_PRIVATE).all.values.any { "$it".contains(token) })
        obs.click(R.id.obsUpdate)
        waitFor { toast() == Str.of(R.string.obs_overlay_layout_atualizado_o_painel_muda) }
        obs.click(R.id.obsRenew)
        confirm()
        // Renewing gives a token that is not null and differs from the old one.
        waitFor { ObsOverlay.token(v).let { it != null && it != token } }
        obs.click(R.id.obsOff)
        confirm()
        waitFor { ObsOverlay.token(v) == null }
        assertEquals(Str.of(R.string.obs_overlay_nenhum_link_criado_ainda), url.text.toString())
    }

    /**
     * A stream key is issued, shown as its publish path and watch URL, never stored in plain text,
     * copied on request, and replaced after confirmation.
     */
    @Test fun streamKeyIsIssuedSealedShownCopiedAndReplaced() {
        host.signedIn()
        val v = open(LogVideoActivity::class.java)
        v.click(R.id.streamNew)
        waitFor { LiveStream.get(v) != null }
        val key = LiveStream.get(v)!!
        assertEquals(Str.of(R.string.log_video_chave, key.publishPath), v.text(R.id.streamPath))
        assertEquals(Str.of(R.string.log_video_assistir, key.watchUrl), v.text(R.id.streamWatch))
        // The watch URL sits under the configured server.
        assertTrue(key.watchUrl.startsWith(host.prefs.server))
        assertFalse(app.getSharedPreferences("live_stream", Context.MODE_PRIVATE).all.values.any { "$it".contains(key.publishPath) })
        v.click(R.id.streamCopyPath); assertEquals(key.publishPath, clip())
        v.click(R.id.streamCopyWatch); assertEquals(key.watchUrl, clip())
        v.click(R.id.streamNew)
        confirm()
        // A replaced key is a different object from the old one.
        waitFor { LiveStream.get(v) != key }
        assertEquals(Str.of(R.string.log_video_chave, LiveStream.get(v)!!.publishPath), v.text(R.id.streamPath))
    }

    /**
     * Bounds stay inside the screen even for widgets placed at or beyond the right edge, an
     * unknown source is titled by its key, and a reading that is too old is drawn as missing.
     */
    @Test fun rendererKeepsWidgetsOnTheScreenAndDrawsAnAbsentSourceAsMissing() {
        val r = OverlayRenderer()
        // A bar at x 1 and a 12:1 image at x 0.99 would both overflow the 1280 px width unless
        // bounds pull them back.
        for (w in listOf(OverlayWidget(src = "rpm", style = OverlayStyle.BAR, x = 1f, size = 0.2f),
            OverlayWidget(src = "image", style = OverlayStyle.IMAGE, image = "gone.png", x = 0.99f, ratio = 12f))) {
            val b = r.bounds(w, 1280f, 720f, r.live(null))
            assertTrue("$b", b.left >= 0f && b.right <= 1280f)
        }
        // A source no catalogue knows keeps its key as title; an old reading counts as none.
        StreamState.live = mapOf("rpm" to 5000.0); StreamState.liveAt = System.currentTimeMillis() - 5_000
        val c = Texts(1280, 720)
        r.draw(c, 1280f, 720f, OverlayLayout(name = "x", widgets = mutableListOf(OverlayWidget(src = "can_gone", style = OverlayStyle.GAUGE),
            OverlayWidget(src = "rpm", y = 0.5f))), r.live(null))
        assertTrue("${c.all}", c.all.containsAll(listOf("can_gone", Reading.MISSING.text)))
        assertFalse("${c.all}", "5000" in c.all)
    }

    /**
     * A portrait view is derived from the landscape one until portrait is edited. Merging an edit
     * changes only that orientation, and both orientations and the name survive JSON.
     */
    @Test fun portraitIsDerivedUntilEditedAndEachOrientationMergesAlone() {
        val l = OverlayLayout(name = "L", widgets = mutableListOf(OverlayWidget(src = "rpm", x = 0.9f, y = 0.2f, size = 0.1f)))
        // With no portrait edit, view(true) derives the widget from the landscape one: x 0.9 with
        // size 0.1 becomes 0.6.
        val derived = l.view(true).widgets.single()
        assertEquals(0.6f, derived.x)
        // The editor shows the portrait the video draws.
        assertEquals(derived.size, l.editView(true).widgets.single().size)
        // Merging a portrait edit changes only the portrait view; landscape keeps y 0.2.
        val p = l.merged(true, l.editView(true).apply { widgets.single().y = 0.7f })
        assertEquals(0.2f, p.view(false).widgets.single().y)
        assertEquals(0.7f, p.view(true).widgets.single().y)
        // Merging a landscape edit keeps the portrait edit made before and also takes the new
        // name.
        val both = p.merged(false, p.editView(false).apply { widgets.single().x = 0.1f; name = "M" })
        val back = OverlayLayout.fromJson(both.toJson())
        assertEquals("M", back.name)
        // Landscape x is now 0.1, and the portrait x stays at the derived 0.6 from before.
        assertEquals(listOf(0.1f, 0.6f), listOf(back.view(false).widgets.single().x, back.view(true).widgets.single().x))
    }
}
