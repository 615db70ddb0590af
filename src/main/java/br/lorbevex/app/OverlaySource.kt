package br.lorbevex.app

/** Uma fonte de dado selecionável num widget. */
class OverlaySource(
    val key: String,
    val label: String,
    val unit: String,
    val group: String,
    val min: Double? = null,
    val max: Double? = null,
    val decimals: Int = 0
) {
    /**
     * Only a source with both bounds counts as numeric. One bound alone does not.
     */
    val numeric get() = min != null && max != null
}
