package br.lorbevex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import kotlin.math.abs
import kotlin.math.absoluteValue

/**
 * Desenha o layout de overlays sobre um `Canvas`.
 *
 * Todo tamanho é derivado da dimensão do canvas (cw x ch) e a altura de
 * cada widget é uma fração da altura do canvas.
 *
 * O chamador escolhe de onde vêm os valores: [live] lê os valores ao vivo;
 * [sample] devolve valores de mentira para a pré-visualização.
 */
class OverlayRenderer(private val demo: Boolean = false) {

    /** De onde um widget obtém o valor dado o identificador da fonte. */
    fun interface Source {
        fun read(src: OverlaySource): Reading
    }

    // Mínimo e máximo acumulados por widget (só no modo real).
    // Zerados por [resetExtremes].
    private val extremes = HashMap<String, DoubleArray>()

    // Pintura reaproveitada a cada quadro.
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()
    private val path = Path()

    /** Zera os extremos no próximo [draw]. */
    fun resetExtremes() { resetRequested = true }

    /**
     * The flag may be set from any thread, but only draw() clears the map, so the unsynchronized
     * HashMap is touched only on the drawing thread.
     */
    @Volatile private var resetRequested = false

    /** Fonte ao vivo: lê os valores atuais, com a posição do [gps] quando houver. */
    fun live(gps: Location?): Source = Source { OverlaySources.read(it, gps) }

    fun draw(c: Canvas, cw: Float, ch: Float, layout: OverlayLayout, source: Source) {
        // The reset is consumed before any widget draws, so the first frame after it seeds min and
        // max from that frame's value.
        if (resetRequested) {
            resetRequested = false
            extremes.clear()
        }
        for (w in layout.widgets) drawWidget(c, w, cw, ch, source)
        // The launch panel is drawn after every widget so it sits on top. It is skipped entirely
        // in demo mode.
        if (!demo) drawLaunch(c, cw, ch)
    }

    /**
     * O semáforo da largada (ou o tempo de reação) fica centralizado no
     * canvas, por cima de qualquer composição.
     */
    private fun drawLaunch(c: Canvas, cw: Float, ch: Float) {
        val values = RaceLaunch.values()
        val amber = values["race_tree"]
        val reaction = values["race_flash"]
        if (amber == null && reaction == null) return
        // The amber tree uses r = 0.20 ch and a width of 3.4 r. The reaction panel uses r = 0.22
        // ch and a width of 2.6 r. For ch = 1000 that gives a 680x200 box or a 572x220 box,
        // centred on the canvas.
        val r = ch * if (amber != null) 0.20f else 0.22f
        val w = r * if (amber != null) 3.4f else 2.6f
        val box = RectF((cw - w) / 2f, (ch - r) / 2f,
            (cw + w) / 2f, (ch + r) / 2f)
        fill.style = Paint.Style.FILL
        fill.color = Color.argb(200, 18, 16, 14)
        fill.clearShadowLayer()
        c.drawRoundRect(box, r * 0.18f, r * 0.18f, fill)
        if (amber != null) {
            // The amber value is the number of lit bulbs. Zero or less lights none, and 4 or more
            // lights all four.
            val lit = amber.toInt()
            val bulb = r * 0.30f
            // With a box width of 3.4 r and a bulb radius of 0.3 r, gap = (3.4 r - 0.6 r) / 4 *
            // 0.9 = 0.63 r. Starting 1.5 gaps left of centre puts the four bulbs at -1.5, -0.5,
            // +0.5 and +1.5 gaps, symmetric about the middle.
            val gap = (box.width() - bulb * 2f) / 4 * 0.9f
            val x0 = box.centerX() - gap * 3 / 2f
            for (i in 0 until 4) {
                val on = i < lit
                fill.color = if (on) Color.rgb(255, 40, 30) else Color.rgb(58, 44, 42)
                if (on) fill.setShadowLayer(bulb * 0.8f, 0f, 0f, Color.rgb(255, 40, 30))
                else fill.clearShadowLayer()
                c.drawCircle(x0 + i * gap, box.centerY(), bulb, fill)
            }
            // fill is shared by every widget, so the glow must not leak into later drawing.
            fill.clearShadowLayer()
        } else if (reaction != null) {
            label.color = Color.argb(200, 255, 255, 255)
            label.textSize = r * 0.20f
            label.clearShadowLayer()
            c.drawText(Str.of(R.string.overlay_renderer_reacao),
                box.centerX() - label.measureText(Str.of(R.string.overlay_renderer_reacao)) / 2f, box.top + r * 0.30f, label)
            val reactionText = OverlaySources.format(reaction, 3) + " s"
            text.color = Color.WHITE
            text.clearShadowLayer()
            text.textSize = r * 0.50f
            c.drawText(reactionText, box.centerX() - text.measureText(reactionText) / 2f, box.top + r * 0.82f, text)
        }
    }

