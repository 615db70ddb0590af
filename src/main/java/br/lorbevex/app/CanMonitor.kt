package br.lorbevex.app

import java.io.Closeable
import java.io.IOException

/**
 * Liga o adaptador ELM327 no barramento da CAN e escuta os frames que passam.
 */
class CanMonitor(
    private val open: () -> ByteLink,
    private val onInfo: (String) -> Unit = {},
    private val onStatus: (String) -> Unit = {},
) {
    companion object {
        /** Quanto tempo sem frames antes de avisar que nada chega. */
        const val SILENT_MS = 15_000L

        /** Quantas vezes religar o ATMA depois de o monitor parar antes de desistir. */
        private const val MAX_RESTARTS = 20
    }

    private var link: ByteLink? = null

    /** Quem responde ao ATZ, ou a descricao da falta dele. */
    private var version: String = Str.of(R.string.can_monitor_sem_resposta_ao_atz)

    /** O que o adaptador recusou, por nome. Vai no relatorio. */
    private val refused = mutableListOf<String>()

    /** O protocolo do ATSP pela taxa e pelo tipo do id. Devolve null quando a taxa nao e suportada. */
    fun protocolFor(bitrate: Int, extended: Boolean): String? = when (bitrate) {
        // ATSP numbers: 6 and 7 are CAN at 500 kbit/s with 11- and 29-bit ids; 8 and 9 are the
        // same at 250 kbit/s.
        500_000 -> if (extended) "7" else "6"
        250_000 -> if (extended) "9" else "8"
        else -> null
    }

    /** Configura o ELM327 para escutar a CAN na taxa e no tipo de id pedidos. */
    fun connect(bitrate: Int, extended: Boolean) {
        // The error message shows the rate in kbit/s, so 125000 is reported as 125.
        val proto = protocolFor(bitrate, extended)
            ?: throw CanMonitorUnsupported(Str.of(R.string.can_monitor_o_elm327_so_escuta_can, bitrate / 1000))
        val l = open()
        // The link is stored before the first command because send reads it from the field.
        link = l
        // ATZ reseta e limpa resto de conexao velha. Em link morto isso estoura timeout.
        val z = send("ATZ", timeoutMs = 3000)
        // Keeps only the "ELM..." part of the reply, such as "ELM327 v1.5". With no match, version
        // keeps the no-reply text.
        Regex("ELM\\S*\\s*v?[0-9.]*").find(z)?.value?.trim()?.takeIf { it.isNotEmpty() }?.let { version = it }
        // Pausa depois do reset
        l.sleep(300)
        // Comando respondido com '?' fica anotado como recusado.
        for (cmd in listOf("ATE0", "ATL0", "ATS0", "ATH1", "ATCAF0", "ATSP$proto", "ATCSM1")) {
            // A reply containing '?' anywhere marks the command as refused. The remaining commands
            // are still sent.
            if (send(cmd, timeoutMs = 2000).contains("?")) refused += cmd
        }
        onStatus(Str.of(R.string.common_escutando_a_can))
        info(l, force = true)
    }

    // These counters only ever grow. A second listen or diagnose on the same instance adds to the
    // earlier totals.
    private var lines = 0
    private var frames = 0
    // Quando deu a ultima atualizacao do bloco.
    private var lastInfo = 0L

    /** Escuta ate shouldStop e entrega cada frame. No fim interrompe o ATMA e espera o prompt. */
    fun listen(
        extended: Boolean,
        shouldStop: () -> Boolean,
        onFrame: (CanFrame) -> Unit,
    ) {
        val l = link ?: throw IOException(Str.of(R.string.common_adaptador_desconectado))
        // The monitor gives no single reply. Its output is read below as a stream of lines.
        l.write("ATMA\r".toByteArray())
        val line = StringBuilder()
        var lastRx = l.now()
        var stalled = false
        var restarts = 0
        while (!shouldStop()) {
            info(l)
            if (l.available() <= 0) {
                // Fires once per silent spell. Only a parsed frame clears stalled and restarts the
                // 15 s count.
                if (!stalled && l.now() - lastRx > SILENT_MS) {
                    onStatus(Str.of(R.string.common_sem_frames_na_can_confira)); stalled = true
                }
                l.sleep(2)
                continue
            }
            val c = l.read()
            if (c < 0) throw IOException(Str.of(R.string.common_conexao_fechada))
            when (c.toChar()) {
                '\r', '\n' -> {
                    val text = line.toString().trim()
                    val frame = CanSignals.parseMonitorLine(text, extended)
                    // Counts every non-empty line, frames included.
                    if (text.isNotEmpty()) lines++
                    if (frame != null) {
                        frames++
                        onFrame(frame)
                        lastRx = l.now()
                        if (stalled) {
                            onStatus(Str.of(R.string.common_escutando_a_can)); stalled = false
                        }
                    } else if (text.isNotEmpty()) {
                        // Linha que nao e frame: guarda uma amostra para o relatorio e avisa dos
                        // erros conhecidos.
                        lastOdd = text.take(24)
                        val up = text.uppercase()
                        when {
                            // A bare "?" means ATMA itself was refused. CanMonitorUnsupported lets
                            // diagnose report it without the connection-failure wrapper.
                            text == "?" -> throw CanMonitorUnsupported(
                                Str.of(R.string.can_monitor_este_adaptador_nao_aceita_o)
                            )
                            "CAN ERROR" in up -> onStatus(
                                Str.of(R.string.can_monitor_erro_de_can_confira_a)
                            )
                            "UNABLE TO CONNECT" in up -> onStatus(
                                Str.of(R.string.can_monitor_o_adaptador_nao_conseguiu_ligar)
                            )
                            "BUFFER FULL" in up -> onStatus(
                                Str.of(R.string.can_monitor_o_adaptador_nao_da_conta)
                            )
                        }
                    }
                    // A CR LF pair leaves an empty line, which is skipped above.
                    line.setLength(0)
                }
                // O prompt indica que o monitor parou: religa o ATMA ate o limite.
                '>' -> {
                    // The count is never reset, so the 21st prompt of the whole listen ends it,
                    // even with frames in between.
                    restarts++
                    if (restarts > MAX_RESTARTS)
                        throw IOException(
                            Str.of(R.string.can_monitor_o_monitor_da_can_parou)
                        )
                    line.setLength(0)
                    l.write("ATMA\r".toByteArray())
                }
                else -> if (line.length < 64) line.append(c.toChar()) else line.setLength(0)
            }
        }
        // Um CR interrompe o ATMA; espera o prompt para o proximo comando nao ler resto da escuta.
        l.write("\r".toByteArray())
        // Waits at most 2 s. If no prompt arrives, it returns without an error.
        val end = l.now() + 2000
        while (l.now() < end) {
            if (l.available() <= 0) {
                l.sleep(4); continue
            }
            if (l.read().toChar() == '>') break
        }
    }

    /**
     * Escuta pelo tempo pedido e devolve o diagnostico: a tensao informada, os comandos recusados
     * e quantos ids apareceram.
     */
    fun diagnose(bitrate: Int, extended: Boolean, listenMs: Long = 6000): CanReport {
        val ids = mutableSetOf<Int>()
        var voltage = Str.of(R.string.can_monitor_nao_informada)
        var problem: String? = null
        var start = 0L
        var elapsed = 0L
        try {
            connect(bitrate, extended)
            val l = link!!
            voltage = send("ATRV", timeoutMs = 1500).trim()
                .takeIf { it.isNotEmpty() && "?" !in it } ?: voltage
            // Taken after ATRV so the voltage query is not counted in the listening time.
            start = l.now()
            // Extended ids get bit 30 set, so an 11-bit and a 29-bit frame with the same number
            // count as two ids.
            listen(extended, shouldStop = { l.now() - start >= listenMs }) { f ->
                ids += (if (f.extended) 0x40000000 else 0) or f.id
            }
            // Only set when listen returns normally. After an error it stays 0, and the report
            // shows 1 second.
            elapsed = l.now() - start
        } catch (e: CanMonitorUnsupported) {
            problem = e.message
        } catch (e: IOException) {
            problem = Str.of(R.string.can_monitor_nao_foi_possivel_falar_com, e.message)
        } finally { close() }
        // Com quatro ou mais comandos recusados, o relatorio aponta o adaptador.
        if (problem == null && "ATMA" !in refused && refused.size >= 4)
            // Only checked when nothing else failed: four or more refusals among the seven setup
            // commands.
            problem = Str.of(R.string.can_monitor_o_adaptador_recusou_provavelmente_e,
                refused.joinToString())
        // Whole seconds, rounded down: 6400 ms gives 6, and anything under 1000 ms gives 1.
        return CanReport(version, voltage, refused.toList(), lines, frames, ids.size,
            seconds = (elapsed / 1000).toInt().coerceAtLeast(1),
            lastOdd = lastOdd, problem = problem)
    }

    /** Ultima linha que o parser nao aproveitou. Volta no relatorio. */
    private var lastOdd = ""

    /** Fecha o link, quando da, e esquece ele. */
    fun close() { (link as? Closeable)?.close(); link = null }

    /** Manda o resumo para onInfo, no maximo a cada 500 ms, salvo com force. */
    private fun info(l: ByteLink, force: Boolean = false) {
        val now = l.now()
        // force skips the 500 ms limit but still restarts it.
        if (!force && now - lastInfo < 500) return
        lastInfo = now
        onInfo(
            "CAN · $version · recusou: ${refused.ifEmpty { listOf("nada") }.joinToString()}\n" +
            "linhas: $lines · frames: $frames" +
            if (lastOdd.isNotEmpty()) " · última ignorada: $lastOdd" else ""
        )
    }

    // Returns everything read before the '>' prompt, keeping at most 200 characters. It still
    // reads up to the prompt. A timeout throws with the command's name.
    private fun send(cmd: String, timeoutMs: Long): String {
        val l = link ?: throw IOException(Str.of(R.string.common_adaptador_desconectado))
        l.write((cmd + "\r").toByteArray())
        val deadline = l.now() + timeoutMs
        val sb = StringBuilder()
        while (l.now() < deadline) {
            if (l.available() <= 0) {
                l.sleep(4); continue
            }
            val c = l.read()
            if (c < 0) throw IOException(Str.of(R.string.common_conexao_fechada))
            if (c.toChar() == '>') return sb.toString()
            if (sb.length < 200) sb.append(c.toChar())
        }
        throw IOException(
            Str.of(R.string.can_monitor_timeout_em, cmd)
        )
    }
}
