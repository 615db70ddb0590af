package br.lorbevex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * Race ao vivo: a pista escolhida com o interruptor mestre, a linha de status, os tempos do
 * [RaceBoard], o mapa, o ranking da pista e quem está nela agora. Com a fonte "phone", o GPS do
 * celular alimenta o [Race] enquanto a tela está visível.
 */
class RaceActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private lateinit var store: RaceStore
    private lateinit var map: TrackMapView
    private var locationManager: LocationManager? = null
    /** Filtros do ranking: setor 1..n (null = volta inteira) e fonte do GPS (null = todas). */
    private var rankSector: Int? = null
    private var rankSrc: String? = null
    private var ticks = 0
    private val ui = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            render()
            // Quem está na pista é relido a cada 30 s, o ritmo da presença.
            if (ticks++ % 60 == 0) loadNearby()
            ui.postDelayed(this, 500)
        }
    }
    private val gps = LocationListener { Race.feed(Performance.fixTimeMs(it), it.latitude, it.longitude) }
    private val askGps = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) startGps() }
    /** Iniciar Race confirmado: a guiada e o bipe só valem a partir de um novo rearme. */
    private val setup = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) { Race.setTrack(store.active()); Race.reset() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_race)
        Chrome.bindSub(this, "Race", "race")
        prefs = Prefs(this)
        api = Api(prefs)
        store = RaceStore(this)
        // A tela apagada pararia o GPS no meio da volta.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        map = findViewById(R.id.map)
        map.showTrails = prefs.raceMapTrails
        findViewById<MaterialButtonToggleGroup>(R.id.mapLayers).apply {
            check(if (prefs.raceMapSat) R.id.layerSat else R.id.layerMap)
            addOnButtonCheckedListener { _, id, on -> if (on) { prefs.raceMapSat = id == R.id.layerSat; layer() } }
        }
        findViewById<MaterialButton>(R.id.layerTrails).apply {
            isChecked = prefs.raceMapTrails
            addOnCheckedChangeListener { _, on -> prefs.raceMapTrails = on; map.showTrails = on; map.update() }
        }
        layer()
        findViewById<View>(R.id.btnMyPos).setOnClickListener {
            val p = Race.trail().lastOrNull()?.let { org.osmdroid.util.GeoPoint(it[0], it[1]) }
                ?: LocationFix.recent(this, 60_000)?.let { org.osmdroid.util.GeoPoint(it.latitude, it.longitude) }
            if (p == null) Ui.toast(this, Str.of(R.string.map_pick_sem_posicao_do_gps_agora)) else map.controller.animateTo(p)
        }
        findViewById<View>(R.id.btnRaceToggle).setOnClickListener { toggle() }
        findViewById<View>(R.id.btnRaceReset).setOnClickListener { Race.reset(); render() }
        findViewById<View>(R.id.btnRace).setOnClickListener { setup.launch(Intent(this, RaceStartActivity::class.java)) }
        findViewById<View>(R.id.btnPickTrack).setOnClickListener { startActivity(Intent(this, TracksActivity::class.java)) }
        findViewById<View>(R.id.btnRankFilters).setOnClickListener { rankFilters() }
        findViewById<CheckBox>(R.id.nearBox).apply {
            isChecked = prefs.raceShare
            setOnCheckedChangeListener { _, on -> share(on) }
        }
        if (!LocationFix.granted(this)) askGps.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun onStart() {
        super.onStart()
        startGps()
    }

    override fun onResume() {
        super.onResume()
        // A pista pode ter mudado em Pistas; a mesma pista não zera a volta em curso.
        Race.setTrack(store.active())
        map.onResume()
        ticks = 0
        ui.post(ticker)
        loadRanking()
    }

    override fun onPause() {
        ui.removeCallbacks(ticker)
        map.onPause()
        super.onPause()
    }

    override fun onStop() {
        locationManager?.removeUpdates(gps)
        locationManager = null
        super.onStop()
    }

    /** GPS do celular, só quando ele é a fonte escolhida no Iniciar Race. */
    @SuppressLint("MissingPermission")
    private fun startGps() {
        if (prefs.raceGps != "phone" || !LocationFix.granted(this) || locationManager != null) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Ui.toast(this, Str.of(R.string.location_fix_ligue_o_gps_do_celular)); return
        }
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gps)
        locationManager = lm
    }

    private fun layer() {
        map.layer = if (prefs.raceMapSat) TrackMapView.Layer.SATELLITE else TrackMapView.Layer.MAP
        findViewById<TextView>(R.id.mapCredit).text =
            if (prefs.raceMapSat) Str.of(R.string.publish_track_imagens_esri) else "© OpenStreetMap"
    }

    /** Interruptor mestre: só ele faz a pista escolhida valer no Race. */
    private fun toggle() {
        val t = store.selected() ?: return Ui.toast(this, Str.of(R.string.race_nenhuma_pista_escolhida))
        store.enabled = !store.enabled
        if (!store.enabled && prefs.raceShare) RaceSync.hide(t.id)
        Race.setTrack(store.active())
        render()
    }

    private fun share(on: Boolean) {
        prefs.raceShare = on
        if (on) RaceSync.beat(force = true) else store.selected()?.let { RaceSync.hide(it.id) }
        loadNearby()
    }

    private fun srcLabel(src: String) = when (src) {
        "phone" -> Str.of(R.string.common_gps_do_celular)
        "trace" -> Str.of(R.string.common_gps_externo_trace)
        "ext" -> Str.of(R.string.common_outro_gps)
        else -> src
    }

    private fun render() {
        val now = System.currentTimeMillis()
        val t = store.selected()
        findViewById<TextView>(R.id.raceTrack).text = t?.name ?: Str.of(R.string.race_nenhuma_pista_escolhida)
        findViewById<MaterialButton>(R.id.btnRaceToggle).text =
            Str.of(if (store.enabled) R.string.race_desligar_pista else R.string.race_ativar_pista)
        findViewById<TextView>(R.id.raceStatus).text = Race.statusLine(now)
        val b = Race.board(now)
        findViewById<View>(R.id.raceBoard).visibility = if (b == null) View.GONE else View.VISIBLE
        if (b != null) {
            findViewById<TextView>(R.id.raceTime).text = b.timeS?.let(OverlaySources::lapTime) ?: "--"
            // Delta contra a melhor volta salva da pista (RaceRef): positivo é mais lento.
            val delta = Race.snapshot(now)["race_delta_live"]
            findViewById<TextView>(R.id.raceDelta).apply {
                text = delta?.let { (if (it > 0) "+" else "") + OverlaySources.format(it, 2) }.orEmpty()
                setTextColor(ContextCompat.getColor(context, if ((delta ?: 0.0) > 0) R.color.obd_error else R.color.obd_ok))
            }
            findViewById<TextView>(R.id.raceSectors).text = SpannableStringBuilder().apply {
                b.sectors.forEachIndexed { i, s ->
                    if (i > 0) append("  ·  ")
                    val from = length
                    append(Str.of(R.string.common_setor, i + 1) + " " + (s?.let(OverlaySources::lapTime) ?: "--"))
                    if (i == b.current) setSpan(StyleSpan(Typeface.BOLD), from, length, 0)
                }
            }
            findViewById<TextView>(R.id.raceInfo).text = listOfNotNull(
                b.lastS?.let { Str.of(R.string.overlay_sources_ultima_volta) + " " + OverlaySources.lapTime(it) },
                b.bestS?.let { Str.of(R.string.overlay_sources_melhor_volta) + " " + OverlaySources.lapTime(it) },
                b.reactionS?.let { Str.of(R.string.race_launch_reacao_s, OverlaySources.format(it, 3)) },
            ).joinToString(" · ")
        }
        map.track = t
        map.update()
    }

    private fun loadRanking() {
        val t = store.selected()
        findViewById<View>(R.id.rankCard).visibility = if (t == null) View.GONE else View.VISIBLE
        findViewById<View>(R.id.nearCard).visibility = if (t == null) View.GONE else View.VISIBLE
        if (t == null) return
        val labels = listOfNotNull(rankSector?.let { Str.of(R.string.common_setor, it) }, rankSrc?.let(::srcLabel))
        findViewById<MaterialButton>(R.id.btnRankFilters).text =
            if (labels.isEmpty()) Str.of(R.string.common_filtros) else Str.of(R.string.common_filtros_2, labels.joinToString(" · "))
        val msg = findViewById<TextView>(R.id.rankMsg)
        val list = findViewById<LinearLayout>(R.id.rankList)
        msg.text = Str.of(R.string.common_carregando)
        msg.visibility = View.VISIBLE
        list.removeAllViews()
        async({ api.raceRanking(t.id, rankSector, rankSrc) }, { msg.text = Ui.friendly(it) }) { rows ->
            msg.text = Str.of(R.string.tracks_ninguem_registrou_volta_nesta_pista)
            msg.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            val pad = (8 * resources.displayMetrics.density).toInt()
            rows.forEachIndexed { i, r ->
                list.addView(TextView(this).apply {
                    setTextAppearance(R.style.TextAppearance_Obd_BodyMedium)
                    setPadding(0, pad, 0, pad)
                    text = "${i + 1}. ${r.name}${if (r.me) " " + Str.of(R.string.tracks_voce) else ""} · " +
                        "${srcLabel(r.src)}  —  ${OverlaySources.lapTime(r.ms / 1000.0)}"
                    if (r.me) setTypeface(typeface, Typeface.BOLD)
                })
            }
        }
    }

    /** Filtros do ranking, um de cada grupo; nenhum marcado vale tudo. */
    private fun rankFilters() {
        val t = store.selected() ?: return
        val d = Drawer(this)
        val root = layoutInflater.inflate(R.layout.sheet_rank_filters, null)
        d.setContentView(root)
        val sectors = root.findViewById<ChipGroup>(R.id.filterGroup)
        val srcs = root.findViewById<ChipGroup>(R.id.typeFilterGroup)
        fun chip(g: ChipGroup, key: Any, label: String, on: Boolean) =
            g.addView(Chip(this, null, com.google.android.material.R.attr.chipStyle).apply {
                id = View.generateViewId(); tag = key; text = label; isCheckable = true; isChecked = on
            })
        if (t.sectors >= 2) for (i in 1..t.sectors) chip(sectors, i, Str.of(R.string.common_setor, i), i == rankSector)
        for (s in listOf("phone", "trace", "ext")) chip(srcs, s, srcLabel(s), s == rankSrc)
        root.findViewById<View>(R.id.filterClear).setOnClickListener { sectors.clearCheck(); srcs.clearCheck() }
        root.findViewById<View>(R.id.filterApply).setOnClickListener {
            rankSector = sectors.findViewById<Chip>(sectors.checkedChipId)?.tag as Int?
            rankSrc = srcs.findViewById<Chip>(srcs.checkedChipId)?.tag as String?
            d.dismiss()
            loadRanking()
        }
        d.show()
    }

    private fun loadNearby() {
        val t = store.selected() ?: return
        val hint = findViewById<TextView>(R.id.nearHint)
        async({ api.raceNearby(t.id) }, { hint.text = Ui.friendly(it); hint.visibility = View.VISIBLE }) { r ->
            val list = findViewById<LinearLayout>(R.id.nearList)
            list.removeAllViews()
            hint.text = Str.of(if (r.hidden) R.string.race_voce_esta_oculto else R.string.race_ninguem_na_pista_agora)
            hint.visibility = if (r.hidden || r.rows.isEmpty()) View.VISIBLE else View.GONE
            for (n in r.rows) {
                val row = layoutInflater.inflate(R.layout.item_near_row, list, false)
                row.findViewById<TextView>(R.id.nearIni).text =
                    n.name.split(' ').filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1) }.uppercase(Str.locale)
                row.findViewById<TextView>(R.id.nearName).text = n.name
                row.findViewById<TextView>(R.id.nearInfo).text = listOf(n.car, n.state).filter { it.isNotEmpty() }.joinToString(" · ")
                row.findViewById<TextView>(R.id.nearSrc).text = srcLabel(n.src)
                row.findViewById<TextView>(R.id.nearBest).text = n.bestMs?.let { OverlaySources.lapTime(it / 1000.0) } ?: "--"
                list.addView(row)
            }
        }
    }
}
