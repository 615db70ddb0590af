package br.lorbevex.app

/** O que o card mostra dentro do período do gráfico. */
enum class CardKind(
    private val labelRes: Int,
) {
    LIVE(R.string.dash_cards_valor_ao_vivo),
    MAX(R.string.dash_cards_maximo_no_periodo),
    MIN(R.string.dash_cards_minimo_no_periodo),
    AVG(R.string.dash_cards_media_no_periodo),
    COUNT(R.string.dash_cards_contagem_no_periodo),
    /** Total vindo da conta do usuário (não do período do gráfico). */
    BUILTIN(R.string.dash_cards_total_da_conta),
    ;

    /**
     * Looked up from the string resource on every read, not cached.
     */
    val label: String get() = Str.of(labelRes)

    /** Chave de agregação; null para os tipos que não agregam o período. */
    val agg: String? get() = when (this) {
        MAX -> "max"
        MIN -> "min"
        AVG -> "avg"
        COUNT -> "count"
        // LIVE shows the current value and BUILTIN an account total, so neither aggregates the
        // period.
        LIVE, BUILTIN -> null
    }
}
