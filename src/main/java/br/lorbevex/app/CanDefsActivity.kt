/*
 * Shows one searchable list of CAN signal definitions built from three separately fetched sources:
 * definitions installed for the user, the user's own and shared ones, and marketplace results for
 * the typed query. Each fetch stores its list in a nullable field and calls render, which rebuilds
 * every row from items(). A null field means that source has not answered yet. That is what
 * decides whether skeletons or the empty message appear. Tapping a row opens options, whose
 * actions depend on whether an installed copy exists and whether the user owns the definition.
 * Most actions call Api and then reload through refresh and loadMarket.
 */
package br.lorbevex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * Central das definições de sinais CAN. Publicar abre [CanPublishActivity].
 * A lista única e buscável mistura definições já instaladas, minhas publicadas,
 * compartilhadas comigo e as públicas do marketplace; o filtro escolhe um ou mais
 * destes grupos.
 */
class CanDefsActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var api: Api

    private lateinit var activeInfo: TextView
    private lateinit var msg: TextView
    private lateinit var list: LinearLayout
    private lateinit var empty: TextView
    private lateinit var search: EditText

    /**
     * Groups chosen in the filter sheet. An empty set shows every group, not none. Only the apply
     * button in openFilters changes it.
     */
    private val origins = mutableSetOf<Origin>()
    /**
     * Each of these lists stays null until its first successful response, and an error leaves it
     * as it was. Null versus empty separates "not loaded" from "nothing there".
     */
    private var installed: List<InstalledSignalDef>? = null
    /**
     * Holds both owned and shared entries; items() splits them by role into MINE and INVITED.
     */
    private var mine: List<SignalDefInfo>? = null
    /**
     * Results for the last submitted query, replaced on each successful loadMarket.
     */
    private var market: List<SignalDefInfo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_can_defs)
        // Api is built from this Prefs instance, so both must exist before any listener or
        // onResume uses them.
        prefs = Prefs(this)
        api = Api(prefs)

        activeInfo = findViewById(R.id.activeInfo)
        msg = findViewById(R.id.defMsg)
        list = findViewById(R.id.defList)
        empty = findViewById(R.id.defEmpty)
        search = findViewById(R.id.search)

        Chrome.bindSub(this, Str.of(R.string.common_sinais_can), "can")

        findViewById<MaterialButton>(R.id.btnPublish).setOnClickListener {
            startActivity(Intent(this, CanPublishActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnJoin).setOnClickListener { askInviteCode() }
        // The server query reruns only on the button or the keyboard search action. Typing alone
        // triggers no render, so the local matches() filter takes effect at the next render.
        findViewById<MaterialButton>(R.id.btnSearch).setOnClickListener { loadMarket() }
        // Returning true consumes the search action; any other IME action falls through to default
        // handling.
        search.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) { loadMarket(); true } else false
        }
        findViewById<View>(R.id.btnFilters).setOnClickListener { openFilters() }
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the screen returns to the foreground, so installed, own and market lists
        // are all fetched again.
        refresh()
        loadMarket()
    }

    /** Recarrega a definição ativa, as instaladas e as Minhas. */
    private fun refresh() {
        renderActive()
        // Esqueletos em vez de um espaço em branco, só antes do primeiro dado.
        if (installed == null && mine == null && market == null) Skeleton.fill(list, 3, 72, 0)

        // The two requests are independent. Each success stores its list and re-renders, so rows
        // can fill in whatever order the answers arrive. An error only re-renders with what is
        // already stored.
        async(
            work = { api.installedSignalDefs() },
            onError = { render() },
            onOk = {
                installed = it
                render()
            },
        )
        async(
            work = { api.mySignalDefs() },
            onError = { render() },
            onOk = {
                mine = it
                render()
            },
        )
    }

    /** Marketplace: pode falhar (sem rede) sem tirar o acesso às instaladas e às Minhas. */
    private fun loadMarket() {
        // The query is read when the call is made; a blank field is sent as an empty string.
        val q = search.text.toString().trim()
        async(
            work = { api.signalDefs(q) },
            onError = {
                msg.text = Str.of(R.string.can_defs_sem_acesso_ao_servidor_agora)
                msg.visibility = View.VISIBLE
                render()
            },
            onOk = {
                market = it
                msg.visibility = View.GONE
                render()
            },
        )
    }

    private fun renderActive() {
        // The header counts as "in use" only if prefs still has a local copy for the stored id. An
        // id with no copy reads as no definition.
        val active = prefs.activeCanDef
        val installedActive = prefs.canDef(active)
        activeInfo.text = if (installedActive == null) Str.of(R.string.can_defs_nenhuma_definicao_em_uso_na)
        else Str.of(R.string.can_defs_em_uso_na_captura, prefs.canDefTitle(active))
    }

    /** Casa o texto digitado com título e o veículo (marca/modelo). */
    private fun matches(title: String, make: String?, model: String?): Boolean {
        val q = search.text.toString().trim()
        // An empty query accepts everything, so clearing the field shows all rows of the chosen
        // groups at the next render.
        if (q.isEmpty()) return true
        // Case-insensitive substring test over title, make and model, skipping null ones. Query
        // "gol" matches a definition titled "Meu carro" whose model is "Gol".
        return listOfNotNull(title, make, model).any { it.contains(q, ignoreCase = true) }
    }

    /**
     * Os grupos de origem e seus itens, só dos grupos escolhidos no filtro (todos se nenhum),
     * sem repetir a mesma definição e casando com a busca.
     */
    private fun items(): List<Item> {
        val installedList = installed.orEmpty()
        // installedById lets the other groups attach the local copy, and infoDisp lets installed
        // rows show server info. If an id appears in both mine and market, associateBy keeps the
        // later market entry.
        val installedById = installedList.associateBy { it.id }
        val disponiveis = mine.orEmpty() + market.orEmpty()
        val infoDisp = disponiveis.associateBy { it.id }

        // linkedMapOf keeps this insertion order. That order sets both the display order and which
        // group wins in distinctBy below.
        val porOrigem = linkedMapOf<Origin, List<Item>>(
            Origin.INSTALLED to installedList.map {
                Item(it, infoDisp[it.id], Origin.INSTALLED)
            },
            Origin.MINE to mine.orEmpty().filter { it.role == "owner" }.map {
                Item(installedById[it.id], it, Origin.MINE)
            },
            Origin.INVITED to mine.orEmpty().filter { it.role == "shared" }.map {
                Item(installedById[it.id], it, Origin.INVITED)
            },
            Origin.MARKET to market.orEmpty().map {
                Item(installedById[it.id], it, Origin.MARKET)
            },
        )

        // Example: with origins = {MARKET}, an installed public definition shows once, under
        // MARKET, with its inst attached. With no filter it shows once as INSTALLED, because
        // distinctBy keeps the first occurrence.
        return porOrigem.filterKeys { origins.isEmpty() || it in origins }.values
            .flatten()
            .distinctBy { it.id }
            .filter { matches(it.title, it.info?.make, it.info?.model) }
    }

    /**
     * Any status other than the two listed, including "active" and unknown values, reads as
     * active.
     */
    private fun statusText(status: String) = when (status) {
        "unpublished" -> Str.of(R.string.can_defs_despublicada)
        "hidden" -> Str.of(R.string.can_defs_escondida_por_denuncias)
        else -> Str.of(R.string.can_defs_ativa)
    }

    /**
     * INSTALLED items always carry inst, and MINE/INVITED items always carry info, since items()
     * builds them that way. The plain info branch therefore serves MARKET rows, and the empty
     * default is a last fallback.
     */
    private fun subtitle(it: Item): String {
        val info = it.info
        val inst = it.inst
        val active = prefs.activeCanDef
        val detail = when {
            it.from == Origin.INSTALLED && inst != null -> buildString {
                append(Str.of(R.string.can_defs_versao, inst.installedVersion))
                if (inst.updateAvailable) append(" · ").append(Str.of(R.string.can_defs_nova_versao, inst.latestVersion))
                if (!inst.accessible) append(" · ").append(Str.of(R.string.can_defs_sem_acesso_a_copia_do, statusText(inst.status)))
                // The server lists it as installed, but prefs holds no local copy for this id.
                if (prefs.canDef(inst.id) == null) append(" · ").append(Str.of(R.string.can_defs_nao_esta_neste_aparelho))
            }

            it.from == Origin.MINE && info != null -> {
                val where = if (info.visibility == "private") Str.of(R.string.common_privada) else Str.of(R.string.common_publica)
                // Active definitions add no status suffix; any other status is appended after a
                // separator.
                val status = if (info.status == "active") "" else " · ${statusText(info.status)}"
                Str.of(R.string.can_defs_versao_2, where, info.latestVersion, Str.plural(R.plurals.count_installs, info.installs, info.installs)) + status
            }
            it.from == Origin.INVITED && info != null -> Str.of(R.string.can_defs_por_versao, info.ownerName, info.latestVersion, Str.plural(R.plurals.count_signals, info.signalCount, info.signalCount))
            info != null -> {
                // Make and model are joined with a space; if both are null, a fallback text stands
                // for the vehicle.
                val vehicle = listOfNotNull(info.make, info.model).joinToString(" ").ifEmpty { Str.of(R.string.can_defs_sem_veiculo_informado) }
                vehicle + " · " + Str.of(R.string.can_defs_por, info.ownerName, Str.plural(R.plurals.count_signals, info.signalCount, info.signalCount), Str.plural(R.plurals.count_installs, info.installs, info.installs))
            }
            else -> ""
        }
        // Um rótulo por linha: estar em uso ganha de estar desatualizado, que ganha de não ter acesso.
        val badge = when {
            it.id == active -> Str.of(R.string.common_em_uso)
            inst?.updateAvailable == true -> Str.of(R.string.can_defs_atualizacao)
            inst != null && !inst.accessible -> Str.of(R.string.can_defs_sem_acesso)
            // The hidden badge is shown only on the owner's own rows.
            info?.status == "hidden" && it.from == Origin.MINE -> Str.of(R.string.can_defs_escondida)
            else -> null
        }
        // With a badge the result reads "badge · detail", for example the in-use label followed by
        // the version text.
        return if (badge == null) detail else "$badge · $detail"
    }

    private fun icon(it: Item): Int = when {
        // A pending update or lost access outranks everything, then installed, then private, then
        // the default car.
        it.inst?.updateAvailable == true || (it.inst != null && !it.inst.accessible) -> R.drawable.ic_warning
        it.from == Origin.INSTALLED -> R.drawable.ic_check_circle
        it.info?.visibility == "private" -> R.drawable.ic_lock
        else -> R.drawable.ic_car
    }

    private fun render() {
        // The button lists the chosen group labels in lowercase, or shows the plain label when no
        // filter is set.
        findViewById<MaterialButton>(R.id.btnFilters).text =
            origins.takeIf { it.isNotEmpty() }
                ?.joinToString(", ") { it.label.lowercase() }
                ?.let { Str.of(R.string.common_filtros_2, it) }
                ?: Str.of(R.string.common_filtros)

        // The whole list is rebuilt on each call, so every response or filter change re-inflates
        // all rows.
        list.removeAllViews()
        val rows = items()
        // Enquanto nada respondeu ainda, não mostra o aviso de vazio.
        val loading = installed == null && mine == null && market == null
        if (rows.isEmpty() && !loading) {
            empty.visibility = View.VISIBLE
            val query = search.text.toString().trim()
            // Search text wins over the filter. The group-specific messages apply only when
            // exactly one group is selected, and any other combination gets the generic text.
            empty.text = when {
                query.isNotEmpty() -> Str.of(R.string.common_nada_encontrado_para, query)
                origins.size == 1 && Origin.INSTALLED in origins -> Str.of(R.string.can_defs_nenhuma_definicao_instalada_veja_as)
                origins.size == 1 && Origin.MINE in origins -> Str.of(R.string.can_defs_voce_ainda_nao_publicou_nenhuma)
                origins.size == 1 && Origin.INVITED in origins -> Str.of(R.string.can_defs_nenhuma_definicao_privada_recebida)
                origins.size == 1 && Origin.MARKET in origins -> Str.of(R.string.can_defs_ninguem_publicou_definicoes_publicas_ain)
                else -> Str.of(R.string.can_defs_nenhuma_definicao_por_aqui_ainda)
            }
        } else {
            empty.visibility = View.GONE
            rows.forEach { item ->
                val row = LayoutInflater.from(this).inflate(R.layout.item_def_row, list, false)
                row.findViewById<ImageView>(R.id.rowIcon).setImageResource(icon(item))
                row.findViewById<TextView>(R.id.rowTitle).text = item.title
                row.findViewById<TextView>(R.id.rowSub).text = subtitle(item)
                // The click captures this row's item, so options sees the data as of this render.
                row.setOnClickListener { options(item) }
                list.addView(row)
            }
        }
    }

    private fun openFilters() {
        val dialog = Drawer(this)
        val view = layoutInflater.inflate(R.layout.sheet_def_filters, null)
        dialog.setContentView(view)
        val chips = view.findViewById<ChipGroup>(R.id.filterGroup)
        // One chip per Origin, tagged with the enum so apply can map it back. Checked state starts
        // from the current origins.
        Origin.entries.forEach { origin ->
            chips.addView(Chip(this, null, com.google.android.material.R.attr.chipStyle).apply {
                id = View.generateViewId()
                tag = origin
                text = origin.label
                isCheckable = true
                isChecked = origin in origins
                isCheckedIconVisible = true
                setChipCornerRadiusResource(R.dimen.radius_full)
                // Converts 40dp to pixels using the screen density.
                chipMinHeight = resources.displayMetrics.density * 40
            })
        }
        view.findViewById<View>(R.id.filterClear).setOnClickListener {
            // Clear only unchecks the chips. origins changes only on apply, so closing the sheet
            // without applying keeps the old filter.
            repeat(chips.childCount) { (chips.getChildAt(it) as Chip).isChecked = false }
        }
        view.findViewById<View>(R.id.filterApply).setOnClickListener {
            // Rebuilt from scratch. With no chip checked the set is empty, which shows every
            // group.
            origins.clear()
            repeat(chips.childCount) {
                val chip = chips.getChildAt(it) as Chip
                if (chip.isChecked) origins += chip.tag as Origin
            }
            dialog.dismiss()
            // Only re-renders, because filtering is done locally on the stored lists and needs no
            // refetch.
            render()
        }
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.show()
    }

    private fun options(item: Item) {
        val info = item.info
        val inst = item.inst
        // False when info is null, so installed rows without server info are treated as not owned.
        val own = info?.role == "owner"
        val actions = mutableListOf<SheetAction>()

        actions += SheetAction(Str.of(R.string.common_visualizar), R.drawable.ic_eye) { view(item) }
        if (inst != null) {
            // Usar só aparece com a cópia local presente.
            if (prefs.canDef(inst.id) != null) actions += SheetAction(Str.of(R.string.can_defs_usar_na_captura), R.drawable.ic_play) {
                // Stores the new active id, updates the header, and refreshes so the in-use badge
                // moves to this row.
                prefs.activeCanDef = inst.id
                renderActive()
                refresh()
                Ui.toast(this, Str.of(R.string.can_defs_em_uso_na_aba_log))
            }
            // Updating takes precedence over downloading. Download passes installedVersion so the
            // same version is restored locally.
            if (inst.updateAvailable) actions += SheetAction(Str.of(R.string.can_defs_atualizar_para_a_versao, inst.latestVersion), R.drawable.ic_add) {
                install(inst.id, inst.title, inst.latestVersion)
            }
            else if (prefs.canDef(inst.id) == null && inst.accessible) actions += SheetAction(Str.of(R.string.can_defs_baixar_neste_aparelho)) {
                install(inst.id, inst.title, inst.installedVersion)
            }
        } else if (info != null) {
            // Not installed yet: install gets null as the version, unlike the update and download
            // paths, which pass a specific version.
            actions += SheetAction(if (own) Str.of(R.string.can_defs_instalar_neste_aparelho_versao, info.latestVersion) else Str.of(R.string.can_defs_instalar_a_versao, info.latestVersion), R.drawable.ic_add) {
                install(info.id, info.title, null)
            }
        }
        // Management actions appear only for the owner's definitions.
        if (info != null && own) {
            actions += SheetAction(Str.of(R.string.can_defs_publicar_nova_versao), R.drawable.ic_upload) {
                startActivity(
                    Intent(this, CanPublishActivity::class.java)
                        .putExtra("def_id", info.id)
                        .putExtra("title", info.title),
                )
            }
            if (info.visibility == "private") {
                actions += SheetAction(Str.of(R.string.common_gerar_codigo_de_convite), R.drawable.ic_share) { invite(info) }
                actions += SheetAction(Str.of(R.string.can_defs_quem_tem_acesso), R.drawable.ic_share) { access(info) }
                actions += SheetAction(Str.of(R.string.can_defs_tornar_publica)) {
                    change(info, Str.of(R.string.can_defs_tornar_publica_2), Str.of(R.string.can_defs_qualquer_pessoa_podera_ver_e, info.title)) {
                        api.setSignalDefVisibility(info.id, "public")
                    }
                }
            } else actions += SheetAction(Str.of(R.string.can_defs_tornar_privada)) {
                change(info, Str.of(R.string.can_defs_tornar_privada_2), Str.of(R.string.can_defs_sai_da_listagem_quem_ja, info.title)) {
                    api.setSignalDefVisibility(info.id, "private")
                }
            }
            // Active definitions can be unpublished and unpublished ones republished. Other
            // statuses such as hidden get neither action.
            if (info.status == "active") actions += SheetAction(Str.of(R.string.common_despublicar), R.drawable.ic_eye_off) {
                change(info, Str.of(R.string.common_despublicar_2), Str.of(R.string.can_defs_ninguem_novo_consegue_baixar_quem)) {
                    api.setSignalDefPublished(info.id, false)
                }
            }
            else if (info.status == "unpublished") actions += SheetAction(Str.of(R.string.can_defs_publicar_de_novo), R.drawable.ic_upload) {
                change(info, Str.of(R.string.can_defs_publicar_de_novo_2), Str.of(R.string.can_defs_volta_a_ficar_disponivel, info.title)) {
                    api.setSignalDefPublished(info.id, true)
                }
            }
        }
        // Removal is offered for any installed item, owned or not.
        if (inst != null) actions += SheetAction(Str.of(R.string.common_remover_do_aparelho), R.drawable.ic_delete) { uninstall(inst) }
        // Reporting is hidden for the owner. When info is null, the condition guarantees an
        // accessible inst, so inst!! holds. report() reads only the id and title of what it gets.
        if (!own && (info != null || inst?.accessible == true)) actions += SheetAction(Str.of(R.string.common_denunciar), R.drawable.ic_warning) {
            report(info ?: SignalDefInfo(item.id, item.title, null, null, "", 0, inst!!.latestVersion, 0, "public", null))
        }
        // Deletion is owner-only and goes through the same confirm-then-reload path as the
        // visibility and publish actions.
        if (info != null && own) actions += SheetAction(Str.of(R.string.common_excluir), R.drawable.ic_delete) {
            change(info, Str.of(R.string.can_defs_excluir_definicao), Str.of(R.string.can_defs_some_para_todos_inclusive_quem, info.title)) {
                api.deleteSignalDef(info.id)
            }
        }
        ActionSheet.show(this, item.title, actions)
    }

    /** Mostra os detalhes da definição e os sinais da cópia instalada neste aparelho. */
    private fun view(item: Item) {
        val dialog = Drawer(this)
        val view = layoutInflater.inflate(R.layout.sheet_def_view, null)
        dialog.setContentView(view)
        // Opening expanded and skipping the collapsed state makes the sheet start fully open and
        // dismiss in one step instead of stopping half-way.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        val info = item.info
        val inst = item.inst
        view.findViewById<TextView>(R.id.dvTitle).text = item.title
        // Vehicle and owner joined by " · ". An empty owner name is shown as "you", and with
        // neither present the fallback text shows.
        view.findViewById<TextView>(R.id.dvMeta).text = listOfNotNull(
            listOfNotNull(info?.make, info?.model).joinToString(" ").takeIf { it.isNotEmpty() },
            info?.let { Str.of(R.string.can_defs_por_2, it.ownerName.ifEmpty { Str.of(R.string.can_defs_voce) }) },
        ).joinToString(" · ").ifEmpty { Str.of(R.string.can_defs_sem_veiculo_informado) }
        // One line per known fact. The latest version comes from info, or else from inst. The
        // status line appears only when the status is not "active".
        view.findViewById<TextView>(R.id.dvDetails).text = listOfNotNull(
            info?.let { Str.of(R.string.can_defs_versao_mais_recente, it.latestVersion) } ?: inst?.let { Str.of(R.string.can_defs_versao_mais_recente, it.latestVersion) },
            inst?.let {
                if (prefs.canDef(it.id) == null) Str.of(R.string.can_defs_instalada_versao_nao_esta_neste, it.installedVersion) else Str.of(R.string.can_defs_instalada_versao, it.installedVersion)
            },
            info?.let { Str.plural(R.plurals.count_signals, it.signalCount, it.signalCount) + " · " + Str.plural(R.plurals.count_installs, it.installs, it.installs) },
            info?.let { Str.of(R.string.can_defs_visibilidade, if (it.visibility == "private") Str.of(R.string.can_defs_privada) else Str.of(R.string.can_defs_publica)) },
            (info?.status ?: inst?.status)?.takeIf { it != "active" }?.let { Str.of(R.string.can_defs_situacao, statusText(it)) },
        ).joinToString("\n").ifEmpty { Str.of(R.string.can_defs_sem_detalhes) }
        // Signals are read only from the local copy. A missing copy or a parse failure caught by
        // runCatching falls back to the install prompt. For example, canId 291 with unit "km/h"
        // renders as "label (km/h) · ID 0x123".
        view.findViewById<TextView>(R.id.dvSignals).text = prefs.canDef(item.id)
            ?.let { runCatching { CanSignals.parse(it) }.getOrNull() }
            ?.signals
            ?.joinToString("\n") { "${it.label}${it.unit?.takeIf(String::isNotEmpty)?.let { unit -> " ($unit)" }.orEmpty()} · ID 0x${it.canId.toString(16).uppercase()}" }
            ?: Str.of(R.string.can_defs_instale_a_definicao_neste_aparelho)
        view.findViewById<View>(R.id.dvClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * An IllegalArgumentException is reported as a definition outside the expected format; other
     * errors go through Ui.friendly.
     */
    private fun install(id: String, title: String, version: Int?) {
        async(
            work = { api.installSignalDef(id, title, version) },
            onError = {
                Ui.toast(this, if (it is IllegalArgumentException) Str.of(R.string.can_defs_esta_definicao_foge_do_formato) else Ui.friendly(it))
            },
            onOk = { installedVersion ->
                Ui.toast(this, Str.of(R.string.can_defs_versao_instalada_toque_nela_em, installedVersion))
                refresh()
            },
        )
    }

    /**
     * Removal needs confirmation first. On success only refresh runs, since the market list is not
     * affected.
     */
    private fun uninstall(item: InstalledSignalDef) {
        ConfirmSheet.show(
            this,
            Str.of(R.string.common_remover_do_aparelho_2),
            Str.of(R.string.can_defs_deixa_de_ser_lida_na, item.title),
            Str.of(R.string.common_remover),
            danger = true,
        ) {
            async(
                work = { api.uninstallSignalDef(item.id) },
                onOk = { refresh() },
            )
        }
    }

    private fun report(item: SignalDefInfo) {
        InputSheet.show(this, InputKind.CAN_REPORT, item.id, item.title)
    }

    /**
     * Shared confirm-then-run wrapper for the owner's server changes. Success reloads own and
     * market lists, because visibility and status changes affect both.
     */
    private fun change(item: SignalDefInfo, title: String, message: String, work: () -> Unit) {
        ConfirmSheet.show(this, title, message, Str.of(R.string.common_confirmar)) {
            async(
                work = work,
                onOk = {
                    refresh()
                    loadMarket()
                },
            )
        }
    }

    private fun invite(item: SignalDefInfo) {
        // The code is shown in a dialog offering share, copy, or close.
        async({ api.signalDefInvite(item.id) }) { code ->
            AlertDialog.Builder(this)
                .setTitle(Str.of(R.string.common_codigo_de_convite))
                .setMessage(Str.of(R.string.can_defs_vale_por_7_dias_e, code, item.title))
                .setPositiveButton(Str.of(R.string.common_compartilhar)) { _, _ ->
                    startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, Str.of(R.string.can_defs_codigo_para_a_definicao_no, item.title, code)),
                            null,
                        ),
                    )
                }
                .setNeutralButton(Str.of(R.string.common_copiar)) { _, _ ->
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // The clip label is fixed; only the code itself is placed on the clipboard.
                    clipboard.setPrimaryClip(ClipData.newPlainText("convite", code))
                    Ui.toast(this, Str.of(R.string.common_codigo_copiado))
                }
                .setNegativeButton(Str.of(R.string.common_fechar), null)
                .show()
        }
    }

    /** Quem tem acesso a uma definição privada, com revogação por item. */
    private fun access(item: SignalDefInfo) {
        // Each entry is destructured into user id and name. An empty list ends with a toast and no
        // sheet.
        async({ api.signalDefAccess(item.id) }) { people ->
            if (people.isEmpty()) {
                Ui.toast(this, Str.of(R.string.can_defs_ninguem_recebeu_acesso_ainda_gere))
                return@async
            }
            ActionSheet.show(
                this,
                Str.of(R.string.can_defs_quem_tem_acesso_toque_para),
                people.map { (userId, name) ->
                    SheetAction(Str.of(R.string.can_defs_remover, name), R.drawable.ic_delete) {
                        ConfirmSheet.show(this, Str.of(R.string.can_defs_tirar_o_acesso_de, name), Str.of(R.string.can_defs_a_pessoa_deixa_de_ver, item.title), Str.of(R.string.can_defs_tirar_acesso), danger = true) {
                            // Each revocation asks for confirmation first. After success only a
                            // toast is shown; the access list is not reopened.
                            async({ api.revokeSignalDefAccess(item.id, userId) }) {
                                Ui.toast(this, Str.of(R.string.can_defs_acesso_removido))
                            }
                        }
                    }
                },
            )
        }
    }

    /** Entrar por código de convite (InputSheet). */
    private fun askInviteCode() {
        // After a code is accepted, both reloads run so the newly shared definition can appear
        // under INVITED.
        InputSheet.show(this, InputKind.CAN_INVITE, onDone = {
            refresh()
            loadMarket()
        })
    }

    /**
     * At least one of inst and info must be non-null. id and title prefer the installed copy and
     * fall back to info, and would throw at info!! if both were null.
     */
    private class Item(val inst: InstalledSignalDef?, val info: SignalDefInfo?, val from: Origin) {
        val id get() = inst?.id ?: info!!.id
        val title get() = inst?.title ?: info!!.title
    }

    /**
     * Declaration order is the order of the filter chips, since openFilters iterates
     * Origin.entries.
     */
    private enum class Origin(private val labelRes: Int) {
        INSTALLED(R.string.common_instaladas),
        MINE(R.string.common_minhas),
        INVITED(R.string.common_convites),
        MARKET(R.string.can_defs_marketplace);

        /**
         * Resolved on every access rather than stored, so the text is read through Str each time
         * it is shown.
         */
        val label: String get() = Str.of(labelRes)
    }
}
