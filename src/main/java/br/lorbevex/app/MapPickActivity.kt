/*
 * Lets the user pick a point by panning the map until that point sits at the screen center, and
 * pick a passing bearing with a slider, then returns both to the caller. onCreate reads the
 * starting center, radius and bearing from the intent, or from saved state after recreation. It
 * also wires map scroll, zoom and slider changes to refresh. refresh redraws the coordinate and
 * bearing labels and rebuilds the orange polylines kept in lines from the current center and
 * slider value. The result is sent only by the use button, which sets RESULT_OK and finishes.
 */
package br.lorbevex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.slider.Slider
import java.io.File
import java.util.Locale
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Escolhe um ponto no mapa (o ponto escolhido é o centro da câmera) e o rumo
 * de passagem, ajustado pelo slider.
 */
class MapPickActivity : AppCompatActivity() {

    private lateinit var map: MapView
    private lateinit var slider: Slider
    private lateinit var coords: TextView
    private lateinit var bearingLabel: TextView
    /**
     * Distance passed to lineEnds and offset when drawing; onCreate replaces it with the radius
     * extra, which defaults to 30.
     */
    private var radius = 30.0
    /**
     * Polylines added by the last refresh, kept so the next refresh can remove exactly those
     * overlays.
     */
    private val lines = mutableListOf<Polyline>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The osmdroid configuration is set before setContentView inflates the map, with tiles
        // cached under the app's cache directory.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = File(cacheDir, "osmdroid")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
        setContentView(R.layout.activity_map_pick)
        Chrome.bindSub(this, intent.getStringExtra(EXTRA_TITLE) ?: Str.of(R.string.common_escolher_no_mapa), "race")
        coords = findViewById(R.id.mapCoords)

        map = findViewById(R.id.map)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        map.minZoomLevel = 3.0

        radius = intent.getIntExtra(EXTRA_RADIUS, 30).toDouble()

        val lat0 = intent.getDoubleExtra(EXTRA_LAT, Double.NaN)
        val lon0 = intent.getDoubleExtra(EXTRA_LON, Double.NaN)
        // A missing extra reads as NaN, so an explicit start needs both lat and lon; otherwise the
        // last known device fix is used, which may be null.
        val start = if (!lat0.isNaN() && !lon0.isNaN()) org.osmdroid.util.GeoPoint(lat0, lon0) else lastKnown()
        map.controller.setZoom(if (start != null) 17.0 else 4.0)
        // With no start point the map falls back to a fixed center at zoom 4 instead of 17.
        map.controller.setCenter(start ?: org.osmdroid.util.GeoPoint(-14.2350, -51.9253))
        // After recreation, the saved center and zoom override whatever the intent supplied.
        savedInstanceState?.getDoubleArray("center")?.let {
            map.controller.setZoom(savedInstanceState.getDouble("zoom", 17.0))
            map.controller.setCenter(org.osmdroid.util.GeoPoint(it[0], it[1]))
        }

        val oLat = intent.getDoubleExtra(EXTRA_OTHER_LAT, Double.NaN)
        val oLon = intent.getDoubleExtra(EXTRA_OTHER_LON, Double.NaN)

        slider = findViewById(R.id.bearingSlider)
        bearingLabel = findViewById(R.id.bearingLabel)
        val fixed = intent.getIntExtra(EXTRA_BEARING, -1)
        // Bearing priority is a saved slider value if non-negative, then a non-negative
        // EXTRA_BEARING, then a heading from the start toward or away from the other point.
        val suggested = savedInstanceState?.getInt("bearing", -1)?.takeIf { it >= 0 }
            ?: if (fixed >= 0) fixed else headingFor(start, oLat, oLon,
                intent.getBooleanExtra(EXTRA_OTHER_NEXT, false))
        slider.value = suggested.toFloat()
        // The listener is attached after the initial value is set, and onCreate calls refresh
        // explicitly at its end.
        slider.addOnChangeListener { _, _, _ -> refresh() }

        // Marca o outro ponto, se houver.
        if (!oLat.isNaN() && !oLon.isNaN()) {
            map.overlays.add(Marker(map).apply {
                position = org.osmdroid.util.GeoPoint(oLat, oLon)
                title = intent.getStringExtra(EXTRA_OTHER_LABEL) ?: ""
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            })
        }

        map.addMapListener(object : MapListener {
            // Both handlers redraw and then return false, so the event is not reported as
            // consumed.
            override fun onScroll(event: ScrollEvent?): Boolean = false.also { refresh() }
            override fun onZoom(event: ZoomEvent?): Boolean = false.also { refresh() }
        })

