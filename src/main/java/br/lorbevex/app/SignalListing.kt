package br.lorbevex.app

/** Dados descritivos de uma definição de sinal catalogada. */
class SignalListing(
    val title: String, val description: String?,
    val make: String?, val model: String?, val ecu: String?,
    val yearFrom: Int?, val yearTo: Int?, val visibility: String,
)
