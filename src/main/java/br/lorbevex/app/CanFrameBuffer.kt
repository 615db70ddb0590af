package br.lorbevex.app

import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * Packs CAN frames into one buffer. Each record is: u32 BE ms relative to the
 * first frame, u32 BE id (bit 31 set for extended ids), u8 dlc, dlc bytes.
 */
class CanFrameBuffer {
    private val out = ByteArrayOutputStream()
    private var t0 = 0L
    var count = 0
        private set

    /** Add one frame. [t] is in ms; the first frame anchors t0. */
    fun add(t: Long, f: CanFrame) {
        // The first frame after a reset re-anchors t0.
        if (count == 0) t0 = t
        // Frames before t0 clamp to 0, and gaps past u32 clamp to 0xFFFFFFFF. Example: t0=1000,
        // t=1250 gives 250, written as 00 00 00 FA.
        val rel = (t - t0).coerceIn(0, 0xFFFFFFFFL)
        // The id is masked to 29 bits, so bit 31 comes only from f.extended. Example: extended
        // 0x18DAF110 becomes 0x98DAF110.
        val id = (f.id.toLong() and 0x1FFFFFFFL) or (if (f.extended) 0x80000000L else 0L)
        for (s in intArrayOf(24, 16, 8, 0)) out.write(((rel shr s) and 0xFF).toInt()) // u32 BE relative ms
        for (s in intArrayOf(24, 16, 8, 0)) out.write(((id shr s) and 0xFF).toInt()) // u32 BE id
        // Only the low 8 bits of the size are written.
        out.write(f.data.size) // u8 dlc
        out.write(f.data, 0, f.data.size) // payload
        count++
    }

    /** Take the buffered window: absolute t0 + base64 body, then reset. Null if empty. */
    fun take(): Pair<Long, String>? {
        if (count == 0) return null
        // t0 is absolute; the records inside carry offsets from it.
        val r = t0 to Base64.getEncoder().encodeToString(out.toByteArray())
        out.reset()
        count = 0
        return r
    }
}
