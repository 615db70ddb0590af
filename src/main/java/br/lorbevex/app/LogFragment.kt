/*
 * Shows the vehicle logging summary and starts or stops streaming. onViewCreated builds Prefs and
 * a TxFlow, fills the two step rows and three navigation rows, and wires the button to the shared
 * StreamState.running flag. While the fragment is resumed, a main-looper ticker calls render once
 * per second, and TxFlow's onChange also calls render. Starting checks the chosen vehicle,
 * TxFlow.problem and TxStarter in that order before it saves the preset. Stopping sends a STOP
 * action intent to StreamService.
 */
package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton

/**
 * Aba de log do veículo: configurar o que transmite e transmitir (via StreamService).
 *
 * Veículo, módulos, dados, dashboards e vídeo ficam em passos e telas próprias. Aqui ficam
 * só o resumo (veículo, módulos, enviados, na fila), o alerta quando algo falta e
 * iniciar/parar.
 */
class LogFragment : Fragment(R.layout.fragment_log) {

    private lateinit var prefs: Prefs
    private lateinit var flow: TxFlow
    private lateinit var startStop: MaterialButton
    private lateinit var sentCount: TextView
    private lateinit var queuedCount: TextView
    private lateinit var problem: TextView

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 1000 ms. onResume posts it and onPause removes it, so it only
     * refreshes the screen between those two calls.
     */
    private val ticker = object : Runnable {
        override fun run() {
            render()
            ui.postDelayed(this, 1000)
        }
    }

    private fun color(res: Int) = ContextCompat.getColor(requireContext(), res)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        prefs = Prefs(requireContext())
        startStop = view.findViewById(R.id.txStartStop)
        sentCount = view.findViewById(R.id.txSent)
        queuedCount = view.findViewById(R.id.txQueued)
        problem = view.findViewById(R.id.txProblem)

        flow = TxFlow(view, requireActivity(), prefs)
        // The isAdded guard matters because render calls requireContext and requireView, which
        // would throw if a flow change arrived after the fragment was detached.
        flow.onChange = { if (isAdded) render() }
        flow.load()

        startStop.setOnClickListener {
            // The toggle follows the global StreamState.running flag rather than any state kept
            // here, so the button stays correct even when the service stopped on its own.
            if (StreamState.running) stopStreaming() else startStreaming()
        }

        val sheets = LogSheets(this, prefs, flow)
        bindStep(R.id.logStep1, 1, Str.of(R.string.common_veiculo)) { sheets.chooseVehicle() }
        bindStep(R.id.logStep2, 2, Str.of(R.string.common_modulos)) {
            // The modules screen needs a vehicle id, so this step is blocked with a toast until
            // step 1 has a choice.
            val v = flow.vehicle()
            if (v == null) toast(Str.of(R.string.log_escolha_o_veiculo_na_etapa))
            else startActivity(LogModulesActivity.intent(requireContext(), v.id))
        }

