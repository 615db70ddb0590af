package br.lorbevex.app

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * View de prévia animada do overlay.
 *
 * Fora do modo [live], o sample entra onde não há leitura real; com [live]
 * ativo, só a leitura real é mostrada.
 */
class OverlayPreviewView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    var layout: OverlayLayout? = null
        set(v) { field = v; invalidate() }
    /**
     * Setting this builds a new renderer that uses the sample only outside live mode.
     */
    var live: Boolean = false
        set(v) { field = v; renderer = OverlayRenderer(demo = !v); invalidate() }

    private var renderer = OverlayRenderer(demo = true)
    private val source: OverlayRenderer.Source = OverlayRenderer.Source { src ->
        // Leitura real; fora do modo ao vivo, o sample entra quando a fonte ainda nao tem valor.
        val real = OverlaySources.read(src, StreamState.gps)
        // Outside live mode, a reading with a null value is replaced by the sample for the same
        // source.
        if (live) real else real.takeIf { it.value != null } ?: OverlayRenderer.sample.read(src)
    }

    private val tick = object : Runnable {
        override fun run() {
            invalidate()
            // Each run schedules the next one, so the view redraws every 500 ms while it is
            // attached.
            postDelayed(this, 500)
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(tick) }
    /**
     * Removing tick stops the redraw loop. Without this it would keep reposting itself after
     * detach.
     */
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val l = layout ?: return
        renderer.draw(canvas, width.toFloat(), height.toFloat(), l, source)
    }
}
