package br.lorbevex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * O caminho único para iniciar a transmissão de um carro a partir do
 * preset dele.
 */
object TxStarter {

    /** O preset salvo do carro, ou um padrão montado com a fonte, o
     *  adaptador e o host da ECU guardados nas prefs. */
    fun presetFor(prefs: Prefs, vehicleId: String): TxPreset =
        prefs.preset(vehicleId) ?: TxPreset(
            source = prefs.source,
            mac = prefs.adapterMac,
            host = prefs.ecuHost.ifBlank { null }
        )

    /**
     * Pede as permissões, sobe o serviço com o perfil do carro e abre a
     * saída escolhida no preset. Devolve o problema que impede a
     * transmissão, ou null.
     */
    fun start(activity: Activity, prefs: Prefs, vehicle: Vehicle, p: TxPreset): String? {
        // problem() is called with the default traceReady = true, so the two trace branches never
        // fire here.
        p.problem()?.let { return it }
        val missing = Permissions.missing(activity)
        // Pede tudo o que falta de uma vez.
        if (missing.isNotEmpty())
            // The request is asynchronous. The check below uses the list taken before it, so
            // missing required permissions block this attempt even if the user grants them at
            // once.
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 1)
        // Só barra a conexão o que este preset realmente usa.
        val blocking = missing.filter {
            // Notificação não barra a conexão.
            it != Manifest.permission.POST_NOTIFICATIONS &&
                // Bluetooth só conta quando o adaptador é a fonte e não é Wi-Fi, ou quando a
                // posição vem do trace por BLE.
                !((it == Permissions.bluetooth || it == Manifest.permission.BLUETOOTH_SCAN) &&
                    (!p.adapter || StreamService.isWifi(p.source)) &&
                    !(p.trace && p.traceTransport == TraceTransport.BLE)) &&
                // Localização só conta com o GPS ligado.
                !((it == Manifest.permission.ACCESS_FINE_LOCATION ||
                    it == Manifest.permission.ACCESS_COARSE_LOCATION) && !p.gps)
        }
        // This returns before the service starts, so nothing is left half running.
        if (blocking.isNotEmpty())
            return Str.of(R.string.tx_starter_conceda_as_permissoes_pedidas_para)

        prefs.vehicleId = vehicle.id

        // When the adapter is off, the source becomes "gps" and mac and host go as null. The
        // service never sees stale adapter data.
        ContextCompat.startForegroundService(
            activity,
            Intent(activity, StreamService::class.java)
                .putExtra("vehicle_id", vehicle.id)
                .putExtra("protocol", vehicle.obdProtocol)
                .putExtra("source", p.streamSource)
                .putExtra("mac", if (p.adapter) p.mac else null)
                .putExtra("host", if (p.adapter) p.host else null)
                .putExtra("gps", p.gps)
                .putExtra("position", p.position.key)
                .putExtra("trace_transport", p.traceTransport.key)
                // O endereço e o host do trace vêm das prefs, só com o trace ligado.
                .putExtra("trace_address", if (p.trace) prefs.traceAddress else null)
                .putExtra("trace_host",
                    if (p.trace) prefs.traceHost.ifBlank { null } else null)
                .putExtra("profile", vehicle.profile)
        )
        when (p.output) {
            // Inside MainActivity, the tab switches in place. Elsewhere, CLEAR_TOP reuses an
            // existing MainActivity and drops the activities above it.
            TxOutput.DASHBOARD -> if (activity is MainActivity) activity.show("dash")
            else activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .putExtra("tab", "dash").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            TxOutput.VIDEO ->
                activity.startActivity(Intent(activity, LiveVideoActivity::class.java))
            // DATA opens no screen. The user stays where the start came from.
            TxOutput.DATA -> Unit
        }
        // Null means the service was started.
        return null
    }
}
