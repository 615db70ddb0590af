package br.lorbevex.app

import java.util.TreeMap

/** Splitting and reassembly of raw PID response hex stored as numeric values. */
object RawPid {
  /** Hex digits stored per value. */
  const val CHUNK = 10
  private val SUPPORT_MASKS = setOf(0x00, 0x20, 0x40, 0x60, 0x80, 0xA0, 0xC0)
  /**
   * The pid is two lowercase hex digits, and len and chunk are 1–2 decimal digits. Keys with a
   * longer len never match.
   */
  private val KEY = Regex("""^r([0-9a-f]{2})_(\d{1,2})(?:_(\d{1,2}))?$""")

  /** Is this mode-01 PID one of the "PIDs supported" bit masks
   *  (0x00/0x20/0x40/0x60/0x80/0xA0/0xC0)? */
  fun isSupportMask(code: Int) = code in SUPPORT_MASKS

  /** Poll key → value for one PID's response hex (whitespace ignored), split into
   *  [CHUNK]-digit values. The first chunk keeps the plain `r<pid>_<len>` key; later chunks
   *  append `_<chunk>`; [assemble] rejoins them. len is the total hex digit count.
   *  Empty when invalid. */
  fun keys(code: Int, hex: String): Map<String, Double> {
    val h = hex.filterNot { it.isWhitespace() }.uppercase()
    if (h.isEmpty()) return emptyMap()
    if (!h.all { it in '0'..'9' || it in 'A'..'F' }) return emptyMap()
    val out = LinkedHashMap<String, Double>()
    // "41 0C 1A F8" for 0x0C gives r0c_8 = 0x410C1AF8. Twenty-four digits give r0c_24, r0c_24_1
    // and r0c_24_2. Ten hex digits fit exactly in a Double.
    h.chunked(CHUNK).forEachIndexed { chunk, digits ->
      val stem = "r%02x_%d".format(code, h.length)
      out[stem + if (chunk == 0) "" else "_$chunk"] = digits.toLong(16).toDouble()
    }
    return out
  }

  /** PID code a raw-pid history key belongs to, or null for non-raw rows. */
  fun pidOf(key: String): Int? =
    KEY.find(key)?.groupValues?.get(1)?.toInt(16)

  /** Rejoin multi-chunk raw keys into one hex string (zero-padded to len digits) per pid.
   *  Only pids whose full chunk set is present and valid assemble. */
  fun assemble(values: Map<String, Double>): Map<Int, String> {
    val groups = HashMap<Pair<Int, Int>, TreeMap<Int, Double>>() // (pid, total len) → chunk → value
    for ((k, v) in values) {
      val m = KEY.find(k) ?: continue
      groups.getOrPut(m.groupValues[1].toInt(16) to m.groupValues[2].toInt()) { TreeMap() }[
        m.groupValues[3].ifEmpty { "0" }.toInt()] = v
    }
    val out = HashMap<Int, String>()
    // Sorted widest first, so a longer complete set beats a shorter one for the same pid.
    sets@ for ((pl, chunks) in groups.entries.sortedByDescending { it.key.second }) {
      val (pid, len) = pl
      if (pid in out || len < 1) continue // widest complete set wins
      // Ceiling division: len 24 needs 3 chunks.
      val n = (len + CHUNK - 1) / CHUNK
      if (chunks.size != n) continue
      val sb = StringBuilder()
      for (i in 0 until n) {
        // Only a whole, non-negative value below about 16^10 is accepted; any gap in the chunk
        // indices drops the set.
        val v = chunks[i]?.takeIf { it >= 0 && it == Math.floor(it) && it < 1.1e12 } ?: continue@sets
        // Only the last chunk may be narrower: len 24 at i = 2 is 4 digits.
        val width = minOf(CHUNK, len - i * CHUNK)
        val hex = v.toLong().toString(16).uppercase().padStart(width, '0')
        if (hex.length != width) continue@sets
        sb.append(hex)
      }
      out[pid] = sb.toString()
    }
    return out
  }

  /** Drop every stored poll key of [code]. */
  fun clear(values: MutableMap<String, Double>, code: Int) {
    // Covers every length and chunk key of this pid.
    val prefix = "r%02x_".format(code)
    values.keys.removeAll { it.startsWith(prefix) }
  }
}
