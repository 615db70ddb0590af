// Stand-in for the WiFi probe of a LorbeVex Core/Trace device: the line-based text server on the device's own access
// point (192.168.4.1:5555 in WifiProbe; runs set -Dobd.probe.host=127.0.0.1). "INFO" gets one JSON line {serial, code}.
// Start: stubs.devices.DeviceProbeKt [port [serial [code]]] (default 5555, a new CORE serial and activation code).
package stubs.devices

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.random.Random

class DeviceProbe(
    port: Int = 5555,
    val serial: String = "CORE-01-%08X".format(Random.nextInt()),
    val code: String = "%012X".format(Random.nextLong() and 0xFFFFFFFFFFFFL),
) : AutoCloseable {
    private val server = ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    fun start() = apply {
        server.serveEach { s ->
            s.getInputStream().bufferedReader().forEachLine { line ->
                val reply = if (line.trim() == "INFO") """{"serial":"$serial","code":"$code"}""" else """{"error":"unknown"}"""
                s.getOutputStream().apply { write("$reply\n".toByteArray()); flush() }
            }
        }
    }
    override fun close() = server.close()
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 5555
    val p = when (args.size) {
        0, 1 -> DeviceProbe(port)
        2 -> DeviceProbe(port, args[1])
        else -> DeviceProbe(port, args[1], args[2])
    }.start()
    println("Device probe stand-in on 127.0.0.1:${p.port}: serial ${p.serial}, code ${p.code}")
    Thread.sleep(Long.MAX_VALUE)
}
