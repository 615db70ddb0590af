package br.lorbevex.app

/**
 * Uma linha da comparação "perto do seu melhor": nome, carro e fonte.
 * [bestMs]/[lap] = o melhor tempo e a volta; [state] = rótulo do estado.
 */
class NearRow(
    val name: String,
    val car: String,
    val src: String,
    val bestMs: Long?,
    val lap: Int?,
    val state: String,
)
