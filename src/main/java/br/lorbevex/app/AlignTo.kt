/*
 * Alignment choices: three horizontal values and three vertical values.
 */
package br.lorbevex.app

enum class AlignTo { LEFT, CENTER, RIGHT, TOP, MIDDLE, BOTTOM }