    private fun drawExtremes(
        c: Canvas, w: OverlayWidget, src: OverlaySource, r: Reading,
        full: RectF, b: RectF, h: Float,
    ) {
        val cur = r.value
        // In demo mode the range is invented as 70% and 110% of the current value (100 gives
        // 70..110). With no current value, the last stored range is shown unchanged. The first
        // real value seeds both min and max.
        val ext: DoubleArray? = when {
            demo -> cur?.let { doubleArrayOf(it * 0.7, it * 1.1) }
            cur == null -> extremes[w.id]
            else -> extremes.getOrPut(w.id) { doubleArrayOf(cur, cur) }
                .also { it[0] = minOf(it[0], cur); it[1] = maxOf(it[1], cur) }
        }
        val stripText = ext?.let {
            Str.of(R.string.overlay_renderer_min_max_2, OverlaySources.format(it[0], src.decimals), OverlaySources.format(it[1], src.decimals))
        } ?: Str.of(R.string.overlay_renderer_min_max)
        val baseline = (b.bottom - h * 0.06f)
        label.alpha = 190
        label.textSize = h * 0.13f
        // The strip keeps a 0.15 h margin on each side. If the text is wider, its size is scaled
        // down by maxW / sw. For example, 300 px of text in a 240 px space shrinks to 80%.
        val maxW = b.width() - h * 0.30f
        val sw = label.measureText(stripText)
        if (sw > maxW) label.textSize *= maxW / sw
        c.drawText(stripText, b.left + (b.width() - label.measureText(stripText)) / 2, baseline, label)
        // label is shared, so its alpha is restored for the next draw.
        label.alpha = 255
    }

    private fun title(w: OverlayWidget, src: OverlaySource): String =
        w.label.ifBlank { src.label }

    /**
     * Fonte efetiva do widget: a fonte escolhida, convertida para a unidade do
     * usuário se houver uma configurada. Devolve também um [Reading] já
     * formatado na unidade de exibição.
     */
    private fun resolve(w: OverlayWidget, source: Source): Pair<OverlaySource, Reading> {
        val src = OverlaySources.find(w.src)
        val reading = source.read(src)
        // With no unit option, the source and reading pass through unchanged.
        val opt = OverlaySources.unitOption(src, w.unit) ?: return src to reading
        val shown = OverlaySources.inUnit(src, w.unit)
        // A missing value keeps the original reading text (its placeholder) but reports the
        // converted source, so the unit label still matches the widget's unit.
        val v = reading.value?.let { opt.convert(it) } ?: return shown to reading
        return shown to Reading(
            OverlaySources.format(v, shown.decimals),
            v,
        )
    }

    /**
     * Largura do conteúdo de um widget `text`: o maior entre o valor com a
     * unidade, o título e, se pedido, a faixa de extremos.
     */
    private fun textContentWidth(
        w: OverlayWidget, src: OverlaySource, r: Reading, h: Float, withExtremes: Boolean,
    ): Float {
        // These sizes must match the ones the TEXT branch draws with (0.52 h value, 0.26 h unit,
        // 0.24 h title, 0.13 h strip). Otherwise the measured box and the drawn text disagree.
        text.textSize = h * 0.52f
        label.textSize = h * 0.26f
        val value = text.measureText(r.text) +
            if (src.unit.isEmpty()) 0f else label.measureText(" ${src.unit}")
        label.textSize = h * 0.24f
        val title = label.measureText(title(w, src))
        val strip = if (withExtremes) {
            label.textSize = h * 0.13f
            label.measureText(Str.of(R.string.overlay_renderer_min_0000_max_0000))
        } else 0f
        label.textSize = h * 0.24f // restaura o tamanho que o desenho usa
        return maxOf(value, title, strip)
    }

    /**
     * Série dos últimos 30 s da fonte, na unidade do widget. No modo demo,
     * sem histórico suficiente, devolve um contorno cenográfico estável.
     */
    private fun demoSeries(w: OverlayWidget, src: OverlaySource): List<Double> {
        // The history is converted into the widget's unit so the graph matches the number shown
        // beside it.
        val live = ReadingHistory.get(w.src, 30_000L).map { it.v }
            .let { s -> OverlaySources.find(w.src).let { base ->
                val opt = OverlaySources.unitOption(base, w.unit)
                if (opt == null) s else s.map { v -> opt.convert(v) }
            } }
        // Outside demo mode the history is returned even with fewer than two points, and the graph
        // then draws only its baseline.
        if (live.size >= 2 || !demo) return live
        val lo = w.min ?: src.min ?: 0.0
        val hi = w.max ?: src.max ?: 100.0
        val n = 40
        return List(n) { i ->
            val t = i.toDouble()
            // The shape stays within 0.5 ± 0.42, so the curve spans 8%..92% of lo..hi. With lo 0
            // and hi 100 it stays between 8 and 92 and never touches the edges.
            val shape = 0.5 + 0.32 * kotlin.math.sin(t * 0.35) + 0.1 * kotlin.math.sin(t * 1.3)
            lo + (hi - lo) * shape
        }
    }

