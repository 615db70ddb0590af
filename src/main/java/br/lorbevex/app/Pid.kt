package br.lorbevex.app

/** PID OBD-II: codigo + conversor da resposta. */
class Pid(
    val code: Int,
    val key: String,
    val fast: Boolean,
    val decode: (IntArray) -> Double?,
) {
    /**
     * Mode 01 plus the code as two uppercase hex digits, so code 12 gives "010C".
     */
    val hex: String get() = "01%02X".format(code)
}