        findViewById<android.view.View>(R.id.btnMyPos).setOnClickListener {
            lastKnown()?.let { map.controller.setZoom(17.0); map.controller.animateTo(it) }
                ?: Ui.toast(this, Str.of(R.string.map_pick_sem_posicao_do_gps_agora))
        }
        findViewById<android.view.View>(R.id.btnUse).setOnClickListener {
            // The picked point is the map center, not a tapped location.
            val c = map.mapCenter
            setResult(RESULT_OK, Intent()
                .putExtra(EXTRA_LAT, c.latitude)
                .putExtra(EXTRA_LON, c.longitude)
                .putExtra(EXTRA_BEARING, slider.value.toInt()))
            finish()
        }

        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val c = map.mapCenter
        outState.putDoubleArray("center", doubleArrayOf(c.latitude, c.longitude))
        outState.putDouble("zoom", map.zoomLevelDouble)
        outState.putInt("bearing", slider.value.toInt())
    }

    /**
     * Returns null without fine location permission. Otherwise it reads the cached fix of the gps
     * and network providers, drops any that are absent or throw, and keeps the one with the newer
     * time.
     */
    private fun lastKnown(): org.osmdroid.util.GeoPoint? {
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return null
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return listOf("gps", "network").mapNotNull {
            try { lm.getLastKnownLocation(it) } catch (_: Throwable) { null }
        }.maxByOrNull { it.time }?.let { org.osmdroid.util.GeoPoint(it.latitude, it.longitude) }
    }

    /** Rumo de [start] até o outro ponto; se o outro não é o próximo, o sentido é invertido. */
    private fun headingFor(start: org.osmdroid.util.GeoPoint?, oLat: Double, oLon: Double, otherIsNext: Boolean): Int {
        // Returns 0 when there is no start or no other point.
        val s = start ?: return 0
        if (oLat.isNaN() || oLon.isNaN()) return 0
        // Rumo aproximado no plano local start → other (graus, 0 = norte).
        val brng = Math.toDegrees(
            Math.atan2((oLon - s.longitude) * Math.cos(Math.toRadians(s.latitude)),
                oLat - s.latitude))
        // Example: start (0,0) and other (0,-1) give atan2(-1, 0) = -90°. That becomes 270 when
        // the other point is next, or -90+180 = 90 otherwise.
        val raw = if (otherIsNext) brng else brng + 180
        // toInt truncates toward zero before floorMod wraps negative values into 0..359.
        return Math.floorMod(raw.toInt(), 360)
    }

    private fun compass(h: Double): String {
        val dirs = listOf(
            Str.of(R.string.map_pick_norte),
            Str.of(R.string.map_pick_nordeste),
            Str.of(R.string.map_pick_leste),
            Str.of(R.string.map_pick_sudeste),
            Str.of(R.string.map_pick_sul),
            Str.of(R.string.map_pick_sudoeste),
            Str.of(R.string.map_pick_oeste),
            Str.of(R.string.map_pick_noroeste)
        )
        // Adding 22.5 centers each 45° sector on its entry. For example, h=350 gives 372.5/45 → 8,
        // and % 8 wraps back to the first entry, while h=30 gives 52.5/45 → 1.
        return dirs[(((h + 22.5) / 45).toInt()) % 8]
    }

    private fun refresh() {
        val c = map.mapCenter
        val h = slider.value.toDouble()
        val g = GeoPoint(c.latitude, c.longitude, h.toInt())
        bearingLabel.text = Str.of(R.string.map_pick_rumo_de_passagem_2, h.toInt(), compass(h))
        coords.text = String.format(Locale.US, "%.6f, %.6f", c.latitude, c.longitude)

        // Old overlays are removed before rebuilding, so repeated scroll, zoom or slider events do
        // not stack copies.
        lines.forEach { map.overlays.remove(it) }
        lines.clear()
        // Segmento entre os extremos de lineEnds, se houver.
        g.lineEnds(radius)?.let {
            addSegment(8f, it.first, it.second)
        }
        // Seta do rumo, com a ponta a ±150°.
        val far = g.offset(h, radius * 0.9)
        addSegment(6f, g, far)
        addSegment(6f, far.offset(h + 150.0, radius * 0.3), far, far.offset(h - 150.0, radius * 0.3))
        map.overlays.addAll(lines)
        map.invalidate()
    }

    /**
     * Only builds and appends to lines; refresh adds the whole list to the map overlays
     * afterwards. It also converts each app GeoPoint's lat/lon into an osmdroid point.
     */
    private fun addSegment(width: Float, vararg pts: GeoPoint) {
        val p = Polyline(map)
        p.setPoints(pts.map { org.osmdroid.util.GeoPoint(it.lat, it.lon) })
        p.outlinePaint.color = Color.rgb(255, 176, 112)
        p.outlinePaint.strokeWidth = width
        lines.add(p)
    }

    override fun onResume() { super.onResume(); map.onResume() }
    /**
     * map.onPause runs before super.onPause, the reverse of onResume, where the map resumes after
     * super.
     */
    override fun onPause() { map.onPause(); super.onPause() }

    companion object {
        /**
         * Keys used for input extras; lat, lon and bearing also carry the returned result.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LON = "lon"
        const val EXTRA_BEARING = "bearing"
        const val EXTRA_RADIUS = "radius"
        const val EXTRA_OTHER_LAT = "other_lat"
        const val EXTRA_OTHER_LON = "other_lon"
        const val EXTRA_OTHER_LABEL = "other_label"
        /** Quando true, o outro ponto é o próximo e o rumo sugerido aponta para ele. */
        const val EXTRA_OTHER_NEXT = "other_next"
    }
}