    /**
     * Caixa do widget na composição, presa dentro da largura do canvas.
     */
    fun bounds(w: OverlayWidget, cw: Float, ch: Float, source: Source): RectF {
        // The height is a fraction of the canvas height. For example, size 0.1 on a 1080 px canvas
        // gives 108 px.
        val h = w.size * ch
        if (w.style == OverlayStyle.IMAGE) {
            val bmp = OverlayImages.bitmap(w.image)
            // The width comes from an explicit ratio if set, otherwise from the bitmap's aspect
            // ratio. A missing bitmap gives a square.
            val width = (
                if (w.ratio > 0f) w.ratio * h
                else h * (bmp?.let { it.width.toFloat() / it.height } ?: 1f)
            ).coerceAtMost(cw)
            // The width is already capped at cw, so after both clamps the box lies fully inside
            // the canvas horizontally. For example, x 0.95 with width 300 on 1920 px gives left =
            // 1620.
            val left = (w.x * cw).coerceAtMost(cw - width).coerceAtLeast(0f)
            val top = w.y * ch
            return RectF(left, top, left + width, top + h)
        }
        // Marcha: largura padrão de 2.2h.
        if (w.src == "shift") {
            val width = (if (w.ratio > 0f) w.ratio * h else h * SHIFT_RATIO).coerceAtMost(cw)
            val left = (w.x * cw).coerceAtMost(cw - width).coerceAtLeast(0f)
            return RectF(left, w.y * ch, left + width, w.y * ch + h)
        }
        // Guia: largura padrão de 3.2h (círculo e texto lado a lado).
        if (w.src == "race_guide") {
            val width = (if (w.ratio > 0f) w.ratio * h else h * GUIDE_RATIO).coerceAtMost(cw)
            val left = (w.x * cw).coerceAtMost(cw - width).coerceAtLeast(0f)
            return RectF(left, w.y * ch, left + width, w.y * ch + h)
        }
        // Quadro de tempos: largura padrão de 1.3h.
        if (w.src == "race_board") {
            val width = (h * (if (w.ratio > 0f) w.ratio else BOARD_RATIO)).coerceAtMost(cw)
            val left = (w.x * cw).coerceAtMost(cw - width).coerceAtLeast(0f)
            return RectF(left, w.y * ch, left + width, w.y * ch + h)
        }
        val (src, reading) = resolve(w, source)
        // The extremes strip adds 0.20 h below the widget body, and only for numeric sources.
        val stripH = if (w.showExtremes && src.numeric) h * EXTREMES_STRIP else 0f
        val left = w.x * cw
        val top = w.y * ch
        // A largura explícita (ratio) vale para todos os estilos.
        val width = when {
            w.ratio > 0f -> w.ratio * h
            w.style == OverlayStyle.GAUGE || w.style == OverlayStyle.IMAGE -> h
            w.style == OverlayStyle.BAR -> h * 5f
            w.style == OverlayStyle.GRAPH -> h * GUIDE_RATIO
            // Texto: largura do conteúdo mais a margem.
            else -> textContentWidth(w, src, reading, h, withExtremes = stripH > 0f) + h * 0.30f
        }.coerceAtMost(cw)
        return RectF(left.coerceAtMost(cw - width).coerceAtLeast(0f), top,
            left.coerceAtMost(cw - width).coerceAtLeast(0f) + width, top + h + stripH)
    }

