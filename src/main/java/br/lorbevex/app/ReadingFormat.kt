package br.lorbevex.app

import androidx.annotation.StringRes

/** How a reading cell renders; GRAPH has no overlay style. */
enum class ReadingFormat(@StringRes private val labelRes: Int, val style: OverlayStyle?) {
  TEXT(R.string.common_texto, OverlayStyle.TEXT),
  GAUGE(R.string.reading_views_gauge, OverlayStyle.GAUGE),
  BAR(R.string.common_barra, OverlayStyle.BAR),
  /**
   * Callers must handle a null style for GRAPH.
   */
  GRAPH(R.string.common_grafico, null);

  /**
   * Resolved through Str on every read, not cached.
   */
  val label: String get() = Str.of(labelRes)
}
