/*
 * Shows one trip as a map route, a timeline of speed bars and the data readings at a chosen
 * instant. load() fetches the trip metadata and a TripSeries off the UI thread, then draws the
 * full route and calls render(). render() draws everything for selT, or for the series end when
 * selT is null. Every control (bar pick, prev/next, play, event buttons, map tap and drag) only
 * changes selT and playing and then calls render(). A one-second ticker runs between onResume and
 * onPause and advances playback; on live trips that are playing, it also polls for new data on a
 * background thread, and the polling flag keeps polls from overlapping.
 */
package br.lorbevex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors

import java.io.File

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sin

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Uma viagem: mapa com o trajeto, linha do tempo e os dados naquele instante.
 */
class TripViewActivity : AppCompatActivity() {

    /**
     * Only used to build api.
     */
    private lateinit var prefs: Prefs
    private lateinit var api: Api

    /**
     * Stays empty when the extra is missing. It is used to match the trip metadata, build the
     * series, delete and rename.
     */
    private var tripId = ""
    private var vehicleId = ""
    /**
     * Switches step sizes, the playback rules, the header layout, the events and the live chip.
     */
    private var live = false

    /**
     * Epoch milliseconds. 0 means unknown, and the header then leaves out the start stamp.
     */
    private var startedAt = 0L

    /**
     * Nome da viagem: vem do intent, da carga inicial ou da caixa de renomear.
     */
    private var tripName: String? = null
    /**
     * Added to the subtitle of a finished trip. The metadata from load() replaces it when that
     * trip is found.
     */
    private var driver: String? = null

    private lateinit var map: MapView
    private lateinit var name: TextView
    /**
     * Holds the skeleton placeholders until load finishes, then one row per key with dividers
     * between them.
     */
    private lateinit var list: LinearLayout
    private lateinit var empty: TextView

    // Linhas dos dados, reconstruídas só quando a lista de chaves muda; as
    // vistas ficam guardadas por chave para se atualizar só o texto.
    private var builtKeys: List<String> = emptyList()
    /**
     * Always cleared and refilled together with builtKeys in buildRows.
     */
    private val rows = HashMap<String, Row>()

    /** Instante selecionado (null = o mais recente) e se está a tocar; guardados na rotação. */
    private var selT: Long? = null
    private var playing = false

    /**
     * Takes one value from 0 to 1 per bar and reports picks as a bar index.
     */
    private lateinit var bars: TimelineBarsView
    private lateinit var playBtn: MaterialButton
    private lateinit var liveBtn: MaterialButton
    private lateinit var liveChip: Chip
    /**
     * Always empty for live trips.
     */
    private var events: List<TripEvent> = emptyList()

    /**
     * Null until load succeeds, so most handlers return early before then.
     */
    private var series: TripSeries? = null

    private lateinit var allLine: Polyline
    private lateinit var doneLine: Polyline
    private lateinit var here: Marker
    /**
     * Makes the camera frame the route only once, so a later load() (after a PID edit) keeps the
     * user's view.
     */
    private var fitted = false

    private val ui = Handler(Looper.getMainLooper())
    /**
     * True while a background poll runs. tick() still advances and redraws during that time, but
     * starts no second poll.
     */
    private var polling = false

