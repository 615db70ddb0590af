package br.lorbevex.app

/** Resultado da verificação de uma definição: erros, avisos e quantos sinais ela tem. */
class DefCheck(val ok: Boolean, val errors: List<String>,
               val warnings: List<String>, val signalCount: Int)