    /**
     * Widget de imagem: fundo opcional e o bitmap esticado na caixa do widget.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private fun drawImage(c: Canvas, w: OverlayWidget, cw: Float, ch: Float, source: Source) {
        val b = bounds(w, cw, ch, source)
        val radius = b.height() * 0.12f
        when (w.back) {
            OverlayBack.NONE -> Unit
            OverlayBack.OPAQUE -> {
                fill.style = Paint.Style.FILL
                fill.color = Color.rgb(18, 16, 14)
                c.drawRoundRect(b, radius, radius, fill)
            }
            OverlayBack.TRANSLUCENT -> {
                fill.style = Paint.Style.FILL
                fill.color = Color.argb(w.backAlpha.coerceIn(0, 255), 18, 16, 14)
                c.drawRoundRect(b, radius, radius, fill)
            }
        }
        val bitmap = OverlayImages.bitmap(w.image)
        if (bitmap == null) {
            // Imagem ausente: deixa uma moldura para o widget não ficar invisível.
            stroke.color = Color.argb(160, 255, 255, 255)
            stroke.strokeWidth = b.height() * 0.03f
            c.drawRoundRect(b, radius, radius, stroke)
            return
        }
        c.drawBitmap(bitmap, null, b, bitmapPaint)
    }

    private fun drawWidget(
        c: Canvas, w: OverlayWidget, cw: Float, ch: Float, source: Source,
    ) {
        if (w.style == OverlayStyle.IMAGE) {
            drawImage(c, w, cw, ch, source)
            return
        }
        val (src, reading) = resolve(w, source)
        // b may be taller than h by the extremes strip. full is the widget body alone, while the
        // background is drawn over b so it also covers the strip.
        val b = bounds(w, cw, ch, source)
        val h = w.size * ch
        val full = RectF(b.left, b.top, b.right, b.top + h)
        val r = h * 0.18f

        // Fundo: opaco, translúcido (com a opacidade dele) ou nenhum.
        when (w.back) {
            OverlayBack.NONE -> Unit
            OverlayBack.OPAQUE -> {
                fill.style = Paint.Style.FILL
                fill.color = Color.rgb(18, 16, 14)
                c.drawRoundRect(b, r, r, fill)
            }
            OverlayBack.TRANSLUCENT -> {
                fill.style = Paint.Style.FILL
                fill.color = Color.argb(w.backAlpha.coerceIn(0, 255), 18, 16, 14)
                c.drawRoundRect(b, r, r, fill)
            }
        }

        // Sem fundo, o texto ganha uma sombra escura e fechada para se
        // destacar da imagem.
        val noBacking = w.back == OverlayBack.NONE
        text.color = w.color
        label.color = w.color
        // A radius of 0 switches the shadow off. Both paints are set on every widget so a previous
        // widget's shadow never carries over.
        text.setShadowLayer(if (noBacking) h * 0.06f else 0f, 0f, 0f, Color.BLACK)
        label.setShadowLayer(if (noBacking) h * 0.05f else 0f, 0f, 0f, Color.BLACK)

        val pad = h * 0.15f

        // Fontes com desenho próprio, independente do estilo do widget.
        if (w.src == "race_board") {
            // These sources have their own drawing and return before the style switch and before
            // the extremes strip.
            drawBoard(c, w, b, h, if (demo) RaceBoard.demo else Race.board())
            return
        }
        if (w.src == "race_delta_live") {
            drawDelta(c, w, src, reading, full, h, pad)
            return
        }
        if (w.src == "shift") {
            drawShift(c, w, b, full, h, pad); return
        }
        if (w.src == "race_guide") {
            val guide = if (demo) LaunchGuide(85.0, 30.0, -3.0, 0.5) else RaceLaunch.guide()
            drawGuide(c, w, full, h, pad, guide); return
        }

        when (w.style) {
            OverlayStyle.TEXT -> {
                // Se o usuário fixou a largura, o texto encolhe de forma uniforme até
                // caber.
                val fit = if (w.ratio > 0f) {
                    ((full.width() - h * 0.30f) / textContentWidth(w, src, reading, h, false))
                        .coerceIn(0.2f, 1f)
                } else 1f
                // fit scales the title, value and unit alike. For example, if the content needs
                // 400 px but only 300 px are available, fit is 0.75. It never enlarges the text
                // and never drops below 20%.
                label.textSize = h * 0.24f * fit
                label.alpha = 200
                c.drawText(title(w, src), full.left + pad, full.top + pad + h * 0.20f, label)
                label.alpha = 255
                text.textSize = h * 0.52f * fit
                c.drawText(reading.text, full.left + pad, full.bottom - pad, text)
                // The unit is appended only when there is a value, so a placeholder reading shows
                // no unit.
                if (src.unit.isNotEmpty() && reading.value != null) {
                    label.textSize = h * 0.26f * fit
                    c.drawText(
                        " ${src.unit}",
                        full.left + pad + text.measureText(reading.text),
                        full.bottom - pad,
                        label,
                    )
                }
            }

            OverlayStyle.GAUGE -> {
                val f = fraction(w, src, reading)
                val size = minOf(full.width(), h)
                val cx = full.centerX()
                val cy = full.centerY()
                val inset = size * 0.15f
                val ring = size * 0.10f
                stroke.strokeWidth = ring
                // The box is inset by half the ring width because the stroke is centred on the
                // arc, so the outer edge of the ring lands exactly at inset.
                val box = RectF(
                    cx - size / 2 + inset + ring / 2, cy - size / 2 + inset + ring / 2,
                    cx + size / 2 - inset - ring / 2, cy + size / 2 - inset - ring / 2,
                )
                stroke.color = Color.argb(70, 255, 255, 255)
                // The arc starts at 150° and sweeps 240° clockwise from 3 o'clock, which leaves a
                // 120° opening at the bottom where the title is drawn.
                c.drawArc(box, 150f, 240f, false, stroke)
                // A null or zero fraction draws only the grey track.
                if (f != null && f > 0f) {
                    stroke.color = w.color
                    stroke.setShadowLayer(if (noBacking) ring * 0.4f else 0f, 0f, 0f, Color.BLACK)
                    c.drawArc(box, 150f, 240f * f, false, stroke)
                    stroke.clearShadowLayer()
                }
                text.textSize = size * 0.26f
                c.drawText(reading.text, cx - text.measureText(reading.text) / 2, cy + size * 0.04f, text)
                label.textSize = ring
                if (src.unit.isNotEmpty()) {
                    c.drawText(src.unit, cx - label.measureText(src.unit) / 2, cy + size * 0.17f, label)
                }
                label.textSize = size * 0.095f
                c.drawText(
                    title(w, src),
                    cx - label.measureText(title(w, src)) / 2,
                    cy + size / 2 - inset * 0.7f,
                    label,
                )
            }

            OverlayStyle.BAR -> {
                val f = fraction(w, src, reading)
                label.textSize = h * 0.30f
                c.drawText(title(w, src), full.left + pad, full.top + pad + h * 0.20f, label)
                text.textSize = h * 0.34f
                val valueText = if (src.unit.isNotEmpty() && reading.value != null) {
                    "${reading.text} ${src.unit}"
                } else {
                    reading.text
                }
                c.drawText(valueText, full.right - pad - text.measureText(valueText), full.top + pad + h * 0.22f, text)
                val bar = RectF(full.left + pad, full.bottom - pad - h * 0.22f, full.right - pad, full.bottom - pad)
                fill.style = Paint.Style.FILL
                fill.color = Color.argb(70, 255, 255, 255)
                c.drawRoundRect(bar, h * 0.11f, h * 0.11f, fill)
                if (f != null && f > 0f) {
                    // bar is reused. The track has already been drawn at full width, and it is
                    // then cut to the filled fraction.
                    bar.right = bar.left + bar.width() * f
                    fill.color = w.color
                    c.drawRoundRect(bar, h * 0.11f, h * 0.11f, fill)
                }
            }

            OverlayStyle.GRAPH -> {
                label.textSize = h * 0.26f
                c.drawText(title(w, src), full.left + pad, full.top + pad + h * 0.20f, label)
                text.textSize = h * 0.30f
                val valueText = if (src.unit.isNotEmpty() && reading.value != null) {
                    "${reading.text} ${src.unit}"
                } else {
                    reading.text
                }
                c.drawText(valueText, full.right - pad - text.measureText(valueText), full.top + pad + h * 0.22f, text)
                val plot = RectF(full.left + pad, full.top + pad + h * 0.30f, full.right - pad, full.bottom - pad)
                val series = demoSeries(w, src)

                // A linha de base existe desde o primeiro quadro: com poucos pontos
                // ainda não dá para traçar um gráfico, mas a área reservada já
                // aparece.
                fill.style = Paint.Style.FILL
                fill.color = Color.argb(50, 255, 255, 255)
                c.drawRect(plot.left, plot.bottom - h * 0.012f, plot.right, plot.bottom, fill)

                if (series.size >= 2) {
                    val lo = series.min()
                    val hi = series.max()
                    val span = (hi - lo).takeIf { it > 1e-9 } ?: 1.0
                    // Each series is auto-scaled to its own min and max. A flat series uses a span
                    // of 1, which puts the line on the bottom edge. The points are spaced evenly
                    // across the plot regardless of their timestamps.
                    path.reset()
                    series.forEachIndexed { i, v ->
                        val px = plot.left + plot.width() * i / (series.size - 1)
                        val py = plot.bottom - plot.height() * ((v - lo) / span).toFloat()
                        if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                    }
                    stroke.color = w.color
                    stroke.strokeWidth = h * 0.035f
                    stroke.strokeJoin = Paint.Join.ROUND
                    stroke.setShadowLayer(if (noBacking) h * 0.03f else 0f, 0f, 0f, Color.BLACK)
                    c.drawPath(path, stroke)
                    stroke.clearShadowLayer()
                }
            }

            // IMAGE já foi desenhado por [drawImage] no início.
            OverlayStyle.IMAGE -> Unit
        }

        if (w.showExtremes && src.numeric) drawExtremes(c, w, src, reading, full, b, h)
    }

    // -- veículo ativo -------------------------------------------------------

    /** Veículo ativo, lido uma vez e guardado; é o que a marcha usa. */
    private var vehicle: String? = null

