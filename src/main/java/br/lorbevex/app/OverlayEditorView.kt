/*
 * Provides an editable preview canvas for an overlay layout: it sizes itself to a 16:9 or 9:16
 * box, draws the layout with the renderer's sample data, and lets the user pick and drag widgets.
 * Widget positions are stored as fractions of the canvas (x, y), while hit tests, snapping and
 * alignment work in pixels through renderer.bounds and are converted back on every change. A touch
 * down selects the top-most hit and records the grab offset, moves update the widget and the snap
 * guides, and up or cancel clears both. Every position change calls invalidate and then onChange.
 */
package br.lorbevex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

class OverlayEditorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val renderer = OverlayRenderer(true)
    private val back = Paint()
    /**
     * Dashed white outline for the selected widget, 3 dp wide in pixels.
     */
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
        color = Color.WHITE
        pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
    }
    /**
     * Drawing and hit testing both use this one renderer with the same sample, so the bounds used
     * for touches match what is on screen.
     */
    private val sample = OverlayRenderer.sample

    /**
     * Replacing the layout keeps selectedId; if no widget in the new layout has that id, no
     * outline is drawn.
     */
    var layout: OverlayLayout = OverlayLayout(name = "")
        set(value) { field = value; invalidate() }
    /** Lays the canvas out 9:16 instead of 16:9. */
    var portrait = false
        set(value) { field = value; requestLayout(); invalidate() }
    var selectedId: String? = null
        set(value) { field = value; invalidate() }

    /** Width the layout offered this view, captured while measuring so
     *  [baseHeight] can work from it. */
    private var availW = 0

    /** Height for "scale 1": 9:16 of the available width, or in portrait
     *  16:9 of it, capped at 40% of the screen height. */
    fun baseHeight(): Float {
        // Landscape example: availW 1080 gives 607.5.
        if (!portrait) return availW * 9f / 16f
        val byScreen = resources.displayMetrics.heightPixels * 0.40f
        // Portrait example: availW 1080 on a 2400 px tall screen gives byWidth 1920 (integer math)
        // and byScreen 960, so the base height is 960.
        val byWidth = availW * 16 / 9
        return minOf(byWidth, byScreen.toInt()).toFloat()
    }

    /** Largest [scale] allowed: in portrait, up to 45% of the screen height;
     *  otherwise 1. */
    fun maxScale(): Float {
        // Before the first measure availW is 0, so the limit is 1; in landscape it is always 1.
        if (!portrait || availW <= 0) return 1f
        val byScreen = resources.displayMetrics.heightPixels * 0.45f
        // Continuing the example: min(1920, 1080) / 960 = 1.125.
        return minOf(availW * 16f / 9f, byScreen) / baseHeight()
    }

    /** Multiplier on [baseHeight], kept between [MIN_SCALE] and [maxScale]. */
    var scale = 1f
        set(value) {
            // Clamped against the limit in force when set, so a value set before the first measure
            // is cut to at most 1; requestLayout makes onMeasure apply it.
            field = value.coerceIn(MIN_SCALE, maxScale())
            requestLayout()
        }

    /**
     * onSelect gets the touched widget, or null for empty canvas; onChange fires after every
     * position change, including each step of a drag.
     */
    var onSelect: (OverlayWidget?) -> Unit = {}
    var onChange: () -> Unit = {}

    /**
     * Widget held since ACTION_DOWN, null when the touch began on empty canvas; grabDx and grabDy
     * are the finger's pixel offset from its top-left, so the widget does not jump under the
     * finger.
     */
    private var dragging: OverlayWidget? = null
    private var grabDx = 0f
    private var grabDy = 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Captured first so baseHeight and maxScale use the width offered in this pass.
        availW = MeasureSpec.getSize(widthMeasureSpec)
        (layoutParams as? LinearLayout.LayoutParams)?.apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // An exact height wins over scale: the ratio is fitted to it, then both sides shrink if
        // the width would overflow, e.g. landscape, height 900, availW 1080: 1600 is too wide, so
        // 1080 x 607.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            val ratio = if (portrait) 9f / 16f else 16f / 9f
            var h = MeasureSpec.getSize(heightMeasureSpec)
            var w = (h * ratio).toInt()
            if (w > availW) { w = availW; h = (w / ratio).toInt() }
            setMeasuredDimension(w, h)
            return
        }
        // Without an exact height, size from the base height and the scale.
        val s = scale.coerceIn(MIN_SCALE, maxScale())
        val h = (baseHeight() * s).toInt()
        // Example: landscape, availW 1080, scale 1 gives height 607 and width 1079.
        val w = if (portrait) h * 9 / 16 else h * 16 / 9
        setMeasuredDimension(w, h)
        (layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Rebuilt on each size change so the gradient runs corner to corner of the current size.
        back.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(),
            Color.rgb(58, 66, 74), Color.rgb(20, 22, 26), Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), back)
        renderer.draw(canvas, width.toFloat(), height.toFloat(), layout, sample)
        layout.widgets.find { it.id == selectedId }?.let { w ->
            val b = RectF(renderer.bounds(w, width.toFloat(), height.toFloat(), sample))
            // Grows the outline 6 px on every side so the dashes sit outside the widget.
            b.inset(-6f, -6f)
            canvas.drawRoundRect(b, 12f, 12f, selectionPaint)
        }
        // Guides are drawn last, over the widgets, and hold values only during a snapping drag.
        for (x in guideX) canvas.drawLine(x, 0f, x, height.toFloat(), guidePaint)
        for (y in guideY) canvas.drawLine(0f, y, width.toFloat(), y, guidePaint)
    }

    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * resources.displayMetrics.density
        color = Color.rgb(255, 176, 112)
    }
    private var guideX: List<Float> = emptyList()
    private var guideY: List<Float> = emptyList()

    /** Resolve a widget's bounds on this canvas as a [Box]. */
    private fun boundsOf(w: OverlayWidget): Box {
        val b = renderer.bounds(w, width.toFloat(), height.toFloat(), sample)
        return Box(b.left, b.top, b.right, b.bottom)
    }

    /** Align the selected widget on the canvas as [to] says. */
    fun alignSelected(to: AlignTo): Boolean {
        // Returns false and changes nothing when no widget is selected; the position from alignTo
        // goes through place, which clamps it into the canvas.
        val w = layout.widgets.find { it.id == selectedId } ?: return false
        val (nx, ny) = OverlayAlign.alignTo(to, boundsOf(w),
            width.toFloat(), height.toFloat())
        place(w, nx, ny)
        return true
    }

    /** Space the widgets in the selected one's row (or column) evenly. A
     *  widget only takes part when it overlaps the selected one's band. */
    fun distributeSelected(horizontal: Boolean): Int {
        val w = layout.widgets.find { it.id == selectedId } ?: return 0
        val me = boundsOf(w)
        // The selected widget is matched by identity and always included; others join when their
        // extent across the spacing axis overlaps it, with strict comparisons so edges that only
        // touch do not count. The lane keeps layout order, and spaced is read by the same index.
        val lane = layout.widgets.filter {
            if (it === w) return@filter true
            val b = boundsOf(it)
            if (horizontal) b.top < me.bottom && b.bottom > me.top
            else b.left < me.right && b.right > me.left
        }
        val boxes = lane.map { boundsOf(it) }
        // When distribute returns null nothing moves, but the lane size is still returned.
        val spaced = OverlayAlign.distribute(boxes, horizontal) ?: return lane.size
        lane.forEachIndexed { i, wd ->
            val nx = if (horizontal) spaced[i] else boxes[i].left
            val ny = if (horizontal) boxes[i].top else spaced[i]
            // Each place call redraws and fires onChange, so onChange runs once per widget in the
            // lane.
            place(wd, nx, ny)
        }
        return lane.size
    }

    private fun place(w: OverlayWidget, nx: Float, ny: Float) {
        val cw = width.toFloat(); val ch = height.toFloat()
        val b = boundsOf(w)
        // Pixels become fractions, limited so the right and bottom edges stay inside, e.g. cw
        // 1000, width 300, nx 800 gives 0.8, capped at 0.7. coerceAtLeast(0) keeps the upper bound
        // from going below 0 when the widget is larger than the canvas, pinning it at 0.
        w.x = (nx / cw).coerceIn(0f, (1f - b.width / cw).coerceAtLeast(0f))
        w.y = (ny / ch).coerceIn(0f, (1f - b.height / ch).coerceAtLeast(0f))
        invalidate()
        onChange()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val cw = width.toFloat(); val ch = height.toFloat()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps parents such as a scrolling container from taking the gesture until up or
                // cancel releases it.
                parent.requestDisallowInterceptTouchEvent(true)
                // Top-most widget first.
                val hit = layout.widgets.asReversed().firstOrNull { w ->
                    renderer.bounds(w, cw, ch, sample).contains(e.x, e.y)
                }
                // A touch on empty canvas clears dragging and the selection and reports null to
                // onSelect.
                dragging = hit
                selectedId = hit?.id
                hit?.let {
                    grabDx = e.x - it.x * cw
                    grabDy = e.y - it.y * ch
                }
                onSelect(hit)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                dragging?.let { w ->
                    val b = renderer.bounds(w, cw, ch, sample)
                    // The candidate top-left is clamped into the canvas before snapping.
                    var left = (e.x - grabDx).coerceIn(0f, (cw - b.width()).coerceAtLeast(0f))
                    var top = (e.y - grabDy).coerceIn(0f, (ch - b.height()).coerceAtLeast(0f))
                    if (snapEnabled) {
                        val others = layout.widgets.filter { it !== w }.map { o ->
                            val ob = renderer.bounds(o, cw, ch, sample)
                            Box(ob.left, ob.top, ob.right, ob.bottom)
                        }
                        // Snap distance is 8 dp in pixels, e.g. 22 px at density 2.75; the
                        // returned dx and dy shift the box, and guideX and guideY are kept for
                        // onDraw.
                        val snap = OverlayAlign.snap(
                            Box(left, top, left + b.width(), top + b.height()),
                            others, cw, ch, SNAP_DP * density)
                        left += snap.dx; top += snap.dy
                        guideX = snap.guideX; guideY = snap.guideY
                    } else { guideX = emptyList(); guideY = emptyList() }
                    // Clamped again after the snap shift so snapping never pushes the widget
                    // outside the canvas.
                    w.x = (left / cw).coerceIn(0f, (1f - b.width() / cw).coerceAtLeast(0f))
                    w.y = (top / ch).coerceIn(0f, (1f - b.height() / ch).coerceAtLeast(0f))
                    invalidate()
                    onChange()
                }
                // Moves with no dragged widget are still consumed.
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = null
                // Guides are cleared and redrawn away at the end of every gesture.
                guideX = emptyList(); guideY = emptyList()
                invalidate()
                parent.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        // Every event is consumed, so this view keeps receiving the rest of the gesture.
        return true
    }

    /** Alignment guides and edge snapping while dragging. */
    var snapEnabled = true

    /**
     * Turns SNAP_DP into pixels in onTouchEvent.
     */
    private val density = resources.displayMetrics.density

    companion object {
        /** Smallest allowed [scale]. */
        const val MIN_SCALE = 0.35f
        private const val SNAP_DP = 8f
    }
}
