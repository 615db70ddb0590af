/*
 * Adapts an already-open input/output stream pair to ByteLink, timing with the elapsed-realtime
 * clock and releasing the connection through the closer rather than the streams.
 */
package br.lorbevex.app

import android.os.SystemClock
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** [ByteLink] over an open input/output stream pair; [closer] releases the underlying connection. */
class StreamLink(
    private val input: InputStream,
    private val output: OutputStream,
    private val closer: Closeable,
) : ByteLink, Closeable {
    override fun available() = input.available()
    override fun read() = input.read()
    /**
     * Flushes after every write so each block leaves at once instead of waiting in a buffer.
     */
    override fun write(b: ByteArray) { output.write(b); output.flush() }
    override fun sleep(ms: Long) = Thread.sleep(ms)
    override fun now() = SystemClock.elapsedRealtime()
    /**
     * An IOException from closing is swallowed, so close never throws it.
     */
    override fun close() { try { closer.close() } catch (_: IOException) {} }
}
