package br.lorbevex.app

/**
 * Resultado da comparação "perto do seu melhor".
 * [hidden] = resultado oculto; [rows] = as linhas.
 */
class NearResult(val hidden: Boolean, val rows: List<NearRow>)
