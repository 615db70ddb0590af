package br.lorbevex.app

/**
 * Última corrida: o veículo e o início da sessão.
 */
data class LastTrip(val vehicleId: String, val vehicle: String, val startedAt: Long)