        bindNav(R.id.logNavData, R.drawable.ic_wave, Str.of(R.string.log_dados),
            Str.of(R.string.log_leituras_do_veiculo_em_tempo)) {
            // The vehicle name extra is always put, even when no vehicle is chosen.
            startActivity(
                Intent(requireContext(), LogDataActivity::class.java)
                    .putExtra("vehicle", flow.vehicle()?.name.orEmpty())
            )
        }
        bindNav(R.id.logNavDash, R.drawable.ic_dashboard, "Dashboard",
            Str.of(R.string.log_monte_paineis_com_os_dados)) {
            startActivity(Intent(requireContext(), LogDashboardsActivity::class.java))
        }
        bindNav(R.id.logNavVideo, R.drawable.ic_video, Str.of(R.string.common_video),
            Str.of(R.string.log_grave_ou_transmita_ao_vivo)) {
            startActivity(Intent(requireContext(), LogVideoActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting the ticker gives an immediate render, and that render then schedules the
        // following ones.
        ui.post(ticker)
        // Reloads the flow on every resume, so choices made in the module or other screens appear
        // here.
        flow.load()
    }

    override fun onPause() {
        ui.removeCallbacks(ticker)
        super.onPause()
    }

    /** Resumo do fluxo + enviados/fila + estado do botão (cor de erro = transmitindo). */
    private fun render() {
        val s = StreamState
        val p = flow.preset()
        val v = flow.vehicle()

        // Joins the name and the year, dropping a null year. For example, name "Gol" with year
        // 2012 gives "Gol 2012", and a null year gives "Gol".
        step(R.id.logStep1).findViewById<TextView>(R.id.stepValue).text =
            v?.let { listOf(it.name, it.year?.toString()).filterNotNull().joinToString(" ") }
                ?: Str.of(R.string.log_escolha_o_veiculo)

        val wifi = StreamService.isWifi(p.source)
        val transport = if (wifi) "Wi-Fi" else "Bluetooth"
        // The adapter part uses host, then the picker's device name, then kind, followed by the
        // transport. The GPS part is omitted when gps is off. For example, host "obd" over Wi-Fi
        // with phone GPS gives "obd · Wi-Fi + <phone GPS text>", and if neither part is present
        // the no-module text is shown.
        step(R.id.logStep2).findViewById<TextView>(R.id.stepValue).text = listOf(
            if (p.adapter) "${p.host ?: flow.picker.deviceName() ?: p.kind} · $transport" else null,
            when {
                !p.gps -> null
                p.trace -> Str.of(R.string.log_trace, if (p.traceTransport == TraceTransport.WIFI) "Wi-Fi" else "Bluetooth")
                else -> Str.of(R.string.common_gps_do_celular)
            },
        ).filterNotNull().joinToString(" + ").ifEmpty { Str.of(R.string.log_nenhum_modulo) }

        val nf = java.text.NumberFormat.getIntegerInstance(Str.locale)
        // The pending count is read from QueueDb on each render, so it tracks the queue about once
        // per second.
        val queued = QueueDb.get(requireContext()).pendingCount()
        sentCount.text = nf.format(s.sent)
        queuedCount.text = nf.format(queued)

        // Alerta só fora da transmissão: o que (ainda) impede de iniciar.
        val warn = if (s.running) null else flow.problem()
        problem.visibility = if (warn == null) View.GONE else View.VISIBLE
        warn?.let { problem.text = it }

        // Text and icon use the "on" color of whichever background is active, so they contrast
        // with the red stop or green start tint.
        val onColor = if (s.running) R.color.obd_on_error else R.color.obd_on_ok
        startStop.text = if (s.running) Str.of(R.string.common_parar_transmissao) else Str.of(R.string.log_iniciar_transmissao)
        startStop.setIconResource(if (s.running) R.drawable.ic_stop else R.drawable.ic_play)
        startStop.backgroundTintList = android.content.res.ColorStateList.valueOf(color(if (s.running) R.color.obd_error else R.color.obd_ok))
        startStop.setTextColor(color(onColor))
        startStop.iconTint = android.content.res.ColorStateList.valueOf(color(onColor))
    }

    /**
     * Depends on requireView, so it is only valid while the view exists, from onViewCreated until
     * the view is destroyed.
     */
    private fun step(id: Int): View = requireView().findViewById(id)

    private fun bindStep(id: Int, n: Int, label: String, onChange: () -> Unit) {
        val row = step(id)
        row.findViewById<TextView>(R.id.stepNumber).text = n.toString()
        row.findViewById<TextView>(R.id.stepLabel).text = label.uppercase(Str.locale)
        row.findViewById<View>(R.id.stepChange).setOnClickListener { onChange() }
    }

    /** Linha de navegação: ícone (cor do tema), título, resumo. */
    private fun bindNav(id: Int, icon: Int, title: String, text: String, open: () -> Unit) {
        val row = step(id)
        val iconView = row.findViewById<ImageView>(R.id.navIcon)
        iconView.setImageResource(icon)
        // The icon tint is resolved from the theme's colorOnPrimaryContainer through the icon
        // view, not taken from the drawable.
        iconView.imageTintList = android.content.res.ColorStateList.valueOf(
            com.google.android.material.color.MaterialColors.getColor(
                iconView, com.google.android.material.R.attr.colorOnPrimaryContainer))
        row.findViewById<TextView>(R.id.navTitle).text = title
        row.findViewById<TextView>(R.id.navText).text = text
        row.setOnClickListener { open() }
    }

    private fun startStreaming() {
        val vehicle = flow.vehicle()
        if (vehicle == null) { toast(Str.of(R.string.log_escolha_o_veiculo_na_etapa)); return }
        // The same problem text shown by render blocks the start here, so the alert and the button
        // never disagree.
        flow.problem()?.let { toast(it); return }

        val p = flow.preset()
        // TxStarter.start returns an error message to toast, or null when the transmission has
        // started.
        TxStarter.start(requireActivity(), prefs, vehicle, p)?.let { toast(it); return }
        // O preset só é salvo quando a transmissão começou.
        flow.save()
    }

    private fun stopStreaming() {
        // Stopping is asynchronous: the button switches back only when StreamState.running changes
        // and the next render runs.
        requireContext().startService(Intent(requireContext(), StreamService::class.java).setAction("br.lorbevex.app.STOP"))
    }

    private fun toast(m: String) = Ui.toast(requireContext(), m)
}
