/*
 * Lets the user choose how a vehicle preset's OBD adapter and position source connect (off, phone,
 * Bluetooth or Wi-Fi) and which device each one uses, then saves the result to Prefs. onCreate
 * takes the starting links and picks from the stored preset, or from the saved instance state
 * after recreation. It builds chip rows whose callbacks update obd/gps and their picks, and
 * redraws the matching DeviceList through renderObd or renderGps. For Wi-Fi OBD, scanWifi probes
 * host:port candidates on a background thread and passes the hits back on the UI thread through
 * wifiDevs. The apply button checks the combination, copies the preset with the chosen fields and
 * stores it.
 */
package br.lorbevex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale

/**
 * Escolhe o transporte e o dispositivo de cada módulo do preset do veículo:
 * o adaptador OBD e a fonte de posição.
 */
class LogModulesActivity : AppCompatActivity() {

    /**
     * Chip values. label reads the string resource each time it is accessed. name is what
     * onSaveInstanceState stores, so valueOf can rebuild the value in onCreate.
     */
    private enum class Link(private val labelRes: Int) {
        OFF(R.string.common_desligado),
        PHONE(R.string.common_celular),
        BT(R.string.fixed_bluetooth),
        WIFI(R.string.fixed_wi_fi);

        val label: String get() = Str.of(labelRes)
    }

    private lateinit var prefs: Prefs

    /** Endereços padrão testados na busca de adaptadores Wi-Fi. */
    private val wifiCandidates = listOf(
        "192.168.0.10:35000", "192.168.4.1:35000", "192.168.4.1:23", "192.168.0.1:35000",
    ).map { System.getProperty("obd.probe.host")?.let { h -> it.replaceBefore(':', h) } ?: it }

