/*
 * Runs a five-step screen for creating a race track or editing one of the user's own, then sends
 * it to the server and saves it locally. The fields ptA, ptB, sectors and sectorPts hold the track
 * being drawn, and every change to them goes through sync(), which rebuilds a draft RaceTrack for
 * both maps and redraws the sector list. Start, finish and sector points are picked one at a time
 * on a separate map screen, driven by a queue of Step entries that survives recreation. next()
 * checks each step with validStep(); on the last step build() checks everything again, and
 * publish() confirms and uploads.
 */
package br.lorbevex.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.collections.ArrayDeque

// Criação e edição de pista (alterar só as próprias).
// Cinco passos, uma coisa por vez: anúncio → pontos → setores → visibilidade →
// conferir. Os pontos e os fins de setor são marcados no mapa, um de cada vez.
class PublishTrackActivity : AppCompatActivity() {

    /**
     * store, prefs and api are created in onCreate before anything else reads them.
     */
    private lateinit var store: RaceStore
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    /**
     * Set only when the id passed in the intent matches a stored track flagged as mine; otherwise
     * the screen creates a new track.
     */
    private var existing: RaceTrack? = null

    private lateinit var name: EditText
    private lateinit var city: EditText
    private lateinit var state: EditText
    private lateinit var desc: EditText
    private lateinit var radius: EditText
    private lateinit var type: MaterialButtonToggleGroup
    private lateinit var vis: MaterialButtonToggleGroup
    private lateinit var sectorGroup: MaterialButtonToggleGroup

    private lateinit var map: TrackMapView     // mapa dos passos 2 e 3
    private lateinit var sumMap: TrackMapView  // miniatura da pista no último passo

    /**
     * ptA is the start gate (also the finish in a circuit); ptB is the finish of a point-to-point
     * route and stays null for circuits.
     */
    private var ptA: GeoPoint? = null
    private var ptB: GeoPoint? = null
    /**
     * Number of sectors (0, 2, 3 or 4 from the buttons); sectorPts holds the sector ends, and
     * counts as complete only with sectors - 1 points.
     */
    private var sectors = 3
    private val sectorPts = mutableListOf<GeoPoint>()
    /**
     * Current step, from 1 to stepNames.size; goTo() keeps it in that range.
     */
    private var step = 1
    // Descrição e visibilidade da pista alterada já vieram do servidor (e agora são do usuário).
    private var loaded = false

    /**
     * The size of this list sets the number of steps, the progress label, and which step is
     * treated as the last one.
     */
    private val stepNames = listOf(
        Str.of(R.string.common_anuncio),
        Str.of(R.string.publish_track_pontos),
        Str.of(R.string.publish_track_setores),
        Str.of(R.string.common_quem_pode_usar),
        Str.of(R.string.common_conferir_e_publicar)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_track)
        store = RaceStore(this); prefs = Prefs(this); api = Api(prefs)

        name = findViewById(R.id.pName); city = findViewById(R.id.pCity)
        state = findViewById(R.id.pState); desc = findViewById(R.id.pDesc)
        radius = findViewById(R.id.pRadius)
        type = findViewById(R.id.pType); vis = findViewById(R.id.pVis)
        sectorGroup = findViewById(R.id.pSectors)
        map = findViewById(R.id.pMap); map.preview = true
        sumMap = findViewById(R.id.pSumMap); sumMap.preview = true
        bindLayers()

        // An id that is missing from the store, or that belongs to a track not marked mine, falls
        // back to creation mode.
        existing = intent.getStringExtra(EXTRA_TRACK_ID)
            ?.let { id -> store.all().firstOrNull { it.id == id && it.mine } }
        Chrome.bindSub(this, if (existing == null) Str.of(R.string.common_publicar_pista) else Str.of(R.string.publish_track_alterar_pista), "race")
        // duas colunas a partir do rótulo do tipo
        Chrome.twoColumns(this, findViewById(R.id.pTypeLabel))
        // These are the defaults for a new track; an existing track or saved state overrides them
        // below, before any listener is attached.
        type.check(R.id.pCircuit)
        vis.check(R.id.pPublic)

