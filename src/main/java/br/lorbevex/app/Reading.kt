/*
 * Pairs display text with an optional number; MISSING shows "--" with no value.
 */
package br.lorbevex.app

class Reading(val text: String, val value: Double?) {
  companion object {
    val MISSING = Reading("--", null)
  }
}
