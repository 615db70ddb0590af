/*
 * Shows the vehicles as a list of cards, with live status worked out per vehicle from its trips
 * and from this device's stream state, sorted by a choice made with chips. load() fetches the
 * vehicles, then fetches trips for each one separately, and gathers a Row for each in a map. Once
 * every vehicle has answered, it stores the rows in the API's order and calls render(). render()
 * sorts those cached rows with the chosen criterion first and the rest as tie-breakers, then lays
 * out cards one per line, or two per line in landscape. Tapping a card opens an action sheet whose
 * choices start other screens, open a live trip or leave a shared vehicle and reload.
 */
package br.lorbevex.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.color.MaterialColors
import java.text.Collator

// Lista de veículos visíveis, como aba.
// Cada card abre um menu de ações: ao vivo, viagens, editar,
// compartilhar ou sair do compartilhamento.
class VehiclesFragment : Fragment(R.layout.fragment_vehicles) {

    /**
     * All these lateinit fields are assigned in onViewCreated, so load(), render() and the
     * callbacks depend on that having run first.
     */
    private lateinit var api: Api
    private lateinit var prefs: Prefs
    /**
     * Container for the vehicle cards, the landscape pair rows and the loading skeletons, which
     * render() and the failure path clear.
     */
    private lateinit var list: LinearLayout
    private lateinit var empty: View
    /**
     * Shows the friendly error text from any failed call and is cleared when the vehicle list
     * loads.
     */
    private lateinit var message: TextView
    private lateinit var sortGroup: ChipGroup

    /**
     * Declaration order matters: after the chosen criterion, render() breaks ties using the other
     * constants in this order.
     */
    private enum class Sort(private val labelRes: Int) {
        LIVE(R.string.vehicles_ao_vivo_primeiro), NAME(R.string.common_apelido),
        MAKE(R.string.common_marca), MODEL(R.string.common_modelo), TRIPS(R.string.vehicles_mais_viagens);

        /**
         * Resolved through Str.of on every read rather than stored.
         */
        val label: String get() = Str.of(labelRes)
    }
    /**
     * Defaults to LIVE and is replaced in onViewCreated by the value saved before recreation.
     */
    private var sort = Sort.LIVE

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved by constant name; on restore, a name that matches no constant keeps the current
        // value.
        outState.putString("sort", sort.name)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        prefs = Prefs(requireContext()); api = Api(prefs)
        list = view.findViewById(R.id.vehicleList)
        empty = view.findViewById(R.id.emptyCard)
        message = view.findViewById(R.id.logMessage)
        sortGroup = view.findViewById(R.id.sortGroup)

        // Preferência de ordenação: chips de escolha única.
        savedInstanceState?.getString("sort")?.let { s ->
            sort = Sort.values().find { it.name == s } ?: sort
        }
        // One chip per Sort constant, in declaration order. The tag holds the constant so render()
        // can match chips to the current sort.
        Sort.values().forEach { s ->
            sortGroup.addView(Chip(requireContext(), null, com.google.android.material.R.attr.chipStyle).apply {
                id = View.generateViewId(); tag = s
                text = s.label; isCheckable = true; isChecked = s == sort
                setChipCornerRadiusResource(R.dimen.radius_sm)
                // 40dp turned into pixels using the screen density.
                chipMinHeight = 40f * resources.displayMetrics.density
                // Only changes the criterion and re-sorts the cached rows; there is no new network
                // call.
                setOnClickListener { sort = s; render() }
            })
        }

