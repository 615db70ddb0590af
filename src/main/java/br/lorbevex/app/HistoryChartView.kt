/*
 * Draws a time series as a polyline inside a 326x170 reference box that is stretched to the view's
 * size, with the highest and lowest points marked and labelled. set() stores the samples, the
 * start label and the value formatter, then invalidate() triggers onDraw(). Each draw lays down
 * the grid and axis labels first, then either a centred empty message (fewer than two samples) or
 * the path and both markers. The Paint fields are shared and changed during drawing, so onDraw()
 * resets the text paint at its start, after marker() left it bold and larger.
 */
package br.lorbevex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.color.MaterialColors

/**
 * Gráfico do histórico: linha contínua com marcação direta de máximo e mínimo.
 * Desenhado em coordenadas de viewBox escalado (326x170), pra preservar as proporções.
 */
class HistoryChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Converts dp to pixels for strokes, text and marker offsets; unlike sx and sy, these sizes do
     * not change with the view's dimensions.
     */
    private val density = resources.displayMetrics.density
    private val grid = Paint().apply { strokeWidth = 1f }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Expected in time order: the x range comes from the first and last elements and the path
     * joins points in list order.
     */
    private var samples: List<ReadingHistory.Sample> = emptyList()
    /**
     * Formats the max and min values for the marker labels; toString() applies until set() is
     * called.
     */
    private var fmt: (Double) -> String = { it.toString() }
    private var startLabel: String = ""
    /** Rótulo do eixo direito. */
    var endLabel: String = Str.of(R.string.common_agora)

    fun set(samples: List<ReadingHistory.Sample>, startLabel: String, fmt: (Double) -> String) {
        this.samples = samples
        this.startLabel = startLabel
        this.fmt = fmt
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val W = width.toFloat(); val H = height.toFloat()
        val onSurface = color(com.google.android.material.R.attr.colorOnSurface)
        val onVariant = color(com.google.android.material.R.attr.colorOnSurfaceVariant)
        val surface = color(com.google.android.material.R.attr.colorSurfaceContainerHigh)
        // escala do viewBox (326x170)
        val sx = W / 326f
        // sx and sy are independent, so the box stretches unevenly; for example, a 652px width
        // gives sx = 2 and the right edge 318 lands at 636px.
        val sy = H / 170f

        grid.color = color(com.google.android.material.R.attr.colorOutlineVariant)
        // Rows 40, 90 and 140 are the top, middle and bottom of the 40 to 140 band that py() plots
        // into.
        for (row in floatArrayOf(40f, 90f, 140f)) {
            val yy = row * sy
            c.drawLine(8 * sx, yy, 318 * sx, yy, grid)
        }

        txt.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        txt.textSize = 11f * density
        txt.color = onVariant
        txt.textAlign = Paint.Align.LEFT
        c.drawText(startLabel, 8 * sx, H - 6 * density, txt)
        txt.textAlign = Paint.Align.RIGHT
        c.drawText(endLabel, 318 * sx, H - 6 * density, txt)

        // With fewer than two samples no line can be drawn; the return also keeps minOf and
        // maxByOrNull below away from an empty list.
        if (samples.size < 2) {
            txt.textAlign = Paint.Align.CENTER
            c.drawText(Str.of(R.string.reading_views_sem_leituras_neste_periodo), W / 2f, H / 2f, txt)
            return
        }
        val vmin = samples.minOf { it.v }
        val vmax = samples.maxOf { it.v }
        // If every value is equal, the floor prevents division by zero, (v - vmin) / span is 0,
        // and every point sits on the bottom row at 140.
        val span = (vmax - vmin).coerceAtLeast(1e-9)
        val t0 = samples.first().t
        // If all timestamps are equal, the floor of 1 avoids division by zero and every point
        // lands at x = 8.
        val tspan = (samples.last().t - t0).coerceAtLeast(1L).toFloat()

        // Maps time linearly onto 8..318; a sample halfway between t0 and the last t gives 8 + 155
        // = 163 before scaling.
        fun px(t: Long) = (8 + 310 * (t - t0) / tspan) * sx
        // Inverted because canvas y grows downward: with vmin = 10 and vmax = 20, v = 15 gives 40
        // + 100 * 0.5 = 90, and vmax gives 40.
        fun py(v: Double) = (40 + 100 * (1 - (v - vmin) / span)).toFloat() * sy

        val path = Path()
        samples.forEachIndexed { i, s ->
            if (i == 0) path.moveTo(px(s.t), py(s.v)) else path.lineTo(px(s.t), py(s.v))
        }
        line.color = color(androidx.appcompat.R.attr.colorPrimary)
        c.drawPath(path, line)

        // marcação direta de máximo e mínimo
        val pmax = samples.indices.maxByOrNull { samples[it].v }!!
        val pmin = samples.indices.minByOrNull { samples[it].v }!!
        marker(c, samples[pmax], ::px, ::py,
            Str.of(R.string.reading_views_max, fmt(vmax)), ContextCompat.getColor(context, R.color.obd_warn), surface, onSurface, above = true)
        marker(c, samples[pmin], ::px, ::py,
            Str.of(R.string.reading_views_min, fmt(vmin)), ContextCompat.getColor(context, R.color.obd_secondary), surface, onSurface, above = false)
    }

    /**
     * Draws a ring-shaped dot at the sample's position, filled with the surface colour so the line
     * underneath is hidden, then places the label beside it, vertically clamped.
     */
    private fun marker(
        c: Canvas, s: ReadingHistory.Sample,
        px: (Long) -> Float, py: (Double) -> Float,
        text: String, ring: Int, bg: Int, fg: Int, above: Boolean,
    ) {
        val x = px(s.t); val y = py(s.v)
        dot.style = Paint.Style.FILL; dot.color = bg
        c.drawCircle(x, y, 5f * density, dot)
        dot.style = Paint.Style.STROKE; dot.strokeWidth = 2.5f * density; dot.color = ring
        c.drawCircle(x, y, 5f * density, dot)

        txt.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        txt.textSize = 12f * density
        txt.color = fg
        // Points in the left half get left-aligned text to their right and the others get
        // right-aligned text to their left, so labels grow toward the centre.
        val right = x < width / 2f
        txt.textAlign = if (right) Paint.Align.LEFT else Paint.Align.RIGHT
        // The label above stays at least 14dp below the top edge, and the label below stays at
        // least 14dp above the bottom, keeping the text inside the view.
        val ty = if (above) (y - 8 * density).coerceAtLeast(14 * density)
                 else (y + 16 * density).coerceAtMost(height - 14 * density)
        c.drawText(text, if (right) x + 8 * density else x - 8 * density, ty, txt)
    }

    private fun color(attr: Int): Int = MaterialColors.getColor(this, attr)
}