    /**
     * The vehicle is read on the first call and kept for the life of the renderer. An empty string
     * stands for no active vehicle.
     */
    private fun vehicleId(): String = vehicle ?: (GearSpecStore.activeVehicle() ?: "").also { vehicle = it }

    /**
     * Widget de marcha: o rótulo em cima, a marcha em destaque à esquerda e a
     * barra de giros à direita.
     */
    private fun drawShift(c: Canvas, w: OverlayWidget, b: RectF, full: RectF, h: Float, pad: Float) {
        val cfg = GearSpecStore.shift(vehicleId())
        val state = when {
            demo -> GearShift.State(3, 6_200.0, GearShift.thresholdFor(3, cfg.limits), false, false)
            else -> OverlaySources.liveValue("rpm")?.let { rpm ->
                GearShift.update(
                    rpm,
                    OverlaySources.liveValue("speed"),
                    cfg.limits,
                    cfg.launchRpm,
                    GearSpecStore.get(vehicleId()),
                ).also { s -> if (s.beep && cfg.beep) RaceVoice.shiftBeep() }
            }
        }

        // Alerta de troca: a caixa inteira pisca em vermelho a cada 200 ms.
        val flash = state?.alert == true && (System.currentTimeMillis() / 200) % 2L == 0L
        // The flash alternates every 200 ms (a 400 ms cycle) using wall-clock time, so it only
        // animates while frames keep being drawn.
        if (flash) {
            fill.style = Paint.Style.FILL
            fill.color = Color.argb(235, 220, 38, 38)
            val radius = h * 0.18f
            c.drawRoundRect(b, radius, radius, fill)
        }
        // Sobre a faixa vermelha o texto da cor do usuário some; vira branco.
        val fg = if (flash) Color.WHITE else w.color
        text.color = fg
        label.color = fg

        label.textSize = h * 0.20f
        c.drawText(
            when {
                state?.launch == true -> Str.of(R.string.overlay_renderer_arrancada)
                state?.needsSetup == true -> Str.of(R.string.overlay_renderer_faltam_marchas)
                state?.learning == true -> Str.of(R.string.overlay_renderer_aprendendo)
                else -> Str.of(R.string.overlay_renderer_marcha)
            },
            full.left + pad, full.top + pad + h * 0.16f, label,
        )

        text.textSize = h * 0.62f
        val gear = when {
            state?.launch == true -> "L"
            state != null -> state.gear?.toString() ?: "–"
            else -> "–"
        }
        c.drawText(gear, full.left + pad, full.bottom - pad - h * 0.04f, text)

        // Barra de giros à direita da marcha
        val barH = h * 0.20f
        // The bar starts 0.85 h from the left, leaving room for the gear digit drawn at 0.62 h.
        val barLeft = full.left + h * 0.85f
        val barW = full.right - pad - barLeft
        val barTop = full.bottom - pad - barH
        val max = OverlaySources.find("shift").max
            ?: 8_000.0 // sem máximo definido, escala de 8000
        // The scale always reaches at least 10% past the shift threshold, so the marker never sits
        // on the end of the bar. For example, a max of 8000 with a threshold of 7500 gives a scale
        // of 8250.
        val scaleMax = max.coerceAtLeast((state?.threshold ?: 6_500) * 1.1)
        fill.style = Paint.Style.FILL
        fill.color = Color.argb(60, 255, 255, 255)
        c.drawRoundRect(RectF(barLeft, barTop, barLeft + barW, barTop + barH), barH / 2, barH / 2, fill)
        if (state != null) {
            // The fraction is clamped so RPM above the scale fills the bar without overflowing it.
            val rpmFrac = (state.rpm / scaleMax).toFloat().coerceIn(0f, 1f)
            fill.color = if (state.alert) Color.rgb(255, 90, 77) else fg
            c.drawRoundRect(
                RectF(barLeft, barTop, barLeft + barW * rpmFrac, barTop + barH),
                barH / 2, barH / 2, fill,
            )
            val tx = barLeft + barW * (state.threshold / scaleMax).toFloat().coerceIn(0f, 1f)
            fill.color = Color.rgb(255, 214, 10)
            c.drawRect(tx - h * 0.012f, barTop - h * 0.06f, tx + h * 0.012f, barTop + barH + h * 0.06f, fill)
            label.textSize = barH
            c.drawText(
                if (state.alert) {
                    if (state.launch) Str.of(R.string.overlay_renderer_soltar) else Str.of(R.string.overlay_renderer_trocar)
                } else {
                    "${Math.round(state.rpm)} rpm"
                },
                barLeft, barTop - h * 0.12f, label,
            )
        } else {
            label.textSize = barH
            c.drawText(Str.of(R.string.overlay_renderer_sem_leitura), barLeft, barTop - h * 0.12f, label)
        }
    }

