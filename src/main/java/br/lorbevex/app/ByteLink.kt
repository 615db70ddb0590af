/*
 * Byte I/O interface that also supplies sleep and the current time; write, read and available may
 * throw IOException.
 */
package br.lorbevex.app

import java.io.IOException

/** Abstraction over a byte transport. */
interface ByteLink {
    @Throws(IOException::class)
    fun write(b: ByteArray)
    @Throws(IOException::class)
    fun read(): Int
    @Throws(IOException::class)
    fun available(): Int
    fun sleep(ms: Long)
    fun now(): Long
}
