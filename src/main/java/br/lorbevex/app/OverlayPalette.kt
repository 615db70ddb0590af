package br.lorbevex.app

/** Paleta padrão de cores do overlay. Chapada, sem gradiente. */
object OverlayPalette {
    /**
     * 0xFFFFFFFF is a Long literal. toInt keeps the ARGB bits, which gives -1.
     */
    const val WHITE = 0xFFFFFFFF.toInt()

    // Todas opacas.
    val colors = listOf(WHITE,
        0xFFFFB070.toInt(), 0xFF6FDDA8.toInt(), 0xFFF2D14B.toInt(),
        0xFFFFB4AB.toInt(), 0xFF000000.toInt())
}
