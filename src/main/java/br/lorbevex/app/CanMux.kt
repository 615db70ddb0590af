package br.lorbevex.app

/** Campo multiplexador de um frame: o sinal so vale quando o campo tem o valor dado. */
class CanMux(val startBit: Int, val length: Int, val intel: Boolean, val value: Long)
