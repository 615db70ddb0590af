/*
 * Shows the devices linked to the account with the plan status, and links new ones from a
 * Bluetooth scan, a Wi-Fi probe or a typed serial. onResume calls load, which fetches the device
 * list and the subscription together, stores the list in linked and rebuilds the rows through
 * renderLinked. The Bluetooth path runs startScan, then onFound for each hit, then a serial read,
 * then a tap into act. The Wi-Fi path runs wifiLink into wifiSearch, and typed serials return
 * through serialEditor. Every link path ends in DeviceLink.offer with load as its callback, so the
 * list refreshes after a link.
 */
package br.lorbevex.app

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors

/**
 * Lista os dispositivos vinculados à conta e vincula novos por Bluetooth, Wi-Fi ou serial digitado.
 */
class DevicesActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private lateinit var scanner: DeviceScanner

    private lateinit var planText: TextView
    private lateinit var planChip: Chip
    private lateinit var linkedList: LinearLayout
    private lateinit var linkedEmpty: View
    private lateinit var foundList: LinearLayout
    private lateinit var scanState: TextView
    private lateinit var btnScan: MaterialButton

    /**
     * The last device list from the server, empty until a load succeeds. renderLinked, act and the
     * serial-read callbacks read it, so rows found before the first load never show the linked
     * mark.
     */
    private var linked: List<Device> = emptyList()
    /**
     * True only between a scanner.start that was not blocked and either its onDone or stopScan.
     * The scan button picks start or stop from it, and stopScan does nothing while it is false.
     */
    private var scanning = false

    /**
     * Registered as a field initializer because AndroidX needs result launchers registered before
     * the activity starts; askSerial only launches it.
     */
    private val serialEditor = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // A cancelled editor returns early. A serial that normalize turns into null is dropped
        // without a message, and the second extra is normalized separately as the device code.
        val s = DeviceSerial.normalize(it.data?.getStringExtra("text").orEmpty())
            ?: return@registerForActivityResult
        DeviceLink.offer(this, api, s, DeviceSerial.normalizeCode(it.data?.getStringExtra("text2").orEmpty())) { load() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices)
        prefs = Prefs(this)
        // With no stored token, the session-expired handling runs and none of the views, the Api
        // or the scanner are set up.
        if (prefs.token == null) { Ui.sessionExpired(this); return }
        api = Api(prefs)
        scanner = DeviceScanner(this)

        planText = findViewById(R.id.devPlanText)
        planChip = findViewById(R.id.devPlanChip)
        linkedList = findViewById(R.id.linkedList)
        linkedEmpty = findViewById(R.id.linkedEmpty)
        foundList = findViewById(R.id.foundList)
        scanState = findViewById(R.id.scanState)
        btnScan = findViewById(R.id.btnScan)

        Chrome.bindSub(this, Str.of(R.string.devices_dispositivos), "profile")

        findViewById<View>(R.id.btnPlan)
            .setOnClickListener { startActivity(Intent(this, PaywallActivity::class.java)) }
        btnScan.setOnClickListener { if (scanning) stopScan() else startScan() }
        findViewById<View>(R.id.btnEnterSerial).setOnClickListener { askSerial() }
        findViewById<View>(R.id.btnWifi).setOnClickListener { wifiLink() }

        setScanState(R.drawable.ic_dot, Str.of(R.string.devices_nenhuma_busca_feita_ainda))
    }

    /**
     * Reloads on every resume, so plan or device changes made on other screens, such as the
     * paywall, show up on return.
     */
    override fun onResume() { super.onResume(); load() }

    /**
     * Stops any running scan before the activity leaves the foreground. When nothing is scanning,
     * stopScan returns at once.
     */
    override fun onPause() { stopScan(); super.onPause() }

    // ─── plano + vinculados ────────────────────────────────────────────────────

    private fun load() {
        // Placeholders appear only while the list is empty, as on the first load. On later reloads
        // the old rows stay until the result replaces them.
        if (linkedList.childCount == 0) {
            linkedEmpty.visibility = View.GONE
            Skeleton.fill(linkedList, 2, 72)
        }
        // Both requests run in one background block, so a failure in either one skips the success
        // branch. The error branch clears the list, skeleton included, and leaves linked and the
        // chip unchanged.
        async(this, {
            api.devices() to api.subscription()
        }, {
            linkedList.removeAllViews()
            Ui.toast(this, Ui.friendly(it))
        }) { (devices, sub) ->
            linked = devices
            renderLinked()
            // Either flag is enough for the active-Pro chip. Only when both are false does the
            // free-plan chip show.
            if (sub.pro || sub.entitled) {
                StreamUi.set(planChip, this, Str.of(R.string.common_pro_ativo), R.drawable.ic_check_circle,
                    R.color.obd_ok_container, R.color.obd_on_ok_container)
            } else {
                StreamUi.set(planChip, this, Str.of(R.string.common_plano_gratuito), R.drawable.ic_dot,
                    R.color.obd_secondary_container, R.color.obd_on_secondary_container)
            }
        }
    }

    private fun renderLinked() {
        // Rebuilds the whole list from linked, which is why clearing the position device can
        // re-label rows without a network call.
        linkedList.removeAllViews()
        linkedEmpty.visibility = if (linked.isEmpty()) View.VISIBLE else View.GONE

        for (d in linked) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_device, linkedList, false)
            val icon = row.findViewById<ImageView>(R.id.devIcon)
            icon.setImageResource(if (d.kind == "trace") R.drawable.ic_route else R.drawable.ic_car)
            icon.imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(
                    icon, com.google.android.material.R.attr.colorOnPrimaryContainer))

            row.findViewById<TextView>(R.id.devName).text = d.kindLabel
            // The "in use for position" label needs a trace device whose serial equals the stored
            // traceSerial. When traceSerial is null, no row gets it.
            val inUse = d.kind == "trace" && prefs.traceSerial != null && d.serial == prefs.traceSerial
            row.findViewById<TextView>(R.id.devSerial).text =
                if (inUse) Str.of(R.string.devices_em_uso_para_posicao, d.serial) else d.serial
            // Unlinking goes through a confirmation and then reloads from the server, not by
            // editing linked locally.
            row.findViewById<View>(R.id.devUnlink)
                .setOnClickListener { DeviceLink.confirmUnlink(this, api, d) { load() } }
            row.setOnClickListener { showDevice(d) }
            linkedList.addView(row)
        }
    }

    private fun showDevice(d: Device) {
        // With no linkedAt, the message drops the date and uses the second string with the serial
        // alone.
        val line = d.linkedAt?.let { Str.of(R.string.devices_serial_vinculado_a_sua_conta, d.serial, Ui.dateTime(it)) }
            ?: Str.of(R.string.devices_serial_vinculado_a_sua_conta_2, d.serial)

        val b = AlertDialog.Builder(this)
            .setTitle(d.kindLabel).setMessage(line)
            .setNegativeButton(Str.of(R.string.common_fechar), null)
            .setNeutralButton(Str.of(R.string.common_desvincular)) { _, _ -> DeviceLink.confirmUnlink(this, api, d) { load() } }
        // "Stop using for position" is offered only for the trace device that is currently stored
        // with an address. It clears both prefs together so they never disagree.
        if (d.kind == "trace" && prefs.traceAddress != null && prefs.traceSerial == d.serial) {
            b.setPositiveButton(Str.of(R.string.devices_deixar_de_usar_para_posicao)) { _, _ ->
                prefs.traceAddress = null; prefs.traceSerial = null; renderLinked()
            }
        }
        b.show()
    }

    // ─── bluetooth ─────────────────────────────────────────────────────────────

    private fun setScanState(icon: Int, text: String) {
        scanState.text = text
        scanState.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
    }

    private fun startScan() {
        val missing = scanner.missingPermissions()
        if (missing.isNotEmpty()) {
            // The scan is not started in this call. It only asks for the missing permissions and
            // shows a hint, so the user has to tap again once they are granted.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
            setScanState(R.drawable.ic_warning, Str.of(R.string.devices_permita_bluetooth_para_procurar_disposit))
            return
        }

        // Results from the previous scan are cleared so the empty check in onDone counts only this
        // scan.
        foundList.removeAllViews()
        // start returns a message when the scan cannot begin. In that case scanning stays false
        // and the button text is left unchanged.
        val blocked = scanner.start(
            { onFound(it) },
            {
                scanning = false
                btnScan.text = Str.of(R.string.devices_vincular_por_bluetooth)
                if (foundList.childCount == 0) {
                    setScanState(R.drawable.ic_warning, Str.of(R.string.devices_nenhum_obd_log_core_ou))
                } else {
                    setScanState(R.drawable.ic_check_circle, Str.of(R.string.devices_busca_concluida_toque_em_um))
                }
            },
        )
        if (blocked != null) { setScanState(R.drawable.ic_warning, blocked); return }

        scanning = true
        btnScan.text = Str.of(R.string.devices_parar_busca)
        setScanState(R.drawable.ic_bluetooth, Str.of(R.string.devices_procurando_por_s, 8L))
    }

    private fun stopScan() {
        if (!scanning) return
        scanner.stop()
        scanning = false
        btnScan.text = Str.of(R.string.devices_vincular_por_bluetooth)
        // A stopped scan calls no onDone, so the state line is set here as onDone sets it.
        if (foundList.childCount == 0) {
            setScanState(R.drawable.ic_warning, Str.of(R.string.devices_nenhum_obd_log_core_ou))
        } else {
            setScanState(R.drawable.ic_check_circle, Str.of(R.string.devices_busca_concluida_toque_em_um))
        }
    }

    /** Um encontrado: mostra de cara e vai preenchendo o serial. */
    private fun onFound(f: FoundDevice) {
        // The row is added at once with a "reading serial" subtitle. A tap before the serial
        // arrives only shows a toast.
        val row = LayoutInflater.from(this).inflate(R.layout.item_row, foundList, false)
        row.findViewById<ImageView>(R.id.rowIcon).setImageResource(
            if (f.kind == "trace") R.drawable.ic_route else R.drawable.ic_car)
        row.findViewById<TextView>(R.id.rowTitle).text = f.name
        val sub = row.findViewById<TextView>(R.id.rowSub)
        val trail = row.findViewById<TextView>(R.id.rowTrail)
        sub.text = Str.of(R.string.devices_lendo_o_numero_de_serie)
        trail.text = ""
        row.setOnClickListener { f.serial?.let { s -> act(f, s) } ?: Ui.toast(this, Str.of(R.string.devices_ainda_lendo_o_numero_de)) }
        foundList.addView(row)

        scanner.readSerial(f.address) { serial, code ->
            if (isFinishing || isDestroyed) return@readSerial
            f.serial = serial
            f.code = code
            // After a failed read, tapping the row retries the read instead of linking; once a
            // retry has read the serial, it links.
            if (serial == null) {
                sub.text = Str.of(R.string.devices_nao_deu_para_ler_o)
                row.setOnClickListener { f.serial?.let { s -> act(f, s) } ?: retrySerial(f, sub, trail) }
                return@readSerial
            }
            sub.text = Str.of(R.string.devices_serial, serial)
            // A found device is marked as linked when any entry in linked has the same serial.
            trail.text = if (linked.any { it.serial == serial }) Str.of(R.string.devices_vinculado) else ""
            row.setOnClickListener { act(f, serial) }
        }
    }

    /**
     * Only the texts and f are updated here. The row's listener reads f.serial on each tap, so
     * after a successful retry the same listener links.
     */
    private fun retrySerial(f: FoundDevice, sub: TextView, trail: TextView) {
        sub.text = Str.of(R.string.devices_lendo_o_numero_de_serie)
        scanner.readSerial(f.address) { serial, code ->
            f.serial = serial
            f.code = code
            sub.text = if (serial == null) Str.of(R.string.devices_nao_deu_para_ler_o_2)
            else Str.of(R.string.devices_serial, serial)
            trail.text = if (linked.any { it.serial == serial }) Str.of(R.string.devices_vinculado) else ""
        }
    }

    private fun act(f: FoundDevice, serial: String) {
        // Example: a trace device whose serial is already in linked only becomes the position
        // device, with no server call. A car device with a linked serial still goes to
        // DeviceLink.offer.
        val alreadyLinked = linked.firstOrNull { it.serial == serial }
        if (alreadyLinked != null && f.kind == "trace") {
            // já é seu: não precisa registrar de novo, só escolher ele pra posição.
            ConfirmSheet.show(
                this, f.name,
                Str.of(R.string.devices_serial_ja_vinculado_a_sua, serial),
                Str.of(R.string.devices_usar_para_posicao),
                Str.of(R.string.common_fechar),
            ) {
                prefs.traceAddress = f.address
                prefs.traceSerial = serial
                renderLinked()
                Ui.toast(this, Str.of(R.string.devices_trace_escolhido_na_aba_log))
            }
            return
        }
        DeviceLink.offer(this, api, serial, f.code) {
            // After a new link, a trace device becomes the position device only when none is
            // stored yet, so an earlier choice is never replaced.
            if (f.kind == "trace" && prefs.traceAddress == null) {
                prefs.traceAddress = f.address
                prefs.traceSerial = serial
            }
            load()
        }
    }

    // ─── wi-fi ─────────────────────────────────────────────────────────────────

    private fun wifiLink() {
        // The dialog gives three choices: search now, open the system Wi-Fi settings so the user
        // can join the device's network first, or cancel.
        AlertDialog.Builder(this)
            .setTitle(Str.of(R.string.devices_vincular_por_wi_fi))
            .setMessage(Str.of(R.string.devices_1_ligue_o_dispositivo_um))
            .setPositiveButton(Str.of(R.string.devices_procurar)) { _, _ -> wifiSearch() }
            .setNeutralButton(Str.of(R.string.devices_abrir_ajustes_de_wi_fi)) { _, _ ->
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
            .setNegativeButton(Str.of(R.string.common_cancelar), null)
            .show()
    }

    /**
     * The probe runs off the main thread on the application context. Errors and a null result both
     * end as a warning in the scan state line, not in a toast.
     */
    private fun wifiSearch() {
        setScanState(R.drawable.ic_wifi, Str.of(R.string.devices_procurando_o_dispositivo_pelo_wi))
        async(this, {
            WifiProbe.read(applicationContext)
        }, {
            setScanState(R.drawable.ic_warning, Ui.friendly(it))
        }) { found ->
            if (found == null) {
                setScanState(R.drawable.ic_warning, Str.of(R.string.devices_nao_achei_o_dispositivo_confira))
                return@async
            }
            // The probe returns a serial and code pair, which goes straight to DeviceLink.offer
            // without another confirmation step here.
            val (serial, code) = found
            setScanState(R.drawable.ic_check_circle, Str.of(R.string.devices_dispositivo_encontrado_2, serial))
            DeviceLink.offer(this, api, serial, code) { load() }
        }
    }

    // ─── digitando o serial ────────────────────────────────────────────────────

    private fun askSerial() {
        // The typed serial and code come back through serialEditor, which validates them before
        // offering the link.
        serialEditor.launch(
            InputActivity.intent(this, InputKind.DEVICE_SERIAL),
        )
    }
}
