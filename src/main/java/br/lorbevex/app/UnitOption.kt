package br.lorbevex.app

/** Opção de unidade: converte um valor por v * factor + offset; decimals é opcional. */
class UnitOption(
    val label: String,
    val factor: Double = 1.0,
    val offset: Double = 0.0,
    val decimals: Int? = null
) {
    /**
     * For example, factor 1.8 and offset 32 turn 100 into 212.
     */
    fun convert(v: Double): Double = v * factor + offset
}
