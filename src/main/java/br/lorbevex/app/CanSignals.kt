/*
 * Parses a versioned JSON description of CAN signals into a CanDefinition, and decodes received
 * frames with it. parse checks each field strictly and throws IllegalArgumentException with a path
 * prefix such as "signals[3].factor". decoder groups the signals by (extended, id); decodeSignal
 * then reads bits through positions and rawBits, checks the mux, extends the sign and applies
 * factor and offset. parseMonitorLine turns hex log lines into CanFrame values for that decoder.
 * positions is used both by checkField during parsing and by decoding, so a signal accepted by
 * parse always yields non-null positions, which the `!!` in decodeSignal relies on.
 */
package br.lorbevex.app

import org.json.JSONObject

/** Importação (.json, versionado) e decodificação de sinais CAN. */
object CanSignals {

    /** Versão de formato única da importação. */
    const val FORMAT = 1

    /**
     * A lowercase letter followed by up to 19 lowercase letters, digits or underscores, so keys
     * are 1 to 20 characters long.
     */
    private val KEY = Regex("^[a-z][a-z0-9_]{0,19}$")
    /**
     * Matches C0 control characters and DEL, which text rejects anywhere in a string.
     */
    private val CONTROL = Regex("[\\u0000-\\u001f\\u007f]")
    private val DEF_FIELDS = setOf("format", "bus", "signals")
    private val SIGNAL_FIELDS = setOf(
        "key", "label", "can_id", "extended", "start_bit", "length",
        "byte_order", "signed", "factor", "offset", "unit", "min", "max", "mux",
    )
    private val MUX_FIELDS = setOf("start_bit", "length", "byte_order", "value")

    /**
     * Returns Nothing, so it can sit on the right of `?:` and the compiler knows control stops; an
     * empty path gives a message starting with ": ".
     */
    private fun bad(path: String, msg: String): Nothing =
        throw IllegalArgumentException("$path: $msg")

    private fun JSONObject.only(allowed: Set<String>, path: String) {
        for (k in keys()) if (k !in allowed) bad("$path.$k", Str.of(R.string.can_signals_campo_nao_permitido))
    }

    /**
     * Only Int or Long values as stored by org.json pass, so 8.0 or "8" fails; bounds are
     * inclusive, and every caller passes bounds that fit in Int, so toInt keeps the value.
     */
    private fun JSONObject.int(name: String, path: String, min: Long, max: Long): Int {
        val v = opt(name)
        if (v !is Int && v !is Long) bad("$path.$name", Str.of(R.string.can_signals_deve_ser_inteiro))
        val l = (v as Number).toLong()
        if (l < min || l > max) bad("$path.$name", Str.of(R.string.can_signals_fora_da_faixa))
        return l.toInt()
    }

    /**
     * NaN, infinities and any magnitude above limit are rejected.
     */
    private fun JSONObject.num(name: String, path: String, limit: Double): Double {
        val v = opt(name)
        if (v !is Number) bad("$path.$name", Str.of(R.string.can_signals_deve_ser_numero))
        val d = v.toDouble()
        if (!d.isFinite() || Math.abs(d) > limit) bad("$path.$name", Str.of(R.string.can_signals_fora_da_faixa))
        return d
    }

    /**
     * An absent key, JSON null and an empty string all give null, so callers fall back (label to
     * key, unit to "").
     */
    private fun JSONObject.text(name: String, path: String, max: Int): String? {
        if (!has(name) || isNull(name)) return null
        val s = opt(name) as? String ?: bad("$path.$name", Str.of(R.string.can_signals_deve_ser_texto))
        if (s.length > max || CONTROL.containsMatchIn(s))
            bad("$path.$name", Str.of(R.string.can_signals_texto_invalido))
        return s.ifEmpty { null }
    }

    /**
     * "intel" is true and "motorola" is false; a missing key or any other value fails.
     */
    private fun JSONObject.order(path: String): Boolean = when (opt("byte_order")) {
        "intel" -> true
        "motorola" -> false
        else -> bad("$path.byte_order", Str.of(R.string.can_signals_deve_ser_intel_ou_motorola))
    }

    /** Posições dos bits do sinal no quadro CAN, do mais-significativo para o
     *  menos (valor cru = bits em sequência). null = não cabe nos 64 bits. */
    fun positions(startBit: Int, length: Int, intel: Boolean): IntArray? {
        val out = IntArray(length)
        if (intel) {
            for (i in 0 until length) {
                // Intel counts up from startBit, listed MSB first: startBit 8, length 4 gives 11,
                // 10, 9, 8.
                val p = startBit + length - 1 - i
                if (p > 63) return null
                out[i] = p
            }
        } else {
            // Motorola starts at the MSB and walks down inside a byte; after bit 0 of a byte (p %
            // 8 == 0) it jumps to bit 7 of the next byte. Start 7, length 12 gives 7..0, then 15,
            // 14, 13, 12.
            var p = startBit
            for (i in 0 until length) {
                if (p > 63) return null
                out[i] = p
                p = if (p % 8 == 0) p + 15 else p - 1
            }
        }
        return out
    }

