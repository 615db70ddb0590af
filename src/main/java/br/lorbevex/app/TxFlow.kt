/*
 * Drives a three-step transmitter setup screen: pick a vehicle, pick the data sources (phone GPS,
 * a trace device over BLE or Wi-Fi, an adapter), then pick what to show. Every user change reaches
 * render(), which reads the widgets through preset(), redraws the state lines, visibility and step
 * summaries, and ends by calling onChange. The shared applying flag is raised while load() or
 * show() write widgets from code, so the listeners then skip rendering and preference writes.
 * vehicle() only returns something once load()'s async callback has filled the list; applyPreset()
 * then loads that vehicle's stored choices, and save() writes them back and sets configured.
 */
package br.lorbevex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.location.LocationManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText

/**
 * Editor TX em 3 etapas: veiculo → fonte dos dados → o que mostrar.
 * So as etapas abertas mostram o corpo; fechadas ficam na linha
 * resumida com [Alterar].
 */
class TxFlow(
    private val root: View,
    private val activity: Activity,
    private val prefs: Prefs,
    private val fixedVehicleId: String? = null,
) {
    /**
     * Used only by load() to fetch the vehicle list.
     */
    private val api = Api(prefs)
    /**
     * Owns the adapter source and device choice: preset() reads it through choice(), show() pushes
     * into it through select(), and save() persists it only while the adapter switch is on.
     */
    val picker = AdapterPicker(root, activity, prefs)

    private val vehicleSpinner: Spinner = root.findViewById(R.id.txVehicle)
    private val vehicleEmpty: View = root.findViewById(R.id.txVehicleEmpty)
    private val gps: MaterialSwitch = root.findViewById(R.id.txGps)
    private val position: MaterialButtonToggleGroup = root.findViewById(R.id.txPosition)
    private val traceTransport: MaterialButtonToggleGroup = root.findViewById(R.id.txTraceTransport)
    private val traceHost: TextInputEditText = root.findViewById(R.id.txTraceHost)
    private val adapter: MaterialSwitch = root.findViewById(R.id.txAdapter)
    private val output: MaterialButtonToggleGroup = root.findViewById(R.id.txOutput)

    /**
     * Filled only by load(); its indexes match the spinner adapter's positions, which is how
     * vehicle() turns the selected position into a Vehicle.
     */
    private var vehicles: List<Vehicle> = emptyList()
    /**
     * True while widgets are set from code; each listener below checks it so a bulk update does
     * not re-render or overwrite prefs halfway.
     */
    private var applying = false
    /**
     * Steps keep the numbers 1..3 even when the vehicle is fixed and step 1 is hidden, so the
     * renumbered markers do not change these keys.
     */
    private val open = HashSet<Int>() // 1..3 - etapas abertas

    /**
     * True when the current vehicle has a stored preset (set in applyPreset) or after save(); when
     * false, load() and a vehicle change open step 2 automatically.
     */
    var configured = false
        private set
    var onChange: () -> Unit = {}

    init {
        listOf(1 to R.id.txStep1Change, 2 to R.id.txStep2Change, 3 to R.id.txStep3Change)
            .forEach { (step, change) ->
                root.findViewById<View>(change).setOnClickListener {
                    // Change only toggles its own step, so several steps can be open at the same
                    // time.
                    if (step in open) open.remove(step) else open.add(step)
                    render()
                }
            }
        // Done closes its step and opens the next one; step 3's Done closes without opening
        // anything.
        root.findViewById<View>(R.id.txStep1Done).setOnClickListener { open.remove(1); open.add(2); render() }
        root.findViewById<View>(R.id.txStep2Done).setOnClickListener { open.remove(2); open.add(3); render() }
        root.findViewById<View>(R.id.txStep3Done).setOnClickListener { open.remove(3); render() }

        gps.setOnCheckedChangeListener { _, _ -> if (!applying) render() }
        adapter.setOnCheckedChangeListener { _, _ -> if (!applying) render() }
        // Toggle groups report both unchecking and checking, so only the checked event renders and
        // a switch between buttons draws once.
        output.addOnButtonCheckedListener { _, _, checked -> if (checked && !applying) render() }
        position.addOnButtonCheckedListener { _, _, checked ->
            if (checked && !applying) render()
        }
        traceTransport.addOnButtonCheckedListener { _, _, checked ->
            if (checked && !applying) render()
        }
        traceHost.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Stored on every keystroke, because traceReady and traceState read
                // prefs.traceHost rather than this field.
                if (!applying) { prefs.traceHost = s.toString(); render() }
            }
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
        // Opens the device screen; nothing here re-renders on return, refresh() is the public way
        // to redraw.
        root.findViewById<View>(R.id.txTraceDevices).setOnClickListener {
            activity.startActivity(Intent(activity, DevicesActivity::class.java))
        }
        // Grupos de tipo e ligacao: qualquer troca redesenha; troca de
        // veiculo re-aplica o que aquele veiculo tem salvo.
        listOf(R.id.typeGroup, R.id.linkGroup).forEach { id ->
            root.findViewById<MaterialButtonToggleGroup>(id)
                .addOnButtonCheckedListener { _, _, checked ->
                    if (checked && !applying) render()
                }
        }
        vehicleSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Ignored while load() rebuilds the spinner, so that rebuild does not rewrite
                // prefs or reset the open steps.
                if (applying) return
                vehicles.getOrNull(pos)?.let {
                    // With a fixed vehicle the remembered global vehicle id is left untouched.
                    if (fixedVehicleId == null) prefs.vehicleId = it.id
                }
                applyPreset()
                // Muda de veiculo: fecha tudo e mostra so o caminho a
                // seguir a partir do comeco da configuracao.
                open.clear()
                // Relies on applyPreset() above having just recomputed configured for the new
                // vehicle.
                if (!configured) open.add(2)
                render()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Veiculo fixo: uma etapa a menos, marcadores renumerados.
        if (fixedVehicleId != null) {
            // Without step 1 the two remaining markers read 1 and 2, and step 3 is now the last
            // visible step.
            root.findViewById<View>(R.id.txStep1Card).visibility = View.GONE
            text(R.id.txStep2Marker).text = "1"
            text(R.id.txStep3Marker).text = "2"
            // Última das visíveis: esconde a linha de ligação dela.
            root.findViewById<View>(R.id.txStep3Line).visibility = View.INVISIBLE
        }
    }

    fun vehicleList(): List<Vehicle> = vehicles
    /**
     * Only stores the id and reloads; load() then selects the vehicle by looking up
     * prefs.vehicleId in the fresh list.
     */
    fun choose(v: Vehicle) { prefs.vehicleId = v.id; load() }

    /**
     * Null before load() finishes, with an empty list, or when nothing is selected and the spinner
     * reports -1, which getOrNull treats as out of range.
     */
    fun vehicle(): Vehicle? = vehicles.getOrNull(vehicleSpinner.selectedItemPosition)

    /** Monta o preset a partir das escolhas atuais da tela. */
    fun preset(): TxPreset {
        // Any unexpected checked id, including -1 for none, falls back to DATA for output, PHONE
        // for position and BLE for transport.
        val choice = picker.choice()
        return TxPreset(
            gps = gps.isChecked,
            adapter = adapter.isChecked,
            source = choice.source,
            mac = choice.mac,
            host = choice.host,
            output = when (output.checkedButtonId) {
                R.id.txOutDash -> TxOutput.DASHBOARD
                R.id.txOutVideo -> TxOutput.VIDEO
                else -> TxOutput.DATA
            },
            position = if (position.checkedButtonId == R.id.txPosTrace) PositionSource.TRACE
                else PositionSource.PHONE,
            traceTransport = if (traceTransport.checkedButtonId == R.id.txTraceWifi)
                TraceTransport.WIFI else TraceTransport.BLE,
        )
    }

    /**
     * Returns the first problem in order: no vehicle, then the picker's problem only if the
     * adapter is on, then the preset's own check given whether the trace is ready; null means
     * nothing blocks.
     */
    fun problem(): String? {
        if (vehicle() == null) return Str.of(R.string.tx_flow_escolha_o_veiculo)
        val p = preset()
        if (p.adapter) picker.problem()?.let { return it }
        return p.problem(traceReady(p))
    }

    /** Lembra a escolha no veiculo atual. */
    fun save() {
        // Without a vehicle nothing is saved and configured keeps its value.
        val v = vehicle() ?: return
        prefs.setPreset(v.id, preset())
        if (adapter.isChecked) picker.save()
        configured = true
        // Re-renders so the step summaries and onChange reflect the new configured state.
        render()
    }

    /** Recarrega a lista de veículos; abre a etapa 1 sem veículo ou a
     *  etapa 2 quando o veículo ainda não foi configurado. */
    fun load() {
        // Errors only show a friendly toast; vehicles and the open steps stay as they were.
        async(activity, { api.vehicles() }, {
            Ui.toast(activity, Ui.friendly(it))
        }, { list ->
            vehicles = list
            // Set before replacing the spinner adapter and selection so onItemSelected returns
            // early during the rebuild.
            applying = true
            vehicleEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            vehicleSpinner.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            vehicleSpinner.adapter = ArrayAdapter(activity,
                android.R.layout.simple_spinner_dropdown_item, list)
            // A fixed vehicle id wins over the remembered one; if neither is in the list,
            // setSelection is skipped and the selection stays wherever the new adapter leaves it.
            val pref = fixedVehicleId ?: prefs.vehicleId
            list.indexOfFirst { it.id == pref }.takeIf { it >= 0 }
                ?.let { vehicleSpinner.setSelection(it, false) }
            applying = false
            // Called after applying is cleared; show() raises and clears the flag on its own.
            applyPreset()
            open.clear()
            // No vehicle opens step 1, an unconfigured vehicle opens step 2, and a configured one
            // starts with all steps closed.
            when {
                vehicle() == null -> open.add(1)
                !configured -> open.add(2)
            }
            render()
        })
    }

    /** Re-lista dispositivos e redesenha. */
    fun refresh() { picker.loadDevices(); render() }

    private fun applyPreset() {
        val v = vehicle()
        // Only the existence of a stored preset counts as configured, regardless of what
        // TxStarter.presetFor returns.
        configured = v != null && prefs.preset(v.id) != null
        // Without a vehicle, or when presetFor gives null, a preset is built from the global
        // source, adapter MAC and ECU host, a blank host becoming null.
        val p = v?.let { TxStarter.presetFor(prefs, it.id) }
            ?: TxPreset(source = prefs.source,
                mac = prefs.adapterMac, host = prefs.ecuHost.ifBlank { null })
        show(p)
    }

    /**
     * Only writes widgets and does not render; callers render afterwards.
     */
    private fun show(p: TxPreset) {
        applying = true
        gps.isChecked = p.gps
        position.check(if (p.position == PositionSource.TRACE) R.id.txPosTrace
            else R.id.txPosPhone)
        traceTransport.check(if (p.traceTransport == TraceTransport.WIFI) R.id.txTraceWifi
            else R.id.txTraceBle)
        // Only replaced when different, so the text and cursor are left alone while the user is
        // typing.
        if (traceHost.text.toString() != prefs.traceHost) traceHost.setText(prefs.traceHost)
        adapter.isChecked = p.adapter
        picker.select(p.source, p.mac, p.host)
        output.check(when (p.output) {
            TxOutput.DASHBOARD -> R.id.txOutDash
            TxOutput.VIDEO -> R.id.txOutVideo
            TxOutput.DATA -> R.id.txOutData
        })
        applying = false
    }

    /** Aplica um preset pronto e salva. */
    fun apply(p: TxPreset, traceHost: String? = null) {
        // Stored before show() so show() copies the new host into the text field.
        traceHost?.let { prefs.traceHost = it }
        show(p)
        render()
        // save() persists the preset of the vehicle selected now and renders once more.
        save()
    }

    private fun text(id: Int) = root.findViewById<TextView>(id)

    private fun setState(v: TextView, icon: Int, label: String) {
        v.text = label
        // The icon goes at the start side with its intrinsic size; no other drawables are set.
        v.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
    }

    /** Estado do GPS, não só do interruptor: ligado mas negado é
     *  problema com ação (dar a permissão), não um "OK". */
    private fun gpsAvailable(): Pair<Boolean, String> {
        // Checks run in order (switch off, permission missing, GPS provider disabled) and the
        // first one that fails gives a false flag with its message.
        if (!gps.isChecked) return false to Str.of(R.string.tx_flow_nao_sera_usado)
        if (!Permissions.has(activity, Manifest.permission.ACCESS_FINE_LOCATION))
            return false to Str.of(R.string.tx_flow_permita_a_localizacao_para_usar)
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return false to Str.of(R.string.tx_flow_ligue_o_gps_do_aparelho)
        // When the position comes from the trace, the message says the phone's GPS is only
        // available, not in use.
        return true to if (position.checkedButtonId == R.id.txPosTrace)
            Str.of(R.string.tx_flow_gps_do_celular_disponivel_como)
        else Str.of(R.string.tx_flow_disponivel)
    }

    /** Trace informado: em BLE um endereço escolhido, em Wi-Fi um
     *  host:porta válido. */
    private fun traceReady(p: TxPreset): Boolean =
        if (p.traceTransport == TraceTransport.BLE) prefs.traceAddress != null
        else EcuSource.parseHostPort(prefs.traceHost.let {
            // aceita o digitado sem porta: assume 5555
            if (':' in it) it else "$it:${TraceGatt.WIFI_PORT}"
        }) != null

    /**
     * Wi-Fi checks come first, so the BLE branches are reached only for BLE; a ready Wi-Fi trace
     * shows the typed host, a ready BLE one shows prefs.traceSerial.
     */
    private fun traceState(p: TxPreset): Pair<Int, String> = when {
        p.traceTransport == TraceTransport.WIFI && traceReady(p) ->
            R.drawable.ic_check_circle to
                Str.of(R.string.tx_flow_trace_pelo_wi_fi_em, prefs.traceHost)
        p.traceTransport == TraceTransport.WIFI ->
            R.drawable.ic_warning to
                Str.of(R.string.tx_flow_informe_o_endereco_do_trace)
        traceReady(p) ->
            R.drawable.ic_check_circle to
                Str.of(R.string.tx_flow_trace_escolhido_ble, prefs.traceSerial)
        else -> R.drawable.ic_warning to Str.of(R.string.tx_flow_nenhum_trace_escolhido_vincule_e)
    }

    /** Recolhe/abre, marca-resumos e confere a seleção. */
    private fun render() {
        // Every state below comes from the current widgets, not from what is saved.
        val p = preset()
        // GPS: aviso com ação em vez de um OK, e o seletor de posição
        // só existe quando o GPS está ativo
        val (gpsOk, gpsMsg) = gpsAvailable()
        // Dot when the switch is off, check when available, warning when permission or the GPS
        // provider blocks it.
        setState(text(R.id.txGpsState),
            when {
                !gps.isChecked -> R.drawable.ic_dot
                gpsOk -> R.drawable.ic_check_circle
                else -> R.drawable.ic_warning
            }, gpsMsg)
        root.findViewById<View>(R.id.txPositionBox).visibility =
            if (gps.isChecked) View.VISIBLE else View.GONE
        // The trace box follows the preset's trace flag; inside it the Wi-Fi host field and the
        // BLE device button exclude each other.
        root.findViewById<View>(R.id.txTraceBox).visibility =
            if (p.trace) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.txTraceHostLayout).visibility =
            if (p.traceTransport == TraceTransport.WIFI) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.txTraceDevices).visibility =
            if (p.traceTransport == TraceTransport.BLE) View.VISIBLE else View.GONE
        // When hidden, the trace state line is not updated and keeps its last text.
        if (p.trace) {
            val (icon, msg) = traceState(p)
            setState(text(R.id.txTraceState), icon, msg)
        }
        // Adaptador: só o pré-requisito de tê-lo escolhido.
        val adapterProblem = if (p.adapter) picker.problem() else null
        val adapterOk = p.adapter && adapterProblem == null
        setState(text(R.id.txAdapterState),
            when {
                !p.adapter -> R.drawable.ic_dot
                adapterOk -> R.drawable.ic_check_circle
                else -> R.drawable.ic_warning
            },
            when {
                !p.adapter -> Str.of(R.string.tx_flow_nao_sera_usado)
                // The ready label names the typed host when there is one, else the picker's device
                // name.
                adapterProblem == null -> Str.of(R.string.tx_flow_pronto,
                    p.host ?: picker.deviceName())
                else -> adapterProblem
            })
        root.findViewById<View>(R.id.txLinkBox).visibility =
            if (p.adapter) View.VISIBLE else View.GONE

        // Categoria/modo: so aparecem quando o adaptador participa.
        root.findViewById<View>(R.id.txTypeBox).visibility =
            if (p.adapter) View.VISIBLE else View.GONE

        // Resumos de cada etapa.
        vehicle().let { v ->
            text(R.id.txStep1Summary).text =
                v?.let { listOfNotNull(it.name, it.plate).joinToString(" · ") }
                    ?: Str.of(R.string.tx_flow_nenhum_veiculo_escolhido)
        }
        // With GPS and adapter on, no host and no device name, this reads the position label, then
        // " + ", then the adapter label with "Bluetooth"; with both off it falls back to the "no
        // module" text.
        text(R.id.txStep2Summary).text = listOfNotNull(
            if (p.gps) p.positionLabel else null,
            if (p.adapter) Str.of(R.string.tx_flow_adaptador, p.host ?: picker.deviceName() ?: "Bluetooth") else null,
        ).joinToString(" + ").ifEmpty { Str.of(R.string.tx_flow_nenhum_modulo_escolhido) }
        // Without the adapter, step 3 shows the GPS-only text in place of the reading kind.
        text(R.id.txStep3Summary).text = Str.of(R.string.common_mostrar, if (p.adapter) Str.of(R.string.tx_flow_leitura, p.kind) else Str.of(R.string.tx_flow_so_gps), p.output.label)

        // Indexed by step - 1, so step 2's marker is still used after it has been renamed "1".
        val markers = listOf(R.id.txStep1Marker, R.id.txStep2Marker, R.id.txStep3Marker)
        listOf(Triple(1, R.id.txStep1Body, R.id.txStep1Change),
            Triple(2, R.id.txStep2Body, R.id.txStep2Change),
            Triple(3, R.id.txStep3Body, R.id.txStep3Change))
            .forEach { (step, body, change) ->
                val isOpen = step in open
                // An open step shows its body, labels its button "close" instead of "change", and
                // tints its marker with the primary colour instead of the secondary container.
                root.findViewById<View>(body).visibility =
                    if (isOpen) View.VISIBLE else View.GONE
                root.findViewById<MaterialButton>(change).text =
                    if (isOpen) Str.of(R.string.common_fechar) else Str.of(R.string.common_alterar)
                text(markers[step - 1]).apply {
                    backgroundTintList = ColorStateList.valueOf(MaterialColors.getColor(this,
                        if (isOpen) com.google.android.material.R.attr.colorPrimary
                        else com.google.android.material.R.attr.colorSecondaryContainer))
                    setTextColor(MaterialColors.getColor(this,
                        if (isOpen) com.google.android.material.R.attr.colorOnPrimary
                        else com.google.android.material.R.attr.colorOnSecondaryContainer))
                }
            }
        // Runs last, on every render including the one from save(), so listeners see the finished
        // screen.
        onChange()
    }
}
