/*
 * Collects the wire identifiers for talking to the trace box: GATT service and characteristic
 * UUIDs, command opcodes, expected packet sizes, and the port and message-type bytes for the Wi-Fi
 * SoftAP path.
 */
package br.lorbevex.app

import java.util.UUID

/** UUIDs + opcodes do trace. */
object TraceGatt {
    // service + 5 characteristics
    val SERVICE: UUID = UUID.fromString("0bd10000-5452-4143-4500-4a4a33440000")
    val GNSS: UUID = UUID.fromString("0bd10001-5452-4143-4500-4a4a33440000") // 29 B
    val IMU: UUID = UUID.fromString("0bd10002-5452-4143-4500-4a4a33440000") // 16-80 B
    val STATUS: UUID = UUID.fromString("0bd10003-5452-4143-4500-4a4a33440000") // 8 B
    val CMD: UUID = UUID.fromString("0bd10004-5452-4143-4500-4a4a33440000")
    val FUSED: UUID = UUID.fromString("0bd10005-5452-4143-4500-4a4a33440000") // 26 B

    // secondary service de identidade.
    val IDENTITY_SERVICE: UUID = UUID.fromString("0bd1ff00-5452-4143-4500-4a4a33440000")
    val ACTIVATION_CODE: UUID = UUID.fromString("0bd1ff01-5452-4143-4500-4a4a33440000")

    /**
     * Standard Bluetooth SIG 16-bit IDs on the base UUID, naming the Device Information service
     * and its Serial Number String characteristic.
     */
    val DEVICE_INFO: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
    val SERIAL_NUMBER: UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")

    /**
     * Client Characteristic Configuration Descriptor, which is written to turn on notifications.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val CMD_SESSION_START = 0x01
    const val CMD_SESSION_STOP = 0x02
    const val CMD_ZERO_ORIENTATION = 0x10
    const val CMD_SET_SLEEP_DELAY = 0x20
    const val CMD_SET_GNSS_MODE = 0x30
    const val CMD_ENTER_OTA = 0xF0

    const val GNSS_PACKET_BYTES = 29
    const val IMU_SAMPLES_PER_PACKET = 5  // 5×16 B = 80 B
    const val IMU_SAMPLE_BYTES = 16
    const val STATUS_PACKET_BYTES = 8
    const val FUSED_PACKET_BYTES = 26

    // Wi-Fi SoftAP.
    const val WIFI_PORT = 5555
    /**
     * Type bytes 0x01 to 0x05 match the last digit of the GNSS, IMU, STATUS, CMD and FUSED
     * characteristic UUIDs.
     */
    const val WIFI_TYPE_GNSS = 0x01
    const val WIFI_TYPE_IMU = 0x02
    const val WIFI_TYPE_STATUS = 0x03
    const val WIFI_TYPE_CMD = 0x04  // Android → trace
    const val WIFI_TYPE_FUSED = 0x05
}
