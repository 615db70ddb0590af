package br.lorbevex.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import org.json.JSONArray

/**
 * Linha direta com a ECU: canal de bytes (Bluetooth SPP ou TCP) + [EcuProtocol].
 * Cada chamada a [read] faz UMA passada pelos blocos e devolve os canais
 * decodificados.
 */
class EcuSource(
    private val open: () -> StreamLink, // via-transport: factories tcp()/bluetooth()
    private val defs: List<EcuDef>,
    private val onStatus: (String) -> Unit,
) {
    private var link: StreamLink? = null
    lateinit var def: EcuDef
        private set

    companion object {
        /** Lê o catálogo de ECUs (defs e canais) a partir de um JSON. */
        fun parseDefs(json: String): List<EcuDef> {
            val a = JSONArray(json)
            return (0 until a.length()).map { i ->
                val d = a.getJSONObject(i)
                val chans = d.getJSONArray("channels")
                EcuDef(
                    id = d.getString("id"),
                    label = d.getString("label"),
                    signaturePrefix = d.getString("signature_prefix"),
                    hello = EcuProtocol.hex(d.getString("hello")),
                    request = EcuProtocol.hex(d.getString("request")),
                    blockSize = d.getInt("block_size"),
                    stoich = d.optDouble("stoich", Fuel.AFR),
                    flexKey = d.takeIf { !it.isNull("flex_key") }
                        ?.optString("flex_key")?.takeIf { it.isNotEmpty() },
                    bigEndian = d.optString("endianness", "little") == "big",
                    channels = (0 until chans.length()).map { j ->
                        val c = chans.getJSONObject(j)
                        EcuChannel(c.getString("key"), c.getString("type"),
                            c.getInt("offset"), c.optDouble("scale", 1.0),
                            c.optDouble("add", 0.0))
                    }
                )
            }
        }

        /** UUID do perfil serial Bluetooth (SPP). */
        private val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Canal sobre um BluetoothDevice pareado (SPP). Tem I/O BLOQUEANTE. */
        @SuppressLint("MissingPermission")
        fun bluetooth(device: BluetoothDevice): StreamLink {
            val sock = device.createRfcommSocketToServiceRecord(SPP_UUID)
            try { sock.connect() } catch (e: IOException) { runCatching { sock.close() }; throw e }
            return StreamLink(sock.inputStream, sock.outputStream, sock)
        }

        /** Canal sobre TCP (timeout de conexão de 8 s). */
        fun tcp(host: String, port: Int): StreamLink {
            // Disables Nagle so short request frames go out without waiting to be batched.
            val s = Socket().apply { tcpNoDelay = true }
            s.connect(InetSocketAddress(host, port), 8000)
            return StreamLink(s.getInputStream(), s.getOutputStream(), s)
        }

        /** "host" ou "host:port" (porta padrão 23). Null se inválido. */
        fun parseHostPort(s: String): Pair<String, Int>? {
            val t = s.trim()
            if (t.isEmpty()) return null
            val idx = t.lastIndexOf(':')
            if (idx < 0) return t to 23
            val port = t.substring(idx + 1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            val host = t.substring(0, idx)
            if (host.isEmpty()) return null
            return host to port
        }
    }

    /**
     * Conecta no canal e identifica a ECU. Bloqueante — rode em Dispatchers.IO.
     * Dá o "wake reset" inicial e testa o `hello` de cada def do catálogo até
     * uma assinatura casar. Pronto pra [read] depois.
     */
    fun connect(): EcuDef {
        // Checked before open() so an empty catalog never opens a channel.
        if (defs.isEmpty()) {
            throw IOException(Str.of(R.string.ecu_source_catalogo_de_ecus_vazio_conecte))
        }
        val s = open()
        // Stored before identification so close() can release the channel when no def matches.
        link = s
        s.sleep(1200) // espera antes do primeiro comando

        val vistas = mutableListOf<String>()
        for (e in defs) {
            onStatus(Str.of(R.string.ecu_source_procurando, e.label))
            try {
                val assinatura = EcuProtocol.signature(
                    EcuProtocol.request(s, e.hello, timeoutMs = 1500)
                )
                // The first def whose signature matches wins, so catalog order decides when
                // prefixes overlap.
                if (assinatura.startsWith(e.signaturePrefix)) {
                    def = e
                    onStatus(Str.of(R.string.ecu_source_ecu_encontrada, assinatura))
                    return e
                }
                // Only signatures that were read but did not match are kept; a hello that failed
                // with IOException adds nothing.
                vistas.add(assinatura)
            } catch (_: IOException) {
                // timeout/handshake com esse hello — tenta o próximo.
            }
        }
        // Closing here leaves link null, so a later read() fails with "not connected" instead of
        // using a half-identified channel.
        close()
        throw IOException(
            if (vistas.isEmpty())
                Str.of(R.string.ecu_source_a_ecu_nao_respondeu_confira)
            else
                Str.of(R.string.ecu_source_ecu_respondeu_que_nao_esta,
                    vistas.first().take(60))
        )
    }

    /** Uma passada pelos blocos → todos os canais decodificados. Bloqueante. */
    fun read(): Map<String, Double?> {
        // Requires a successful connect(); def is only assigned when a signature matched.
        val s = link ?: throw IOException(Str.of(R.string.ecu_source_nao_conectado))
        return EcuProtocol.decode(def, EcuProtocol.request(s, def.request, timeoutMs = 1500))
    }

    /**
     * Calling it again after the link is cleared does nothing.
     */
    fun close() { link?.close(); link = null }
}
