package br.lorbevex.app

import kotlin.math.abs

/**
 * Detecção de marcha pela relação rpm/km/h e alerta de troca.
 */
object GearShift {

    /** Menor velocidade em que dá para afirmar a marcha. */
    private const val MIN_KMH = 12.0
    /** Rotação mínima para fazer a leitura. */
    private const val MIN_RPM = 1200.0

    /** Padrões do alerta de rotação. */
    const val DEFAULT_RPM = 6500
    const val DEFAULT_LAUNCH_RPM = 4000
    const val PULSE_MS = 200L

    /** Abaixo disso o carro conta como parado (largada). */
    private const val STOPPED_KMH = 1.0
    private const val LAUNCH_MIN_RPM = 1500.0

    /** Erro relativo máximo para casar com uma marcha. */
    private const val MATCH = 0.07

    /** Correção lenta de [scale], limitada à faixa abaixo. */
    private const val SCALE_STEP = 0.02
    private const val SCALE_MIN = 0.85
    private const val SCALE_MAX = 1.15

    // Aprendizado da âncora (só quando o spec ainda não tem âncora)
    private const val LEARN_MIN_KMH = 20.0
    private const val LEARN_MIN_RPM = 1500.0
    private const val SAMPLE_CAP = 240
    private const val SAMPLE_EVERY_MS = 250L
    private const val FIT_MIN_SAMPLES = 60
    private const val FIT_EVERY = 24
    private const val FIT_TOLERANCE = 0.04       // amostra casa se está a até 4% de uma marcha
    private const val FIT_MIN_SHARE = 0.8        // dessas, precisa casar com 80% das amostras
    private const val GEAR_MIN_SHARE = 0.15      // e ao menos duas marchas com 15% das amostras
    private const val ANCHOR_MIN = 13.0          // faixa de busca da âncora
    private const val ANCHOR_MAX = 70.0
    private const val ANCHOR_STEP = 1.003        // passo multiplicativo de 0,3%

    /** Quanto o giro de FÁBRICA difere do proprio carro */
    private var scale = 1.0
    private val samples = DoubleArray(SAMPLE_CAP)
    private var sampleCount = 0
    private var sampleHead = 0
    private var lastSampleAt = 0L
    private var sinceFit = 0
    private var beepSlot = -1L
    private var lastGear: Int? = null

    /** Zera a correção, as amostras e o estado do alerta. */
    @Synchronized
    fun reset() {
        scale = 1.0
        beepSlot = -1L
        lastGear = null
        sampleCount = 0
        sampleHead = 0
        sinceFit = 0
        lastSampleAt = 0L
    }

    /**
     * Tokens that are not integers, or fall outside 500–20000 rpm, are dropped silently.
     */
    fun parse(text: String): List<Int> = text.split(',', ';', ' ', '\n')
        .mapNotNull { it.trim().toIntOrNull() }.filter { it in 500..20000 }

    /** Limiar de rpm da marcha [gear]; sem ela, o da última marcha; sem limites, [fallback]. */
    fun thresholdFor(gear: Int?, limits: List<Int>, fallback: Int = DEFAULT_RPM): Int {
        if (limits.isEmpty()) return fallback
        // Limits are per gear, with the first entry for gear 1. A gear past the list, or no gear,
        // uses the last limit.
        return (if (gear != null) limits.getOrNull(gear - 1) else null) ?: limits.last()
    }

    /**
     * Procura a âncora (rpm por km/h com relação 1) que melhor explica as amostras. Só a aceita
     * se a maioria das amostras casa com alguma marcha e ao menos duas marchas aparecem.
     */
    fun fitAnchor(ratios: DoubleArray, count: Int, gearRatios: List<Double>): Double? {
        if (count < FIT_MIN_SAMPLES || gearRatios.size < 2) return null
        var bestAnchor = 0.0
        var bestCost = Double.MAX_VALUE
        var a = ANCHOR_MIN
        // Candidates grow by 0.3% per step, so 13 to 70 gives about 562 anchors, each scored
        // against every sample and gear.
        while (a <= ANCHOR_MAX) {
            var cost = 0.0
            // Each sample's error is capped at 0.1, so an outlier adds a fixed cost instead of
            // pulling the anchor toward itself.
            for (i in 0 until count) cost += nearestError(ratios[i], a, gearRatios).second.coerceAtMost(0.1)
            if (cost < bestCost) {
                bestCost = cost
                bestAnchor = a
            }
            a *= ANCHOR_STEP
        }
        // Amostras que casam com a âncora escolhida, contadas por marcha
        val hits = IntArray(gearRatios.size)
        var matched = 0
        for (i in 0 until count) {
            val (g, err) = nearestError(ratios[i], bestAnchor, gearRatios)
            if (err <= FIT_TOLERANCE) {
                matched++
                hits[g]++
            }
        }
        // With 60 samples, at least 48 must lie within 4% of some gear.
        if (matched < FIT_MIN_SHARE * count) return null
        var gearsSeen = 0
        // Each counted gear needs 15% of the samples, which is 9 of 60. Samples from a single gear
        // could be matched to any ratio in the list by a different anchor, so two gears are
        // required.
        for (h in hits) if (h >= GEAR_MIN_SHARE * count) gearsSeen++
        return if (gearsSeen >= 2) bestAnchor else null
    }

