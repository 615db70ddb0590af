package br.lorbevex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/** Miniatura de uma leitura: desenha o widget do overlay no formato escolhido
 *  ou, no formato de gráfico, a linha da mini-série. */
class ReadingPreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** Chave passada a OverlaySources.find. */
    var key: String = ""
    var format: ReadingFormat = ReadingFormat.TEXT
        set(value) { field = value; invalidate() }
    /** Amostra fixa: usada no lugar da leitura ao vivo. */
    var fixed: Reading? = null
    /** Amostras da mini-série que alimenta o gráfico de linha. Ausente, cai no
     *  ReadingHistory. */
    var history: List<ReadingHistory.Sample>? = null

    /** Renderer do overlay, reutilizado para bounds() e draw(). */
    private val renderer = OverlayRenderer()
    private val dp = resources.displayMetrics.density

    // Gráfico de linha: traço, fundo e título em fonte condensada negrito.
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2 * dp
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    private val back = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val source = OverlaySources.find(key)
        // A fixed sample always takes priority over the live reading from the source.
        val r = fixed ?: OverlaySources.read(source, StreamState.gps)

        if (format == ReadingFormat.GRAPH) {
            // Gráfico ocupa a caixa inteira: título (nome + último valor) e o
            // traçado da mini-série. Com < 2 amostras só mostra o valor.
            drawGraph(c, w, h, source, r); return
        }

        // Centraliza o widget na caixa; a miniatura usa uma escala fixa só para
        // caber no painel (gauge um pouco maior).
        val style = format.style ?: OverlayStyle.TEXT
        val widget = OverlayWidget(src = key, style = style,
            size = if (style == OverlayStyle.GAUGE) 0.9f else 0.7f,
            back = OverlayBack.OPAQUE)
        val layout = OverlayLayout(name = "", widgets = mutableListOf(widget))
        // The source returns the same reading r, so bounds() and draw() work on the same value.
        val src = OverlayRenderer.Source { r }
        val b = renderer.bounds(widget, w, h, src)
        // Widget x/y are fractions of the view size. With w = 200 and a widget 100 wide, x = 50 /
        // 200 = 0.25.
        widget.x = (w - b.width()) / 2f / w
        widget.y = (h - b.height()) / 2f / h
        renderer.draw(c, w, h, layout, src)
    }

    /** Gráfico de linha da mini-série: fundo, título (nome + último valor lido)
     *  e o traçado. Com menos de 2 amostras só mostra o título. */
    private fun drawGraph(c: Canvas, w: Float, h: Float, src: OverlaySource, r: Reading) {
        back.color = Color.rgb(18, 16, 14)
        val pad = 12 * dp
        c.drawRoundRect(0f, 0f, w, h, pad, pad, back)

        // Série passada pela tela ou, na falta dela, os últimos 30 s do buffer vivo.
        val samples = history ?: ReadingHistory.get(key, 30_000L)
        label.color = Color.WHITE; label.textSize = 12 * dp
        // The unit is appended only when the reading has a numeric value.
        c.drawText("${src.label}: ${r.text}" +
                (if (src.unit.isNotEmpty() && r.value != null) " ${src.unit}" else ""),
            pad, pad + 10 * dp, label)
        if (samples.size < 2) return
        // Escala Y dos valores; X, pelo tempo real das amostras.
        val lo = samples.minOf { it.v }; val hi = samples.maxOf { it.v }
        // A flat series (hi == lo) would divide by zero. The floor keeps span positive and draws
        // the line along the bottom.
        val span = (hi - lo).coerceAtLeast(1e-9)
        val t0 = samples.first().t
        // At least 1 ms, so samples sharing one timestamp don't divide by zero.
        val tSpan = (samples.last().t - t0).coerceAtLeast(1)
        val top = pad + 22 * dp; val bot = h - pad
        val path = Path()
        samples.forEachIndexed { i, s ->
            val x = pad + (w - 2 * pad) * (s.t - t0) / tSpan.toFloat()
            // Y is inverted: the lowest value sits on bot and the highest on top.
            val y = bot - (bot - top) * ((s.v - lo) / span).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        line.color = Color.rgb(255, 183, 130)
        c.drawPath(path, line)
    }

}