    private fun checkField(startBit: Int, length: Int, intel: Boolean, path: String) {
        if (positions(startBit, length, intel) == null)
            bad(path, Str.of(R.string.can_signals_o_campo_nao_cabe_nos))
    }

    fun parse(json: String): CanDefinition {
        // Any failure while building the JSON object is reported as invalid JSON with an empty
        // path.
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            bad("", Str.of(R.string.can_signals_json_invalido))
        }
        root.only(DEF_FIELDS, "")
        // Only the integer 1 matches; 1.0 or "1" is rejected.
        if (root.opt("format") != FORMAT)
            bad("format", Str.of(R.string.can_signals_versao_de_formato_nao_suportada))
        val arr = root.optJSONArray("signals")
            ?: bad("signals", Str.of(R.string.can_signals_obrigatorio))
        if (arr.length() == 0 || arr.length() > 64)
            bad("signals", Str.of(R.string.can_signals_de_1_a_64_sinais))
        // Holds the keys seen so far; add returns false on a duplicate key.
        val keys = HashSet<String>()
        val signals = ArrayList<CanSignal>(arr.length())
        for (i in 0 until arr.length()) {
            val path = "signals[$i]"
            val o = arr.optJSONObject(i) ?: bad(path, Str.of(R.string.can_signals_deve_ser_objeto))
            o.only(SIGNAL_FIELDS, path)
            val key = o.opt("key") as? String ?: bad("$path.key", Str.of(R.string.can_signals_obrigatorio))
            if (!KEY.matches(key)) bad("$path.key", Str.of(R.string.can_signals_formato_invalido))
            if (!keys.add(key)) bad("$path.key", "repetida")
            // Read before can_id because it chooses that field's range: 0x7FF for 11-bit IDs,
            // 0x1FFFFFFF for 29-bit IDs.
            val extended = if (o.has("extended")) {
                (o.opt("extended") as? Boolean)
                    ?: bad("$path.extended", Str.of(R.string.can_signals_deve_ser_verdadeiro_falso))
            } else false
            val canId = o.int("can_id", path, 0, if (extended) 0x1FFFFFFF else 0x7FF)
            val startBit = o.int("start_bit", path, 0, 63)
            val length = o.int("length", path, 1, 64)
            val intel = o.order(path)
            checkField(startBit, length, intel, path)
            val factor = o.num("factor", path, 1e9)
            // A zero factor would map every raw value to offset.
            if (factor == 0.0) bad("$path.factor", Str.of(R.string.can_signals_nao_pode_ser_zero))
            // optJSONObject gives null both when mux is absent and when it is not an object; the
            // check after this block tells the two cases apart.
            val mux = o.optJSONObject("mux")?.let { m ->
                m.only(MUX_FIELDS, "$path.mux")
                val ms = m.int("start_bit", "$path.mux", 0, 63)
                val ml = m.int("length", "$path.mux", 1, 64)
                val mi = m.order("$path.mux")
                checkField(ms, ml, mi, "$path.mux")
                val v = m.opt("value")
                if ((v !is Int && v !is Long) || (v as Number).toLong() < 0)
                    bad("$path.mux.value", Str.of(R.string.can_signals_inteiro_nao_negativo))
                CanMux(ms, ml, mi, v.toLong())
            }
            if (o.has("mux") && mux == null) bad("$path.mux", Str.of(R.string.can_signals_deve_ser_objeto))
            signals.add(
                CanSignal(
                    key = key,
                    label = o.text("label", path, 40) ?: key,
                    canId = canId,
                    extended = extended,
                    startBit = startBit,
                    length = length,
                    intel = intel,
                    signed = if (o.has("signed")) {
                        (o.opt("signed") as? Boolean)
                            ?: bad("$path.signed", Str.of(R.string.can_signals_deve_ser_verdadeiro_falso))
                    } else false,
                    factor = factor,
                    offset = if (o.has("offset")) o.num("offset", path, 1e12) else 0.0,
                    unit = o.text("unit", path, 12) ?: "",
                    min = if (o.has("min")) o.num("min", path, 1e12) else null,
                    max = if (o.has("max")) o.num("max", path, 1e12) else null,
                    mux = mux,
                ),
            )
        }
        // The bitrate defaults to 500000 and, when given, must be between 10000 and 1000000.
        val bus = root.optJSONObject("bus")
        bus?.only(setOf("bitrate"), "bus")
        return CanDefinition(
            signals = signals,
            bitrate = if (bus?.has("bitrate") == true)
                bus.int("bitrate", "bus", 10000, 1000000)
            else 500000,
        )
    }

    /** Valor cru (sequência de bits do mais- para o menos-significativo). */
    private fun rawBits(data: ByteArray, pos: IntArray): ULong? {
        var v = 0UL
        for (p in pos) {
            // Bit p lives in byte p >> 3, at position p & 7 inside that byte.
            val byteIdx = p shr 3
            if (byteIdx >= data.size) return null // quadro mais curto que o sinal
            // Each bit is shifted in at the bottom, so the first position becomes the MSB; masking
            // with 1 discards the sign extension from toInt.
            v = (v shl 1) or ((data[byteIdx].toInt() shr (p and 7)) and 1).toULong()
        }
        return v
    }

    /** Decodifica um sinal de um quadro; null = não aplicável (mux não
     *  casa / quadro curto). */
    fun decodeSignal(s: CanSignal, data: ByteArray): Double? {
        // The mux field is checked first; a short frame or a different mux value makes the signal
        // not apply to this frame.
        s.mux?.let { m ->
            val raw = rawBits(data, positions(m.startBit, m.length, m.intel)!!)
            if (raw == null || raw != m.value.toULong()) return null
        }
        val bits = rawBits(data, positions(s.startBit, s.length, s.intel)!!) ?: return null
        val n: Double = when {
            !s.signed -> bits.toDouble()
            // Extensão de sinal a partir do bit mais-significativo do campo.
            s.length == 64 -> bits.toLong().toDouble()
            // Values below 2^(length-1) are non-negative. Otherwise 2^length is subtracted: length
            // 4, bits 1110 (14) gives 14 - 16 = -2.
            bits < (1UL shl (s.length - 1)) -> bits.toDouble()
            else -> (bits.toLong() - (1L shl s.length)).toDouble()
        }
        return n * s.factor + s.offset
    }

    /** Prepara a decodificação (agrupa sinais por ID CAN). O resultado, a
     *  serem consumidos com quadros recebidos: (id, estendido, dados) →
     *  pidKey → valor de todos os sinais do ID CAN naquele quadro. */
    fun decoder(def: CanDefinition): (Int, Boolean, ByteArray) -> Map<String, Double> {
        // The key pairs the extended flag with the ID, so an 11-bit frame and a 29-bit frame with
        // the same number stay separate.
        val byId = LinkedHashMap<Pair<Boolean, Int>, MutableList<CanSignal>>()
        for (s in def.signals) byId.getOrPut(s.extended to s.canId) { ArrayList() }.add(s)
        // Frames with an unknown ID give an empty map; signals whose mux does not match or that do
        // not fit the frame are left out.
        return decode@{ id, ext, data ->
            val out = HashMap<String, Double>()
            for (s in byId[ext to id].orEmpty()) {
                decodeSignal(s, data)?.let { out[s.pidKey] = it }
            }
            out
        }
    }

    /** Uma linha de log em hex (espaços ignorados) — "7E80001020304050607":
     *  id 3 dígitos (11 bits) ou 8 (29), depois 0–8 bytes. null se não for
     *  uma linha válida. */
    fun parseMonitorLine(line: String, extended: Boolean): CanFrame? {
        // Removes spaces and uppercases the text, so lowercase hex is also accepted.
        val s = line.filterNot { it.isWhitespace() }.uppercase()
        val idLen = if (extended) 8 else 3
        // After the ID there must be an even number of hex characters, at most 16 (8 bytes). "7E8
        // 00 01" in 11-bit mode leaves 4 characters, which makes 2 bytes.
        if (s.length < idLen || (s.length - idLen) % 2 != 0 || s.length - idLen > 16)
            return null
        if (!s.all { it in '0'..'9' || it in 'A'..'F' }) return null
        val id = s.substring(0, idLen).toLong(16)
        // Three hex digits can reach 0xFFF and eight can reach 0xFFFFFFFF, so the ID range is
        // checked separately.
        if (id > if (extended) 0x1FFFFFFF else 0x7FF) return null
        val data = ByteArray((s.length - idLen) / 2) { i ->
            s.substring(idLen + 2 * i, idLen + 2 * i + 2).toInt(16).toByte()
        }
        return CanFrame(id.toInt(), extended, data)
    }
}
