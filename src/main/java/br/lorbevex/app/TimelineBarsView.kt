package br.lorbevex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.google.android.material.color.MaterialColors

/**
 * Linha do tempo em barras: cada barra tem altura 0..1; as barras até a selecionada ficam na cor
 * primária. Tocar ou arrastar escolhe uma barra.
 */
class TimelineBarsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var values = FloatArray(0)
    private var selected = -1
    private var onPick: (Int) -> Unit = {}
    /** Last index reported during one gesture, so a drag reports each bar once. */
    private var picked = -1

    fun setValues(v: FloatArray) { values = v; invalidate() }

    fun setSelected(index: Int) { selected = index; invalidate() }

    fun setOnPick(l: (Int) -> Unit) { onPick = l }

    override fun onDraw(c: Canvas) {
        val n = values.size
        if (n == 0) return
        val h = height.toFloat()
        val slot = width.toFloat() / n
        val gap = slot * 0.25f
        val r = (slot - gap) / 2f
        val primary = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary)
        val rest = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOutlineVariant)
        for (i in 0 until n) {
            // A zero value still shows a 2 dp stub, so the timeline reads as a row of bars.
            val bh = (values[i].coerceIn(0f, 1f) * h).coerceAtLeast(2f * density)
            paint.color = if (i <= selected) primary else rest
            paint.alpha = if (i < selected) 140 else 255
            rect.set(i * slot + gap / 2f, h - bh, (i + 1) * slot - gap / 2f, h)
            c.drawRoundRect(rect, r, r, paint)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                picked = -1
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {}
            else -> return true
        }
        if (values.isEmpty() || width == 0) return true
        val i = (e.x / width * values.size).toInt().coerceIn(0, values.size - 1)
        if (i != picked) { picked = i; onPick(i) }
        return true
    }
}
