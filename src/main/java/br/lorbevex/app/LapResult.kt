package br.lorbevex.app

/** Resultado de uma volta: tempo total, tempos dos setores e número da volta. */
class LapResult(val totalMs: Long, val sectorsMs: LongArray?, val lapNo: Int)
