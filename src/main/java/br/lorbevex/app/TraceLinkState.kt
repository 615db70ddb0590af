/*
 * Connection states of a trace link, each resolving a string resource to its display label.
 */
package br.lorbevex.app

enum class TraceLinkState(private val labelRes: Int) {
    OFF(R.string.common_desligado),
    CONNECTING(R.string.trace_conectando_ao_trace),
    CONNECTED(R.string.trace_trace_conectado),
    UNAVAILABLE(R.string.trace_trace_indisponivel);

    val label: String get() = Str.of(labelRes)
}
