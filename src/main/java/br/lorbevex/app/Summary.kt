package br.lorbevex.app

/**
 * Resumo da conta: frota, viagens, tempo na estrada, amostras, falhas de 30 dias, última viagem e
 * chaves de IA.
 */
data class Summary(
    val vehicles: Int,
    val owned: Int,
    val shared: Int,
    val driversWithMe: Int,
    val trips: Long,
    val roadSeconds: Long,
    val samples: Long,
    val dtcs30d: Int,
    val lastTrip: LastTrip?,
    val aiTokens: Int,
    val aiConnected: Int,
    val aiLastUsed: Long?,
)