    /** Guia de largada: seta para a linha à esquerda, distância e
     * recuo/avanço à direita. */
    private fun drawGuide(
        c: Canvas, w: OverlayWidget, b: RectF, h: Float, pad: Float, g: LaunchGuide?,
    ) {
        val cx = b.left + h * 0.55f
        val cy = b.centerY()
        val radius = h * 0.34f
        stroke.color = w.color
        stroke.strokeWidth = h * 0.05f
        stroke.style = Paint.Style.STROKE
        stroke.clearShadowLayer()
        c.drawCircle(cx, cy, radius, stroke)
        // Seta gira no sentido da linha.
        g?.rel?.let { rel ->
            c.save()
            // Canvas.rotate turns clockwise in degrees. At 0 the arrow points straight up.
            c.rotate(rel.toFloat(), cx, cy)
            path.reset()
            path.moveTo(cx, cy - radius * 0.8f)
            path.lineTo(cx + radius * 0.5f, cy + radius * 0.45f)
            path.lineTo(cx, cy + radius * 0.15f)
            path.lineTo(cx - radius * 0.5f, cy + radius * 0.45f)
            path.close()
            fill.style = Paint.Style.FILL
            fill.color = w.color
            c.drawPath(path, fill)
            c.restore()
        }
        val tx = b.left + h * 1.1f
        label.textSize = h * 0.24f
        c.drawText(
            if (g == null) Str.of(R.string.common_largada) else Str.of(R.string.overlay_renderer_ate_a_largada),
            tx, b.top + pad + h * 0.20f, label
        )
        text.textSize = h * 0.42f
        val dist = g?.let {
            // From 1000 m upward the distance switches to km with one decimal, for example 1530 m
            // becomes 1.5 km. Below that it is shown in whole metres.
            if (it.dist >= 1_000) "${OverlaySources.format(it.dist / 1_000, 1)} km"
            else "${Math.round(it.dist)} m"
        } ?: "--"
        c.drawText(dist, tx, b.top + h * 0.68f, text)
        // Recuo/avanço só aparece perto da linha.
        val along = g?.along
        // The correction appears only within 20 m of the line and when the offset is at least 1 m.
        // A negative offset means moving forward.
        if (g != null && along != null && g.dist <= 20.0 && abs(along) >= 1.0) {
            label.textSize = h * 0.20f
            c.drawText(
                if (along < 0) "avance ${Math.round(abs(along))} m" else "recue ${Math.round(abs(along))} m",
                tx, b.bottom - pad * 0.6f, label,
            )
        }
    }

