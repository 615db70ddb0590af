package br.lorbevex.app

/** Um token de conexão de IA. */
data class AiToken(
    val id: String,
    val label: String,
    val client: String?,
    val createdAt: Long,
    val expiresAt: Long,
    val firstUsed: Long?,
    val lastUsed: Long?,
    val uses: Int,
)
