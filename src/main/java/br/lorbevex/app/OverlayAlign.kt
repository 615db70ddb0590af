package br.lorbevex.app

import kotlin.math.abs

/**
 * Align and distribute for the composer, computed from widget bounds in
 * FRAME coordinates. Snapping compares the moving widget's edges and centres to
 * every other widget's, plus the frame's margins and centre lines, and returns
 * the offset that lands the nearest pair on the same line.
 *
 * [Snap] carries both the offset to apply and the guide lines to draw while the
 * drag is within the snap distance.
 */
object OverlayAlign {

    /** Result of snapping: offset to apply and lines to draw (in frame coords). */
    class Snap(val dx: Float, val dy: Float, val guideX: List<Float>, val guideY: List<Float>) {
        /**
         * Both lists are empty whenever no axis snapped, and then dx and dy are both 0.
         */
        val active: Boolean get() = guideX.isNotEmpty() || guideY.isNotEmpty()
    }

    /** Frame margin used as a snap target and by Align against the edges. */
    const val MARGIN = 0.04f

    /**
     * Snap [moving] (rect in frame coords) against the other widgets and the
     * frame itself. [threshold] is the snap distance in pixels.
     */
    fun snap(
        moving: Box,
        others: List<Box>,
        frameW: Float,
        frameH: Float,
        threshold: Float,
    ): Snap {
        // Frame targets go first, so on an exact tie the frame line wins over a widget line.
        val targetsX = mutableListOf<Float>()
        val targetsY = mutableListOf<Float>()
        // Frame: margins and centre lines.
        targetsX += frameW * MARGIN
        targetsX += frameW / 2f
        targetsX += frameW * (1f - MARGIN)
        targetsY += frameH * MARGIN
        targetsY += frameH / 2f
        targetsY += frameH * (1f - MARGIN)
        for (o in others) {
            targetsX += o.left; targetsX += o.centerX; targetsX += o.right
            targetsY += o.top; targetsY += o.centerY; targetsY += o.bottom
        }
        val edgesX = listOf(moving.left, moving.centerX, moving.right)
        val edgesY = listOf(moving.top, moving.centerY, moving.bottom)
        val sx = nearest(edgesX, targetsX, threshold)
        val sy = nearest(edgesY, targetsY, threshold)
        return Snap(sx.first, sy.first, sx.second, sy.second)
    }

    /**
     * Returns the smallest target-minus-edge offset on one axis. With no targets, or nothing
     * within threshold, returns 0 and no guides.
     */
    private fun nearest(
        edges: List<Float>, targets: List<Float>, threshold: Float,
    ): Pair<Float, List<Float>> {
        var bestDelta = Float.MAX_VALUE
        var best = 0f
        for (e in edges) for (t in targets) {
            val d = t - e
            // Strict less-than keeps the first pair found on ties. Edges are checked left or top,
            // then centre, then right or bottom.
            if (abs(d) < abs(bestDelta)) { bestDelta = d; best = d }
        }
        if (abs(bestDelta) > threshold) return 0f to emptyList()
        // Every target that any shifted edge lands on within 0.75 px gets a guide, so aligned
        // centre and edge lines show together.
        val matched = targets.filter { t -> edges.any { abs(t - (it + best)) < 0.75f } }.distinct()
        return best to matched
    }

    /** Position that aligns [r] against the frame ([to] is the edge/centre). */
    fun alignTo(to: AlignTo, r: Box, frameW: Float, frameH: Float): Pair<Float, Float> {
        // Options for the other axis fall to else and keep the current coordinate.
        val x = when (to) {
            AlignTo.LEFT -> frameW * MARGIN
            AlignTo.CENTER -> (frameW - r.width) / 2
            AlignTo.RIGHT -> frameW * (1f - MARGIN) - r.width
            else -> r.left
        }
        val y = when (to) {
            AlignTo.TOP -> frameH * MARGIN
            AlignTo.MIDDLE -> (frameH - r.height) / 2
            AlignTo.BOTTOM -> frameH * (1f - MARGIN) - r.height
            else -> r.top
        }
        return x to y
    }

    /**
     * Spaces the selection's widgets evenly between the first and last.
     * Returns the new start positions per index (or null if there are fewer than 3).
     */
    fun distribute(rects: List<Box>, horizontal: Boolean): List<Float>? {
        if (rects.size < 3) return null
        // The first and last boxes by start position stay put; only the ones between move.
        val order = rects.indices.sortedBy { if (horizontal) rects[it].left else rects[it].top }
        val first = order.first()
        val last = order.last()
        val start = if (horizontal) rects[first].left else rects[first].top
        val end = (if (horizontal) rects[last].left else rects[last].top) +
            (if (horizontal) rects[last].width else rects[last].height)
        val total = end - start
        // Summed as Double to limit float rounding over many widths.
        val sizes = order.sumOf {
            (if (horizontal) rects[it].width else rects[it].height).toDouble()
        }.toFloat()
        // Example: lefts 0, 30, 100 with widths 10, 20, 20 give total 120, sizes 50 and gap 35.
        // The new starts are 0, 45, 100. Overlapping boxes can make the gap negative.
        val gap = (total - sizes) / (order.size - 1)
        val out = FloatArray(rects.size)
        var cursor = start
        for (i in order) {
            out[i] = cursor
            cursor += (if (horizontal) rects[i].width else rects[i].height) + gap
        }
        return out.toList()
    }
}
