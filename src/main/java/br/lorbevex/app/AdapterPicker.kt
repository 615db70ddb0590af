/*
 * Drives the adapter setup panel, where two toggle groups (type and link) decide which widgets
 * show, and every newly checked button re-runs render. On Bluetooth a spinner lists bonded devices
 * after a leading prompt item. On Wi‑Fi a host field is shown instead. The methods choice, problem
 * and save read the live widget state, and save writes preferences only when problem finds
 * nothing. testAdapter listens on the bus in a background thread and posts its report back to the
 * main thread. The raw‑CAN toggles write their preferences as soon as they are checked.
 */
package br.lorbevex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Seletor de adaptador: tipo (ELM327/ECU/CAN), enlace (Bluetooth/Wi‑Fi),
 * lista de pareados ou host:porta.
 */
class AdapterPicker(private val root: View, private val activity: Activity, private val prefs: Prefs) {

    /**
     * All views are looked up once from root at construction, so root must already contain every
     * one of these ids.
     */
    private val typeGroup: MaterialButtonToggleGroup = root.findViewById(R.id.typeGroup)
    private val linkGroup: MaterialButtonToggleGroup = root.findViewById(R.id.linkGroup)
    private val hint: TextView = root.findViewById(R.id.pickerHint)
    private val devices: Spinner = root.findViewById(R.id.btDevices)
    private val btSettings: View = root.findViewById(R.id.btSettings)
    private val hostLayout: TextInputLayout = root.findViewById(R.id.wifiHostLayout)
    private val host: TextInputEditText = root.findViewById(R.id.wifiHost)
    private val canBox: View = root.findViewById(R.id.canBox)
    private val canDefName: TextView = root.findViewById(R.id.canDefName)
    private val canRawChoice: View = root.findViewById(R.id.canRawChoice)
    private val canRawGroup: MaterialButtonToggleGroup = root.findViewById(R.id.canRawGroup)
    private val canBusBox: View = root.findViewById(R.id.canBusBox)

    // Dispositivos pareados, na ordem do spinner (depois do item inicial)
    private var bonded: List<BluetoothDevice> = emptyList()

    /**
     * These flags read the toggle groups on each access, so they always reflect the current check
     * state. A type that is neither ECU nor CAN is treated as ELM327 by baseHint and source.
     */
    private val ecu get() = typeGroup.checkedButtonId == R.id.btnTypeEcu
    private val can get() = typeGroup.checkedButtonId == R.id.btnTypeCan
    private val wifi get() = linkGroup.checkedButtonId == R.id.btnLinkWifi

    /**
     * The listeners are registered before restore runs, so the checks made inside restore also
     * fire onCheck and render.
     */
    init {
        btSettings.setOnClickListener {
            activity.startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
        }
        root.findViewById<View>(R.id.btnCanDefs).setOnClickListener {
            activity.startActivity(Intent(activity, CanDefsActivity::class.java))
        }
        // Unchecked callbacks are ignored, so only a button that becomes checked triggers a
        // render.
        val onCheck = MaterialButtonToggleGroup.OnButtonCheckedListener { _, _, checked ->
            if (checked) render()
        }
        typeGroup.addOnButtonCheckedListener(onCheck)
        linkGroup.addOnButtonCheckedListener(onCheck)
        setupCanRaw()
        root.findViewById<View>(R.id.btnCanTest).setOnClickListener { testAdapter() }
        restore()
    }

