package br.lorbevex.app

import android.os.SystemClock
import android.util.Log
import java.io.IOException

/**
 * Driver ELM327 sobre o StreamLink.
 */
class Elm327(
    /** Открывает канал при connect. */
    private val open: () -> StreamLink,
    private val onStatus: (String) -> Unit = {}
) {
    private var link: StreamLink? = null
    /** Активный протокол — CAN (номер протокола начинается с "6"). */
    private var canProtocol = false
    /** число пустых multi-PID ответов подряд; 3 → multi-PID отключается */
    private var multiFails = 0

    /** трейс сессии для дебага: каждая команда → короткий ответ (последние 40) */
    private val trace = ArrayDeque<String>()
    private fun note(cmd: String, resp: String) {
        val s = "$cmd -> " + resp.trim().split(*charArrayOf('\r', '\n')).filter { it.isNotBlank() }.joinToString(" / ").take(60)
        Log.d("Elm327", s)
        if (trace.size >= 40) trace.removeFirst()
        trace.addLast(s)
    }

    /**
     * Подключиться и подобрать протокол:
     *  0. [preferred] — протокол из кеша, пробуется первым;
     *  1. автоопределение (ATSP0);
     *  2. кандидаты из [order] по очереди;
     *  3. иначе проверка K-line по адресам init и IOException с трейсом.
     * Возвращает номер протокола, сообщённый адаптером, или найденный.
     */
    fun connect(order: List<String>, preferred: String? = null): String? {
        link = open()
        send("ATZ", 3_000)
        Thread.sleep(300)
        for (c in listOf("ATE0", "ATL0", "ATS0", "ATH0", "ATAT1")) send(c, 2_000)
        val log = ArrayList<String>()

        // (0) кеш протокола
        var proto: String? = null
        if (preferred != null) {
            send("ATSP$preferred", 2_000)
            if (probe(log, preferred)) proto = preferred
        }

        // (1) автоопределение ATSP0
        if (proto == null) {
            send("ATSP0", 2_000)
            if (probe(log, "auto")) proto = "0"
        }
        // (2) кандидаты; для 3/4/5 — ещё и с медленным таймингом
        if (proto == null) outer@ for (cand in order) for (ext in listOf(false, true)
                .let { if (cand in listOf("3", "4", "5")) it else listOf(false) }
        ) {
            send("ATSP$cand", 2_000)
            if (ext) { send("ATPC", 1_500); send("ATAT2", 1_500); send("ATSTFF", 1_500) }
            else { send("ATPC", 1_500); send("ATAT1", 1_500); send("ATST32", 1_500) }
            // протокол подтверждает только реальный ответ 4100 на 0100
            if (probe(log, cand + (if (ext) " lento" else ""))) { proto = cand; break@outer }
        }

        if (proto == null) {
            // (3) K-line ISO 9141: перебор адресов init, затем отчёт об ошибке
            val linked = ArrayList<String>()
            send("ATSP3", 2_000)
            send("ATPC", 1_500); send("ATAT0", 1_500); send("ATST64", 1_500)
            for (a in listOf("11", "01", "10", "13")) {
                send("ATIIA$a", 1_500)
                onStatus(Str.of(R.string.elm327_testando_init_iso_no_endereco, a))
                val r = send("0100", 10_000)
                log.add("$a: " + r.trim().split(*charArrayOf('\r', '\n')).filter { it.isNotEmpty() }.joinToString(" ").take(30))
                if (r.contains("BUS INIT: OK") || lines(r).any { it.startsWith("41") }) linked.add(a)
            }
            val v = adapterVoltage()
            val msg = if (linked.isEmpty()) Str.of(R.string.elm327_ecu_nao_respondeu_a_nenhuma) else Str.of(R.string.elm327_ecu_viva_na_linha_k, linked.joinToString())
            throw IOException("$msg Bateria ${v ?: "?"}" + "\n" + log.joinToString(" | ") + "\n--- trace ---\n" + trace.takeLast(14).joinToString("\n"))
        }
        // фактический номер протокола от адаптера
        val actual = send("ATDPN", 2_000).trim().let { if (it.length > 1 && it.startsWith("A")) it.substring(1) else it }
        canProtocol = actual.startsWith("6")
        return actual.takeIf { it.length == 1 && it[0] in "123456789ABC" } ?: proto
    }

    /** Подтвердить протокол реальным OBD-ответом: PID 00 → 41 00. */
    private fun probe(log: MutableList<String>, tag: String): Boolean {
        onStatus(Str.of(R.string.elm327_testando_protocolo, tag))
        val r = send("0100", 25_000)
        log.add("$tag: " + r.trim().split(*charArrayOf('\r', '\n')).filter { it.isNotEmpty() }.joinToString(" ").take(30))
        return lines(r).any { it.contains("4100") } // строго: "41" совпал бы и с "4101/4106"
    }

    fun close() { link?.close(); link = null }

    /**
     * Поддерживаемые PID: блоки по 32 PID, базы от 0 до 0x60.
     * Бит [base+0x20] в блоке [base] говорит, поддержан ли следующий блок.
     * Останавливаемся, когда блок не поддержан/не ответил.
     */
    fun supportedPids(): Set<Int> {
        val out = HashSet<Int>()
        var base = 0
        while (base <= 0x60) {
            val data = query(base) ?: break           // блок не ответил — стоп
            if (data.size < 4) break
            for (i in 0..31) {
                if (data[i / 8] and (0x80 shr (i % 8)) != 0) out.add(base + i + 1)
            }
            base += 0x20                              // переходим к след. блоку
            if (base !in out) break                   // след. блок не поддержан — стоп
        }
        return out
    }

    /** Текущее значение PID или null (нет ответа или данных меньше, чем нужно). */
    fun read(pid: Pid): Double? {
        val d = query(pid.code) ?: return null
        if (d.size < PID_BYTES.getValue(pid.code)) return null
        return pid.decode(d)
    }

    /** Доп. PID по коду; null если нет ответа. */
    fun readExtra(code: Int): Double? {
        val d = query(code) ?: return null
        return decodeExtra(code, d)
    }

    /** Напряжение, которое показывает адаптер (ATRV). */
    fun adapterVoltage(): Double? =
         Regex("(\\d+(?:\\.\\d+)?)\\s*V").find(send("ATRV", 1_500))?.groupValues?.get(1)?.toDoubleOrNull()

    /** Коды неисправностей: сохранённые (Mode 03) и ожидающие (Mode 07). */
    fun dtcs(): List<Pair<String, String>> {
        return decodeDtcs(send("03", 6_000), "43").map { it to "stored" } +
               decodeDtcs(send("07", 6_000), "47").map { it to "pending" }
    }

    /** multi-PID запросы разрешены */
    private var multiOk = true
    /** адаптер принимает запрос с суффиксом "1"; после ответа "?" — шлём без него */
    private var countOk = true

    /**
     * Несколько PID одним запросом Mode 01 (только CAN), по 6 PID за раз.
     * Возвращает карту key→value (только то, что получилось).
     * После 3 пустых результатов подряд multi-PID отключается.
     */
    fun readMany(pids: List<Pid>): Map<String, Double> {
        if (!canProtocol || !multiOk || pids.size < 2) return emptyMap()
        val out = HashMap<String, Double>()
        for (c in pids.chunked(6)) {
            val cmd = "01" + c.joinToString("") { "%02X".format(it.code) }
            val m = parseMultiPid(request(cmd, 2_000))
            for (p in c) {
                val d = m?.get(p.code) ?: continue
                if (d.size < PID_BYTES.getValue(p.code)) continue
                out[p.key] = p.decode(d) ?: continue
            }
        }
        if (out.isEmpty()) {
            multiFails++
            if (multiFails >= 3) multiOk = false
        } else multiFails = 0
        return out
    }

    // ===== внутреннее =====

    /** Запрос с суффиксом "1"; если адаптер ответил "?", дальше шлём без него. */
    private fun request(cmd: String, timeoutMs: Long): String {
        if (countOk) {
            val resp = send(cmd + "1", timeoutMs)
            if (resp.trim() != "?") return resp
            countOk = false
        }
        return send(cmd, timeoutMs)
    }

    /** PID → последний сырой ответ (сжатый, до 60 символов). */
    val lastRaw = HashMap<Int, String>()

    /** Сырой ответ на PID: запоминается в [lastRaw]; возвращает данные после маркера или null. */
    fun readRaw(pidCode: Int): String? {
        val cmd = "01%02X".format(pidCode)
        val resp = request(cmd, 4_000)
        lastRaw[pidCode] = resp.trim().split(*charArrayOf('\r', '\n')).filter { it.isNotBlank() }
            .joinToString(" / ").take(60)
        val marker = "41%02X".format(pidCode)
        for (line in lines(resp)) {
            val i = line.indexOf(marker)
            if (i >= 0) line.substring(i + 4).takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    /** Запрос PID, разбор ответа на байты данных (null если нет ответа или он не из hex-пар). */
    private fun query(pidCode: Int): IntArray? {
        val data = readRaw(pidCode) ?: return null
        if (data.length < 2 || data.length % 2 != 0) { malformed[pidCode] = data; return null }
        // ответ по таймауту сюда не попадает: send() бросает исключение
        malformed.remove(pidCode)
        val bytes = IntArray(data.length / 2)
        for (i in bytes.indices) bytes[i] = data.substring(i * 2, i * 2 + 2).toInt(16)
        return bytes
    }

    /** PID → ответ, который не разобрался в байты. */
    val malformed = HashMap<Int, String>()

    /** Коды DTC из ответа после маркера режима, без повторов. */
    private fun decodeDtcs(resp: String, marker: String): List<String> {
        val codes = ArrayList<String>()
        for (raw in lines(resp)) {
            if (!raw.startsWith(marker)) continue
            var rest = raw.substring(marker.length)  // 43/47
            if (canProtocol && rest.length >= 2) {
                // CAN: первый байт после mode пропускаем
                rest = rest.substring(2)
            }
            var i = 0
            while (i + 4 <= rest.length) {
                val w = rest.substring(i, i + 4); i += 4
                if (w == "0000") continue            // пустой слот
                val v = w.toInt(16)
                val sys = "PCBU"[v shr 14]
                val c = v and 0x3FFF
                codes.add(sys + ((c shr 12) and 3).toString() + "%03X".format(c and 0xFFF))
            }
        }
        return codes.distinct()
    }

    /** Строки ответа без пробелов; остаются только непустые строки из hex-символов. */
    private fun lines(resp: String): List<String> {
        return resp.split(*charArrayOf('\r', '\n')).map { it.trim().replace(" ", "") }
            .map { it.replace(Regex("^[0-9A-F]:"), "") }
            .filter { it.isNotEmpty() && it.all { c -> c.isDigit() || c in 'A'..'F' } }
    }

    private fun send(cmd: String, timeoutMs: Long): String {
        val l = link ?: throw IOException(Str.of(R.string.common_adaptador_desconectado))
        l.write((cmd + "\r").toByteArray())
        val sb = StringBuilder()
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (SystemClock.elapsedRealtime() < deadline) {
            if (l.available() > 0) {
                val b = l.read()
                if (b < 0) throw IOException(Str.of(R.string.common_conexao_fechada))
                if (b.toChar() == '>') { note(cmd, sb.toString()); return sb.toString() }
                sb.append(b.toChar())
            } else Thread.sleep(4)
        }
        note(cmd, "TIMEOUT: $sb")
        throw IOException(Str.of(R.string.can_monitor_timeout_em, cmd))
    }
}
