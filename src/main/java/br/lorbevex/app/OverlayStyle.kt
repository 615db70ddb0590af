package br.lorbevex.app

enum class OverlayStyle(private val labelRes: Int) {
    TEXT(R.string.common_texto), GAUGE(R.string.overlay_model_medidor), BAR(R.string.common_barra), GRAPH(R.string.common_grafico),
    /** Imagem da toolbox. */
    IMAGE(R.string.common_imagem);
    /**
     * The label is looked up on every read rather than stored.
     */
    val label get() = Str.of(labelRes)
    // IMAGE fica fora da lista de estilos por dado.
    companion object { val data = values().filter { it != IMAGE } }
}
