package br.lorbevex.app

/**
 * Example: rpm bytes 0x1A, 0xF8 give (26*256+248)/4 = 1726. Trims map byte 128 to 0% and 0 to
 * -100%.
 */
val PID_TABLE: List<Pid> = listOf(
    // Service 01 — cadência rápida
    Pid(0x0C, "rpm",       true,  { (it[0] * 256 + it[1]) / 4.0 }),
    Pid(0x0D, "speed",     true,  { it[0].toDouble() }),
    Pid(0x11, "tps",       true,  { it[0] * 100.0 / 255 }),
    Pid(0x04, "load",      true,  { it[0] * 100.0 / 255 }),
    Pid(0x0B, "map",       true,  { it[0].toDouble() }),
    Pid(0x10, "maf",       true,  { (it[0] * 256 + it[1]) / 100.0 }),
    Pid(0x14, "o2_b1s1",   true,  { it[0] / 200.0 }),
    Pid(0x06, "stft1",     true,  { it[0] * 100.0 / 128 - 100 }),
    // Service 01 — cadência lenta
    Pid(0x05, "coolant",   false, { it[0] - 40.0 }),
    Pid(0x07, "ltft1",     false, { it[0] * 100.0 / 128 - 100 }),
    Pid(0x0F, "iat",       false, { it[0] - 40.0 }),
    Pid(0x0E, "timing",    false, { it[0] / 2.0 - 64 }),
    Pid(0x15, "o2_b1s2",   false, { it[0] / 200.0 }),
    Pid(0x42, "voltage",   false, { (it[0] * 256 + it[1]) / 1000.0 }),
    Pid(0x33, "baro",      false, { it[0].toDouble() }),
    Pid(0x2F, "fuel_level", false, { it[0] * 100.0 / 255 }),
    Pid(0x1F, "runtime",    false, { (it[0] * 256 + it[1]).toDouble() })
)

// bytes de dado por PID no Service 01 (o resto é 1); as sondas de O2 mandam tensão e trim
val PID_BYTES: Map<Int, Int> = mapOf(
    0x0C to 2, 0x10 to 2, 0x42 to 2, 0x1F to 2, 0x14 to 2, 0x15 to 2
).withDefault { 1 }

val PROTOCOL_ORDER: Map<String, List<String>> = mapOf(
    "vectra_gls_99" to listOf("3", "5", "4", "1", "2"),
    "ka_xr_2001" to listOf("1", "3", "5", "4", "2"),
)
val PROTOCOL_DEFAULT = listOf("6", "8", "7", "9", "3", "4", "5", "1", "2")

// Parsing multi-PID das respostas do ELM327 (Service 01). Aceita resposta
// multi-frame (linhas "N:") ou linha única começando em "41". Sem nenhum PID
// utilizável, devolve null.
fun parseMultiPid(resp: String): Map<Int, IntArray>? {
    // "41 0c 1a f8" becomes "410C1AF8".
    val linhas = resp.split('\r', '\n').map { it.trim().replace(" ", "").uppercase() }
        .filter { it.isNotEmpty() }
    // Qualquer caractere fora de hex/':' (ex.: NO DATA) invalida a resposta inteira.
    if (linhas.any { l -> l.any { c -> !c.isDigit() && (c !in 'A'..'F') && c != ':' } }) return null
    // Multi-frame lines look like "0:410C1AF8".
    val multi = linhas.any { it.length >= 2 && it[1] == ':' }
    val sb = StringBuilder()
    if (multi) {
        for (l in linhas) {
            if (l.length < 2 || l[1] != ':') continue
            // A second "0:" starts another response; only the first is joined.
            if (l[0] == '0' && sb.isNotEmpty()) break
            sb.append(l.substring(2))
        }
    } else {
        // Linha única: a primeira que começa com a resposta do Service 01 (41).
        val linha = linhas.firstOrNull { it.startsWith("41") } ?: return null
        sb.append(linha)
    }
    val hex = sb.toString()
    // Multi-frame data must also begin with the Service 01 reply.
    if (!hex.startsWith("41")) return null
    val mapa = PID_TABLE.map { it.code }.toSet()
    val out = LinkedHashMap<Int, IntArray>()
    var i = 2
    // Each entry is a 2-char PID followed by its data bytes. "410C1AF80D32" gives 0x0C=[26,248]
    // and 0x0D=[50].
    while (i + 2 <= hex.length) {
        val pid = hex.substring(i, i + 2).toInt(16)
        val nb = PID_BYTES.getValue(pid)
        // An unknown PID has no known length, so parsing stops there. Truncated data also stops
        // it, and PIDs already read are kept.
        if (pid !in mapa || i + 2 + nb * 2 > hex.length) break
        out[pid] = IntArray(nb) { k -> hex.substring(i + 2 + k * 2, i + 4 + k * 2).toInt(16) }
        i += 2 + nb * 2
    }
    return out.takeIf { it.isNotEmpty() }
}
