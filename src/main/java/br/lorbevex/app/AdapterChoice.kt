/*
 * Pairs a source with a mac and host, both of which may be null.
 */
package br.lorbevex.app

class AdapterChoice(val source: String, val mac: String?, val host: String?)
