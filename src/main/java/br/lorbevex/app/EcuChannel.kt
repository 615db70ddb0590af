package br.lorbevex.app

// Canal de um bloco: onde o valor cru começa no bloco, seu tipo e como transformá-lo
// (valor = cru * scale + add).
class EcuChannel(
    val key: String,
    val type: String,
    val offset: Int,
    val scale: Double,
    val add: Double,
) {
    /**
     * Only "u8" and "s8" take one byte. Every other type, unknown ones included, takes two.
     */
    val size get() = if (type == "u8" || type == "s8") 1 else 2
}
