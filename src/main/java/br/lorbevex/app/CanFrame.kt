package br.lorbevex.app

/** Um quadro CAN: identificador (11 ou 29 bits, [extended]) e até 8 bytes de dados. */
class CanFrame(val id: Int, val extended: Boolean, val data: ByteArray)