    /** Liga as escolhas de CAN cru (taxa, largura do ID e envio dos quadros) às preferências. */
    private fun setupCanRaw() {
        val bitrate = root.findViewById<MaterialButtonToggleGroup>(R.id.canRawBitrate)
        val width = root.findViewById<MaterialButtonToggleGroup>(R.id.canRawWidth)
        // Any stored bitrate other than 250000 shows as the 500 kbps button. The listener below
        // only ever writes one of those two values.
        bitrate.check(if (prefs.canRawBitrate == 250000) R.id.canRaw250 else R.id.canRaw500)
        width.check(if (prefs.canRawExtended) R.id.canRaw29 else R.id.canRaw11)
        // These listeners are added after the initial check calls, so restoring the buttons does
        // not write back to prefs.
        bitrate.addOnButtonCheckedListener { _, id, checked ->
            if (checked) prefs.canRawBitrate = if (id == R.id.canRaw250) 250000 else 500000
        }
        width.addOnButtonCheckedListener { _, id, checked ->
            if (checked) prefs.canRawExtended = id == R.id.canRaw29
        }

        canRawGroup.check(if (prefs.canRaw) R.id.canRawOn else R.id.canRawOff)
        // Turning raw frames on while the preference is off is first undone, then confirmed
        // through a sheet. Re-checking Off runs this listener again through the else branch and
        // stores false, which is already the stored value.
        canRawGroup.addOnButtonCheckedListener { _, id, checked ->
            if (checked && id == R.id.canRawOn && !prefs.canRaw) {
                // Só liga depois que o usuário confirmar.
                canRawGroup.check(R.id.canRawOff)
                ConfirmSheet.show(
                    activity,
                    Str.of(R.string.adapter_picker_enviar_tambem_os_frames_crus),
                    Str.of(R.string.adapter_picker_alem_dos_sinais_da_definicao),
                    Str.of(R.string.common_enviar),
                    Str.of(R.string.common_so_os_sinais)
                ) {
                    // The preference is set before re-checking On, so the re-entrant listener call
                    // sees true. It then takes the else branch instead of opening the sheet again.
                    prefs.canRaw = true
                    canRawGroup.check(R.id.canRawOn)
                }
            } else if (checked) {
                prefs.canRaw = id == R.id.canRawOn
            }
        }
    }

