/*
 * Shows a bottom sheet that lets the user pick a vehicle from flow's list. chooseVehicle inflates
 * the sheet, connects the search box and the cancel button, draws the list once, and then starts
 * one live-status request per vehicle. Each "live" answer adds that vehicle's id to a set shared
 * with render and redraws the list. render rebuilds every row from the query, that set and the
 * current id, and tapping a row closes the sheet and passes the vehicle to flow.choose. The set
 * exists only for one call to chooseVehicle, so each time the sheet opens, live status is fetched
 * again.
 */
package br.lorbevex.app

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputEditText

/**
 * Seletor de veículo:
 * sheet com busca (nome/placa/marca/modelo) renderizado conforme a lista; veículos já AO VIVO (live)
 * ficam bloqueados.
 * Os status ao vivo chegam assíncronos e re-renderizam a lista quando resolvem.
 */
class LogSheets(private val fragment: Fragment, private val prefs: Prefs, private val flow: TxFlow) {

    /**
     * Built once per LogSheets from prefs; only liveStatus is called on it.
     */
    private val api = Api(prefs)
    private val ctx: Context get() = fragment.requireContext()

    /** Sheet de troca/escolha de veículo (com busca + estado ao vivo). */
    fun chooseVehicle() {
        val vehicles = flow.vehicleList()
        // With no vehicles the user gets a toast and no sheet opens.
        if (vehicles.isEmpty()) { Ui.toast(ctx, Str.of(R.string.log_sheets_cadastre_um_veiculo_na_aba)); return }

        val drawer = Drawer(ctx)
        val root = LayoutInflater.from(ctx).inflate(R.layout.sheet_log_vehicle, null)
        drawer.setContentView(root)
        val listView = root.findViewById<LinearLayout>(R.id.lvList)
        val emptyView = root.findViewById<TextView>(R.id.lvEmpty)
        val searchView = root.findViewById<TextInputEditText>(R.id.lvSearch)
        // Null when no vehicle is chosen yet, so no row gets the check icon.
        val current = flow.vehicle()?.id
        val liveIds = HashSet<String>() // IDs desta escolha já conhecidos AO VIVO

        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit rebuilds the whole list from scratch.
            override fun afterTextChanged(s: Editable?) = render(searchView, vehicles, listView, emptyView, liveIds, current, this@LogSheets, drawer)
        })
        root.findViewById<android.view.View>(R.id.lvCancel).setOnClickListener { drawer.dismiss() }

        // Drawn before any status arrives, so every row starts enabled.
        render(searchView, vehicles, listView, emptyView, liveIds, current, this, drawer)
        for (v in vehicles) {
            // The failure callback is empty, so a vehicle whose status fails stays selectable.
            fragment.requireActivity().async({ api.liveStatus(v.id) }, { }, { st ->
                if (st == "live" && liveIds.add(v.id) && drawer.isShowing) render(searchView, vehicles, listView, emptyView, liveIds, current, this, drawer)
            })
        }
        // Set before show so the sheet opens fully expanded.
        drawer.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        drawer.show()
    }

    private fun render(search: TextInputEditText, vehicles: List<Vehicle>, listView: LinearLayout, emptyView: TextView, liveIds: HashSet<String>, current: String?, sheets: LogSheets, sheet: Drawer) {
        // Trimmed, so a query of only spaces shows every vehicle.
        val q = search.text.toString().trim()
        val filtered = vehicles.filter {
            // Match is case-insensitive and null fields are skipped: the query "civ" matches model
            // "Civic".
            q.isEmpty() || listOfNotNull(it.name, it.plate, it.make, it.model).any { s -> s.contains(q, true) }
        }
        listView.removeAllViews()
        emptyView.visibility = if (filtered.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        for (item in filtered) {
            // The current vehicle is never blocked, even when it is live.
            val isLive = liveIds.contains(item.id) && item.id != current // já transmitindo → bloqueado
            val row = LayoutInflater.from(sheets.ctx).inflate(R.layout.item_def_row, listView, false)
            row.findViewById<ImageView>(R.id.rowIcon).setImageResource(when {
                item.id == current -> R.drawable.ic_check_circle
                isLive -> R.drawable.ic_warning
                else -> R.drawable.ic_car
            })
            row.findViewById<TextView>(R.id.rowTitle).text = item.name
            row.findViewById<TextView>(R.id.rowSub).text = when {
                isLive -> Str.of(R.string.log_sheets_ao_vivo_ja_transmitindo)
                item.id == current -> listOfNotNull(Str.of(R.string.common_em_uso), item.plate, item.year?.toString()).joinToString(" · ")
                else -> listOfNotNull(item.plate, item.year?.toString()).joinToString(" · ").ifEmpty { Str.of(R.string.log_sheets_sem_placa) }
            }
            row.alpha = if (isLive) 0.5f else 1f
            row.isEnabled = !isLive
            // Blocked rows get no click listener, on top of being disabled and faded.
            if (!isLive) {
                row.setOnClickListener { sheet.dismiss(); sheets.flow.choose(item) }
            }
            listView.addView(row)
        }
    }
}