    /**
     * Current link per module. obdPick and gpsPick hold the chosen device key, which is a MAC or a
     * host string depending on the link. wifiDevs stays empty until a scan finishes.
     */
    private var obd = Link.OFF
    private var gps = Link.OFF
    private var obdPick: String? = null
    private var gpsPick: String? = null
    private var wifiDevs: List<Dev> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_log_modules)
        Chrome.bindSub(this, Str.of(R.string.common_modulos), "log")
        Chrome.twoColumns(this, findViewById(R.id.lmGpsBox))

        // Vehicle id comes from the extra set by intent(), and falls back to prefs.vehicleId when
        // that extra is absent.
        val vid = intent.getStringExtra(EXTRA_VEHICLE) ?: prefs.vehicleId
        val m = TxStarter.presetFor(prefs, vid)

        // Saved state takes priority over the preset, so recreation keeps a choice that has not
        // been applied yet. Without saved state, an adapter whose source isWifi maps to WIFI and
        // any other adapter maps to BT.
        obd = savedInstanceState?.getString("obd")?.let { Link.valueOf(it) } ?: when {
            !m.adapter -> Link.OFF
            StreamService.isWifi(m.source) -> Link.WIFI
            else -> Link.BT
        }
        // GPS off gives OFF. GPS without trace gives PHONE. Trace over WIFI transport gives WIFI.
        // Any other trace gives BT.
        gps = savedInstanceState?.getString("gps")?.let { Link.valueOf(it) } ?: when {
            !m.gps -> Link.OFF
            !m.trace -> Link.PHONE
            m.traceTransport == TraceTransport.WIFI -> Link.WIFI
            else -> Link.BT
        }
        // With saved state the pick is restored as stored, even when it is null. Otherwise it
        // comes from the preset host or MAC to match the link. A blank traceHost counts as no
        // pick.
        obdPick = if (savedInstanceState != null) savedInstanceState.getString("obdPick")
            else if (obd == Link.WIFI) m.host else m.mac
        gpsPick = if (savedInstanceState != null) savedInstanceState.getString("gpsPick")
            else if (gps == Link.WIFI) prefs.traceHost?.takeIf { it.isNotBlank() }
            else prefs.traceAddress

        val obdNote = findViewById<TextView>(R.id.lmObdNote)
        val gpsNote = findViewById<TextView>(R.id.lmGpsNote)
        val obdBox = DeviceList(findViewById(R.id.lmObdList))
        val gpsBox = DeviceList(findViewById(R.id.lmGpsList))
        val msg = findViewById<TextView>(R.id.lmMessage)

        // Changing the link resets the pick to the preset default for that transport, so a MAC
        // never stays picked under Wi-Fi or the reverse. Wi-Fi first renders the old wifiDevs,
        // then starts a new scan.
        chips(msg, findViewById(R.id.lmObdLink), listOf(Link.OFF, Link.BT, Link.WIFI), obd) { v ->
            obd = v
            obdPick = if (v == Link.WIFI) m.host else m.mac
            renderObd(obdNote, obdBox)
            if (v == Link.WIFI) scanWifi(obdBox, m, obdNote)
        }
        // GPS has no scan. Its Wi-Fi list only offers the stored traceHost.
        chips(msg, findViewById(R.id.lmGpsLink), listOf(Link.OFF, Link.PHONE, Link.BT, Link.WIFI), gps) { v ->
            gps = v
            gpsPick = if (v == Link.WIFI) prefs.traceHost?.takeIf { it.isNotBlank() } else prefs.traceAddress
            renderGps(gpsNote, gpsBox)
        }
        // Rescan probes the network again only for Wi-Fi OBD. For Bluetooth it just re-reads the
        // paired devices.
        obdBox.onRescan = { if (obd == Link.WIFI) scanWifi(obdBox, m, obdNote) else renderObd(obdNote, obdBox) }
        gpsBox.onRescan = { renderGps(gpsNote, gpsBox) }

        renderObd(obdNote, obdBox)
        renderGps(gpsNote, gpsBox)
        // The first scan runs only when the restored or derived OBD link is Wi-Fi.
        if (obd == Link.WIFI) scanWifi(obdBox, m, obdNote)

        findViewById<View>(R.id.lmCancel).setOnClickListener { finish() }
        // A typed OBD host overrides the pick. It gets ":35000" added unless it already has a
        // colon or the source starts with "ecu", so "adapter.local" under elm_wifi becomes
        // "adapter.local:35000" but stays as typed under ecu_wifi.
        findViewById<View>(R.id.lmApply).setOnClickListener {
            // Host digitado vence a lista escaneada; sem porta, o ELM327 Wi-Fi usa a 35000.
            val obdHost = if (obd == Link.WIFI) obdBox.typedHost()
                ?.let { if (':' in it || m.source.startsWith("ecu")) it else "$it:35000" } ?: obdPick else null
            // A typed Trace host also overrides gpsPick. No port is added here, so the value saved
            // to traceHost stays exactly as typed.
            val gpsHost = if (gps == Link.WIFI) gpsBox.typedHost() ?: gpsPick else null
            // Checks run in order and only the first failing message is shown. A null host is
            // passed as an empty string to the same parse check.
            val error = when {
                obd == Link.OFF && gps == Link.OFF -> Str.of(R.string.common_escolha_ao_menos_um_modulo)
                obd == Link.BT && obdPick == null -> Str.of(R.string.log_modules_escolha_o_adaptador_pareado)
                obd == Link.WIFI && EcuSource.parseHostPort(obdHost ?: "") == null ->
                    Str.of(R.string.common_informe_o_endereco_do_adaptador)
                gps == Link.BT && gpsPick == null -> Str.of(R.string.log_modules_vincule_um_trace_em_configuracoes)
                // TraceGatt.WIFI_PORT is added only for this validity check, not to the stored
                // value.
                gps == Link.WIFI && EcuSource.parseHostPort(gpsHost?.let { if (it.contains(':')) it else "$it:${TraceGatt.WIFI_PORT}" } ?: "") == null ->
                    Str.of(R.string.log_modules_informe_o_endereco_do_trace)
                else -> null
            }
            // On error the activity stays open and nothing is written.
            if (error != null) { msg.text = error; return@setOnClickListener }

            // The source is rewritten only when an adapter is on. mac is kept only for BT, and
            // host is null unless OBD is Wi-Fi. The transport falls back to BLE for every GPS link
            // except WIFI, including OFF and PHONE.
            val preset = m.copy(
                gps = gps != Link.OFF,
                adapter = obd != Link.OFF,
                source = if (obd == Link.OFF) m.source else withLink(m.source, obd == Link.WIFI),
                mac = if (obd == Link.BT) obdPick else null,
                host = obdHost,
                position = if (gps == Link.BT || gps == Link.WIFI)
                    PositionSource.TRACE else PositionSource.PHONE,
                traceTransport = if (gps == Link.WIFI) TraceTransport.WIFI else TraceTransport.BLE,
            )
            // traceHost changes only for Wi-Fi GPS, so picking Bluetooth leaves the earlier host
            // in prefs.
            if (gpsHost != null) prefs.traceHost = gpsHost
            prefs.setPreset(vid, preset)
            // Adaptador escolhido aqui é o adaptador da conexão direta também.
            if (preset.adapter) {
                // Only a non-null mac or host overwrites the global setting, so the other
                // transport's stored value remains.
                prefs.source = preset.source
                preset.mac?.let { prefs.adapterMac = it }
                preset.host?.let { prefs.ecuHost = it }
            }
            finish()
        }
    }

    /**
     * For BT the rows come from AdapterPicker.paired as (name, mac) pairs keyed by MAC. For Wi-Fi
     * they come from the last scan in wifiDevs. Only Wi-Fi shows the typed-host field, and tapping
     * a row updates obdPick.
     */
    private fun renderObd(note: TextView, box: DeviceList) {
        note.text = when (obd) {
            Link.OFF -> Str.of(R.string.log_modules_sem_adaptador_so_o_gps)
            Link.BT -> Str.of(R.string.log_modules_mostra_os_adaptadores_obd_ou)
            else -> Str.of(R.string.log_modules_mostra_os_adaptadores_obd_ou_2)
        }
        box.root.visibility = if (obd == Link.OFF) View.GONE else View.VISIBLE
        if (obd == Link.OFF) return
        val devs = if (obd == Link.BT) AdapterPicker.paired(this).map { (name, mac) ->
            Dev(name, Str.of(R.string.log_modules_pareado, mac), mac)
        } else wifiDevs
        box.show(
            if (obd == Link.BT) Str.of(R.string.log_modules_pareados) else Str.of(R.string.log_modules_disponiveis_na_rede),
            devs,
            obdPick,
            if (obd == Link.BT) Str.of(R.string.log_modules_nenhum_adaptador_pareado_pareie_nas)
            else Str.of(R.string.log_modules_nada_encontrado_nesta_rede_informe),
            obd == Link.WIFI,
        ) { obdPick = it }
    }

    /**
     * Candidates are the default list plus the preset host and a non-blank ecuHost. distinct()
     * stops the same host:port from being probed twice.
     */
    private fun scanWifi(box: DeviceList, m: TxPreset, note: TextView) {
        box.scanning()
        val candidates = (wifiCandidates +
            listOfNotNull(m.host, prefs.ecuHost?.takeIf { it.isNotBlank() })).distinct()
        Thread {
            // Probes run one after another, each waiting up to 700 ms, so the four defaults alone
            // can take about 2.8 s when none answer.
            val hits = candidates.filter { hostPort -> reachable(hostPort) }
            runOnUiThread {
                // Results are dropped once the activity is finishing or destroyed, because its
                // views are no longer in use.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The host equal to the preset's host is labelled as the current adapter. Every
                // other hit gets the generic Wi-Fi label.
                wifiDevs = hits.map { h ->
                    Dev(
                        if (h == m.host) Str.of(R.string.log_modules_adaptador_atual) else Str.of(R.string.log_modules_adaptador_wi_fi),
                        Str.of(R.string.log_modules_na_rede, h), h,
                    )
                }
                renderObd(note, box)
            }
        }.start()
    }

    /**
     * The device list is shown only for BT and WIFI. OFF and PHONE show just the note.
     */
    private fun renderGps(note: TextView, box: DeviceList) {
        note.text = when (gps) {
            Link.OFF -> Str.of(R.string.log_modules_sem_posicao_nos_dados)
            Link.PHONE -> Str.of(R.string.log_modules_usa_o_gps_do_aparelho)
            else -> Str.of(R.string.log_modules_trace_gps_imu_ligado_por, gps.label)
        }
        box.root.visibility = if (gps == Link.BT || gps == Link.WIFI) View.VISIBLE else View.GONE
        when (gps) {
            // O vínculo é único: a lista mostra só ele.
            Link.BT -> {
                // With no bound address the list is empty and shows the hint. A missing serial
                // becomes an empty argument, and trim removes the leftover space.
                val bound = prefs.traceAddress?.let { mac ->
                    Dev(Str.of(R.string.log_modules_trace, prefs.traceSerial ?: "").trim(),
                        Str.of(R.string.log_modules_vinculado, mac), mac)
                }
                box.show(Str.of(R.string.log_modules_pareados), listOfNotNull(bound), gpsPick,
                    Str.of(R.string.log_modules_nenhum_trace_vinculado_vincule_em), false) { gpsPick = it }
            }
            Link.WIFI -> {
                // A blank stored host gives an empty list. The host field lets the user type one
                // instead.
                val host = prefs.traceHost?.takeIf { it.isNotBlank() }
                val dev = host?.let { Dev("Trace", Str.of(R.string.log_modules_na_rede_lorbevex_trace, it), it) }
                box.show(Str.of(R.string.log_modules_disponiveis_na_rede), listOfNotNull(dev), gpsPick,
                    Str.of(R.string.log_modules_entre_na_rede_lorbevex_trace), true) { gpsPick = it }
            }
            else -> Unit
        }
    }

    /**
     * Builds one checkable chip per link, with the Link kept in the tag. A tap clears the message
     * line before calling onPick. The 40 dp minimum height is turned into pixels, so density 2.0
     * gives 80 px.
     */
    private fun chips(note: TextView, group: ChipGroup, links: List<Link>, current: Link, onPick: (Link) -> Unit) {
        for (v in links) {
            val chip = Chip(this, null, com.google.android.material.R.attr.chipStyle)
            chip.id = View.generateViewId()
            chip.tag = v
            chip.text = v.label
            chip.isCheckable = true
            chip.isChecked = v == current
            chip.isCheckedIconVisible = true
            chip.setChipCornerRadiusResource(R.dimen.radius_full)
            chip.chipMinHeight = 40 * chip.resources.displayMetrics.density
            chip.setOnClickListener { note.text = ""; onPick(v) }
            group.addView(chip)
        }
    }

    /**
     * These four keys are the ones onCreate reads back before falling back to the preset.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("obd", obd.name)
        outState.putString("gps", gps.name)
        outState.putString("obdPick", obdPick)
        outState.putString("gpsPick", gpsPick)
    }

    /** Troca o transporte mantendo a ECU da fonte atual. */
    private fun withLink(source: String, wifi: Boolean): String = when (source) {
        "can_bt" -> if (wifi) "can_wifi" else "can_bt"
        "ecu_bt" -> if (wifi) "ecu_wifi" else "ecu_bt"
        "can_wifi" -> if (wifi) "can_wifi" else "can_bt"
        "ecu_wifi" -> if (wifi) "ecu_wifi" else "ecu_bt"
        else -> if (wifi) "elm_wifi" else "elm"
    }

    /** Testa se o host:porta aceita uma conexão TCP em até 700 ms. */
    private fun reachable(hostPort: String): Boolean {
        // A string that cannot be parsed returns false without trying a connection. runCatching
        // turns any failure, such as a timeout, a refused connection or a bad port, into false.
        val hp = EcuSource.parseHostPort(hostPort) ?: return false
        return runCatching {
            Socket().use { s -> s.connect(InetSocketAddress(hp.first, hp.second.toInt()), 700) }
        }.isSuccess
    }

    /**
     * key is what rows compare against the pick and pass to onPick.
     */
    private class Dev(val name: String, val info: String, val key: String)

    /** Lista de dispositivos para escolher; com hostField também aceita um host digitado. */
    private inner class DeviceList(val root: View) {
        /**
         * Replaced by onCreate after construction. The rescan listener reads this property on each
         * click, so a later assignment still takes effect.
         */
        var onRescan: () -> Unit = {}
        private val title = root.findViewById<TextView>(R.id.ldTitle)
        private val rows = root.findViewById<LinearLayout>(R.id.ldRows)
        private val empty = root.findViewById<TextView>(R.id.ldEmpty)
        private val hostLayout = root.findViewById<View>(R.id.ldHostLayout)
        private val host = root.findViewById<TextInputEditText>(R.id.ldHost)

        init { root.findViewById<View>(R.id.ldRescan).setOnClickListener { onRescan() } }

        /**
         * Blank input gives null, so callers fall back to the picked key.
         */
        fun typedHost(): String? = host.text.toString().trim().takeIf { it.isNotEmpty() }

        /**
         * Clears the rows and shows the searching text until the next show call replaces it.
         */
        fun scanning() {
            empty.text = Str.of(R.string.log_modules_buscando_na_rede)
            empty.visibility = View.VISIBLE
            rows.removeAllViews()
        }

        /**
         * Rebuilds the whole list on every call. hostField controls whether the typed-host input
         * is visible.
         */
        fun show(heading: String, devs: List<Dev>, picked: String?, emptyText: String,
                 hostField: Boolean, onPick: (String) -> Unit) {
            title.text = heading.uppercase(Locale.ROOT)
            hostLayout.visibility = if (hostField) View.VISIBLE else View.GONE
            rows.removeAllViews()
            empty.text = emptyText
            empty.visibility = if (devs.isEmpty()) View.VISIBLE else View.GONE
            // Conectado no topo; a linha inteira é o botão de conectar.
            for (d in devs.sortedByDescending { it.key == picked }) {
                val v = LayoutInflater.from(this@LogModulesActivity).inflate(R.layout.item_link_device, rows, false)
                val on = d.key == picked
                v.findViewById<TextView>(R.id.devName).text = d.name
                v.findViewById<TextView>(R.id.devInfo).text = d.info
                v.findViewById<TextView>(R.id.devState).apply {
                    // O check fica no próprio texto de estado.
                    text = if (on) Str.of(R.string.log_modules_conectado) else Str.of(R.string.log_modules_conectar)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                        if (on) R.drawable.ic_check_circle else 0, 0, 0, 0)
                }
                // Tapping a row clears the typed host, so it no longer overrides the pick on
                // apply. The list is then redrawn with the new key on top.
                v.setOnClickListener { onPick(d.key); host.setText(""); show(heading, devs, d.key, emptyText, hostField, onPick) }
                rows.addView(v)
            }
        }
    }

    /**
     * intent() builds the launch Intent carrying the vehicle id that onCreate reads.
     */
    companion object {
        private const val EXTRA_VEHICLE = "vehicle"
        fun intent(ctx: Context, vehicleId: String) =
            Intent(ctx, LogModulesActivity::class.java).putExtra(EXTRA_VEHICLE, vehicleId)
    }
}
