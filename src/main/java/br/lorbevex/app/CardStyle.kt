/*
 * Card size and shape options, each labelled from its own string resource.
 */
package br.lorbevex.app

/** Tamanho/forma do card. */
enum class CardStyle(
    private val labelRes: Int,
) {
    TILE(R.string.dash_cards_pequeno),
    WIDE(R.string.dash_cards_largo),
    BAR(R.string.dash_cards_com_barra_ao_vivo),
    ;

    val label: String get() = Str.of(labelRes)
}
