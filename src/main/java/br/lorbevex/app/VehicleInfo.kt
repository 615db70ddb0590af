package br.lorbevex.app

/** Marca, modelo e ano de um veículo; cada um pode faltar. */
data class VehicleInfo(val make: String?, val model: String?, val year: Int?)