    private fun nearestError(ratio: Double, anchor: Double, gearRatios: List<Double>): Pair<Int, Double> {
        var bestG = 0
        var bestErr = Double.MAX_VALUE
        for (i in gearRatios.indices) {
            val expected = anchor * gearRatios[i]
            val err = abs(ratio - expected) / expected
            if (err < bestErr) {
                bestErr = err
                bestG = i
            }
        }
        return bestG to bestErr
    }

    /** Guarda a amostra rpm/km/h e, a cada [FIT_EVERY] amostras, tenta ajustar a âncora. */
    private fun learn(rpm: Double, kmh: Double, s: GearSpec, now: Long) {
        if (kmh < LEARN_MIN_KMH || rpm < LEARN_MIN_RPM) return
        // At most one sample is taken per 250 ms. So the 240 slots hold about 60 s of driving, and
        // a fit is tried about every 6 s. The first fit needs about 15 s above 20 km/h and 1500
        // rpm.
        if (now - lastSampleAt < SAMPLE_EVERY_MS) return
        lastSampleAt = now
        // The buffer is a ring of rpm/km/h ratios. Once full, the oldest sample is overwritten,
        // and the fit ignores order.
        samples[sampleHead] = rpm / kmh
        sampleHead = (sampleHead + 1) % SAMPLE_CAP
        if (sampleCount < SAMPLE_CAP) sampleCount++
        if (++sinceFit >= FIT_EVERY) {
            sinceFit = 0
            fitAnchor(samples, sampleCount, s.ratios)?.let {
                s.learned = it
                GearSpecStore.saveLearned(s.vehicleId, it)
            }
        }
    }

    /** Marcha atual (a partir de 1), ou `null` sem spec utilizável, abaixo dos mínimos, sem âncora ou longe de qualquer marcha. */
    @Synchronized
    fun gear(rpm: Double, kmh: Double, s: GearSpec?, now: Long = System.currentTimeMillis()): Int? {
        val g = s ?: return null
        if (!g.usable || kmh < MIN_KMH || rpm < MIN_RPM) return null
        // Samples are collected only while there is no anchor, and only from readings that already
        // passed the 12 km/h and 1200 rpm check.
        if (g.anchor == null) learn(rpm, kmh, g, now)
        val anchor = g.anchor ?: return null   // aprendendo
        val ratio = rpm / kmh
        val maxErr = MATCH                     // acima disso não casa com nenhuma marcha
        var gear = 0
        var gErr = Double.MAX_VALUE
        for (i in 1..g.ratios.size) {
            val expected = anchor * g.ratios[i - 1] * scale
            val err = abs(ratio - expected) / expected
            if (err < gErr) { gErr = err; gear = i }
        }
        // More than 7% from the nearest gear gives no gear and leaves scale untouched.
        if (gErr > maxErr) return null
        // Implied excludes scale, so scale tracks measured over expected. Each match moves it 2%
        // of the gap, so 1.0 toward 1.05 becomes 1.001, clamped to 0.85–1.15.
        val implied = ratio / (anchor * g.ratios[gear - 1])
        scale = (scale + (implied - scale) * SCALE_STEP).coerceIn(SCALE_MIN, SCALE_MAX)
        return gear
    }

    /** Estado do alerta: parado com giro alto usa o limiar de largada; rodando, o limite
     *  da marcha detectada (ou da última conhecida). */
    @Synchronized
    fun update(rpm: Double, kmh: Double?, limits: List<Int>, launchRpm: Int, spec: GearSpec?, now: Long = System.currentTimeMillis()): State {
        // Unknown speed counts as moving with no gear. Stopped also needs at least 1500 rpm, so
        // idling does not switch to the launch threshold.
        val stopped = kmh != null && kmh < STOPPED_KMH && rpm >= LAUNCH_MIN_RPM
        val gear = if (kmh != null && !stopped) gear(rpm, kmh, spec, now) else null
        // The last detected gear is kept while detection returns null, so the threshold does not
        // fall back to the last limit between gears.
        if (gear != null) lastGear = gear
        // A launch rpm outside 500–20000 falls back to 4000.
        val threshold = if (stopped) launchRpm.takeIf { it in 500..20000 } ?: DEFAULT_LAUNCH_RPM
        else thresholdFor(gear ?: lastGear, limits)
        val alert = rpm >= threshold
        // Janelas de 400 ms: bipa no máximo uma vez por janela enquanto o alerta estiver ativo
        val slot = now / 400L
        val beep = alert && slot != beepSlot
        if (beep) beepSlot = slot
        // Clearing the slot when the alert ends lets the next alert beep at once, even within the
        // same 400 ms window.
        if (!alert) beepSlot = -1L
        return State(
            gear = gear, rpm = rpm, threshold = threshold, alert = alert, beep = beep,
            launch = stopped,
            needsSetup = spec == null || !spec.usable,
            learning = spec != null && spec.usable && spec.anchor == null,
        )
    }

    /** Zera todo o estado em memória. */
    @Synchronized
    fun forgetAll() {
        reset()
    }

    /**
     * Estado do alerta derivado do rpm/kmh.
     *
     * launch: parado com giro alto; o limiar é o de largada
     * needsSetup: sem spec de câmbio utilizável não há como detectar a marcha
     * learning: ainda aprendendo a âncora
     */
    class State(
        val gear: Int?,
        val rpm: Double,
        val threshold: Int,
        val alert: Boolean,
        val beep: Boolean,
        val launch: Boolean = false,
        val needsSetup: Boolean = false,
        val learning: Boolean = false,
    )
}
