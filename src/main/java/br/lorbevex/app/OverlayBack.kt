package br.lorbevex.app

/** Background models of the composition: none, opaque, or translucent. */
enum class OverlayBack(private val labelRes: Int) {
    NONE(R.string.overlay_model_sem_fundo),
    OPAQUE(R.string.overlay_model_opaco),
    TRANSLUCENT(R.string.overlay_model_transparente);

    /**
     * Resolved on every read instead of being stored.
     */
    val label: String get() = Str.of(labelRes)
}
