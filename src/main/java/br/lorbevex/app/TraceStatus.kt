package br.lorbevex.app

/** Status do trace (packet de 8 B de `0x0BD10003`). */
data class TraceStatus(
    val vbus: Boolean,
    val vbatMv: Int,
    val tempC: Int,
    val fwVersion: Int,
    val fixState: Int,
    val moved: Boolean,
)