    /**
     * Reposts itself 1000 ms after each tick. It is posted in onResume and removed in onPause, so
     * it only runs while the page is visible.
     */
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            ui.postDelayed(this, 1000)
        }
    }

    /** Cor de um atributo do tema. */
    private fun attr(a: Int) = MaterialColors.getColor(this, a, 0)

    /**
     * Truncates toward zero: 5 dp at density 2.625 gives 13 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * selT is written only when it is non-null. While it follows the latest point nothing is
     * saved, and onCreate then keeps its default for playing.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        selT?.let { outState.putLong("selT", it) }
        outState.putBoolean("playing", playing)
    }

    // ======================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // osmdroid is configured before setContentView inflates the map view, with its files
        // placed under the app cache directory.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = File(cacheDir, "osmdroid")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }

        setContentView(R.layout.activity_trip_view)
        prefs = Prefs(this)
        api = Api(prefs)
        // Missing string extras fall back to an empty id. The name and driver stay null.
        tripId = intent.getStringExtra(EXTRA_TRIP_ID) ?: ""
        vehicleId = intent.getStringExtra(EXTRA_VEHICLE_ID) ?: ""
        live = intent.getBooleanExtra(EXTRA_LIVE, false)
        tripName = intent.getStringExtra(EXTRA_NAME)
        startedAt = intent.getLongExtra(EXTRA_STARTED, 0L)
        driver = intent.getStringExtra(EXTRA_DRIVER)

        // Nasce a tocar quando vem ao vivo, a não ser que a rotação devolva o
        // estado anterior, logo a seguir.
        playing = live
        // Only restores state when selT was saved. Otherwise playing keeps the live default set
        // just above.
        if (savedInstanceState != null && savedInstanceState.containsKey("selT")) {
            selT = savedInstanceState.getLong("selT")
            playing = savedInstanceState.getBoolean("playing")
        }

        Chrome.bindSub(this, if (live) Str.of(R.string.common_ao_vivo) else Str.of(R.string.common_viagem), "vehicles")

        name = findViewById(R.id.tripName)
        bars = findViewById(R.id.tlBars)
        list = findViewById(R.id.tripList)
        empty = findViewById(R.id.dataEmpty)
        playBtn = findViewById(R.id.tlPlay)
        liveBtn = findViewById(R.id.tlLive)
        liveChip = findViewById(R.id.tripLiveChip)
        findViewById<TextView>(R.id.dataTitle).text =
            if (live) Str.of(R.string.trip_view_dados_agora) else Str.of(R.string.trip_view_dados_neste_instante)

        // Must run before anything that touches map, allLine, doneLine or here.
        initMap()

        // Ao vivo o botão de renomear/apagar fica escondido.
        val rename = findViewById<View>(R.id.btnRename)
        rename.setVisibility(if (live) View.GONE else View.VISIBLE)
        rename.contentDescription = Str.of(R.string.trip_view_renomear_ou_apagar_a_viagem)
        rename.setOnClickListener {
            ActionSheet.show(
                this, Str.of(R.string.common_viagem),
                listOf(
                    SheetAction(Str.of(R.string.trip_view_renomear_viagem), R.drawable.ic_edit) { askName() },
                    SheetAction(Str.of(R.string.trip_view_apagar_viagem), R.drawable.ic_delete) { confirmDelete() },
                )
            )
        }

        // Bars give an index from 0 to TIMELINE_BARS - 1. pick() turns it into an instant.
        bars.setOnPick { pick(it) }

        // Each press moves 10 s on a live trip and 1 min on a finished one, clamped to the series
        // range.
        findViewById<View>(R.id.tlPrev).setOnClickListener { step(-1) }
        findViewById<View>(R.id.tlNext).setOnClickListener { step(+1) }

        playBtn.setOnClickListener { togglePlay() }
        // Goes back to following the newest point and resumes playing.
        liveBtn.setOnClickListener {
            selT = null; playing = true; render()
        }

        // Before the data arrives, the header can only use the intent extras.
        renderHeader()

        // Barras de esqueleto enquanto carrega.
        bars.setValues(FloatArray(TIMELINE_BARS) { 0.25f + 0.5f * abs(sin(it * 0.7)).toFloat() })
        Skeleton.pulse(bars)

        empty.visibility = View.GONE
        Skeleton.fill(list, 8, 36, 8)

        // Starts the background fetch. Its result replaces the skeleton bars and rows.
        load()
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
        ui.post(ticker)
    }

    override fun onPause() {
        ui.removeCallbacks(ticker)
        map.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Só limpa a série partilhada se ainda for a desta página.
        if (TripSeriesStore.current === series) TripSeriesStore.current = null
        map.onDetach()
        super.onDestroy()
    }

    /**
     * Oval of the given color with a 2 dp ring in the surface color, used as the position marker.
     */
    private fun dot(color: Int, diameterDp: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setStroke(dp(2), attr(com.google.android.material.R.attr.colorSurface))
        setSize(dp(diameterDp), dp(diameterDp))
    }

    // ======================================================================
    // MAPA

    private fun initMap() {
        map = findViewById(R.id.tripMap)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        // Keeps the user from zooming out past level 3.
        map.minZoomLevel = 3.0
        map.controller.setZoom(15.0)

        // Percurso inteiro na cor de contorno, parte já feita na cor primária.
        allLine = Polyline(map).apply {
            outlinePaint.color = attr(com.google.android.material.R.attr.colorOutline)
            outlinePaint.strokeWidth = dp(5).toFloat()
        }
        doneLine = Polyline(map).apply {
            outlinePaint.color = attr(androidx.appcompat.R.attr.colorPrimary)
            outlinePaint.strokeWidth = dp(5).toFloat()
        }
        // The position marker. Its info window is removed so taps on it open no bubble.
        here = Marker(map).apply {
            icon = dot(attr(androidx.appcompat.R.attr.colorPrimary), 18)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            infoWindow = null
        }

        // Tocar num traço salta para o instante mais perto desse ponto.
        val lines = listOf(allLine, doneLine)
        lines.forEach { line ->
            line.infoWindow = null
            // Turns the tapped geo point into screen pixels and jumps to the nearest route
            // instant. Returning true consumes the tap.
            line.setOnClickListener { _, v, point ->
                val px = android.graphics.Point()
                v.projection.toPixels(point, px)
                nearestT(px.x.toFloat(), px.y.toFloat())?.let { seekTo(it) }
                true
            }
        }

        // Ordem: o percurso, a parte já feita por cima, e o indicador em cima de
        // tudo.
        map.overlays.addAll(listOf(allLine, doneLine, here))

        // Carregar perto do indicador pega nele e arrasta pelo trajeto; no resto
        // o mapa faz o que fazia.
        map.setOnTouchListener(::mapTouch)
    }

    /**
     * Set on ACTION_DOWN when the press lands near the marker. Cleared on UP or CANCEL.
     */
    private var scrubbing = false

    private fun mapTouch(v: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val px = android.graphics.Point()
                val proj = map.projection
                proj.toPixels(here.position, px)
                // Example at density 1: marker at (100,100), touch at (120,125), hypot ≈ 32 px ≤
                // 36, so the drag starts.
                scrubbing = hypot((px.x - e.x).toDouble(), (px.y - e.y).toDouble()) <= dp(36)
                if (scrubbing) {
                    // Impede o pai de roubar o gesto durante o arrasto.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
            // Seeks to the nearest route point with no distance limit, however far the finger
            // moves from the line.
            MotionEvent.ACTION_MOVE -> if (scrubbing) {
                nearestT(e.x, e.y)?.let { seekTo(it) }
                return true
            }
            MotionEvent.ACTION_UP ->
                if (scrubbing) { scrubbing = false; return true }
            // A cancelled gesture also ends the drag, so the next touch starts fresh.
            MotionEvent.ACTION_CANCEL -> scrubbing = false
        }
        return false
    }

    /**
     * Instante do ponto do trajeto mais perto de (x, y), medindo em pixéis a
     * distância a cada segmento e interpolando o tempo entre as duas amostras.
     */
    private fun nearestT(x: Float, y: Float, maxPx: Float? = null): Long? {
        val s = series ?: return null
        val proj = map.projection
        val prevPt = android.graphics.Point()
        val curPt = android.graphics.Point()

        var bestMetric = maxPx ?: Float.MAX_VALUE
        var best: Long? = null
        var prev: TripSample? = null
        for (cur in s.samples) {
            // Samples without a position are skipped, so a segment joins the located samples on
            // either side of the gap.
            if (cur.lat == null || cur.lon == null) continue
            prev?.let { p ->
                proj.toPixels(GeoPoint(p.lat!!, p.lon!!), prevPt)
                proj.toPixels(GeoPoint(cur.lat!!, cur.lon!!), curPt)
                val dx = (curPt.x - prevPt.x).toDouble()
                val dy = (curPt.y - prevPt.y).toDouble()
                // len2 is the squared segment length in pixels. Two samples on the same pixel give
                // f = 0.
                val len2 = dx * dx + dy * dy
                // Projeção limitada ao segmento, não à reta prolongada.
                val f = if (len2 == 0.0) 0.0
                else (((x - prevPt.x) * dx + (y - prevPt.y) * dy) / len2).coerceIn(0.0, 1.0)
                // Example: segment (0,0)→(10,0) and touch (4,3) give f = 40/100 = 0.4, projected
                // point (4,0), distance 3. A touch at (15,0) gives a raw 1.5, clamped to 1.
                val px = prevPt.x + dx * f
                val py = prevPt.y + dy * f
                val dist = hypot(px - x, py - y).toFloat()
                // Using <= means that on a tie the later segment wins.
                if (dist <= bestMetric) {
                    // Time is interpolated with f: p.t = 1000, cur.t = 3000 and f = 0.4 give 1800.
                    best = p.t + ((cur.t - p.t) * f).toLong()
                    bestMetric = dist
                }
            }
            prev = cur
        }
        return best
    }

    /** Fixa o instante e para a reprodução. */
    private fun seekTo(t: Long) {
        selT = t
        playing = false
        render()
    }

    // ======================================================================
    // DADOS

    private fun load() {
        // A failure to list the trips becomes null, because the metadata is optional. An exception
        // from s.load is not caught here.
        async({
            val trips = runCatching { api.trips(vehicleId) }.getOrNull()
            val s = TripSeries(tripId, vehicleId, live)
            s.load(api)
            // Null when the trip is not in the list, which leaves the intent values in place.
            Pair(trips?.firstOrNull { it.id == tripId }, s)
        }, {
            // Failure path: stops the skeleton, drops the placeholder rows and shows a readable
            // message.
            Skeleton.stop(bars)
            list.removeAllViews()
            empty.visibility = View.VISIBLE
            empty.text = Ui.friendly(it)
        }) { (meta, s) ->
            meta?.let {
                tripName = it.name
                startedAt = it.startedAt
                driver = it.driver
            }
            series = s
            Skeleton.stop(bars)
            // With no keys, renderData would not rebuild (the key list still equals the empty
            // builtKeys), so the placeholders are removed here.
            if (s.keys.isEmpty()) list.removeAllViews()
            // onDestroy clears this only if it still points to this series.
            TripSeriesStore.current = s
            // Ao vivo não há eventos.
            events = if (live) emptyList() else s.events()
            buildEvents()

            // Path entries are (lat, lon) pairs.
            val all = s.path().map { GeoPoint(it.first, it.second) }
            allLine.setPoints(all)
            findViewById<View>(R.id.tripMapEmpty)
                .setVisibility(if (all.isEmpty()) View.VISIBLE else View.GONE)

            // Finished trips open paused. Live trips keep their default or restored play state.
            if (!live) playing = false
            renderHeader()
            render()

            // Enquadra só depois de a vista estar medida.
            map.post { fit(all) }
        }
    }

    /**
     * Live trips and single points are centered on the last point at zoom 16. Other routes fit
     * their bounding box with 36 dp of padding, and any exception from that is swallowed.
     */
    private fun fit(all: List<GeoPoint>) {
        if (all.isEmpty() || fitted) return
        fitted = true
        if (live || all.size == 1) {
            map.controller.setZoom(16.0)
            map.controller.setCenter(all.last())
        } else {
            runCatching {
                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(all), false, dp(36))
            }
        }
    }

    // ======================================================================
    // TEMPO

    /**
     * Uma vez por segundo. Ao vivo e a tocar, vai buscar dados novos numa
     * thread à parte e volta à UI para desenhar; senão só avança e redesenha.
     */
    private fun tick() {
        // Nothing to do until load has stored a series.
        val s = series ?: return

        // Polls only when the trip is live, playing and has no poll in flight. Every other case
        // only advances and redraws.
        if (!live || !playing || polling) {
            advance(s)
            render()
            return
        }

        polling = true
        Thread {
            // Uma falha de rede conta como "nada de novo".
            val grew = runCatching { s.poll(api) }.getOrDefault(false)
            runOnUiThread {
                polling = false
                // A página pode ter fechado enquanto o poll corria.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The full route is redrawn only when the poll reports growth.
                if (grew) {
                    allLine.setPoints(s.path().map { GeoPoint(it.first, it.second) })
                }
                advance(s)
                render()
            }
        }.start()
    }

    /** Avança o instante selecionado enquanto toca. */
    private fun advance(s: TripSeries) {
        // Does nothing while following the latest point (selT null) or while paused.
        val now = selT ?: return
        if (!playing) return
        val end = s.end ?: return
        val start = s.start ?: return

        // Ao vivo corre ao relógio; já acabada percorre a viagem em PLAY_STEPS
        // passos de pelo menos um segundo.
        val step = if (live) 1000L
            else maxOf(1000L, (end - start) / PLAY_STEPS)
        val next = now + step

        // A finished trip stops on its last instant. A live trip goes back to following the newest
        // point.
        if (next >= end) {
            // Ao vivo não tem "fim": volta a seguir o último instante recebido.
            if (live) selT = null else { selT = end; playing = false }
        } else {
            selT = next
        }
    }

    /** Põe o indicador numa das [TIMELINE_BARS] âncoras. */
    private fun pick(k: Int) {
        val s = series ?: return
        val start = s.start ?: return
        val end = s.end ?: return

        // Ao vivo, a última âncora é o agora e volta a tocar.
        if (live && k == TIMELINE_BARS - 1) { selT = null; playing = true }
        else { selT = start + (end - start) * k / (TIMELINE_BARS - 1); playing = false }
        render()
    }

    /**
     * Starts from end when following the latest point. The clamp keeps the result inside the
     * series.
     */
    private fun step(dir: Int) {
        val s = series ?: return
        val start = s.start ?: return
        val end = s.end ?: return
        // Passo de 10 s ao vivo, 1 min numa viagem fechada.
        val delta = if (live) 10_000L else 60_000L
        selT = ((selT ?: end) + dir * delta).coerceIn(start, end)
        playing = false
        render()
    }

    private fun togglePlay() {
        val s = series ?: return
        if (live) {
            playing = !playing
        } else {
            val end = s.end ?: return
            // Pressing play on a finished trip that sits at or after its end restarts from the
            // start.
            if (!playing && (selT ?: end) >= end) selT = s.start
            playing = !playing
        }
        render()
    }

    private fun confirmDelete() {
        ConfirmSheet.show(
            this,
            title = Str.of(R.string.trip_view_apagar_esta_viagem),
            message = Str.of(R.string.trip_view_as_leituras_o_trajeto_e),
            ok = Str.of(R.string.trip_view_apagar_viagem),
            danger = true
        ) {
            // On success, shows a toast and closes the page.
            async({ api.deleteTrip(tripId) }) { _ ->
                Ui.toast(this, Str.of(R.string.trip_view_viagem_apagada))
                finish()
            }
        }
    }

    private fun askName() {
        InputSheet.show(
            this, InputKind.TRIP_NAME,
            id = tripId, text = tripName,
        ) { n ->
            tripName = if (n.isEmpty()) null else n
            renderHeader()
        }
    }

    /** No máximo seis eventos, como botões que saltam para o seu instante. */
    private fun buildEvents() {
        val row = findViewById<LinearLayout>(R.id.tlEvents)
        row.removeAllViews()
        findViewById<View>(R.id.tlEventsScroll).visibility =
            if (events.isEmpty()) View.GONE else View.VISIBLE

        events.take(6).forEach { e ->
            val b = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = "${e.label} · ${hm(e.t)}"
                isAllCaps = false
                textSize = 12f
                insetTop = 0; insetBottom = 0
                minHeight = 0; minimumHeight = 0
                cornerRadius = dp(8)
                setPadding(dp(8), 0, dp(8), 0)
                setTextColor(attr(com.google.android.material.R.attr.colorOnSurfaceVariant))
                strokeColor = ColorStateList.valueOf(attr(com.google.android.material.R.attr.colorOutlineVariant))
                setOnClickListener {
                    selT = e.t; playing = false; render()
                }
            }
            // Fixed 36 dp height with 6 dp between buttons.
            row.addView(b, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(36)).apply { marginEnd = dp(6) })
        }
    }

    // ======================================================================
    // RENDER

    private fun renderHeader() {
        val stamp = if (startedAt > 0) Ui.dateTime(startedAt) else ""
        if (live) {
            // Ao vivo: o nome do veículo, e por baixo a descrição e a hora de início.
            name.text = intent.getStringExtra(EXTRA_VEHICLE_NAME) ?: ""
            name.setTextColor(attr(com.google.android.material.R.attr.colorOnSurface))
            findViewById<TextView>(R.id.tripSub).text = listOf(
                intent.getStringExtra(EXTRA_VEHICLE_INFO),
                if (startedAt > 0) Str.of(R.string.trip_view_viagem_iniciada_as, hm(startedAt)) else null,
            ).filterNotNull().joinToString(" · ")
        } else {
            name.text = tripName ?: Str.of(R.string.trip_view_sem_nome)
            name.setTextColor(attr(
                if (tripName != null) com.google.android.material.R.attr.colorOnSurface
                else com.google.android.material.R.attr.colorOnSurfaceVariant
            ))

            val s = series
            // Duration is passed in whole seconds: a 5,400,000 ms span gives 5400.
            val duration = if (s?.start != null && s.end != null)
                Ui.duration((s.end!! - s.start!!) / 1000) else null
            // Distances of zero or less are left out. Others get one decimal and a km suffix.
            val dist = s?.distanceKm()?.takeIf { it > 0 }
                ?.let { OverlaySources.format(it, 1) + " km" }
            findViewById<TextView>(R.id.tripSub).text =
                listOfNotNull(if (stamp.isNotEmpty()) stamp else null, dist, duration, driver)
                    .joinToString(" · ")
        }
    }

    /**
     * Builds a new formatter on each call, in the device's default time zone.
     */
    private fun hm(t: Long): String =
        java.text.SimpleDateFormat("HH:mm", Str.locale).format(java.util.Date(t))

    private fun hms(t: Long): String =
        java.text.SimpleDateFormat("HH:mm:ss", Str.locale).format(java.util.Date(t))

    /**
     * Desenha o indicador, a parte já feita do trajeto, a linha do tempo e os
     * dados naquele instante.
     */
    private fun render() {
        val s = series ?: return
        val start = s.start
        val end = s.end
        if (start == null || end == null) {
            empty.text = Str.of(R.string.trip_view_esta_viagem_ainda_nao_tem)
            empty.visibility = View.VISIBLE
            return
        }
        empty.visibility = View.GONE
        // tv is the instant drawn: the selection, or the series end while following the latest
        // point.
        val tv = selT ?: end

        // The done path up to tv gets the interpolated position appended, so the colored line ends
        // exactly under the marker.
        var todate = s.path(tv).map { GeoPoint(it.first, it.second) }.toMutableList()
        s.positionAt(tv)?.let { (lt, ln) ->
            todate.add(GeoPoint(lt, ln))
            here.position = GeoPoint(lt, ln)
            findViewById<TextView>(R.id.tripPos).text =
                OverlaySources.format(lt, 5) +
                    ", " + OverlaySources.format(ln, 5)
            // Ao vivo segue o carro; a rever só move a câmara se o ponto sair da vista.
            if (live && selT == null) {
                map.controller.animateTo(GeoPoint(lt, ln))
            } else if (selT != null && !map.projection.boundingBox.contains(lt, ln)) {
                map.controller.animateTo(GeoPoint(lt, ln))
            }
        }
        doneLine.setPoints(todate)

        findViewById<TextView>(R.id.tripSpeed).text =
            OverlaySources.format(s.speedAt(tv), 0) + " km/h"
        // Forces the map to redraw the moved overlays.
        map.invalidate()

        // Linha do tempo: a velocidade ao longo da viagem, normalizada pelo pico.
        val span = (end - start).coerceAtLeast(1)
        // Bar i samples speed at start + span·i/39, so bar 0 is the start and bar 39 is the end.
        val speeds = DoubleArray(TIMELINE_BARS) { i ->
            s.speedAt(start + span * i / (TIMELINE_BARS - 1))
        }
        // The peak is at least 1, so an all-zero trip draws empty bars. With a peak of 80, a speed
        // of 40 km/h fills half a bar.
        val peak = speeds.max().coerceAtLeast(1.0)
        bars.setValues(FloatArray(TIMELINE_BARS) { (speeds[it] / peak).toFloat() })
        // The nearest bar: a picked bar's instant is truncated to the millisecond, just before it.
        bars.setSelected(Math.round(((tv - start).toDouble() / span) * (TIMELINE_BARS - 1))
            .toInt().coerceIn(0, TIMELINE_BARS - 1))

        // Finished trips show whole elapsed minutes out of the total. Live trips show reviewing,
        // live or paused.
        val mode = when {
            !live -> Str.of(R.string.trip_view_min_de_min, (tv - start) / 60_000, span / 60_000)
            selT != null -> Str.of(R.string.trip_view_revendo)
            playing -> Str.of(R.string.trip_view_ao_vivo)
            else -> Str.of(R.string.trip_view_pausado)
        }
        findViewById<TextView>(R.id.tlClock).text = "${hms(tv)} · $mode"

        playBtn.setIconResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        playBtn.text =
            if (playing) Str.of(R.string.trip_view_pausar) else Str.of(R.string.trip_view_reproduzir)

        // The back-to-live button appears only while reviewing a live trip.
        liveBtn.visibility = if (live && selT != null) View.VISIBLE else View.GONE

        // Events are hidden while a live trip is being reviewed.
        findViewById<View>(R.id.tlEventsScroll).visibility =
            if (events.isNotEmpty() && (!live || selT == null)) View.VISIBLE else View.GONE

        if (live) {
            liveChip.visibility = View.VISIBLE
            when {
                selT != null -> StreamUi.set(liveChip, this, Str.of(R.string.trip_view_revendo_2), R.drawable.ic_schedule,
                    R.color.obd_secondary_container, R.color.obd_on_secondary_container)
                playing -> StreamUi.set(liveChip, this, Str.of(R.string.common_ao_vivo), R.drawable.ic_check_circle,
                    R.color.obd_ok_container, R.color.obd_on_ok_container)
                else -> StreamUi.set(liveChip, this, Str.of(R.string.trip_view_pausado_2), R.drawable.ic_dot,
                    R.color.obd_secondary_container, R.color.obd_on_secondary_container)
            }
        }

        // Readings are drawn last, for the same instant tv.
        renderData(s, tv)
    }

    /**
     * Os dados no instante [tv], ordenados pelo nome; a idade aparece quando o
     * valor tem [STALE_S] ou mais segundos.
     */
    private fun renderData(s: TripSeries, tv: Long) {
        val keys = s.keys.sortedBy { OverlaySources.find(it).label }
        findViewById<TextView>(R.id.dataCount).text =
            Str.plural(R.plurals.trip_view_data_count, keys.size, keys.size)

        if (keys != builtKeys) buildRows(keys)

        val ink = attr(com.google.android.material.R.attr.colorOnSurface)
        val muted = attr(com.google.android.material.R.attr.colorOnSurfaceVariant)

        keys.forEach { key ->
            val row = rows[key] ?: return@forEach
            val src = OverlaySources.find(key)
            val reading = s.valueAt(key, tv)
            if (reading == null) {
                // Antes do primeiro valor desta chave não há o que mostrar.
                row.value.text = "--"
                row.value.setTextColor(muted)
                row.age.visibility = View.GONE
                return@forEach
            }
            val (v, ts) = reading
            // Whole seconds: tv 10,000 and ts 6,500 give 3, which reaches STALE_S and mutes the
            // value. 125 s shows as 2 min.
            val ageS = (tv - ts) / 1000
            val old = ageS >= STALE_S

            row.value.text = OverlaySources.format(v, src.decimals) +
                    if (src.unit.isEmpty()) "" else " " + src.unit
            row.value.setTextColor(if (old) muted else ink)

            row.age.visibility = if (old) View.VISIBLE else View.GONE
            if (old) row.age.text =
                if (ageS < 60) Str.of(R.string.trip_view_ha_s, ageS) else Str.of(R.string.common_ha_min, ageS / 60)
        }
    }

    /**
     * Uma linha por chave, com um divisor entre elas.
     */
    private fun buildRows(keys: List<String>) {
        builtKeys = keys
        rows.clear()
        list.removeAllViews()
        val muted = attr(com.google.android.material.R.attr.colorOnSurfaceVariant)
        val outline = attr(com.google.android.material.R.attr.colorOutlineVariant)

        keys.forEachIndexed { i, key ->
            val src = OverlaySources.find(key)
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(44)
                isClickable = true
                setBackgroundResource(selectable())
                setOnClickListener { openReading(key) }
            }
            val label = TextView(this).apply {
                setTextAppearance(R.style.TextAppearance_Obd_BodyMedium)
                setTextColor(muted)
                text = src.label
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            val age = TextView(this).apply {
                setTextAppearance(R.style.TextAppearance_Obd_BodyMedium)
                setTextColor(muted)
                textSize = 11f
                visibility = View.GONE
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_small, 0, 0, 0)
                compoundDrawablePadding = dp(2)
            }
            val value = TextView(this).apply {
                setTextAppearance(R.style.TextAppearance_Obd_MonoSmall)
            }
            row.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(age, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(8); marginStart = dp(6)
            })
            row.addView(value)
            row.addView(ImageView(this).apply {
                setImageResource(R.drawable.ic_chevron_right)
                imageTintList = ColorStateList.valueOf(muted)
            }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginStart = dp(8) })
            list.addView(row)

            // Dividers go only between rows, never after the last one.
            if (i < keys.lastIndex) {
                list.addView(View(this).apply { setBackgroundColor(outline) },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
            }
            rows[key] = Row(label, age, value)
        }
    }

    /**
     * PIDs editáveis abrem a sua definição; as outras chaves abrem a leitura.
     */
    private fun openReading(key: String) {
        val s = series ?: return
        val pid = RawPid.pidOf(key)
        if (pid != null && PidDefSheet.editable(pid)) {
            // Uses the end while following the latest point, or 0 when the series has no end.
            val tv = selT ?: s.end ?: 0L
            PidDefSheet.show(this, api, vehicleId, pid,
                { s.keys.mapNotNull { k -> s.valueAt(k, tv)?.let { k to it.first } }.toMap() },
                { load() })
            return
        }
        // Stores the series before starting the reading page. at = -1 marks following the latest
        // point.
        TripSeriesStore.current = s
        startActivity(
            Intent(this, LogReadingActivity::class.java)
                .putExtra("key", key).putExtra("from_trip", true).putExtra("live", live)
                .putExtra("at", selT ?: -1L)
        )
    }

    /** Fundo de toque do tema. */
    private fun selectable(): Int {
        val out = TypedValue()
        theme.resolveAttribute(android.R.attr.selectableItemBackground, out, true)
        return out.resourceId
    }

    /**
     * The label view is stored as name, and renderData only updates age and value.
     */
    private class Row(val name: TextView, val age: TextView, val value: TextView)

    companion object {
        /**
         * Shared by the skeleton, the speed sampling, pick() and the selected-bar index.
         */
        private const val TIMELINE_BARS = 40
        // Passos para percorrer uma viagem fechada.
        private const val PLAY_STEPS = 40L
        // Segundos a partir dos quais um valor conta como antigo.
        private const val STALE_S = 3L

        const val EXTRA_TRIP_ID = "trip_id"
        const val EXTRA_VEHICLE_ID = "vehicle_id"
        const val EXTRA_VEHICLE_INFO = "vehicle_info"
        const val EXTRA_VEHICLE_NAME = "vehicle_name"
        const val EXTRA_LIVE = "live"
        const val EXTRA_NAME = "name"
        const val EXTRA_STARTED = "started"
        const val EXTRA_DRIVER = "driver"
    }
}
