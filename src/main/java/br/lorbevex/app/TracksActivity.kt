package br.lorbevex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale

/**
 * Pistas: uma lista só, com o que veio do servidor (as próprias, os convites,
 * o que está por perto) fundido por id com o que já está gravado no aparelho.
 * A origem vira filtro, não aba. Daqui se usa, instala, visualiza, compartilha,
 * despublica e remove.
 */
class TracksActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private lateinit var store: RaceStore

    /** Último resultado do marketplace. Nulo antes do primeiro carregamento ou sem acesso ao servidor. */
    private var market: Market? = null
    private lateinit var search: TextInputEditText
    private lateinit var msg: TextView
    private lateinit var list: LinearLayout
    private lateinit var empty: TextView

    private enum class Origin(private val labelRes: Int) {
        INSTALLED(R.string.common_instaladas),
        MINE(R.string.common_minhas),
        INVITED(R.string.common_convites),
        NEAR(R.string.tracks_perto_de_voce);

        val label get() = Str.of(labelRes)
    }
    private val origins = mutableSetOf<Origin>()
    /** "circuit" / "route" / vazio = ambos. */
    private val kinds = mutableSetOf<String>()
    /**
     * With both kinds or neither selected this is null, so the server query is not narrowed by
     * kind. Only a single kind is sent.
     */
    private val type: String? get() = kinds.singleOrNull()

    /** A primeira carga já voltou; antes disso a lista mostra o esqueleto, não o vazio. */
    private var loaded = false

    private class Item(val local: RaceTrack?, val server: MarketTrack?, val from: Origin) {
        /**
         * Every Item must carry at least one of local or server. The device copy wins when both
         * exist, otherwise the server record is converted.
         */
        val track get() = local ?: server!!.toRaceTrack()
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_tracks)
        prefs = Prefs(this)
        api = Api(prefs)
        store = RaceStore(this)
        search = findViewById(R.id.search)
        msg = findViewById(R.id.trackMsg)
        list = findViewById(R.id.trackList)
        empty = findViewById(R.id.trackEmpty)
        Chrome.bindSub(this, Str.of(R.string.common_pistas), "race")

        findViewById<MaterialButton>(R.id.btnPublish).setOnClickListener {
            startActivity(Intent(this, PublishTrackActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnJoin).setOnClickListener { askInviteCode() }

        findViewById<MaterialButton>(R.id.btnSearch).setOnClickListener { load() }
        search.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) { load(); true } else false
        }
        findViewById<View>(R.id.btnFilters).setOnClickListener { openFilters() }
    }

    /**
     * Reloads on every return, so tracks published, installed or removed elsewhere show up.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        // Repaints from memory first, so the list reflects filter changes before the request
        // returns.
        render() // repinta o que já está na memória
        val q = search.text.toString().trim()
        // Só uma localização das últimas 6 h entra na busca por proximidade.
        val fix = LocationFix.recent(this, 6 * 60 * 60_000L)
        // Placeholders only before the first response. The next render clears them via
        // removeAllViews.
        if (!loaded) Skeleton.fill(list, 3, 72, 0)
        // O marketplace decide o que vem do servidor; o que está gravado no
        // aparelho aparece sempre.
        async({ api.raceMarket(q, type, fix?.latitude, fix?.longitude) }, {
            // Sem servidor: fica o que está no aparelho e o motivo aparece no lugar.
            market = null
            loaded = true
            msg.text = Str.of(R.string.tracks_sem_acesso_ao_servidor_agora)
            msg.visibility = View.VISIBLE
            render()
        }) {
            market = it
            loaded = true
            msg.visibility = View.GONE
            render()
        }
    }

    private fun kind(circuit: Boolean) =
        if (circuit) Str.of(R.string.common_circuito) else Str.of(R.string.common_ponto_a_b)

    /** Distância entre partida e chegada, em km a partir de 1000 m. */
    private fun length(meters: Double) =
        if (meters >= 1000) "%.1f km".format(Str.locale, meters / 1000) else "${meters.toInt()} m"

    private fun info(t: RaceTrack, km: Double? = null) = listOfNotNull(
        kind(t.circuit),
        t.end?.let { length(t.start.distanceTo(it)) },
        listOfNotNull(t.city, t.state).joinToString(", ").takeIf { it.isNotEmpty() },
        km?.let { "%.0f".format(Str.locale, it) + " km" }
    ).joinToString(" · ")

    /** Menos de dois setores conta como sem setores. */
    private fun sectorsText(sectors: Int) =
        if (sectors < 2) Str.of(R.string.tracks_sem_setores)
        else Str.plural(R.plurals.count_sectors, sectors, sectors)

    private fun matches(t: RaceTrack): Boolean {
        val q = search.text.toString().trim()
        // The kind filter is applied here too because device tracks never pass through the server
        // query. With both kinds or none selected, nothing is filtered.
        if (kinds.size == 1 && (kinds.first() == "circuit") != t.circuit) return false
        return q.isEmpty() || listOfNotNull(t.name, t.city, t.state).any { it.contains(q, true) }
    }

    /** A lista única. Começa pelo aparelho — o que já existe aqui é o que o
     *  piloto *tem* — e o servidor só acrescenta as fontes novas por id. */
    private fun items(): List<Item> {
        val all = store.all()
        val localById = all.associateBy { it.id }
        val f = market
        // associateBy keeps the last entry per id, so for a duplicate id the market record
        // overrides received, which overrides mine.
        val infoById = (f?.mine.orEmpty() + f?.received.orEmpty() + f?.market.orEmpty()).associateBy { it.id }

        val installed = all.map { Item(it, infoById[it.id], Origin.INSTALLED) }
        // Installed items are always built with a local track, so local!! cannot fail here.
        val mine = installed.filter { it.local!!.mine }
            .map { Item(it.local, it.server, Origin.MINE) } +
            f?.mine.orEmpty().filter { t -> t.id !in localById && t.visibility != "local" }
                .map { Item(null, it, Origin.MINE) }

        val groups = linkedMapOf(
            Origin.INSTALLED to installed,
            Origin.MINE to mine,
            Origin.INVITED to f?.received.orEmpty().map { Item(localById[it.id], it, Origin.INVITED) },
            Origin.NEAR to f?.market.orEmpty().map { Item(localById[it.id], it, Origin.NEAR) }
        )
        // Group order is INSTALLED, MINE, INVITED, NEAR, and distinctBy keeps the first
        // occurrence. So a track that is both installed and nearby shows as INSTALLED, with that
        // origin's subtitle and no km. The origin filter runs before dedupe, so with only NEAR
        // selected an installed track still appears, as NEAR with its local copy attached. The
        // text search runs last.
        return groups.filterKeys { origins.isEmpty() || it in origins }
            .values.flatten()
            .distinctBy { it.track.id }
            .filter { matches(it.track) }
    }

    /** O que vai no subtítulo da etiqueta, conforme a origem. */
    private fun extra(i: Item): String {
        val info = i.server
        val t = i.track
        return listOfNotNull(
            when {
                info != null && info.mine && info.visibility == "public" -> Str.of(R.string.common_publica)
                info != null && info.mine && info.visibility == "private" -> Str.of(R.string.tracks_privada_codigo, info.inviteCode)
                info != null && info.mine -> Str.of(R.string.common_privada)
                i.from == Origin.INVITED && info != null -> "De ${info.owner}"
                i.from == Origin.NEAR && info != null ->
                    Str.of(R.string.tracks_por, Str.plural(R.plurals.tracks_laps_recorded, info.laps.toInt(), info.laps), info.owner)
                !t.mine -> Str.of(R.string.tracks_instalada)
                else -> Str.of(R.string.tracks_so_neste_aparelho)
            },
            // Perto de você já traz a contagem de voltas no lugar dos setores.
            sectorsText(t.sectors).takeIf { i.from != Origin.NEAR }
        ).joinToString(" · ")
    }

    /** Um toque, todos os critérios: origem (única ou combinada) e tipo. Lista
     *  vazia em origem = todas; em tipo, ambos. Aplica de uma vez. */
    private fun openFilters() {
        val d = Drawer(this)
        val root = layoutInflater.inflate(R.layout.sheet_track_filters, null)
        d.setContentView(root)

        val group = root.findViewById<ChipGroup>(R.id.filterGroup)
        Origin.values().forEach { o ->
            val chip = Chip(this, null, com.google.android.material.R.attr.chipStyle).apply {
                id = View.generateViewId(); tag = o; text = o.label
                isCheckable = true; isChecked = o in origins; isCheckedIconVisible = true
                setChipCornerRadiusResource(R.dimen.radius_full)
                // 40 dp converted to pixels.
                chipMinHeight = 40 * resources.displayMetrics.density
            }
            group.addView(chip)
        }
        val typeGroup = root.findViewById<ChipGroup>(R.id.typeFilterGroup)
        listOf("circuit" to Str.of(R.string.common_circuito), "route" to Str.of(R.string.common_ponto_a_b)).forEach { (key, label) ->
            val chip = Chip(this, null, com.google.android.material.R.attr.chipStyle).apply {
                id = View.generateViewId(); tag = key; text = label
                isCheckable = true; isChecked = key in kinds; isCheckedIconVisible = true
                setChipCornerRadiusResource(R.dimen.radius_full)
                chipMinHeight = 40 * resources.displayMetrics.density
            }
            typeGroup.addView(chip)
        }

        root.findViewById<View>(R.id.filterClear).setOnClickListener {
            // Only unchecks the chips. Nothing changes until Apply.
            for (i in 0 until group.childCount) (group.getChildAt(i) as Chip).isChecked = false
            for (i in 0 until typeGroup.childCount) (typeGroup.getChildAt(i) as Chip).isChecked = false
        }
        root.findViewById<View>(R.id.filterApply).setOnClickListener {
            // Both sets are rebuilt from the chips. load then both repaints and refetches, since
            // the kind selection changes the server query.
            origins.clear()
            for (i in 0 until group.childCount) {
                val chip = group.getChildAt(i) as Chip
                if (chip.isChecked) origins.add(chip.tag as Origin)
            }
            kinds.clear()
            for (i in 0 until typeGroup.childCount) {
                val chip = typeGroup.getChildAt(i) as Chip
                if (chip.isChecked) kinds.add(chip.tag as String)
            }
            d.dismiss()
            load()
        }
        d.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        d.show()
    }

    private fun render() {
        val labels = listOfNotNull(
            origins.takeIf { it.isNotEmpty() }?.joinToString(", ") { it.label.lowercase() },
            kinds.takeIf { it.isNotEmpty() }?.joinToString(", ") {
                if (it == "circuit") Str.of(R.string.tracks_circuito) else Str.of(R.string.tracks_ponto_a_b)
            }
        )
        findViewById<MaterialButton>(R.id.btnFilters).text =
            if (labels.isEmpty()) Str.of(R.string.common_filtros)
            else Str.of(R.string.common_filtros_2, labels.joinToString(" · "))
        list.removeAllViews()

        val items = items()
        // Com localização recente, o vazio de "perto" fala de proximidade.
        val hasFix = LocationFix.recent(this, 6 * 60 * 60_000L) != null
        // Nothing to show: once loaded the empty text is shown. Before that it is shown only if
        // device tracks exist but are all filtered out; otherwise the skeleton stays alone.
        empty.visibility = if (items.isEmpty())
            if (!loaded && store.all().isNotEmpty()) View.VISIBLE
            else if (loaded) View.VISIBLE else View.GONE else View.GONE
        empty.text = when {
            // Com texto na busca, o vazio ecoa o termo, seja qual for o filtro.
            !search.text.isNullOrBlank() -> Str.of(R.string.common_nada_encontrado_para, search.text.toString().trim())
            origins.singleOrNull() == Origin.INSTALLED -> Str.of(R.string.tracks_nenhuma_pista_instalada_veja_as)
            origins.singleOrNull() == Origin.MINE -> Str.of(R.string.tracks_voce_ainda_nao_publicou_pistas)
            origins.singleOrNull() == Origin.INVITED -> Str.of(R.string.tracks_nenhum_convite_recebido)
            origins.singleOrNull() == Origin.NEAR ->
                if (hasFix) Str.of(R.string.tracks_ninguem_publicou_pistas_por_perto)
                else Str.of(R.string.tracks_ninguem_publicou_pistas_publicas_ainda)
            else -> Str.of(R.string.tracks_nenhuma_pista_ainda)
        }

        items.forEachIndexed { i, item ->
            val t = item.track
            // Only a device copy can be the track in use.
            val selected = item.local != null && t.id == store.selectedId
            val row = LayoutInflater.from(this).inflate(R.layout.item_track_row, list, false)
            // The first row has no divider above it.
            row.findViewById<View>(R.id.rowDivider).visibility = if (i == 0) View.GONE else View.VISIBLE
            row.findViewById<TextView>(R.id.rowTitle).text = t.name
            row.findViewById<TextView>(R.id.rowSub).text =
                info(t, item.server?.km.takeIf { item.from == Origin.NEAR })
            row.findViewById<TextView>(R.id.rowExtra).text =
                if (selected) Str.of(R.string.common_em_uso_2, extra(item)) else extra(item)
            // Ícone pela geometria, não pela origem: a origem já está escrita.
            row.findViewById<ImageView>(R.id.rowIcon)
                .setImageResource(if (t.circuit) R.drawable.ic_flag else R.drawable.ic_route)
            row.findViewById<View>(R.id.rowBody).setOnClickListener { options(item.local, item.server) }
            list.addView(row)
        }
    }

    private fun use(t: RaceTrack) {
        // Selection is stored first so store.active() returns this track. finish() keeps Back from
        // returning to the list.
        store.selectedId = t.id
        Race.setTrack(store.active())
        startActivity(Intent(this, RaceActivity::class.java))
        finish()
    }

    /** Grava a pista no aparelho; com register, ela é antes registrada no
     *  servidor e a ficha que ele devolve é a que entra no cache. */
    private fun installLocal(m: MarketTrack, register: Boolean) {
        // With register the server's returned record is cached; otherwise the market record
        // itself. On error only a toast is shown and nothing is stored.
        async({ if (register) api.installRaceTrack(m.id) else m }, {
            Ui.toast(this, Ui.friendly(it))
        }) {
            val t = it.toRaceTrack()
            store.put(t)
            // The first installed track becomes the selected one when none is selected.
            if (store.selectedId.isEmpty()) store.selectedId = t.id
            Ui.toast(this, Str.of(R.string.tracks_instalada_toque_em_usar_para, t.name))
            load()
        }
    }

    /** O que fazer com uma pista, conforme a origem: usar, instalar, visualizar. */
    private fun options(t: RaceTrack?, m: MarketTrack?) {
        // Relies on the Item rule that at least one of t or m is non-null.
        val title = t?.name ?: m!!.name
        val actions = mutableListOf<SheetAction>()

        // A device copy is always used, never reinstalled. The install branches differ only in
        // whether the server is told.
        when {
            t != null -> actions += SheetAction(Str.of(R.string.tracks_usar_no_race), R.drawable.ic_play) { use(t) }
            // Pública de outro piloto é registrada no servidor ao instalar;
            // as demais só são gravadas no aparelho.
            m!!.mine || m.visibility != "public" ->
                actions += SheetAction(Str.of(R.string.tracks_instalar_neste_aparelho), R.drawable.ic_add) { installLocal(m, register = false) }
            else ->
                actions += SheetAction(Str.of(R.string.tracks_instalar_neste_aparelho), R.drawable.ic_add) { installLocal(m, register = true) }
        }
        actions += SheetAction(Str.of(R.string.common_visualizar), R.drawable.ic_eye) { view(t, m) }
        // Publicada pelo próprio piloto: convite e despublicar.
        m?.takeIf { it.mine && it.visibility != "local" }?.let {
            actions += SheetAction(Str.of(R.string.tracks_compartilhar_codigo_de_convite), R.drawable.ic_share) { shareCode(it) }
            actions += SheetAction(Str.of(R.string.common_despublicar), R.drawable.ic_eye_off) { unpublish(it) }
        }
        // Só a pista do próprio piloto tem anúncio para alterar.
        t?.takeIf { it.mine }?.let {
            actions += SheetAction(Str.of(R.string.tracks_alterar_anuncio_pontos_e_setores), R.drawable.ic_edit) {
                startActivity(Intent(this, PublishTrackActivity::class.java).putExtra("track_id", it.id))
            }
        }
        t?.let { actions += SheetAction(Str.of(R.string.common_remover_do_aparelho), R.drawable.ic_delete) { remove(it) } }
        ActionSheet.show(this, title, actions)
    }

    /** Ficha da pista: trajeto no mapa, medidas, descrição e os melhores tempos
     *  registrados no servidor. A camada do mapa é a mesma do Race (prefs.raceMapSat). */
    private fun view(t: RaceTrack?, m: MarketTrack?) {
        val track = t ?: m!!.toRaceTrack()
        val d = Drawer(this)
        val root = LayoutInflater.from(this).inflate(R.layout.sheet_track_view, null)
        d.setContentView(root)
        d.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        d.behavior.skipCollapsed = true

        root.findViewById<TextView>(R.id.tvTitle).text = track.name
        root.findViewById<TextView>(R.id.tvMeta).text = listOfNotNull(
            if (track.circuit) Str.of(R.string.common_circuito) else Str.of(R.string.common_ponto_a_b),
            listOfNotNull(track.city, track.state).joinToString(", ").takeIf { it.isNotEmpty() },
            if (track.circuit) null
            else track.end?.let { val km = track.start.distanceTo(it) / 1000.0; "%.1f km".format(Locale.US, km) }
        ).joinToString(" · ")
        // Zero sectors means none. Sectors without marked points mean an equal split; otherwise
        // the sectors are at marked points.
        root.findViewById<TextView>(R.id.vPoints).text = when {
            track.sectors == 0 -> Str.of(R.string.tracks_sem_setores_2)
            track.sectorPts.isEmpty() -> Str.plural(R.plurals.tracks_sectors_equal, track.sectors, track.sectors)
            else -> Str.plural(R.plurals.tracks_sectors_marked, track.sectors, track.sectors)
        }

        val map = root.findViewById<TrackMapView>(R.id.vMap)
        map.preview = true
        map.layer = if (prefs.raceMapSat) TrackMapView.Layer.SATELLITE else TrackMapView.Layer.MAP
        val credit = root.findViewById<TextView>(R.id.vCredit)
        credit.text = if (prefs.raceMapSat) Str.of(R.string.publish_track_imagens_esri) else "© OpenStreetMap"
        root.findViewById<MaterialButtonToggleGroup>(R.id.lyGroup).apply {
            check(if (prefs.raceMapSat) R.id.lySat else R.id.lyMap)
            addOnButtonCheckedListener { _, id, isChecked ->
                if (!isChecked) return@addOnButtonCheckedListener
                prefs.raceMapSat = (id == R.id.lySat)
                map.layer = if (prefs.raceMapSat) TrackMapView.Layer.SATELLITE else TrackMapView.Layer.MAP
                credit.text = if (prefs.raceMapSat) Str.of(R.string.publish_track_imagens_esri) else "© OpenStreetMap"
            }
        }
        map.track = track
        // The map is resumed when the sheet opens and paused on dismiss.
        map.onResume()
        d.setOnDismissListener { map.onPause() }
        root.findViewById<View>(R.id.vClose).setOnClickListener { d.dismiss() }

        // A descrição às vezes já está no marketplace; noutras vem da ficha
        // completa. Sem servidor, fica o texto padrão.
        val descView = root.findViewById<TextView>(R.id.vDesc)
        fun setDesc(desc: String?) { descView.text = desc.orEmpty().ifBlank { Str.of(R.string.tracks_sem_descricao) } }
        // The full record is fetched only when there is no market record. Its failure is ignored,
        // so the default text stays.
        if (m != null) setDesc(m.description)
        else {
            setDesc(null)
            async({ api.raceTrack(track.id) }, { }) { setDesc(it.description) }
        }

        // Os dez melhores tempos registrados no servidor.
        val rankHint = root.findViewById<TextView>(R.id.vRankMsg)
        val rankList = root.findViewById<LinearLayout>(R.id.vRank)
        // Any ranking failure shows the install hint.
        async({ api.raceRanking(track.id, null, null) }, {
            rankHint.text = Str.of(R.string.tracks_instale_a_pista_para_ver)
        }) { rows ->
            if (rows.isEmpty()) rankHint.text = Str.of(R.string.tracks_ninguem_registrou_volta_nesta_pista)
            else {
                rankHint.visibility = View.GONE
                rows.take(10).forEachIndexed { i, r ->
                    val tv = TextView(this).apply {
                        setTextAppearance(R.style.TextAppearance_Obd_BodyMedium)
                        setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0,
                            (8 * resources.displayMetrics.density).toInt())
                        // E.g. ms = 65 200 gives min = 1 and sec = 5.2, printed as "1:05.200".
                        // %06.3f pads seconds to two digits.
                        val min = r.ms / 60_000L
                        val sec = (r.ms - min * 60_000L) / 1000.0
                        text = "%d. %s%s  —  %d:%06.3f".format(Locale.US, i + 1, r.name,
                            if (r.me) " " + Str.of(R.string.tracks_voce) else "", min, sec)
                        if (r.me) setTypeface(typeface, Typeface.BOLD)
                    }
                    rankList.addView(tv)
                }
            }
        }
        d.show()
    }

    private fun remove(t: RaceTrack) {
        ConfirmSheet.show(this, Str.of(R.string.common_remover_do_aparelho_2),
            Str.of(R.string.tracks_sai_deste_aparelho_os_seus, t.name), Str.of(R.string.common_remover), danger = true) {
            store.delete(t.id)
            // If the removed track was the selected one, nothing is selected any more and the
            // feature is switched off. Race.track is then refreshed either way.
            if (store.selected() == null) store.enabled = false
            Race.setTrack(store.active())
            load()
        }
    }

    /** Tira do marketplace: devolve para privada local, que é só deste aparelho. */
    private fun unpublish(m: MarketTrack) {
        ConfirmSheet.show(this, Str.of(R.string.common_despublicar_2),
            Str.of(R.string.tracks_sai_do_marketplace_e_o, m.name), Str.of(R.string.common_despublicar), danger = true) {
            // Unpublishing is a republish with visibility "local", keeping the current
            // description.
            async({ api.publishRaceTrack(m.toRaceTrack(), m.description.orEmpty(), "local") }, {
                Ui.toast(this, Ui.friendly(it))
            }) { load() }
        }
    }

    /** Diálogo com o código para compartilhar ou copiar; sem código ainda, só avisa. */
    private fun shareCode(m: MarketTrack) {
        val code = m.inviteCode
        // A track may not have an invite code yet.
        if (code == null) {
            Ui.toast(this, Str.of(R.string.tracks_esta_pista_ainda_nao_tem)); return
        }
        shareCodeDialog(this, m.name, code)
    }

    /** Entrar em uma pista por código de convite. */
    private fun askInviteCode() {
        // Reloads after a code is entered so the invited track appears.
        InputSheet.show(this, InputKind.TRACK_INVITE) { load() }
    }

    /** O diálogo que entrega um código de convite, para compartilhar ou copiar. */
    companion object {
        /**
         * Callable without an instance. onClose runs on any dismissal, whichever button was
         * pressed.
         */
        fun shareCodeDialog(ctx: Context, name: String, code: String, onClose: () -> Unit = {}) {
            AlertDialog.Builder(ctx)
                .setTitle(Str.of(R.string.common_codigo_de_convite))
                .setMessage(Str.of(R.string.tracks_quem_tiver_este_codigo_instala, code, name))
                .setPositiveButton(Str.of(R.string.common_compartilhar)) { _, _ ->
                    ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, Str.of(R.string.tracks_codigo_da_pista_no_obd, name, code))
                    }, null))
                }
                .setNeutralButton(Str.of(R.string.common_copiar)) { _, _ ->
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // "convite" is only the clip label; the copied text is the bare code.
                    cm.setPrimaryClip(ClipData.newPlainText("convite", code))
                    Ui.toast(ctx, Str.of(R.string.common_codigo_copiado))
                }
                .setNegativeButton(Str.of(R.string.common_fechar), null)
                .setOnDismissListener { onClose() }
                .show()
        }
    }
}
