package br.lorbevex.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import com.google.android.material.color.MaterialColors
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.util.GeoPoint as OsmGeoPoint

// MapView com o traçado do RaceTrack (pela estrada quando houver rota), os portões de largada/chegada/setores
// e, ao vivo, a posição do piloto e a linha até a largada.
@SuppressLint("ViewConstructor")
class TrackMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MapView(context, attrs) {

    companion object {
        /**
         * Plain RGB without alpha; gate() and gateSeg() add the alpha when drawing.
         */
        private const val GATE_START = 0xFFB070
        private const val GATE_END = 0x7DD3C0
        private const val GATE_SECTOR = 0xB5C8FF

        // tiles de satélite da Esri, URL no formato z/y/x
        private val SATELLITE = object : OnlineTileSourceBase(
            "EsriWorldImagery", 0, 19, 256, "",
            arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
            "Imagens © Esri"
        ) {
            // The Esri tile URL orders zoom, row, column, so Y comes before X.
            override fun getTileURLString(pMapTileIndex: Long): String =
                baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" +
                        MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex)
        }
    }

    enum class Layer { MAP, SATELLITE }

    var track: RaceTrack? = null
    var showTrails: Boolean = false
    // preview=true: só a pista, sem a posição ao vivo, as trilhas nem a guia
    var preview: Boolean = false
    // camada de tiles: mapa ou satélite
    var layer: Layer = Layer.MAP; set(v) { if (field != v) { field = v; applyLayer() } }
    private var framedKey: String? = null   // enquadra só quando a pista muda
    private var me: OsmGeoPoint? = null     // posição ao vivo (ponto de partida da linha até a largada)
    // a posição é desenhada como um ponto próprio, nas cores do tema
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
    }
    private val meOverlay: Overlay = object : Overlay() {
        override fun draw(c: Canvas, view: MapView, shadow: Boolean) {
            if (shadow) return
            val p = me ?: return
            val pt = view.projection.toPixels(p, null)
            val d = resources.displayMetrics.density
            dot.color = color(com.google.android.material.R.attr.colorPrimary)
            c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), 8f * d, dot)
            ring.color = color(com.google.android.material.R.attr.colorSurface)   // anel em volta do ponto
            c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), 8f * d, ring)
        }
    }

    init {
        // user agent do app; cache de tiles dentro do cacheDir
        Configuration.getInstance().apply {
            // Set before applyLayer() below, so tile requests already use this agent and cache
            // path.
            userAgentValue = context.packageName
            val base = File(context.cacheDir, "osmdroid")
            osmdroidBasePath = base
            osmdroidTileCache = File(base, "tiles")
        }
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        setMinZoomLevel(3.0)
        applyLayer()
    }

    private fun color(attr: Int) = MaterialColors.getColor(this, attr)

    private fun applyLayer() {
        setTileSource(if (layer == Layer.SATELLITE) SATELLITE else TileSourceFactory.MAPNIK)
        invalidate()
    }

    // Enquanto o dedo está no mapa, o pai não intercepta o toque (scroll externo não rouba o gesto).
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)
            parent?.requestDisallowInterceptTouchEvent(false)
        return super.dispatchTouchEvent(ev)
    }

    fun update() {
        // In preview with no track set, nothing is shown instead of the current race.
        val t = track ?: (if (preview) null else Race.current())
        // This also removes meOverlay; it is added back last so the position dot draws above every
        // line and gate.
        overlays.clear()
        if (t == null) {
            me = null; invalidate(); return
        }
        // reenquadra só quando a pista mudou (id/largada/chegada/setores), não a cada atualização
        val key = "${t.id}|${t.start.lat},${t.start.lon}|${t.end?.lat},${t.end?.lon}|${t.sectorPts.size}"
        // Frames only after layout gives a width; before that, zooming would fit a zero-sized
        // view. onSizeChanged clears framedKey and calls update(), so framing happens once the
        // size is known.
        if (framedKey != key && width > 0) { framedKey = key; frame(t) }
        // traçado pela estrada quando a rota estiver disponível; a chegada da rota redesenha o mapa
        val pts = listOf(t.start) + t.sectorPts + listOfNotNull(t.end) +
            if (t.circuit && t.sectorPts.isNotEmpty()) listOf(t.start) else emptyList()
        // The callback calls update() again, rebuilding every overlay. Until a route arrives, road
        // is null and straight segments are drawn instead.
        val road = if (pts.size >= 2) RoadRoute.get(pts) { update() } else null

        if (pts.size >= 2) overlays += Polyline(this).apply {
            // sem rota: reta entre os pontos da pista
            setPoints(road?.map { p -> OsmGeoPoint(p[0], p[1]) } ?: pts.map { p -> OsmGeoPoint(p.lat, p.lon) })
            outlinePaint.color = color(com.google.android.material.R.attr.colorPrimary)
            outlinePaint.strokeWidth = 5f * resources.displayMetrics.density
            outlinePaint.alpha = 200
        }

        // largada · chegada (se houver) · setores
        gate(t.start, t.radius, GATE_START)
        t.end?.let { gate(it, t.radius, GATE_END) }
        t.sectorPts.forEach { gate(it, t.radius, GATE_SECTOR) }

        val trail = if (preview) emptyList<DoubleArray>() else Race.trail()
        // traçado de referência gravado, só com as trilhas ligadas e fora do preview
        val ref = if (showTrails && !preview) RaceRef.load(t) else null
        val path = ref?.path
        if (path != null && path.size >= 4) overlays += Polyline(this).apply {
            // path holds flat lat,lon pairs, so size >= 4 means at least two points. An odd
            // trailing value is dropped: size 7 gives 3 points.
            setPoints((0 until path.size / 2).map { i -> OsmGeoPoint(path[i * 2], path[i * 2 + 1]) })
            outlinePaint.color = color(com.google.android.material.R.attr.colorTertiary)
            outlinePaint.strokeWidth = 6f * resources.displayMetrics.density
            outlinePaint.alpha = 170
        }
        if (showTrails && trail.size >= 2) overlays += Polyline(this).apply {
            setPoints(trail.map { OsmGeoPoint(it[0], it[1]) })
            outlinePaint.color = color(com.google.android.material.R.attr.colorSecondary)
            outlinePaint.strokeWidth = 6f * resources.displayMetrics.density
            outlinePaint.alpha = 140
        }

        // In preview the trail is empty, so me becomes null and no dot or guide line is drawn.
        me = trail.lastOrNull()?.let { OsmGeoPoint(it[0], it[1]) }

        // reta tracejada do carro até a largada, só com a guia ligada
        if (!preview && me != null && RaceLaunch.guide() != null) overlays += Polyline(this).apply {
            setPoints(listOf(me!!, OsmGeoPoint(t.start.lat, t.start.lon)))
            outlinePaint.color = color(com.google.android.material.R.attr.colorError)
            outlinePaint.strokeWidth = 4f * resources.displayMetrics.density
            outlinePaint.pathEffect = DashPathEffect(floatArrayOf(24f, 16f), 0f)
        }
        overlays += meOverlay
        invalidate()
    }

    // Com bearing: linha do portão, haste no sentido do bearing e ponta de seta. Sem bearing: círculo do raio.
    private fun gate(p: GeoPoint, radius: Int, rgb: Int) {
        val bearing = p.bearing
        val density = resources.displayMetrics.density
        if (bearing != null) {
            val stem = 5f * density
            val r = radius.toDouble()
            // When lineEnds returns null, only the gate line is skipped; the stem and arrowhead
            // are still drawn.
            p.lineEnds(r)?.let { (a, b) -> gateSeg(rgb, stem, a, b) }
            val p2 = p.offset(bearing.toDouble(), 0.9 * r)
            gateSeg(rgb, stem, p, p2)
            val wing = 0.3 * r
            // Arrowhead: two wings of 0.3·radius from the tip at ±150° off the bearing. The tip
            // sits 0.9·radius ahead of the gate point.
            gateSeg(rgb, stem, p2.offset(bearing + 150.0, wing), p2, p2.offset(bearing - 150.0, wing))
        } else {
            overlays += Polygon(this).apply {
                setPoints(Polygon.pointsAsCircle(OsmGeoPoint(p.lat, p.lon), radius.toDouble()))
                // Keeps the RGB and sets alpha 0x3C (60/255 ≈ 23%). The outline below forces alpha
                // 0xFF.
                fillPaint.color = (rgb and 0x00FFFFFF) or 0x3C000000   // cor do portão a ~23%
                outlinePaint.color = rgb or 0xFF000000.toInt()
                outlinePaint.strokeWidth = 4f
            }
        }
    }

    private fun gateSeg(rgb: Int, stem: Float, vararg pts: GeoPoint): Boolean {
        return overlays.add(Polyline(this).apply {
            setPoints(pts.map { OsmGeoPoint(it.lat, it.lon) })
            outlinePaint.color = 0xFF_000000.toInt() or rgb
            outlinePaint.strokeWidth = stem
        })
    }

    private fun frame(t: RaceTrack) {
        // bbox de largada, setores e chegada
        val spots = listOf(t.start) + t.sectorPts + listOfNotNull(t.end)
        // Fewer than two spots happens only with no end and no sectors.
        if (spots.size < 2) {   // um ponto só não forma bbox: centraliza num zoom fixo
            controller.setZoom(17.0)
            controller.setCenter(OsmGeoPoint(t.start.lat, t.start.lon))
            return
        }
        val bbox = BoundingBox.fromGeoPoints(spots.map { OsmGeoPoint(it.lat, it.lon) })
        // The zoom runs on a later message, after the current layout pass.
        post { zoomToBoundingBox(bbox.increaseByScale(1.6f), false) }   // 1.6 deixa margem em volta
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        framedKey = null            // tamanho novo — enquadra de novo
        update()
    }
}