    /** Quadro de tempos: cabeçalho, tempo corrido, setores e, embaixo,
     * total/melhor/última e reação. */
    private fun drawBoard(
        c: Canvas, w: OverlayWidget, b: RectF, h: Float, board: RaceBoard?,
    ) {
        val sectors = board?.sectors?.size ?: 0
        // Circuits show three summary rows (total, best, last). Point-to-point runs show one. A
        // reaction time adds one more row.
        val rows = if (board == null) 0 else (if (board.circuit) 3 else 1) + (if (board.reactionS != null) 1 else 0)
        // Moldura fina em volta; a altura restante é dividida em linhas de rowH.
        val pad = h * 0.06f
        // The height is split into row units: 1 for the header, 2.6 for the running time, one per
        // sector, 0.4 or 0.2 for the gap, one per summary row, and 0.3 for the divider. For
        // example, a circuit with 3 sectors and a reaction time gives 11.3 units. At h = 300 and
        // pad = 18 that makes rowH ≈ 23.4.
        val rowH = (h - 2 * pad) / (3.6f + sectors + rows + (if (sectors > 0) 0.4f else 0.2f) + if (rows > 0) 0.3f else 0f)
        val left = b.left + pad * 1.8f
        val right = b.right - pad * 1.8f
        var y = b.top + pad
        if (board == null) {
            drawBoardSmall(rowH, c, Str.of(R.string.overlay_renderer_race_desligado), left, y + rowH * 0.8f, 200)
            return
        }
        // Cabeçalho: só volta quando corre em circuito com largada contada.
        val header = if (board.circuit) {
            if (board.lap > 0) Str.of(R.string.overlay_renderer_volta, board.lap) else Str.of(R.string.common_aguardando_a_largada)
        } else {
            Str.of(R.string.overlay_renderer_trajeto_ab)
        }
        drawBoardSmall(rowH, c, header, left, y + rowH * 0.8f, 200)
        y += rowH

        // Tempo corrido da prova, em destaque.
        val totalTxt = board.timeS?.let { OverlaySources.lapTime(it) } ?: "--:--,--"
        drawBoardBig(c, totalTxt, left, y + rowH * 2.1f, rowH * 2.2f)
        y += rowH * 2.6f
        for ((i, sector) in board.sectors.withIndex()) {
            val baseline = y + i * rowH + rowH * 0.78f
            val isCurrent = i == board.current
            // Ponto na cor do widget marca o setor atual.
            if (isCurrent) {
                fill.style = Paint.Style.FILL
                fill.color = w.color
                c.drawCircle(b.left + pad * 0.9f, baseline - rowH * 0.28f, rowH * 0.14f, fill)
            }
            drawBoardSmall(rowH, c, "S${i + 1}", left, baseline, if (isCurrent) 255 else 200)
            val timeTxt = sector?.let { OverlaySources.lapTime(it) } ?: "--"
            // A sector with no time yet is dimmed unless it is the current one.
            drawBoardBig(c, timeTxt, right, baseline, rowH * 0.8f, true, if (isCurrent || sector != null) 255 else 140)
        }
        y += sectors * rowH + (if (sectors > 0) rowH * 0.4f else rowH * 0.2f)

        if (rows > 0) {
            fill.style = Paint.Style.FILL
            fill.color = Color.argb(70, 255, 255, 255)
            // The divider is at least 1 px thick so it stays visible on small boards.
            c.drawRect(left, y - rowH * 0.2f, right, y - rowH * 0.2f + maxOf(1f, rowH * 0.04f), fill)
            y += rowH * 0.1f
            val times = if (board.circuit) listOf(
                Str.of(R.string.overlay_renderer_total) to board.totalS,
                Str.of(R.string.overlay_renderer_melhor) to board.bestS,
                Str.of(R.string.overlay_renderer_ultima) to board.lastS,
            ) else listOf(Str.of(R.string.overlay_renderer_total) to board.totalS)
            val extras = listOfNotNull(board.reactionS?.let { Str.of(R.string.overlay_renderer_reacao) to it })
            for ((i, row) in (times + extras).withIndex()) {
                val (name, seconds) = row
                val baseline = y + i * rowH + rowH * 0.78f
                drawBoardSmall(rowH, c, name, left, baseline, 200)
                val txt = seconds?.let {
                    // A reação tem milésimos: é fração de segundo, não lap-time.
                    if (name == Str.of(R.string.overlay_renderer_reacao)) {
                        OverlaySources.format(it, 3)
                    } else {
                        OverlaySources.lapTime(it)
                    }
                } ?: "--"
                drawBoardBig(c, txt, right, baseline, rowH * 0.8f, true, if (seconds != null) 255 else 140)
            }
        }
    }

    /**
     * Both board helpers restore the paint's alpha, because the paints are shared with the other
     * widgets.
     */
    private fun drawBoardSmall(rowH: Float, canvas: Canvas, text: String, x: Float, baseline: Float, alpha: Int) {
        label.textSize = rowH * 0.72f
        label.alpha = alpha
        canvas.drawText(text, x, baseline, label)
        label.alpha = 255
    }

