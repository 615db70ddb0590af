/*
 * Immutable rectangle from four edges; width, height and center are recomputed on each read.
 */
package br.lorbevex.app

/** Pixel rect. */
class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width get() = right - left
    val height get() = bottom - top
    val centerX get() = (left + right) / 2
    val centerY get() = (top + bottom) / 2
}
