package br.lorbevex.app

import java.io.IOException
import java.util.zip.CRC32

// Protocolo binário com a ECU.
// Quadro host->ESP: [len_hi len_lo][payload][crc32 BE do payload]; resposta: mesma moldura
// (payload [0x00][bloco] em caso de sucesso ou [código≠0] em caso de recusa).
object EcuProtocol {

    private const val MAX_FRAME = 8192

    fun crc32(b: ByteArray, from: Int = 0, to: Int = b.size): Long =
        CRC32().also { it.update(b, from, to - from) }.value

    /** Moldura host->ESP para um payload. */
    fun frame(payload: ByteArray): ByteArray {
        val out = ByteArray(2 + payload.size + 4)
        // The length is big-endian and keeps only the low 16 bits of payload.size.
        out[0] = ((payload.size shr 8) and 0xFF).toByte()
        out[1] = (payload.size and 0xFF).toByte()
        payload.copyInto(out, 2)
        val crc = crc32(payload)
        // With i = 0 the shift is 24, so the CRC is written most significant byte first.
        for (i in 0..3) out[2 + payload.size + i] = ((crc shr (24 - 8 * i)) and 0xFF).toByte()
        return out
    }

    /**
     * Lê UMA resposta (um quadro do ESP) do link e devolve os dados sem o byte de status.
     * Timeouts medidos pelo relógio do próprio link. Falha vira IOException.
     */
    fun readResponse(link: ByteLink, timeoutMs: Long): ByteArray {
        // One deadline covers the whole frame, not each byte.
        val deadline = link.now() + timeoutMs
        fun take(n: Int): ByteArray {
            val buf = ByteArray(n)
            var got = 0
            while (got < n) {
                // Polls available() and sleeps 2 ms, so read() runs only when a byte is waiting
                // and the deadline keeps being checked.
                if (link.available() > 0) {
                    val b = link.read()
                    if (b < 0) throw IOException(Str.of(R.string.common_conexao_fechada))
                    buf[got++] = b.toByte()
                } else {
                    if (link.now() >= deadline) throw IOException(Str.of(R.string.ecu_protocol_ecu_nao_respondeu_no_prazo))
                    link.sleep(2)
                }
            }
            return buf
        }
        val be = take(2)
        val len = ((be[0].toInt() and 0xFF) shl 8) or (be[1].toInt() and 0xFF)
        // len ≥ 1 guarantees a status byte at payload[0].
        if (len < 1 || len > MAX_FRAME) throw IOException(Str.of(R.string.ecu_protocol_tamanho_de_resposta_invalido, len))
        val payload = take(len)
        val crcB = take(4)
        val crcRx = ((crcB[0].toLong() and 0xFF) shl 24) or ((crcB[1].toLong() and 0xFF) shl 16) or
            ((crcB[2].toLong() and 0xFF) shl 8) or (crcB[3].toLong() and 0xFF)
        if (crcRx != crc32(payload)) throw IOException(Str.of(R.string.ecu_protocol_crc_da_resposta_nao_confere))
        if ((payload[0].toInt() and 0xFF) != 0)
            throw IOException(Str.of(R.string.ecu_protocol_ecu_recusou_o_comando_codigo, "%02X".format(payload[0].toInt() and 0xFF)))
        // The status byte is removed, so a success with no block returns an empty array.
        return payload.copyOfRange(1, payload.size)
    }

    /** Descarta bytes pendentes no link. Não bloqueia. */
    fun drain(link: ByteLink) {
        while (link.available() > 0 && link.read() >= 0) { }
    }

    /**
     * Executa UM comando binário: descarta bytes atrasados, envia o payload emoldurado
     * e lê a resposta.
     */
    fun request(link: ByteLink, payload: ByteArray, timeoutMs: Long): ByteArray {
        // Otherwise stale bytes from an earlier, late response would be read as this reply's
        // length header.
        drain(link)
        link.write(frame(payload))
        return readResponse(link, timeoutMs)
    }

    /** Bytes de um literal hex ("01 20 01 00 00 0F", separados por espaços) → payload. */
    fun hex(s: String): ByteArray =
        s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray()

    fun signature(data: ByteArray): String =
        String(data, Charsets.ISO_8859_1).trimEnd('\u0000', '\r', '\n', ' ')

    fun decode(def: EcuDef, data: ByteArray): Map<String, Double> {
        if (data.size < def.blockSize)
            throw IOException(Str.of(R.string.ecu_protocol_bloco_de_bytes_esperado, data.size, def.blockSize))
        val out = LinkedHashMap<String, Double>()
        for (ch in def.channels) {
            val raw = when (ch.type) {
                "u8" -> decodeU(data, ch.offset).toDouble()
                "s8" -> data[ch.offset].toDouble()                  // byte com sinal
                "u16" -> decodeWord(def, data, ch.offset).toDouble()
                else -> decodeWord(def, data, ch.offset).toShort().toDouble()
            }
            // For example, raw 200 with scale 0.5 and add -40 gives 60.0.
            out[ch.key] = raw * ch.scale + ch.add
        }
        // Sem canal lambda: deriva de afr / stoichEfetivo, onde
        // stoichEfetivo = stoich - (stoich-9.0)·flex/100 (flex 0..100; 0 se não houver canal flex).
        if ("lambda" !in out) {
            out["afr"]?.let { afr ->
                val flex = def.flexKey?.let { out[it] }?.coerceIn(0.0, 100.0) ?: 0.0
                // With stoich 14.7 and flex 50, 14.7 - 5.7·0.5 = 11.85, so an afr of 11.85 gives
                // lambda 1.0.
                val stoichEfetivo = def.stoich - (def.stoich - 9.0) * flex / 100.0
                out["lambda"] = afr / stoichEfetivo
            }
        }
        return out
    }

    private fun decodeU(b: ByteArray, off: Int): Int = b[off].toInt() and 0xFF

    // Palavra de 16 bits no byte order declarado em def.bigEndian.
    private fun decodeWord(def: EcuDef, b: ByteArray, off: Int): Int =
        if (def.bigEndian) (decodeU(b, off) shl 8) or decodeU(b, off + 1)
        else decodeU(b, off) or (decodeU(b, off + 1) shl 8)
}
