package br.lorbevex.app

/** Resumo de uma definição de sinal catalogada. */
data class SignalDefInfo(
    val id: String, val title: String, val make: String?, val model: String?,
    val ownerName: String, val signalCount: Int, val latestVersion: Int, val installs: Int,
    val visibility: String, val role: String?,
    val status: String = "active",
)
