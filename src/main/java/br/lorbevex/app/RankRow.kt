/*
 * Immutable ranking row holding name, car, src, a Long ms and a me flag.
 */
package br.lorbevex.app

class RankRow(val name: String, val car: String, val src: String, val ms: Long, val me: Boolean)