    private fun drawBoardBig(canvas: Canvas, text: String, x: Float, baseline: Float, size: Float, rightAlign: Boolean = false, alpha: Int = 255) {
        this.text.textSize = size
        this.text.alpha = alpha
        canvas.drawText(text, if (rightAlign) x - this.text.measureText(text) else x, baseline, this.text)
        this.text.alpha = 255
    }

    // -- delta em tempo real --------------------------------------------------

    /** Barra central de delta; menor = verde, maior = vermelho, zero = neutro. */
    private fun drawDelta(
        c: Canvas, w: OverlayWidget, src: OverlaySource, r: Reading,
        b: RectF, h: Float, pad: Float,
    ) {
        // The range is taken as an absolute value. A range of zero falls back to 2.0 s so the
        // division below stays finite.
        val range = (w.max ?: src.max ?: 2.0).absoluteValue
            .takeIf { it > 1e-6 } ?: 2.0
        val v = r.value
        val tone = when {
            v == null -> w.color
            // A dead band of ±0.005 s keeps the widget's own colour when the delta is effectively
            // zero.
            v > 0.005 -> DELTA_SLOW
            v < -0.005 -> DELTA_FAST
            else -> w.color
        }
        label.textSize = h * 0.28f
        label.alpha = 200
        c.drawText(title(w, src), b.left + pad, b.top + pad + h * 0.20f, label)
        label.alpha = 255
        text.textSize = h * 0.34f
        text.color = tone
        val shown = if (v != null) "${r.text} s" else r.text
        c.drawText(shown, b.right - pad - text.measureText(shown), b.top + pad + h * 0.22f, text)
        val bar = RectF(b.left + pad, b.bottom - pad - h * 0.28f, b.right - pad, b.bottom - pad)
        fill.style = Paint.Style.FILL
        fill.color = Color.argb(70, 255, 255, 255)
        c.drawRoundRect(bar, h * 0.14f, h * 0.14f, fill)
        val mid = bar.centerX()
        if (v != null && v.absoluteValue > 0.005) {
            // The band grows from the centre in proportion to |v| / range. For example, v = 0.5
            // with a range of 2 fills a quarter of the half-width. Anything beyond the range fills
            // the whole half.
            val half = bar.width() / 2 * (v.absoluteValue / range).toFloat().coerceIn(0f, 1f)
            fill.color = tone
            // A positive delta grows the band to the left and a negative one to the right.
            val band = if (v > 0) RectF(mid - half, bar.top, mid, bar.bottom)
                       else RectF(mid, bar.top, mid + half, bar.bottom)
            // A barra cheia atrás do recorte deixa o clipe com a altura certa
            // sem precisar calcular raios por caso.
            c.save(); c.clipRect(band); c.drawRoundRect(bar, h * 0.14f, h * 0.14f, fill); c.restore()
        }
        fill.color = Color.WHITE
        c.drawRect(mid - h * 0.012f, bar.top - h * 0.04f, mid + h * 0.012f, bar.bottom + h * 0.04f, fill)
    }

    /**
     * Fração 0..1 dentro do intervalo mínimo..máximo. Usa o mínimo/máximo
     * padrão da fonte quando o widget não os define. Sem intervalo conhecido
     * não há barra nem velocímetro porque não há como escalar.
     */
    private fun fraction(w: OverlayWidget, src: OverlaySource, r: Reading): Float? {
        val v = r.value ?: return null
        // The widget's own min and max take priority over the source defaults. Each bound falls
        // back on its own.
        val lo = w.min ?: src.min ?: return null
        val hi = w.max ?: src.max ?: return null
        // An empty or inverted range would divide by zero or invert the scale, so no fraction is
        // returned.
        if (hi <= lo) return null
        return ((v - lo) / (hi - lo)).toFloat().coerceIn(0f, 1f)
    }

    companion object {
        /// Largura padrão do bloco da marcha, em relação à sua altura.
        private const val SHIFT_RATIO = 2.2f
        /// Largura padrão do guia de largada, em relação à altura.
        private const val GUIDE_RATIO = 3.2f
        /// Largura padrão do quadro de tempos, em relação à altura.
        private const val BOARD_RATIO = 1.3f
        /// Altura da faixa de extremos, em relação à altura do widget.
        private const val EXTREMES_STRIP = 0.20f

        // Cores do delta: vermelho = perdeu, verde = ganhou.
        private val DELTA_SLOW = Color.rgb(255, 90, 77)
        private val DELTA_FAST = Color.rgb(77, 219, 138)

        /** Valores de mentira para a pré-visualização. */
        val sample = Source { src ->
            val lo = src.min
            val hi = src.max
            if (lo != null && hi != null) {
                // The preview value sits at 55% of the range. For example, 0..8000 shows 4400.
                val v = lo + (hi - lo) * 0.55
                Reading(OverlaySources.format(v, src.decimals), v)
            } else {
                // Without a full range, the preview falls back to the live reading with no GPS
                // position.
                OverlaySources.read(src, null)
            }
        }
    }
}
