/*
 * Records back-camera video with a live data overlay that is drawn into both the preview and the
 * saved file. The portrait or landscape mode is fixed once per instance in onCreate and then
 * drives the overlay layout, the crop and the viewport. onResume loads the race track and layouts,
 * starts a 500 ms status ticker and requests permissions, which leads to startAll starting GPS,
 * sensors and the camera. The camera binds preview, capture and an OverlayEffect in one
 * UseCaseGroup; the effect draws on its own thread from the volatile `shown` and `gps` fields,
 * which the main thread replaces. While a recording runs, orientation is locked, and Finalize or
 * stopRecording unlock it again.
 */
package br.lorbevex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Rational
import android.view.Surface
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.effects.OverlayEffect
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LiveVideoActivity : AppCompatActivity() {
    companion object {
        /**
         * Broadcast action of the stop button in the floating window; the receiver registered in
         * onCreate stops a running recording when it fires.
         */
        private const val ACTION_PIP_STOP = "br.lorbevex.app.PIP_STOP_RECORD"
        /** Se presente, força vídeo em retrato ou paisagem; senão usa a
         * orientação atual do celular. */
        const val EXTRA_PORTRAIT = "video_portrait"
        /** Começa a gravar assim que a câmera estiver pronta. */
        const val EXTRA_AUTOSTART = "video_autostart"
    }

    private lateinit var store: OverlayStore
    private lateinit var prefs: Prefs
    private lateinit var previewView: PreviewView
    private lateinit var layoutSpinner: Spinner
    private lateinit var recordBtn: MaterialButton
    private lateinit var obdBtn: MaterialButton
    private lateinit var obdChip: Chip
    private lateinit var gpsChip: Chip
    private lateinit var raceChip: Chip
    private lateinit var timer: TextView
    private lateinit var message: TextView

    /**
     * Stays null until a camera bind is attempted and is reset to null when the bind fails, so the
     * next startAll calls startCamera again.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null while a recording runs; the record button, onUserLeaveHint, onConfigurationChanged,
     * onStop and renderStatus all branch on it.
     */
    private var recording: Recording? = null
    // Modo do vídeo (retrato ou paisagem), fixado no onCreate.
    @Volatile private var portraitVideo = false
    // Orientation outside a recording: the one the extra fixes, else free.
    private var unlocked = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    /**
     * Consumed after the first successful bind, so a rebind on a later resume does not start
     * another recording.
     */
    private var autoStart = false
    private var overlayRenderer: OverlayRenderer? = null
    private var effect: OverlayEffect? = null
    private var effectThread: HandlerThread? = null
    private var locationManager: LocationManager? = null
    /**
     * Written by the location listener on the main thread and read by the overlay draw thread,
     * hence volatile.
     */
    @Volatile private var gps: Location? = null
    /**
     * Smoothed fix rate, 70% old value plus 30% of the latest rate.
     */
    @Volatile private var gpsHz = 0.0
    /**
     * elapsedRealtime of the previous fix; 0 means no fix yet, so the first fix only sets this
     * without touching gpsHz.
     */
    private var lastFix = 0L
    /**
     * Keeps Performance.acquire and Performance.release paired: acquire runs once per start and
     * release only if acquire ran.
     */
    private var sensorsOn = false
    private var stopReceiver: BroadcastReceiver? = null
    private var layouts: List<OverlayLayout> = emptyList()
    private var current = OverlayLayout(name = "")
    // Layout atual já no modo do vídeo; lido pela thread do overlay.
    @Volatile private var shown = OverlayLayout(name = "")
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 500 ms; posted in onResume and removed in onPause, so the status
     * only refreshes while the screen is resumed.
     */
    private val ticker = object : Runnable {
        override fun run() {
            renderStatus()
            ui.postDelayed(this, 500)
        }
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val now = SystemClock.elapsedRealtime()
            // The now > lastFix check avoids dividing by zero when two fixes land in the same
            // millisecond. Example: fixes 1000 ms apart give hz 1.0, so from 0 the average goes to
            // 0.3, then 0.51.
            if (lastFix != 0L && now > lastFix) {
                val hz = 1000.0 / (now - lastFix)
                gpsHz = gpsHz * 0.7 + hz * 0.3
            }
            lastFix = now
            gps = location
            // Alimenta o dinâmico e a corrida com a hora do fix.
            val fixEpoch = Performance.fixTimeMs(location)
            // Location speed is in m/s; times 3.6 gives km/h, so 10 m/s feeds 36 km/h.
            if (location.hasSpeed()) Performance.feedGps(fixEpoch, location.speed * 3.6)
            Race.feed(fixEpoch, location.latitude, location.longitude)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) = Unit
    }

    /**
     * Registered as a property initializer so it exists before the activity starts; the callback
     * ignores the grant results because startAll checks each permission itself.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { startAll() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fixa o modo do overlay para esta instância: usa o extra, se houver;
        // senão, a orientação atual.
        portraitVideo = if (intent.hasExtra(EXTRA_PORTRAIT)) {
            val portrait = intent.getBooleanExtra(EXTRA_PORTRAIT, true)
            unlocked = if (portrait) {
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            }
            requestedOrientation = unlocked
            portrait
        } else {
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }
        autoStart = intent.getBooleanExtra(EXTRA_AUTOSTART, false)
        setContentView(R.layout.activity_live_video)
        prefs = Prefs(this)
        store = OverlayStore(this)
        // Sets up the overlay's CAN sources from the definition active in preferences before any
        // layout is loaded in onResume.
        OverlaySources.canSources(
            OverlaySources.activeCanDefinition(Prefs(this))
        )
        previewView = findViewById(R.id.previewView)
        layoutSpinner = findViewById(R.id.layoutSpinner)
        recordBtn = findViewById(R.id.btnRecord)
        obdBtn = findViewById(R.id.btnObd)
        obdChip = findViewById(R.id.obdChip)
        gpsChip = findViewById(R.id.gpsChip)
        raceChip = findViewById(R.id.raceChip)
        raceChip.setOnClickListener { startActivity(Intent(this, RaceActivity::class.java)) }
        timer = findViewById(R.id.timer)
        message = findViewById(R.id.cameraMessage)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnPip).setOnClickListener {
            if (!enterPip()) Ui.toast(this, Str.of(R.string.live_video_este_aparelho_nao_permite_janela))
        }
        // Only acts while recording, so a stray broadcast after the recording ended does nothing.
        stopReceiver = Pip.receiver(this, ACTION_PIP_STOP) {
            if (recording != null) stopRecording()
        }
        findViewById<View>(R.id.btnEditLayout).setOnClickListener {
            startActivity(
                Intent(this, OverlayEditorActivity::class.java)
                    .putExtra("layout_id", current.id)
                    // Edita na orientação do vídeo, não na do celular.
                    .putExtra("layout_portrait", portraitVideo)
            )
        }
        findViewById<View>(R.id.btnRace).setOnClickListener {
            startActivity(Intent(this, RaceActivity::class.java))
        }
        findViewById<View>(R.id.btnNewLayout).setOnClickListener {
            LayoutNameSheet.create(this, portraitVideo)
        }
        // The same button starts and stops; renderStatus swaps its text, icon and colours to
        // match.
        recordBtn.setOnClickListener {
            if (recording != null) stopRecording() else startRecording()
        }
        obdBtn.setOnClickListener { startObd() }

        layoutSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull ignores a position outside the current list; the chosen id is
                // persisted so loadLayouts selects it again on the next resume.
                layouts.getOrNull(position)?.let {
                    setCurrent(it)
                    store.selectedId = it.id
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * Layouts are reloaded on every resume so edits and new layouts from the editor or the name
     * sheet appear on return. requestAccess then reaches startAll, whose guards keep sensors and
     * camera from starting twice.
     */
    override fun onResume() {
        super.onResume()
        Race.setTrack(RaceStore(this).active())
        loadLayouts()
        ui.post(ticker)
        requestAccess()
    }

    /**
     * Only the ticker stops here; a running recording is ended in onStop, not on pause.
     */
    override fun onPause() {
        ui.removeCallbacks(ticker)
        super.onPause()
    }

    /** Entra em janela flutuante com uma ação para parar a gravação. */
    private fun enterPip(): Boolean = Pip.enter(
        this,
        Pip.params(this, portraitVideo, ACTION_PIP_STOP, Str.of(R.string.live_video_parar_gravacao))
    )

    /**
     * Called when the user leaves by Home or recents; outside a recording the activity just goes
     * to the background.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Home/multitarefa durante a gravação: continua numa janela
        // flutuante em vez de parar.
        if (recording != null) enterPip()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Controls are hidden in the small window; raceChip is hidden too and only comes back when
        // renderStatus finds Race.active.
        findViewById<View>(R.id.videoControls).visibility =
            if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        if (isInPictureInPictureMode) raceChip.visibility = View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Sem orientação fixada pelo extra, fora do PiP e sem gravação,
        // a tela recria no modo novo.
        if (!isInPictureInPictureMode && recording == null &&
            !intent.hasExtra(EXTRA_PORTRAIT)
        ) {
            recreate()
        }
    }

    override fun onStop() {
        // Sair da tela encerra a gravação em andamento.
        if (recording != null) stopRecording()
        // Pairs with requestLocationUpdates in startGps, which runs again on every resume through
        // startAll.
        locationManager?.removeUpdates(locationListener)
        if (sensorsOn) {
            Performance.release()
            sensorsOn = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        stopReceiver?.let { unregisterReceiver(it) }
        // Clears the extra OBD codes this screen asked for, so the stream stops requesting them
        // after the screen closes.
        StreamState.wanted = emptySet()
        // O OverlayEffect tem thread própria; fecha junto com a tela.
        effect?.close()
        effectThread?.quitSafely()
        super.onDestroy()
    }

    private fun loadLayouts() {
        layouts = store.all()
        // An empty stored id falls back to the layout already shown, e.g. after a recreate.
        val selectedId = store.selectedId.ifEmpty { current.id }
        layoutSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            layouts.map { it.name }
        )
        // A missing id gives -1, coerced to 0, so the first layout is chosen; with an empty list
        // getOrNull returns null and current stays unchanged. Example: layouts [A, B] with stored
        // id of B select index 1.
        val index = layouts.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
        // setSelection may also fire the spinner listener, which sets the same layout and stores
        // its id again.
        layoutSpinner.setSelection(index)
        layouts.getOrNull(index)?.let { setCurrent(it) }
    }

    /** Define o layout atual e atualiza a foto do overlay, no modo deste
     * vídeo. */
    private fun setCurrent(layout: OverlayLayout) {
        current = layout
        showCurrent()
    }

    /** Foto do overlay a partir do layout atual, no modo deste vídeo. */
    private fun showCurrent() {
        // One volatile write of a whole derived layout, so the overlay thread sees either the old
        // or the new layout, never a mix.
        shown = current.view(portraitVideo)
    }

    private fun requestAccess() {
        val required = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // If everything is granted startAll runs now; otherwise the launcher asks only for what is
        // missing and calls startAll afterwards.
        val missing = required.filterNot { Permissions.has(this, it) }
        if (missing.isEmpty()) startAll() else permissions.launch(missing.toTypedArray())
    }

    private fun startAll() {
        // GPS and sensors start even without camera access, so the chips and race measurement
        // still work.
        startGps()
        // Sensores usados pelo dinâmico do overlay e pela medição de corrida.
        if (!sensorsOn) {
            Performance.acquire(this)
            sensorsOn = true
        }
        // Without camera access the record button is disabled and no camera is bound; a later
        // resume with the permission granted gets past this check.
        if (!Permissions.has(this, Manifest.permission.CAMERA)) {
            message.text = Str.of(R.string.live_video_sem_acesso_a_camera_permita)
            recordBtn.isEnabled = false
            return
        }
        message.text = ""
        recordBtn.isEnabled = true
        if (videoCapture == null) startCamera()
    }

    @SuppressLint("MissingPermission")
    private fun startGps() {
        if (!Permissions.has(this, Manifest.permission.ACCESS_FINE_LOCATION)) return
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager = manager
        // minTime 0 and minDistance 0 ask for every fix; called from the main thread, so the
        // listener runs on the main looper.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener)
        }
    }

    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so views and fields here are touched on the main
        // thread.
        providerFuture.addListener({
            val provider = providerFuture.get()
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            val selector = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                .build()
            val preview = Preview.Builder().setResolutionSelector(selector).build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            val recorder = Recorder.Builder()
                .setQualitySelector(
                    QualitySelector.from(
                        Quality.FHD,
                        FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
                    )
                )
                .setAspectRatio(AspectRatio.RATIO_16_9)
                .build()
            val capture = VideoCapture.withOutput(recorder)
            // Thread dedicada ao render do overlay; fecha no onDestroy. Those of a failed earlier
            // bind are released first.
            effectThread?.quitSafely()
            effect?.close()
            val thread = HandlerThread("overlay").also { it.start() }
            effectThread = thread
            val renderer = OverlayRenderer().also { overlayRenderer = it }
            // Targeting both PREVIEW and VIDEO_CAPTURE puts the same overlay on screen and in the
            // file; the handler on the overlay thread makes the draw listener run there.
            val effect = OverlayEffect(
                CameraEffect.PREVIEW or CameraEffect.VIDEO_CAPTURE,
                0,
                Handler(thread.looper)
            ) { /* erros do efeito são ignorados */ }
            effect.setOnDrawListener { frame ->
                val canvas = frame.overlayCanvas
                // Clearing each frame keeps the previous frame's overlay from building up.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                // O canvas chega na orientação natural do sensor; gira para
                // a orientação da tela.
                val w = frame.size.width.toFloat()
                val h = frame.size.height.toFloat()
                // Maps display rotation to the turn needed from sensor orientation: a phone held
                // upright (ROTATION_0) needs 90 degrees, landscape with ROTATION_90 needs none.
                val degrees = when (windowManager.defaultDisplay.rotation) {
                    Surface.ROTATION_0 -> 90
                    Surface.ROTATION_90 -> 0
                    Surface.ROTATION_180 -> 270
                    else -> 180
                }
                // Each case moves the origin first so the rotated drawing stays inside the frame;
                // degrees 0 leaves the canvas as is.
                when (degrees) {
                    90 -> {
                        canvas.translate(0f, h)
                        canvas.rotate(-90f)
                    }
                    180 -> {
                        canvas.translate(w, h)
                        canvas.rotate(180f)
                    }
                    270 -> {
                        canvas.translate(w, 0f)
                        canvas.rotate(90f)
                    }
                }
                // Desenha centralizado na maior área com a proporção do modo
                // deste vídeo, medida já na orientação da tela.
                val mw = if (degrees % 180 == 0) w else h
                val mh = if (degrees % 180 == 0) h else w
                val aspect = if (portraitVideo) 9f / 16f else 16f / 9f
                val drawW: Float
                val drawH: Float
                // The wider side is cut down. Continuing the example with portrait aspect 0.5625:
                // 1080/1440 = 0.75 is larger, so drawH = 1440 and drawW = 810, and the translate
                // shifts x by (1080 - 810) / 2 = 135.
                if (mw / mh > aspect) {
                    drawH = mh
                    drawW = mh * aspect
                } else {
                    drawW = mw
                    drawH = mw / aspect
                }
                canvas.translate((mw - drawW) / 2f, (mh - drawH) / 2f)
                // `shown` and `gps` are each read once per frame, so a layout change or new fix
                // shows on the next frame; returning true keeps this frame's overlay.
                renderer.draw(canvas, drawW, drawH, shown, renderer.live(gps))
                true
            }
            this.effect = effect
            // Set before binding so startRecording can use it once the bind succeeds; the catch
            // clears it again on failure.
            videoCapture = capture

            // A viewport with the mode's aspect and the display rotation makes preview and
            // recording crop the same area as the overlay's draw rectangle.
            val viewPort = ViewPort.Builder(
                if (portraitVideo) Rational(9, 16) else Rational(16, 9),
                // The preview may not be attached yet when the provider is ready at once (no display).
                windowManager.defaultDisplay.rotation
            ).build()
            // Preview e captura compartilham o mesmo enquadramento, no modo
            // desta tela.
            val group = UseCaseGroup.Builder()
                .setViewPort(viewPort)
                .addUseCase(preview)
                .addUseCase(capture)
                .addEffect(effect)
                .build()

            try {
                // Unbinding first lets a rebind after a failed attempt replace earlier use cases
                // instead of adding to them.
                provider.unbindAll()
                provider.bindToLifecycle(this, cameraSelector, group)
                // Gravação automática depois da câmera pronta, uma só vez.
                if (autoStart) {
                    autoStart = false
                    // The 800 ms delay runs after the bind; the check skips the start if the user
                    // already began a recording or the screen is closing.
                    ui.postDelayed({
                        if (recording == null && !isFinishing) startRecording()
                    }, 800)
                }
            } catch (e: Exception) {
                message.text = Str.of(R.string.live_video_nao_deu_para_abrir_a)
                videoCapture = null
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun startRecording() {
        // Corrida nova: zera a medição antes de gravar.
        Race.reset()
        val capture = videoCapture ?: run {
            Ui.toast(this, Str.of(R.string.live_video_a_camera_ainda_nao_esta))
            return
        }
        val name = "OBD-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // From Android 10 the file goes through MediaStore into Movies/OBD Log; earlier versions
        // write an .mp4 into the app's own external movies folder.
        val output = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(
                    MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/OBD Log"
                )
            }
            MediaStoreOutputOptions.Builder(
                contentResolver,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            ).setContentValues(values).build()
        } else {
            // Antes do Android 10 grava na pasta de filmes do próprio app.
            val movies = File(
                getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                "OBD Log"
            ).apply { mkdirs() }
            FileOutputOptions.Builder(File(movies, "$name.mp4")).build()
        }

        // Audio is added only when RECORD_AUDIO is granted; otherwise the file has no sound track.
        var pending = capture.output.prepareRecording(this, output)
        if (Permissions.has(this, Manifest.permission.RECORD_AUDIO)) {
            pending = pending.withAudioEnabled()
        }
        // Trava a orientação atual durante a gravação; destrava na
        // finalização.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        // recordStart drives the timer in renderStatus; the renderer's extremes restart with each
        // recording.
        recordStart = System.currentTimeMillis()
        overlayRenderer?.resetExtremes()
        // Events arrive on the main executor. Finalize clears the recording and shows the result,
        // including when stop came from the PiP action or onStop. A late Finalize of an earlier
        // recording leaves the one started since running and locked.
        lateinit var started: Recording
        // startRecording runs on the main thread and events come through the main executor, so
        // `started` is assigned before any event callback can run.
        recording = pending.start(ContextCompat.getMainExecutor(this)) { event ->
            if (event is VideoRecordEvent.Finalize) {
                if (recording === started) {
                    recording = null
                    requestedOrientation = unlocked
                }
                if (event.hasError()) {
                    Ui.toast(this, Str.of(R.string.live_video_a_gravacao_terminou_com_erro, event.error))
                } else {
                    Ui.toast(this, Str.of(R.string.live_video_video_salvo_em_filmes_obd))
                }
                // Refreshes the button and timer right away instead of waiting for the next tick.
                renderStatus()
            }
        }.also { started = it }
        renderStatus()
    }

    private fun stopRecording() {
        // recording is cleared before Finalize arrives, so the identity check there fails and
        // Finalize only shows its toast; the unlock happens here instead.
        recording?.stop()
        recording = null
        requestedOrientation = unlocked
        renderStatus()
    }

    private fun startObd() {
        // Does nothing while a stream is already running; renderStatus hides this button then
        // anyway.
        if (StreamState.running) return
        if (prefs.vehicleId.isEmpty()) {
            Ui.toast(this, Str.of(R.string.live_video_escolha_o_veiculo_e_o))
            return
        }
        // Wi-Fi precisa do host da ECU; Bluetooth, do MAC do adaptador.
        val source = prefs.source
        val wifi = StreamService.isWifi(source)
        val mac = prefs.adapterMac
        val host = prefs.ecuHost
        // Wi-Fi needs a non-empty host and Bluetooth a non-null MAC; either missing stops here
        // with a toast.
        if (if (wifi) host.isEmpty() else mac == null) {
            Ui.toast(this, Str.of(R.string.live_video_escolha_o_adaptador_na_aba))
            return
        }
        if (!wifi && !Permissions.has(this, Permissions.bluetooth)) {
            Ui.toast(this, Str.of(R.string.live_video_permita_o_bluetooth_para_ler))
            return
        }
        // Disabled while the vehicle list loads; both onError and onOk enable it again, so the
        // button is not left dead.
        obdBtn.isEnabled = false
        val api = Api(prefs)
        async(
            this,
            work = { api.vehicles().firstOrNull { it.id == prefs.vehicleId } },
            onError = {
                obdBtn.isEnabled = true
                Ui.toast(this, Ui.friendly(it))
            },
            onOk = { vehicle ->
                obdBtn.isEnabled = true
                if (vehicle == null) {
                    Ui.toast(this, Str.of(R.string.live_video_veiculo_nao_encontrado_escolha_de))
                } else {
                    // The Log tab's path, with the car's preset; this screen is the output.
                    TxStarter.start(this, prefs, vehicle, TxStarter.presetFor(prefs, vehicle.id).copy(output = TxOutput.DATA))
                        ?.let { Ui.toast(this, it) }
                }
            }
        )
    }

    /**
     * Epoch milliseconds when the current recording started; read only while recording.
     */
    private var recordStart = 0L

    /** Atualiza os status visíveis: botão de gravar, timer, chips de OBD/GPS
     *  e as leituras do OBD pra camada do overlay. */
    private fun renderStatus() {
        val isRecording = recording != null
        recordBtn.text = if (isRecording) Str.of(R.string.live_video_parar) else Str.of(R.string.common_gravar)
        recordBtn.setIconResource(if (isRecording) R.drawable.ic_stop else R.drawable.ic_play)
        val bgRes = if (isRecording) R.color.obd_error else R.color.obd_ok
        val onBgRes = if (isRecording) R.color.obd_on_error else R.color.obd_on_ok
        recordBtn.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, bgRes)
        )
        recordBtn.setTextColor(ContextCompat.getColor(this, onBgRes))
        recordBtn.iconTint = ColorStateList.valueOf(ContextCompat.getColor(this, onBgRes))
        layoutSpinner.isEnabled = !isRecording

        // Códigos extras de OBD que os widgets do overlay atual pedem.
        val wanted = shown.widgets.mapNotNull { widget ->
            extraCode(widget.src)
        }
        StreamState.wanted = wanted.toSet()

        // Fontes usadas pelos widgets do overlay atual.
        Performance.want(shown.widgets.map { it.src })

        // Example: 125000 ms since the start gives 125 s, shown as 02:05; outside a recording the
        // timer reads 00:00.
        val seconds = if (isRecording) (System.currentTimeMillis() - recordStart) / 1000 else 0
        timer.text = "%02d:%02d".format(seconds / 60, seconds % 60)

        val now = System.currentTimeMillis()
        // OBD counts as live only when the stream runs, its last data is under 4 s old and the
        // live readings are not empty.
        if (StreamState.running && now - StreamState.liveAt < 4000 && StreamState.live.isNotEmpty()) {
            StreamUi.set(
                obdChip,
                this,
                Str.of(R.string.live_video_obd_ok_hz, String.format("%.0f", StreamState.hz)),
                R.drawable.ic_check_circle,
                R.color.obd_ok_container,
                R.color.obd_on_ok_container
            )
        } else {
            StreamUi.set(obdChip, this, "OBD: --", R.drawable.ic_warning,
                R.color.obd_warn_container,
                R.color.obd_on_warn_container)
        }
        obdBtn.visibility = if (StreamState.running) View.GONE else View.VISIBLE

        val fix = gps
        // A fix counts as current if it is under 5 s old by the elapsed-realtime clock, which
        // system time changes do not affect.
        if (fix != null && SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos < 5_000_000_000L) {
            StreamUi.set(
                gpsChip,
                this,
                Str.of(R.string.live_video_gps_ok_hz, String.format("%.0f", gpsHz)),
                R.drawable.ic_check_circle,
                R.color.obd_ok_container,
                R.color.obd_on_ok_container
            )
        } else {
            StreamUi.set(gpsChip, this, "GPS: --", R.drawable.ic_warning,
                R.color.obd_warn_container,
                R.color.obd_on_warn_container)
        }
        // Chip da corrida com o statusLine do Race. Some quando não há
        // trilha ativa.
        if (Race.active) {
            raceChip.visibility = View.VISIBLE
            StreamUi.set(raceChip, this, Str.of(R.string.live_video_race, Race.statusLine(now)),
                R.drawable.ic_route,
                R.color.obd_ok_container,
                R.color.obd_on_ok_container)
        } else {
            raceChip.visibility = View.GONE
        }
    }
}
