package br.lorbevex.app

import java.util.Locale

// Helper puro (sem android.*) para validar seriais e códigos de dispositivos
// e derivar o tipo (core/trace).
object DeviceSerial {
    const val BLE_PREFIX_CORE = "LorbeVex Core "
    const val BLE_PREFIX_TRACE = "LorbeVex Trace "

    /**
     * Matches e.g. "CORE-07-1A2B3C4D": the kind, two digits, then 8 to 16 uppercase hex digits.
     */
    private val pattern = Regex("^(CORE|TRC)-[0-9]{2}-[0-9A-F]{8,16}\$")

    // Código puro de 12 hex. normalizeCode aceita o código com/sem hífens
    // ou espaços.
    private val codePattern = Regex("^[0-9A-F]{12}\$")

    /** Retorna o serial normalizado (uppercase) se válido, senão null. */
    fun normalize(raw: String?): String? {
        val s = raw?.trim()?.uppercase(Locale.ROOT) ?: return null
        return if (pattern.matches(s)) s else null
    }

    /**
     * Retorna o código puro de 12 hex (uppercase) se válido, senão null.
     * Aceita o código cru, com hífens ou com espaços — normaliza para o
     * código puro antes de validar.
     */
    fun normalizeCode(raw: String?): String? {
        // Hyphens and spaces are removed anywhere in the input, so "ab-cd-ef 01-23-45" becomes
        // "ABCDEF012345".
        val s = raw?.replace("-", "")?.replace(" ", "")?.trim()?.uppercase(Locale.ROOT) ?: return null
        return if (codePattern.matches(s)) s else null
    }

    /**
     * Any string not starting with "CORE-" yields "trace", so pass a serial already accepted by
     * normalize.
     */
    fun kindOf(serial: String): String = if (serial.startsWith("CORE-")) "core" else "trace"

    fun kindLabel(kind: String): String =
        if (kind == "core") Str.of(R.string.devices_obd_log_core_leitor_obd) else Str.of(R.string.devices_obd_log_trace_gps_imu)

    /**
     * Deriva o kind ("core"/"trace") a partir do NOME BLE advertised pelo
     * dispositivo. Retorna null se o nome não carrega prefixo LorbeVex conhecido.
     */
    fun kindOfBleName(name: String?): String? = when {
        name == null -> null
        // Both prefixes end in a space, so a bare "LorbeVex Core" name yields null.
        name.startsWith(BLE_PREFIX_TRACE) -> "trace"
        name.startsWith(BLE_PREFIX_CORE) -> "core"
        else -> null
    }
}