        view.findViewById<View>(R.id.btnNewVehicle).setOnClickListener {
            startActivity(Intent(requireContext(), VehicleFormActivity::class.java))
        }
    }

    /**
     * Reloads on every resume, so changes made in the form, share or trips screens show up when
     * the user returns.
     */
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        // Esqueletos só enquanto não há dados; re-leituras redesenham ao chegar.
        if (rows.isEmpty()) Skeleton.fill(list, 3, 88)
        // The failure handler also clears the list, because otherwise the skeletons placed just
        // above would stay.
        async({ api.vehicles() }, {
            // Falha: retira os esqueletos (senão ficam parados) e mostra o erro.
            list.removeAllViews(); message.text = Ui.friendly(it)
        }) { vehicles ->
            message.text = ""
            // The empty card is visible only when the API returns zero vehicles.
            empty.visibility = if (vehicles.isEmpty()) View.VISIBLE else View.GONE

            // Rows are keyed by vehicle id. A failed trips call gives null and counts as zero
            // trips, so a vehicle still reports even when its trips do not load.
            val collected = HashMap<String, Row>()
            // With no vehicles the loop below never runs, so render() is called here to clear the
            // old rows.
            if (vehicles.isEmpty()) { rows = emptyList(); render() }
            vehicles.forEach { v ->
                async({ try { api.trips(v.id) } catch (_: Throwable) { null } }) { trips ->
                    // Ao vivo: este aparelho está transmitindo este veículo, ou
                    // há viagem aberta com amostra nos últimos LIVE_MS. O "há"
                    // parte do início da viagem aberta; sem ela, de agora.
                    val now = System.currentTimeMillis()
                    // Example: an open trip with its last sample 8 s ago is live, but 12 s ago is
                    // not, since LIVE_MS is 10 000. A trip with no sample yet is measured from its
                    // start.
                    val active = (StreamState.running && prefs.vehicleId == v.id)
                        || (trips != null && trips.any { t ->
                            t.endedAt == null && now - (t.lastSampleAt ?: t.startedAt) <= LIVE_MS
                        })
                    // When the vehicle is live only because this device is streaming it and there
                    // is no open trip, the live time starts now.
                    val since = if (active) trips?.firstOrNull { it.endedAt == null }?.startedAt
                        ?: now else null
                    collected[v.id] = Row(v, trips?.size ?: 0, since)
                    // The completion check runs in each callback, so whichever trips reply comes
                    // last triggers one single render.
                    if (collected.size == vehicles.size) {
                        rows = vehicles.map { collected.getValue(it.id) }
                        render()
                    }
                }
            }
        }
    }

    /**
     * liveSince is null exactly when the vehicle was not live at load time.
     */
    private class Row(val v: Vehicle, val trips: Int, val liveSince: Long?)
    // Última leitura; render() reordena sem nova chamada à rede.
    private var rows: List<Row> = emptyList()

    private fun render() {
        /**
         * Async callbacks can arrive before the view exists or after it is gone, and the lookups
         * below need it.
         */
        if (view == null) return  // ainda não montado ou destruído
        /**
         * Sets the checked state from sort, which keeps one chip selected even after a restore or
         * a click.
         */
        for (i in 0 until sortGroup.childCount) {
            (sortGroup.getChildAt(i) as Chip).isChecked =
                sortGroup.getChildAt(i).tag == sort
        }
        /**
         * Collator gives locale-aware ordering of names, makes and models, not raw character
         * order.
         */
        val cmp = Collator.getInstance(Str.locale)
        val comparators = mapOf<Sort, Comparator<Row>>(
            Sort.LIVE to compareBy<Row> { if (it.liveSince != null) 0 else 1 }
                .thenBy { it.liveSince ?: 0L },  // transmissão mais antiga primeiro no grupo
            Sort.NAME to Comparator { a, b -> cmp.compare(a.v.name, b.v.name) },
            Sort.MAKE to Comparator { a, b -> cmp.compare(a.v.make.orEmpty(), b.v.make.orEmpty()) },
            Sort.MODEL to Comparator { a, b -> cmp.compare(a.v.model.orEmpty(), b.v.model.orEmpty()) },
            Sort.TRIPS to Comparator { a, b -> b.trips.compareTo(a.trips) }
        )
        /**
         * Example: with MAKE chosen the chain is MAKE, LIVE, NAME, MODEL, TRIPS, and the first
         * non-zero result decides. If all are zero, the stable sort keeps the API order.
         */
        val chain = listOf(sort) + Sort.values().filter { it != sort }
        val sorted = rows.sortedWith { a, b ->
            chain.map { comparators.getValue(it).compare(a, b) }.firstOrNull { it != 0 } ?: 0
        }
        list.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // Paisagem: dois cards por linha; a ordem segue lida linha a linha,
        // de cima para baixo.
        if (resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE) {
            // Example: five rows give three lines, and the last line holds one card and a blank
            // view.
            sorted.chunked(2).forEach { pair ->
                val row = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                (0..1).forEach { i ->
                    val r = pair.getOrNull(i)
                    val cell = if (r != null)
                        inflater.inflate(R.layout.item_vehicle, row, false).also { bindRow(it, r) }
                    else View(requireContext())  // coluna vazia mantém a largura
                    // Zero width with weight 1 splits the line equally between the two cells.
                    row.addView(cell, LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        // The 12dp gap is added only after the first column.
                        if (i == 0) marginEnd = (12 * resources.displayMetrics.density).toInt()
                    })
                }
                list.addView(row, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (12 * resources.displayMetrics.density).toInt() })
            }
            // Returns so the single-column layout below does not add the cards a second time.
            return
        }
        sorted.forEach { r ->
            val row = inflater.inflate(R.layout.item_vehicle, list, false)
            bindRow(row, r)
            list.addView(row)
        }
    }

    // Preenche um card: o card inteiro abre o menu de ações do veículo.
    private fun bindRow(row: View, r: Row) {
        val ctx = requireContext()
        val v = r.v
        row.findViewById<TextView>(R.id.rowTitle).text = v.name
        // Make and model are joined with a space and dropped when both are null, then the
        // pluralized trip count is added after a middle dot.
        row.findViewById<TextView>(R.id.rowSub).text =
            listOfNotNull(v.make, v.model).joinToString(" ")
                .ifEmpty { null }.let { mm ->
                    listOfNotNull(mm, Str.plural(R.plurals.count_trips, r.trips, r.trips))
                        .joinToString(" · ")
                }
        val live = r.liveSince != null
        row.findViewById<ImageView>(R.id.rowIcon).apply {
            setBackgroundResource(
                if (live) R.drawable.bg_tile_ok else R.drawable.bg_tile_primary)
            // Ao vivo: tile e ícone em verde; senão, cores primárias do tema.
            imageTintList = ColorStateList.valueOf(
                if (live) ContextCompat.getColor(ctx, R.color.obd_on_ok_container)
                else MaterialColors.getColor(
                    this, com.google.android.material.R.attr.colorOnPrimaryContainer)
            )
        }

        row.findViewById<Chip>(R.id.tripState).apply {
            visibility = if (live) View.VISIBLE else View.GONE
            // Elapsed seconds are taken at bind time. Example: live since 90 s ago passes 90 to
            // Ui.duration, and the label changes only on the next render.
            r.liveSince?.let { since ->
                // Etiqueta com há quanto tempo o veículo está ao vivo.
                StreamUi.set(this, ctx,
                    Str.of(R.string.vehicles_ao_vivo_ha, Ui.duration(
                        (System.currentTimeMillis() - since) / 1000)),
                    R.drawable.ic_check_circle,
                    R.color.obd_ok_container, R.color.obd_on_ok_container)
            }
        }

        row.setOnClickListener { showActions(r) }
    }

    // Ações do veículo num bottom sheet.
    private fun showActions(r: Row) {
        val ctx = requireContext()
        val v = r.v
        // The sheet is expanded with collapsing skipped, so it opens at full height.
        val sheet = Drawer(ctx)
        val layout = layoutInflater.inflate(R.layout.dialog_vehicle_actions, null)
        sheet.setContentView(layout)
        sheet.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        sheet.behavior.skipCollapsed = true
        layout.findViewById<TextView>(R.id.actTitle).text = v.name
        // The live action appears only if the row was live at the last load; openLive checks again
        // with the server.
        layout.findViewById<View>(R.id.actLive).visibility =
            if (r.liveSince != null) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.actEdit).visibility = if (v.isOwner) View.VISIBLE else View.GONE

        // Every action dismisses the sheet before it runs.
        fun on(id: Int, action: () -> Unit) =
            layout.findViewById<View>(id).setOnClickListener { sheet.dismiss(); action() }
        on(R.id.actLive) { openLive(v) }
        on(R.id.actTrips) {
            startActivity(Intent(ctx, VehicleTripsActivity::class.java)
                .putExtra("vehicle_id", v.id).putExtra("vehicle_name", v.name))
        }
        on(R.id.actEdit) {
            startActivity(Intent(ctx, VehicleFormActivity::class.java)
                .putExtra("vehicle_id", v.id))
        }
        // Owners get edit and share. Non-owners get leave in their place.
        layout.findViewById<View>(R.id.actShare).visibility = if (v.isOwner) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.actLeave).visibility = if (v.isOwner) View.GONE else View.VISIBLE
        on(R.id.actShare) {
            startActivity(Intent(ctx, ShareVehicleActivity::class.java).putExtra("vehicle_id", v.id))
        }
        on(R.id.actLeave) { confirmLeave(v) }
        // Cancel only closes the sheet.
        layout.findViewById<View>(R.id.actCancel).setOnClickListener { sheet.dismiss() }
        sheet.show()
    }

    // Sair do compartilhamento: após confirmação, resolve o próprio vínculo
    // na lista de membros e o remove.
    private fun confirmLeave(v: Vehicle) {
        val ctx = requireContext()
        ConfirmSheet.show(ctx,
            Str.of(R.string.vehicles_sair_de, v.name),
            Str.of(R.string.vehicles_voce_deixa_de_ver_os),
            Str.of(R.string.common_sair),
            danger = true,
            onOk = {
                async({
                    // first() throws when no member is flagged as you, so the removal call is then
                    // never made.
                    val me = api.members(v.id).first { it.you }
                    api.removeMember(v.id, me.userId)
                }, { message.text = Ui.friendly(it) }) {
                    // Se estava selecionado, limpa para não apontar veículo sem acesso.
                    if (prefs.vehicleId == v.id) prefs.vehicleId = ""
                    Ui.toast(requireContext(), Str.of(R.string.vehicles_voce_saiu_de, v.name))
                    // Reloads so the vehicle that was left disappears from the list.
                    load()
                }
            })
    }

    /**
     * Asks the server for the current live trip instead of relying on the live status cached in
     * the row.
     */
    private fun openLive(v: Vehicle) {
        // Sem transmissão não abre a tela vazia: avisa e fica na lista.
        async({ api.liveTrip(v.id) }, { message.text = Ui.friendly(it) }) { live ->
            if (live == null) {
                Ui.toast(requireContext(), Str.of(R.string.vehicles_este_veiculo_nao_esta_transmitindo))
                return@async
            }
            // The trip id comes from the liveTrip reply, and live=true tells TripViewActivity it
            // is a live view.
            startActivity(Intent(requireContext(), TripViewActivity::class.java)
                .putExtra("trip_id", live.tripId)
                .putExtra("vehicle_id", v.id)
                .putExtra("vehicle_name", v.name)
                .putExtra("vehicle_info", v.describe)
                .putExtra("live", true))
        }
    }

    /**
     * Holds the live time window used by load().
     */
    private companion object {
        /** Tempo máximo desde a última amostra para uma viagem aberta contar como ao vivo. */
        const val LIVE_MS = 10_000L
    }
}
