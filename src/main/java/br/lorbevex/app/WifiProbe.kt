package br.lorbevex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import org.json.JSONException
import org.json.JSONObject

/**
 * Sonda Wi-Fi do aparelho: lê o SERIAL (e o código, se houver) direto
 * pelo servidor TCP de texto do aparelho, falando pela rede Wi-Fi dele.
 *
 * A ligação é feita via `Network.socketFactory`, o que força o tráfego
 * para aquela rede Wi-Fi específica mesmo se o celular também estiver
 * conectado à internet móvel.
 */
object WifiProbe {
    // IP fixo do AP do aparelho + porta do servidor TCP de texto.
    val HOST: String = System.getProperty("obd.probe.host", "192.168.4.1") // IP fixo do AP
    const val PORT = 5555

    /**
     * Envia `INFO` ao aparelho e devolve (serial normalizado, código ou
     * null). Qualquer falha de rede ou resposta inválida resulta em null.
     */
    fun read(context: Context): Pair<String, String?>? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // Procura uma rede anunciada como Wi-Fi transport, independente de
        // ser internet ou não (o AP do gateway não tem saída).
        val wifi: Network = cm.allNetworks.firstOrNull { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } ?: return null

        return try {
            wifi.socketFactory.createSocket().use { s ->
                s.connect(InetSocketAddress(HOST, PORT), 4000)
                // The 4000 ms passed to connect covers only connecting; soTimeout bounds the
                // readLine wait, so a silent device ends in an IOException and then null.
                s.soTimeout = 4000
                val out = s.getOutputStream()
                // The protocol is line based: one command ending in newline, one JSON line back.
                out.write("INFO\n".toByteArray())
                out.flush()
                val line = BufferedReader(InputStreamReader(s.getInputStream())).readLine()
                    ?: return null
                val obj = JSONObject(line)
                // A missing serial gives an empty string, which normalize must reject for null.
                val serial = DeviceSerial.normalize(obj.optString("serial")) ?: return null
                // código vazio vira null
                Pair(serial, obj.optString("code").takeIf { it.isNotEmpty() })
            }
        } catch (_: IOException) { null }
        catch (_: JSONException) { null }
    }
}
