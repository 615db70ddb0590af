package br.lorbevex.app

import kotlin.math.pow
import org.json.JSONException
import org.json.JSONObject

// Definição de PID com decodificação por fator/offset.
class PidDef(
    val key: String,            // chave do campo (a saída usa o prefixo "x_", ver outKey)
    val pid: Int,               // PID (em hex no JSON)
    val startByte: Int,         // índice do primeiro byte no payload (A=0, B=1...)
    val nbytes: Int,            // quantos bytes
    val signed: Boolean,
    val bigEndian: Boolean,     // só relevante com nbytes > 1
    val factor: Double,
    val offset: Double,
    val label: String,
    val unit: String?,
    val note: String?,
) {
    // Chave de saída: prefixo "x_" + key.
    val outKey: String get() = "x_$key"

    // Decodifica a carga útil em hex -> valor com fator/offset; null se curta ou de tamanho ímpar.
    fun decode(hex: String): Double? {
        // Each byte is two hex characters. Odd length, or fewer than startByte + nbytes bytes,
        // returns null. Non-hex characters make toLong throw instead.
        if (hex.length % 2 != 0 || hex.length / 2 < startByte + nbytes) return null
        var raw = 0L
        for (i in 0 until nbytes) {
            // Little-endian reads the bytes from last to first, so the most significant is shifted
            // in first: "3412" with nbytes 2 gives 0x1234.
            val idx = (startByte + if (bigEndian) i else nbytes - 1 - i) * 2
            raw = (raw shl 8) or hex.substring(idx, idx + 2).toLong(16)
        }
        var s = raw.toDouble()
        // Two's complement on the top bit of the field: with nbytes 1, 0xFF becomes 255 - 256 =
        // -1.
        if (signed && (raw and (1L shl (nbytes * 8 - 1))) != 0L)
            s -= 2.0.pow(nbytes * 8.0)
        return s * factor + offset
    }

    fun json(): JSONObject = JSONObject()
        .put("pid", "%02X".format(pid))
        .put("start_byte", startByte).put("nbytes", nbytes)
        .put("signed", signed).put("big_endian", bigEndian)
        .put("factor", factor).put("offset", offset)
        .put("label", label).put("unit", unit ?: "").put("note", note ?: "")

    companion object {
        // A missing key, pid or label throws JSONException. The rest default to start_byte 0,
        // nbytes 1, unsigned, big-endian, factor 1 and offset 0.
        @Throws(JSONException::class)
        fun parse(o: JSONObject) = PidDef(
            key = o.getString("key"),
            pid = o.getString("pid").toInt(16),
            startByte = o.optInt("start_byte"),
            nbytes = o.optInt("nbytes", 1),
            signed = o.optBoolean("signed"),
            bigEndian = o.optBoolean("big_endian", true),
            factor = o.optDouble("factor", 1.0),
            offset = o.optDouble("offset", 0.0),
            label = o.getString("label"),
            unit = o.optString("unit").ifEmpty { null },
            note = o.optString("note").ifEmpty { null },
        )
    }
}
