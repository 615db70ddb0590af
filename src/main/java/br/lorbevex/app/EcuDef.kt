package br.lorbevex.app

// Definição de uma ECU: payloads dos comandos hello/request, tamanho mínimo do bloco,
// byte order e canais a decodificar.
class EcuDef(
    val id: String,
    val label: String,
    val signaturePrefix: String,
    val hello: ByteArray,
    val request: ByteArray,
    val blockSize: Int,
    val stoich: Double,        // AFR estequiométrico nominal, usado para derivar lambda a partir do AFR
    val flexKey: String?,      // chave do canal de teor de etanol (0..100) usada no cálculo de lambda; null sem canal
    val bigEndian: Boolean,
    val channels: List<EcuChannel>,
)
