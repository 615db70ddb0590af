package br.lorbevex.app

/**
 * Um PID Mode-01 opcional: decode converte os bytes brutos da resposta em valor físico.
 */
class ExtraPid(
    val code: Int,                 // PID Mode-01
    private val labelRes: Int,     // recurso de texto do rótulo
    val unit: String,
    val min: Double?,
    val max: Double?,
    val decimals: Int = 0,
    val bytes: Int = 1,            // quantos bytes de dado esperar
    val decode: (IntArray) -> Double,
) {
    /**
     * Computed from code on every access rather than stored.
     */
    val key: String get() = extraKey(code)
    /**
     * The label text is resolved on every read.
     */
    val label: String get() = Str.of(labelRes)
}
