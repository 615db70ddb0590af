package br.lorbevex.app

// Evento marcado na sessão: instante e rótulo.
class TripEvent(
    val t: Long,
    val label: String
)