        val ex = existing
        if (ex != null) {
            name.setText(ex.name); city.setText(ex.city); state.setText(ex.state)
            radius.setText(ex.radius.toString())
            ptA = ex.start; ptB = ex.end
            sectors = ex.sectors; sectorPts.addAll(ex.sectorPts)
            type.check(if (ex.circuit) R.id.pCircuit else R.id.pRoute)
            // descrição e visibilidade vêm da resposta completa do servidor, uma vez só: depois
            // de recriada, a tela mantém o que o usuário mudou. Sem elas não há o que salvar.
            loaded = savedInstanceState?.getBoolean("loaded") == true
            // Without the server's description and visibility there is nothing complete to save,
            // so a failed fetch shows the error and closes the screen.
            if (!loaded) async(this, { api.raceTrack(ex.id) }, { Ui.toast(this, Ui.friendly(it)); finish() }) { m ->
                desc.setText(m.description.orEmpty())
                vis.check(if (m.visibility == "private") R.id.pPrivate else R.id.pPublic)
                loaded = true
            }
        }

        // giro de tela não pode jogar os pontos fora
        savedInstanceState?.let {
            // This runs after the existing track is loaded, so points changed before a rotation
            // win over the stored track.
            ptA = it.getPoint("ptA"); ptB = it.getPoint("ptB")
            sectors = it.getInt("sectors", sectors)
            sectorPts.clear(); sectorPts.addAll(it.getPoints("sectorPts"))
            // The type listener is not attached yet, so this programmatic check does not clear the
            // restored sector points.
            type.check(if (it.getBoolean("circuit")) R.id.pCircuit else R.id.pRoute)
        }