    /** Testa o adaptador escolhido escutando o barramento CAN numa thread de fundo. */
    private fun testAdapter() {
        // Testing is refused while a stream runs.
        if (StreamState.running) {
            Ui.toast(activity, Str.of(R.string.adapter_picker_pare_a_transmissao_antes_de))
            return
        }
        // problem rejects an unparsable host or a missing Bluetooth device before anything is
        // opened.
        problem()?.let {
            Ui.toast(activity, it)
            return
        }
        val choice = choice()
        // A definition that fails to parse is handled like no definition, so the raw‑CAN
        // preferences supply the bus settings.
        val def = prefs.canDef(prefs.activeCanDef)?.let { runCatching { CanSignals.parse(it) }.getOrNull() }
        val bitrate = def?.bitrate ?: prefs.canRawBitrate
        // With a definition, a null extended flag means 11‑bit IDs; the raw preference is
        // consulted only without a definition. For example, a definition with bitrate 500000 and
        // no flag gives 500000 and false.
        val extended = if (def != null) def.extended ?: false else prefs.canRawExtended
        // choice.host is null unless Wi‑Fi is chosen, so target stays null on Bluetooth and open
        // takes the MAC branch.
        val target = choice.host?.let { EcuSource.parseHostPort(it) }
        val mac = choice.mac
        // open is handed to CanMonitor unopened, so the connection is made wherever CanMonitor
        // calls it.
        val open: () -> StreamLink = {
            when {
                target != null -> EcuSource.tcp(target.first, target.second)
                else -> {
                    val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                        .adapter
                    EcuSource.bluetooth(adapter.getRemoteDevice(mac))
                }
            }
        }
        // The waiting dialog cannot be cancelled by the user; it stays until the thread's callback
        // dismisses it.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(Str.of(R.string.adapter_picker_testando_o_adaptador))
            .setMessage(Str.of(R.string.adapter_picker_ligue_a_ignicao_do_carro))
            .setCancelable(false)
            .show()
        Thread {
            // Any Exception from opening or diagnosing becomes the same generic failure text.
            val result = try {
                CanMonitor(open).diagnose(bitrate, extended).text()
            } catch (e: Exception) {
                Str.of(R.string.adapter_picker_resultado_o_teste_falhou_confira)
            }
            // The dialogs must be touched on the main thread. The waiting one is not cancelable
            // and only closes here. A screen left meanwhile took it along, and gets no report.
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                dialog.dismiss()
                AlertDialog.Builder(activity)
                    .setTitle(Str.of(R.string.adapter_picker_teste_do_adaptador))
                    .setMessage(result)
                    .setPositiveButton(Str.of(R.string.adapter_picker_ok), null)
                    .show()
            }
        }.start()
    }

    /** Mostra ou esconde o seletor de tipo. */
    fun showType(show: Boolean) {
        // The label is looked up on each call, and it is hidden together with the group.
        root.findViewById<View>(R.id.typeLabel).visibility = if (show) View.VISIBLE else View.GONE
        typeGroup.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Fixa o tipo sem pedir ao usuário. */
    fun setEcu(ecu: Boolean) {
        // False selects ELM327, not CAN.
        typeGroup.check(if (ecu) R.id.btnTypeEcu else R.id.btnTypeElm)
    }

    /** Aplica uma escolha de fonte, adaptador e host. */
    fun select(source: String, mac: String?, hostText: String?) {
        // Source codes outside the ECU and CAN pairs fall back to ELM327.
        typeGroup.check(
            when (source) {
                "ecu_bt", "ecu_wifi" -> R.id.btnTypeEcu
                "can_bt", "can_wifi" -> R.id.btnTypeCan
                else -> R.id.btnTypeElm
            },
        )
        linkGroup.check(
            if (StreamService.isWifi(source)) R.id.btnLinkWifi else R.id.btnLinkBt,
        )
        // A null host clears the field.
        host.setText(hostText.orEmpty())
        // render reloads the device list and spinner adapter, so the MAC must be selected
        // afterwards. Position is index plus one for the prompt item, for example bonded index 2
        // maps to position 3.
        render()
        // An unknown or null MAC leaves whatever selection loadDevices made.
        if (mac != null) {
            bonded.indexOfFirst { it.address == mac }.takeIf { it >= 0 }
                ?.let { devices.setSelection(it + 1) }
        }
    }

    /** Nome do adaptador selecionado agora. */
    fun deviceName(): String? = selected()?.name

    /** Restaura a escolha salva nas preferências. */
    private fun restore() {
        // Same code‑to‑button mapping as select, fed from the saved source.
        val source = prefs.source
        typeGroup.check(
            when (source) {
                "ecu_bt", "ecu_wifi" -> R.id.btnTypeEcu
                "can_bt", "can_wifi" -> R.id.btnTypeCan
                else -> R.id.btnTypeElm
            },
        )
        linkGroup.check(
            if (StreamService.isWifi(source)) R.id.btnLinkWifi else R.id.btnLinkBt,
        )
        host.setText(prefs.ecuHost)
        render()
    }

    private fun render() {
        // O spinner é Bluetooth; o campo de host é Wi‑Fi. Só um aparece por vez.
        devices.visibility = if (wifi) View.GONE else View.VISIBLE
        btSettings.visibility = if (wifi) View.GONE else View.VISIBLE
        hostLayout.visibility = if (wifi) View.VISIBLE else View.GONE
        // problem quotes this placeholder in its message, so the example shown depends on the
        // type.
        hostLayout.placeholderText = if (ecu) "192.168.4.1:23" else "192.168.0.10:35000"
        canBox.visibility = if (can) View.VISIBLE else View.GONE
        // The definition summary is refreshed only while CAN is the chosen type.
        if (can) renderCanDef()
        // Restaura a dica base de cada combinação.
        hint.text = baseHint()
        // loadDevices runs only for Bluetooth, so on Wi‑Fi the bonded list and spinner keep their
        // last contents.
        if (!wifi) loadDevices()
    }

    private fun baseHint() = when {
        can && wifi -> Str.of(R.string.adapter_picker_escuta_passiva_da_can_por)
        can -> Str.of(R.string.adapter_picker_escuta_passiva_da_can_por_2)
        ecu && wifi -> Str.of(R.string.adapter_picker_ponte_serialwi_fi_da_ecu)
        ecu -> Str.of(R.string.adapter_picker_modulo_bluetooth_serial_da_ecu)
        wifi -> Str.of(R.string.adapter_picker_adaptador_elm327_wi_fi_conecte)
        else -> Str.of(R.string.adapter_picker_adaptador_elm327_na_tomada_obd2)
    }

    /** Mostra a definição CAN em uso. */
    fun renderCanDef() {
        // A stored definition that fails to parse shows the same text as having none.
        val active = prefs.activeCanDef
        val def = prefs.canDef(active)
            ?.let { runCatching { CanSignals.parse(it) }.getOrNull() }
        // The bitrate is shown in whole kbps by integer division, for example 250000 becomes 250.
        canDefName.text = if (def == null) Str.of(R.string.adapter_picker_nenhuma_definicao_em_uso_o)
        else Str.of(
            R.string.adapter_picker_em_uso_kbps,
            prefs.canDefTitle(active),
            Str.plural(R.plurals.count_signals, def.signals.size, def.signals.size),
            def.bitrate / 1000,
        )
        // A escolha de quadros crus só aparece com uma definição em uso
        canRawChoice.visibility = if (def == null) View.GONE else View.VISIBLE
        // Sem definição, a taxa e o formato do barramento são escolhidos aqui
        canBusBox.visibility = if (def != null) View.GONE else View.VISIBLE
    }

    @SuppressLint("MissingPermission")
    fun loadDevices() {
        // BLUETOOTH_CONNECT is the runtime permission from Android 12 onward, and older levels
        // check BLUETOOTH.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
        else Manifest.permission.BLUETOOTH
        if (ContextCompat.checkSelfPermission(activity, perm)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // On a missing permission, bonded and the spinner keep their previous contents.
            hint.text = Str.of(R.string.adapter_picker_permita_o_bluetooth_em_configuracoes)
            return
        }
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE)
                as BluetoothManager).adapter
        // A null adapter yields an empty list, and devices are ordered by name.
        bonded = adapter?.bondedDevices.orEmpty().sortedBy { it.name }
        devices.adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(Str.of(R.string.adapter_picker_selecione_o_adaptador)) + bonded.map { "${it.name} (${it.address})" },
        )
        // The saved adapter is preselected when it is still bonded.
        bonded.indexOfFirst { it.address == prefs.adapterMac }
            .takeIf { it >= 0 }?.let { devices.setSelection(it + 1) }
        if (bonded.isEmpty()) {
            // The current hint is passed as a format argument, so the no‑devices notice is
            // combined with the base hint.
            hint.text = Str.of(R.string.adapter_picker_nenhum_dispositivo_pareado_ainda, hint.text)
        }
    }

    /**
     * Position 0 gives index -1, and no selection gives -2, so both return null.
     */
    private fun selected(): BluetoothDevice? = bonded.getOrNull(devices.selectedItemPosition - 1)

    /** Código da fonte escolhida, na grade tipo × enlace. */
    private fun source(): String = when {
        // These codes are the ones select and restore map back to buttons, with
        // StreamService.isWifi deciding the link.
        can && wifi -> "can_wifi"
        can -> "can_bt"
        ecu && wifi -> "ecu_wifi"
        ecu -> "ecu_bt"
        wifi -> "elm_wifi"
        else -> "elm"
    }

    /** Mensagem para mostrar quando a escolha ainda não é gravável. */
    fun problem(): String? = when {
        // Validation parses the raw field text, before choice trims it or adds any default port.
        wifi && EcuSource.parseHostPort(host.text.toString()) == null ->
            Str.of(R.string.adapter_picker_informe_o_endereco_do_adaptador, hostLayout.placeholderText)
        !wifi && selected() == null -> Str.of(R.string.common_pareie_o_adaptador_no_bluetooth)
        else -> null
    }

    /** A escolha feita agora, para usá-la sem gravar. */
    fun choice(): AdapterChoice {
        // Surrounding spaces are trimmed. Text with a colon is kept as typed, since it is assumed
        // to carry a port already.
        val h = host.text.toString().trim().let {
            when {
                !wifi || ":" in it -> it
                // Sem porta, o ELM327 Wi‑Fi usa a 35000.
                it.isNotEmpty() && !ecu -> it + ":35000"
                else -> it
            }
        }
        // mac is set only on Bluetooth and host only on Wi‑Fi, so exactly one of them can be
        // non-null.
        return AdapterChoice(
            source = source(),
            mac = if (!wifi) selected()?.address else null,
            host = h.takeIf { wifi },
        )
    }

    fun save() {
        // Invalid input makes save return silently, so callers show problem to the user first.
        if (problem() != null) return
        val choice = choice()
        prefs.source = choice.source
        // A null MAC or host leaves the earlier saved value, so switching link keeps the other
        // link's last entry.
        choice.mac?.let { prefs.adapterMac = it }
        choice.host?.let { prefs.ecuHost = it }
    }

    companion object {
        /** Dispositivos Bluetooth pareados, como (nome, MAC) — para o seletor. */
        @SuppressLint("MissingPermission")
        fun paired(activity: Activity): List<Pair<String, String>> {
            // Without permission this returns an empty list and leaves the hint untouched, unlike
            // loadDevices.
            val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
            else Manifest.permission.BLUETOOTH
            if (ContextCompat.checkSelfPermission(activity, perm) !=
                PackageManager.PERMISSION_GRANTED
            ) return emptyList()
            val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            // Devices with no name are labelled by their address, and sortedBy places null names
            // first.
            return adapter?.bondedDevices.orEmpty().sortedBy { it.name }
                .map { (it.name ?: it.address) to it.address }
        }
    }
}
