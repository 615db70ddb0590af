package br.lorbevex.app

/** Um adaptador candidato; serial e code são opcionais. */
data class FoundDevice(val name: String, val address: String, val kind: String, var serial: String? = null, var code: String? = null)