        // Counts 0, 2 and 4 check their own buttons; any other value checks the 3 button.
        sectorGroup.check(
            when (sectors) { 0 -> R.id.pSec0; 2 -> R.id.pSec2; 4 -> R.id.pSec4; else -> R.id.pSec3 }
        )
        // Changing between circuit and route clears the sector ends, because they were marked
        // along the old route shape.
        type.addOnButtonCheckedListener { _, _, on ->
            if (on) { sectorPts.clear(); sync() }
        }
        sectorGroup.addOnButtonCheckedListener { _, id, on ->
            if (on) {
                val n = when (id) { R.id.pSec0 -> 0; R.id.pSec2 -> 2; R.id.pSec4 -> 4; else -> 3 }
                // Points are cleared only when the count really changes; going from 3 to 4 sectors
                // drops the 2 ends, since 4 sectors need 3.
                if (n != sectors) { sectors = n; sectorPts.clear() }
                sync()
            }
        }
        radius.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // sumMap.track is the same draft object as map.track (see sync), so this one
                // radius change resizes the gates on both maps.
                map.track?.radius = gateRadius()   // tamanho dos riscos, ao vivo (e a miniatura também)
                map.update(); sumMap.update()
            }
        })
        findViewById<View>(R.id.pPickPoints).setOnClickListener { pickPoints() }
        findViewById<View>(R.id.pPickSectors).setOnClickListener { pickSectors() }
        findViewById<View>(R.id.btnPrev).setOnClickListener { goTo(step - 1) }
        findViewById<View>(R.id.btnNext).setOnClickListener { next() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back walks to the previous step and closes the screen only from step 1.
            override fun handleOnBackPressed() { if (step > 1) goTo(step - 1) else finish() }
        })

        sync()
        // A recreated screen returns to the step it showed; a new one starts at step 1.
        goTo(savedInstanceState?.getInt("step", 1) ?: 1)
        // A map pick still open when the screen was recreated goes on in this one.
        resumePicks = savedInstanceState
        when (savedInstanceState?.getString("pickRun")) {
            "points" -> pickPoints()
            "sectors" -> pickSectors()
        }
        resumePicks = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putPoint("ptA", ptA); outState.putPoint("ptB", ptB)
        outState.putInt("sectors", sectors); outState.putPoints("sectorPts", sectorPts)
        outState.putInt("step", step)
        outState.putBoolean("circuit", circuit()); outState.putBoolean("loaded", loaded)
        // pickRun and picked let an interrupted map pick resume after recreation (see runPicks).
        outState.putString("pickRun", pickRun); outState.putPoints("picked", picked)
    }

    // camada do mapa (satélite/mapa) + crédito, em dois seletores sincronizados
    private fun bindLayers() {
        // prefs.raceMapSat is the single source for the layer. Each group mirrors its choice into
        // the other, and both end in bindLayersApply.
        val layers = findViewById<MaterialButtonToggleGroup>(R.id.pLayers)
        val credit = findViewById<TextView>(R.id.pMapCredit)
        val lyGroup = findViewById<MaterialButtonToggleGroup>(R.id.lyGroup)
        layers.check(if (prefs.raceMapSat) R.id.pLayerSat else R.id.pLayerMap)
        lyGroup.check(if (prefs.raceMapSat) R.id.lySat else R.id.lyMap)
        layers.addOnButtonCheckedListener { _, id, on ->
            if (on) {
                prefs.raceMapSat = id == R.id.pLayerSat
                lyGroup.check(if (prefs.raceMapSat) R.id.lySat else R.id.lyMap)
                bindLayersApply(credit)
            }
        }
        lyGroup.addOnButtonCheckedListener { _, id, on ->
            if (on) {
                prefs.raceMapSat = id == R.id.lySat
                layers.check(if (prefs.raceMapSat) R.id.pLayerSat else R.id.pLayerMap)
                bindLayersApply(credit)
            }
        }
        bindLayersApply(credit)
    }

    private fun bindLayersApply(credit: TextView) {
        // Both maps always show the same layer, and each credit line matches the layer it shows.
        map.layer = if (prefs.raceMapSat) TrackMapView.Layer.SATELLITE else TrackMapView.Layer.MAP
        sumMap.layer = map.layer
        findViewById<TextView>(R.id.pSumCredit).text =
            if (prefs.raceMapSat) Str.of(R.string.publish_track_imagens_esri) else "© OpenStreetMap"
        sumMap.update()
        credit.text =
            if (prefs.raceMapSat) Str.of(R.string.publish_track_imagens_esri) else "© OpenStreetMap"
        map.update()
    }

    override fun onResume() { super.onResume(); map.onResume(); sumMap.onResume() }
    /**
     * The maps pause before super.onPause and resume after super.onResume.
     */
    override fun onPause() { map.onPause(); sumMap.onPause(); super.onPause() }

    // ---- passos ----

    private fun goTo(target: Int) {
        // Out-of-range targets are clamped; for example goTo(6) shows step 5.
        step = target.coerceIn(1, stepNames.size)
        val steps = listOf(R.id.step1, R.id.step2, R.id.step3, R.id.step4, R.id.step5)
        steps.forEachIndexed { i, id ->
            findViewById<View>(id).isVisible = (i + 1 == step)
        }
        // linhas em duas colunas não deixam um vão quando a outra acabou
        Chrome.collapseEmptyColumns(steps.map { findViewById<View>(it) })
        findViewById<TextView>(R.id.pStepLabel).text =
            Str.of(R.string.can_publish_etapa_de, step, stepNames.size, stepNames[step - 1].uppercase())
        findViewById<LinearProgressIndicator>(R.id.pStepBar).setProgressCompat(step, true)
        findViewById<View>(R.id.btnPrev).isVisible = step > 1
        findViewById<MaterialButton>(R.id.btnNext).apply {
            // On the last step the forward button publishes (new track) or saves (edited track)
            // and gets an upload icon.
            text = if (step == stepNames.size)
                (if (existing == null) Str.of(R.string.common_publicar) else Str.of(R.string.common_salvar)) else Str.of(R.string.common_proximo)
            setIconResource(if (step == stepNames.size) R.drawable.ic_upload else 0)
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
        }
        if (step == 2) map.update()     // passo dos pontos: desenha A/B + setores sobre o mapa
        // The summary is rebuilt each time the last step opens; if build() fails, the error goes
        // to the field and the old summary text stays.
        if (step == stepNames.size) {
            sumMap.update()
            // o resumo só aparece quando a pista monta sem erro
            build()?.let {
                findViewById<TextView>(R.id.pSummary).text = summary(it)
                findViewById<TextView>(R.id.pSummaryNote).text =
                    if (existing != null) Str.of(R.string.publish_track_se_mudou_os_pontos_o)
                    else Str.of(R.string.publish_track_depois_de_publicar_voce_recebe)
            }
        }
        findViewById<ScrollView>(R.id.pScroll).scrollTo(0, 0)
    }

    private fun next() {
        // Only the current step is checked here; the last step goes through build(), which checks
        // every step again.
        if (!validStep(step)) return
        if (step < stepNames.size) goTo(step + 1)
        else build()?.let { publish(it) }
    }

    /**
     * Steps 4 and 5 have no checks and always pass.
     */
    private fun validStep(target: Int): Boolean {
        val circuit = circuit()
        when (target) {
            1 -> {
                // Only the first failing field of step 1 gets an error; the state must be two
                // letters after trimming and uppercasing, so "sp" passes.
                if (name.text.toString().trim().isEmpty()) name.error = Str.of(R.string.publish_track_de_um_nome_a_pista)
                else if (city.text.toString().trim().isEmpty()) city.error = Str.of(R.string.publish_track_informe_a_cidade)
                else if (!state.text.toString().trim().uppercase().matches(Regex("[A-Z]{2}"))) state.error = Str.of(R.string.publish_track_use_a_sigla_ex_sp)
                else return true
                return false
            }
            2 -> {
                val a = ptA
                val b = ptB
                val r = radius.text.toString().toIntOrNull()
                // A circuit needs only the start gate; a route needs both A and B.
                if (a == null || (!circuit && b == null)) {
                    Ui.toast(this, if (circuit) Str.of(R.string.publish_track_marque_o_risco_da_largada) else Str.of(R.string.publish_track_marque_os_riscos_a_e)); return false
                }
                // b is non-null here because the check above returns for a route without B; the
                // two gates must be at least 50 m apart.
                if (!circuit && a.distanceTo(b!!) < 50) {
                    Ui.toast(this, Str.of(R.string.publish_track_os_pontos_a_e_b)); return false
                }
                // A blank or non-numeric radius fails just like one outside 5 to 200.
                if (r == null || r !in 5..200) {
                    radius.error = Str.of(R.string.publish_track_entre_5_e_200_metros); return false
                }
            }
            // A circuit cannot be split into equal parts without sector points, so every one of
            // its sector ends must be marked.
            3 -> if (circuit && !marked()) {
                Ui.toast(this, Str.of(R.string.publish_track_no_circuito_desenhe_o_risco)); return false
            }
        }
        return true
    }

    private fun circuit() = type.checkedButtonId == R.id.pCircuit
    private fun isPublic() = vis.checkedButtonId == R.id.pPublic
    // Tamanho da zona de passagem escolhido no passo 2: vale para todos os riscos.
    private fun gateRadius(): Int = radius.text.toString().toIntOrNull()?.coerceIn(5, 200) ?: 30

    /**
     * For example 1234.0 gives "1.2 km" and 850.7 gives "850 m", since toInt truncates.
     */
    private fun length(m: Double) =
        if (m >= 1000) String.format(Str.locale, "%.1f km", m / 1000) else "${m.toInt()} m"

    // largada → setores na ordem → chegada (ou A → setores → B)
    private fun route(): List<GeoPoint>? {
        // A circuit ends at its own start; with two sector ends this gives [A, p1, p2, A]. It is
        // null until the needed gates exist.
        val a = ptA ?: return null
        val end = if (circuit()) a else (ptB ?: return null)
        return listOf(a) + sectorPts + end
    }

    /**
     * For example 3 sectors are marked only with exactly 2 points; 0 sectors never count as
     * marked.
     */
    private fun marked(): Boolean = sectors >= 2 && sectorPts.size == sectors - 1

    // tamanho de cada setor, quando dá pra saber
    private fun sectorLengths(): List<Double>? {
        // Marked sectors give leg distances along the route. An unmarked route splits the straight
        // A-B distance evenly, so 3000 m and 3 sectors give 1000 m each. An unmarked circuit has
        // no lengths (null).
        val r = route() ?: return null
        if (marked()) return r.zipWithNext { a, b -> a.distanceTo(b) }
        if (circuit()) return null
        val d = r.first().distanceTo(r.last()) / sectors
        return List(sectors) { d }
    }

    // Redesenha mapas, estado dos pontos e a lista de setores.
    private fun sync() {
        val circuit = circuit()
        findViewById<View>(R.id.pSec0).isVisible = !circuit   // circuito não tem "tempo completo"
        // A circuit needs at least 2 sectors. Checking pSec2 fires the sector listener, which sees
        // the count unchanged, keeps the points and calls sync again.
        if (circuit && sectors < 2) { sectors = 2; sectorGroup.check(R.id.pSec2) }

        val a = ptA
        // The draft exists only once A is set. Sector points go into it only when complete, so a
        // partial set is not drawn.
        val draft = if (a == null) null else RaceTrack(
            id = "draft", name = "", circuit = circuit, start = a,
            end = if (circuit) null else ptB, radius = gateRadius(),
            sectors = sectors, sectorPts = if (marked()) sectorPts.toList() else listOf()
        )
        // Both maps get the same draft object.
        map.track = draft; map.update(); sumMap.track = map.track; sumMap.update()

        // 1) os pontos A (e B)
        findViewById<TextView>(R.id.pPointsTitle).text =
            if (circuit) Str.of(R.string.publish_track_largada_e_chegada) else Str.of(R.string.publish_track_ponto_a_e_ponto_b)
        findViewById<TextView>(R.id.pPointsNote).text = if (circuit)
            Str.of(R.string.publish_track_no_circuito_a_largada_e)
        else Str.of(R.string.publish_track_risco_a_e_a_largada)
        // ptsOk uses the same rule as step 2: the start, plus B for a route.
        val ptsOk = a != null && (circuit || ptB != null)
        findViewById<TextView>(R.id.pPointsState).apply {
            text = if (ptsOk)
                if (circuit) Str.of(R.string.publish_track_largada_e_chegada_marcadas) else Str.of(R.string.publish_track_pontos_a_e_b_marcados)
            else if (circuit) Str.of(R.string.publish_track_falta_desenhar_o_risco_da)
            else Str.of(R.string.publish_track_falta_desenhar_os_riscos_a)
            setTextColor(themeColor(
                if (ptsOk) com.google.android.material.R.attr.colorOnSurfaceVariant
                else androidx.appcompat.R.attr.colorError))
        }
        val r = route()
        // A route shows the straight A-B distance. A circuit shows its length only when marked, as
        // the sum of legs: 400 + 500 + 300 m gives "≈ 1.2 km".
        val dist = when {
            r == null -> null
            !circuit -> r.first().distanceTo(r.last())
            marked() -> r.zipWithNext { x, y -> x.distanceTo(y) }.sum()
            else -> null
        }
        findViewById<TextView>(R.id.pExtent).text =
            dist?.let { (if (circuit) "≈ " else "") + length(it) } ?: ""

        // 2) setores em lista
        findViewById<TextView>(R.id.pSectorsSummary).text = when {
            sectors == 0 -> Str.of(R.string.publish_track_so_tempo_completo)
            marked() -> Str.of(R.string.publish_track_marcados, Str.plural(R.plurals.count_sectors, sectors, sectors))
            else -> Str.of(R.string.publish_track_partes_iguais, Str.plural(R.plurals.count_sectors, sectors, sectors))
        }
        // With no sectors there are no ends to mark, so the pick button is hidden.
        findViewById<View>(R.id.pPickSectors).isVisible = sectors >= 2
        val list = findViewById<LinearLayout>(R.id.pSectorList)
        // Rows are rebuilt from scratch on every sync, one per sector.
        list.removeAllViews()
        val lens = sectorLengths()
        repeat(sectors) { i ->
            val row = layoutInflater.inflate(R.layout.item_sector_row, list, false)
            row.findViewById<View>(R.id.secDivider).isVisible = i > 0
            row.findViewById<TextView>(R.id.secNum).text = "${i + 1}"
            row.findViewById<TextView>(R.id.secName).text = Str.of(R.string.common_setor, i + 1)
            row.findViewById<TextView>(R.id.secInfo).text = when {
                i == 0 -> if (circuit) Str.of(R.string.publish_track_da_largada_ao_1o_ponto) else Str.of(R.string.publish_track_do_ponto_a_ao_1o)
                i == sectors - 1 -> if (circuit) Str.of(R.string.publish_track_do_ultimo_ponto_a_chegada) else Str.of(R.string.publish_track_do_ultimo_ponto_ao_ponto)
                else -> Str.of(R.string.publish_track_entre_pontos)
            }
            // Marked or circuit lengths are prefixed with "≈"; equal parts of a route are shown
            // without it.
            val len = lens?.getOrNull(i)
            row.findViewById<TextView>(R.id.secKm).text =
                len?.let { (if (marked() || circuit) "≈ " else "") + length(it) } ?: ""
            list.addView(row)
        }
    }

    /**
     * If the attribute points to a color resource, that color is loaded; otherwise the inline
     * value in data is returned.
     */
    private fun themeColor(attr: Int): Int =
        TypedValue().run { theme.resolveAttribute(attr, this, true); if (resourceId != 0) ContextCompat.getColor(this@PublishTrackActivity, resourceId) else data }

    // ---- seleção de pontos no mapa ----

    private class Step(
        val title: String, val otherLabel: String,
        val at: () -> GeoPoint?, val other: () -> GeoPoint?,
        val otherIsNext: Boolean = false
    )

    /**
     * Picks still to be launched, in order; the head is removed as it is launched.
     */
    private var steps = ArrayDeque<Step>()
    /**
     * Points confirmed so far in the current run, in step order; Step lambdas read it to seed the
     * next pick.
     */
    private val picked = mutableListOf<GeoPoint>()
    /**
     * Called once with all points when the queue runs out. A cancelled run never calls it.
     */
    private var onPicked: (List<GeoPoint>) -> Unit = { }
    // The run ("points" or "sectors") whose map pick is open; a recreated screen rebuilds it
    // from the saved points, without opening the map again.
    private var pickRun: String? = null
    private var resumePicks: Bundle? = null

    /**
     * Normally this launches the first pick. When resuming, it restores the confirmed points and
     * drops those steps plus the one still open on the map. For example, a route with A confirmed
     * drops 2 steps, so B's arriving result empties the queue and completes the run.
     */
    private fun runPicks(list: List<Step>, then: (List<GeoPoint>) -> Unit) {
        steps = ArrayDeque(list); picked.clear(); onPicked = then
        val saved = resumePicks ?: return nextPick()
        picked.addAll(saved.getPoints("picked"))
        repeat(picked.size + 1) { steps.removeFirstOrNull() }
    }

    private fun nextPick() {
        // An empty queue ends the run: the callback gets a copy of the points, and pickRun is
        // cleared so a later recreation does not resume it.
        val s = steps.removeFirstOrNull() ?: return onPicked(picked.toList()).also { pickRun = null }
        // at is the point's current value and other is the reference gate. The map centers on at,
        // or on other when at is null, and the other gate is sent only when both are known.
        val at = s.at(); val other = s.other()
        pickOnMap.launch(Intent(this, MapPickActivity::class.java)
            .putExtra("title", s.title).putExtra("radius", gateRadius())
            .putExtra("other_label", s.otherLabel)
            .apply {
                (at ?: other)?.let { putExtra("lat", it.lat).putExtra("lon", it.lon) }
                at?.bearing?.let { putExtra("bearing", it) }
                putExtra("other_next", s.otherIsNext)
                if (at != null && other != null)
                    putExtra("other_lat", other.lat).putExtra("other_lon", other.lon)
            })
    }

    private val pickOnMap = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val data = res.data
        // Cancelling, or returning without data, abandons the whole run. Points confirmed earlier
        // in it are dropped, and nothing in the track changes.
        if (res.resultCode != Activity.RESULT_OK || data == null) { pickRun = null; return@registerForActivityResult steps.clear() }
        // The bearing is clamped to 0 to 359 before it is stored with the point.
        picked += GeoPoint(data.getDoubleExtra("lat", 0.0), data.getDoubleExtra("lon", 0.0),
            data.getIntExtra("bearing", 0).coerceIn(0, 359))
        nextPick()
    }

    private fun pickPoints() {
        val circuit = circuit()
        // A circuit has one pick (its start is also its finish); a route adds a second pick for B.
        val list = mutableListOf(
            Step(if (circuit) Str.of(R.string.publish_track_largada_e_chegada) else Str.of(R.string.publish_track_largada_ponto_a),
                if (circuit) "" else Str.of(R.string.publish_track_chegada_ponto_b), { ptA }, { ptB }, otherIsNext = true)
        )
        // B's reference is the A just confirmed in this run, or the stored A if none was confirmed
        // yet.
        if (!circuit) list += Step(Str.of(R.string.publish_track_chegada_ponto_b), Str.of(R.string.publish_track_largada_ponto_a),
            { ptB }, { picked.firstOrNull() ?: ptA }, otherIsNext = false)
        pickRun = "points"
        // isCircuit is taken when the run starts, so the result is applied by the shape that was
        // picked.
        runPicks(list) { pts -> onPointsPicked(circuit, pts) }
    }

    private fun onPointsPicked(isCircuit: Boolean, got: List<GeoPoint>) {
        // só marcar os pontos zera o que depende deles — mas só de verdade: se
        // nada se mexeu (voltou ao mapa e confirmou do mesmo jeito), os setores
        // ficam como estão
        val a = got.firstOrNull()
        // Sector ends are cleared only if the start's position or bearing really changed.
        // Confirming the same A and B again keeps them.
        val startMoved = a != null && (a.lat != ptA?.lat || a.lon != ptA?.lon || a.bearing != ptA?.bearing)
        if (startMoved) sectorPts.clear()
        else if (!isCircuit) {
            val b = got.getOrNull(1)
            if (b != null && (b.lat != ptB?.lat || b.lon != ptB?.lon || b.bearing != ptB?.bearing)) sectorPts.clear()
        }
        // got holds one point per step, so a route always has got[1] here.
        ptA = got[0]; ptB = if (isCircuit) null else got[1]
        sync()
    }

    // setor por setor: marca o fim de cada setor, partindo do ponto marcado
    // anterior (ou do A)
    private fun pickSectors() {
        // Sector ends are picked along the route, so the start (and B for a route) must be set
        // first.
        if (route() == null) {
            Ui.toast(this, if (circuit()) Str.of(R.string.publish_track_marque_a_largada_e_chegada) else Str.of(R.string.publish_track_marque_os_pontos_a_e)); return
        }
        // One pick per sector end: 4 sectors give 3 picks titled 1 to 3 of 4. Each pick starts at
        // that end's old point, else at the end just picked, else at A. The previous end (or A) is
        // shown as the reference.
        val list = (0 until sectors - 1).map { i ->
            Step(Str.of(R.string.publish_track_fim_do_setor_de, i + 1, sectors),
                if (i == 0) (if (circuit()) Str.of(R.string.common_largada) else Str.of(R.string.publish_track_ponto_a)) else Str.of(R.string.publish_track_fim_do_setor, i),
                at = { sectorPts.getOrNull(i) ?: picked.lastOrNull() ?: ptA },
                other = { picked.lastOrNull() ?: ptA })
        }
        pickRun = "sectors"
        // The old sector ends are replaced only after the whole run completes.
        runPicks(list) { got -> sectorPts.clear(); sectorPts.addAll(got); sync() }
    }

    // ---- montar e publicar ----

    // construção tolerante a campo vazio: o erro vai para o campo, sem
    // exceção (o resumo do último passo também chama isso)
    private fun build(): RaceTrack? {
        // Same checks as validStep, in the same order, so the last step fails on the first problem
        // in any step.
        val circuit = circuit()
        val n = name.text.toString().trim()
        val c = city.text.toString().trim()
        val s = state.text.toString().trim().uppercase()
        val a = ptA
        val b = if (circuit) null else ptB
        val r = radius.text.toString().toIntOrNull()
        // Incomplete sector ends are dropped, so the track is split into equal parts.
        val spts = if (marked()) sectorPts.toList() else listOf()
        if (n.isEmpty()) { name.error = Str.of(R.string.publish_track_de_um_nome_a_pista); return null }
        if (c.isEmpty()) { city.error = Str.of(R.string.publish_track_informe_a_cidade); return null }
        if (!s.matches(Regex("[A-Z]{2}"))) { state.error = Str.of(R.string.publish_track_use_a_sigla_ex_sp); return null }
        if (a == null || (!circuit && b == null)) {
            Ui.toast(this, if (circuit) Str.of(R.string.publish_track_marque_o_risco_da_largada) else Str.of(R.string.publish_track_marque_os_riscos_a_e)); return null
        }
        if (!circuit && a.distanceTo(b!!) < 50) { Ui.toast(this, Str.of(R.string.publish_track_os_pontos_a_e_b)); return null }
        if (r == null || r !in 5..200) { radius.error = Str.of(R.string.publish_track_entre_5_e_200_metros); return null }
        // Only circuits need marked sectors; a route with unmarked sectors is accepted and split
        // into equal parts.
        if (circuit && !marked()) { Ui.toast(this, Str.of(R.string.publish_track_no_circuito_desenhe_o_risco_2)); return null }
        // ao alterar, a própria instância existente é atualizada
        existing?.let { e ->
            e.name = n; e.circuit = circuit; e.start = a; e.end = b; e.radius = r
            e.city = c; e.state = s; e.sectors = sectors; e.sectorPts = spts
            return e
        }
        // A new track gets no explicit id here.
        return RaceTrack(name = n, circuit = circuit, start = a, end = b, radius = r,
            city = c, state = s, sectors = sectors, sectorPts = spts)
    }

    private fun summary(t: RaceTrack) = buildString {
        // Name, then "city, UF", then shape: for a route, the straight A-B distance in km.
        append("${t.name}\n${t.city}, ${t.state}\n")
        append(if (t.circuit) Str.of(R.string.common_circuito)
        else Str.of(R.string.common_ponto_a_b) + (t.end?.let { " · " + String.format(Str.locale, "%.1f km", t.start.distanceTo(it) / 1000) } ?: ""))
        append(" · " + Str.of(R.string.publish_track_ponto_de_m, t.radius) + "\n")
        append(when {
            // Fewer than 2 sectors means the track has no sectors. build() keeps sector points
            // only when complete, so a non-empty list means marked.
            t.sectors < 2 -> Str.of(R.string.publish_track_sem_setores)
            t.sectorPts.isNotEmpty() -> Str.plural(R.plurals.publish_track_sectors_marked, t.sectors, t.sectors)
            else -> Str.plural(R.plurals.publish_track_sectors_equal, t.sectors, t.sectors)
        })
        append("\n\n" + if (isPublic()) Str.of(R.string.publish_track_publica_aparece_no_marketplace_com)
        else Str.of(R.string.publish_track_privada_so_abre_com_o))
    }

    private fun publish(t: RaceTrack) {
        // Visibility is sent as "public" or "private", the same strings read back in onCreate.
        val visibility = if (isPublic()) "public" else "private"
        // confirma com o resumo antes de enviar
        ConfirmSheet.show(
            this,
            if (existing == null) Str.of(R.string.publish_track_publicar_a_pista) else Str.of(R.string.publish_track_salvar_as_alteracoes),
            if (existing != null) Str.of(R.string.publish_track_se_mudou_os_pontos_o_2, summary(t)) else summary(t),
            if (existing == null) Str.of(R.string.common_publicar) else Str.of(R.string.common_salvar)
        ) {
            // Nothing is sent until the confirm sheet is accepted; a failure only shows a toast
            // and leaves the screen open.
            async(this, { api.publishRaceTrack(t, desc.text.toString().trim(), visibility) },
                { Ui.toast(this, Ui.friendly(it)) }) { p ->
                t.mine = true
                store.put(t)
                // The new track becomes the selected one only when nothing is selected yet.
                if (store.selectedId.isEmpty()) store.selectedId = t.id
                // If the saved track is the active one, the race gets the updated version right
                // away.
                if (store.selectedId == t.id) Race.setTrack(store.active())   // alterar a ativa vale na hora
                Ui.toast(this, Str.of(R.string.publish_track_publicada, t.name))
                val code = p.inviteCode
                // When the server returns an invite code, it is shown for sharing and the screen
                // closes after that dialog; otherwise it closes at once.
                if (code != null) TracksActivity.shareCodeDialog(this, t.name, code) { finish() }
                else finish()
            }
        }
    }

    companion object {
        /**
         * Intent extra holding the id of the track to edit; without it the screen creates a new
         * track.
         */
        const val EXTRA_TRACK_ID = "track_id"
    }
}
