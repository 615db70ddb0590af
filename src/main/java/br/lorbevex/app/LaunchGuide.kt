package br.lorbevex.app

/**
 * Orientação até a linha de largada.
 */
class LaunchGuide(
    val dist: Double,
    val rel: Double?,
    val along: Double?,
    val cross: Double?
)
