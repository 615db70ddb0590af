package br.lorbevex.app

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Uma leitura em detalhe.
 *
 * Reúne, numa tela só, o número ao vivo ([ReadingPreviewView]) e o [HistoryChartView] com o histórico
 * recente e mínima/máxima/média do período.
 *
 * Lê a fonte do [OverlaySources] pelo id recebido no intent; em modo viagem, relê a [TripSeries] atual.
 */
class LogReadingActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_KEY = "key"

        /** Modo viagem: a tela lê a viagem atual ([TripSeriesStore]) em vez do histórico livre. */
        const val EXTRA_FROM_TRIP = "from_trip"
        const val EXTRA_LIVE = "live"

        /** Momento revisto (epoch ms); sem ele, a última leitura. */
        const val EXTRA_AT = "at"
    }

    private lateinit var key: String
    private lateinit var preview: ReadingPreviewView
    private lateinit var chart: HistoryChartView
    private lateinit var chip: Chip

    private val ui = Handler(Looper.getMainLooper())

    // Modo viagem: a tela mostra a leitura de UM momento (ou ao vivo), não tempo real.
    private var series: TripSeries? = null
    private var tripLive = false
    private var api: Api? = null
    /**
     * -1 means no reviewed instant, so trip mode follows the trip end or live data.
     */
    private var at = -1L
    private var polling = false

    private var format = ReadingFormat.TEXT
    private var period = Period.MIN1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_reading)

        key = intent.getStringExtra(EXTRA_KEY).orEmpty()
        if (intent.getBooleanExtra(EXTRA_FROM_TRIP, false)) {
            series = TripSeriesStore.current
            tripLive = intent.getBooleanExtra(EXTRA_LIVE, false)
            at = intent.getLongExtra(EXTRA_AT, -1L)
            api = Api(Prefs(this))
            // Finishing inside onCreate skips onStart and onResume, so the tick never runs against
            // the views that are bound further down.
            if (series == null) return finish()
        }
        Chrome.bindSub(this, OverlaySources.find(key).label, "log")

        preview = findViewById(R.id.readPreview)
        preview.key = key
        chart = findViewById(R.id.readChart)
        chip = findViewById(R.id.readChip)

        savedInstanceState?.let { state ->
            state.getString("format")?.let { format = ReadingFormat.values().find { f -> f.name == it } ?: format }
            state.getString("period")?.let { period = Period.values().find { p -> p.name == it } ?: period }
            // Restored format is pushed to the preview here because the row callbacks only run on
            // a click.
            preview.format = format
        }

        buildRow(findViewById(R.id.readFormats), ReadingFormat.values().toList(), { it.label }, formatButtons) { format = it; preview.format = it; mark() }
        buildRow(findViewById(R.id.readPeriods), Period.values().toList(), { it.label }, periodButtons) { period = it; mark(); refresh() }
        // Runs after both rows exist so the initial selection is highlighted before any click.
        mark()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("format", format.name)
        outState.putString("period", period.name)
    }

    override fun onResume() {
        super.onResume()
        // post rather than postDelayed, so the first refresh happens at once. The tick then
        // reschedules itself every second until onPause removes it.
        ui.post(tick)
    }

    override fun onPause() {
        ui.removeCallbacks(tick)
        super.onPause()
    }

    /**
     * Property initializers run at construction, so these maps are ready before onCreate fills
     * them.
     */
    private val formatButtons = HashMap<ReadingFormat, MaterialButton>()
    private val periodButtons = HashMap<Period, MaterialButton>()

    private fun <T> buildRow(row: LinearLayout, items: List<T>, label: (T) -> String, into: MutableMap<T, MaterialButton>, pick: (T) -> Unit) {
        val dp = resources.displayMetrics.density
        items.forEachIndexed { i, item ->
            val b = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = label(item)
                isAllCaps = false
                textSize = 14f
                insetTop = 0
                insetBottom = 0
                minimumHeight = 0
                minHeight = 0
                setPadding((4 * dp).toInt(), 0, (4 * dp).toInt(), 0)
                iconPadding = (4 * dp).toInt()
                iconSize = (18 * dp).toInt()
                iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                cornerRadius = (8 * dp).toInt()
                setOnClickListener { pick(item) }
            }
            into[item] = b
            // Zero width with weight 1 splits the row equally. Only buttons after the first get a
            // gap.
            row.addView(b, LinearLayout.LayoutParams(0, (40 * dp).toInt(), 1f).apply { if (i > 0) marginStart = (8 * dp).toInt() })
        }
    }

    private fun markStyle(b: MaterialButton, on: Boolean) {
        val muted = MaterialColors.getColor(b, com.google.android.material.R.attr.colorOnSurfaceVariant)
        val active = MaterialColors.getColor(b, com.google.android.material.R.attr.colorOnSecondaryContainer)
        b.setTextColor(if (on) active else muted)
        b.iconTint = ColorStateList.valueOf(if (on) active else muted)
        // Resource 0 clears the icon, so the check mark appears only on the selected button.
        b.setIconResource(if (on) R.drawable.ic_check else 0)
        b.backgroundTintList = ColorStateList.valueOf(if (on) MaterialColors.getColor(b, com.google.android.material.R.attr.colorSecondaryContainer) else Color.TRANSPARENT)
        b.strokeColor = ColorStateList.valueOf(MaterialColors.getColor(b, if (on) com.google.android.material.R.attr.colorOutline else com.google.android.material.R.attr.colorOutlineVariant))
    }

    private fun mark() {
        formatButtons.forEach { (f, b) -> markStyle(b, f == format) }
        periodButtons.forEach { (p, b) -> markStyle(b, p == period) }
    }

    private val tick = object : Runnable {
        override fun run() {
            refresh()
            ui.postDelayed(this, 1000L)
        }
    }

    /**
     * Janela do histórico: rótulo, duração em ms (0 = viagem inteira) e rótulo do início do gráfico.
     */
    private enum class Period(@StringRes private val labelRes: Int, val ms: Long, @StringRes private val startRes: Int) {
        S30(R.string.log_reading_30_s, 30_000L, R.string.log_reading_30_s_2),
        MIN1(R.string.log_reading_1_min, 60_000L, R.string.log_reading_1_min_2),
        MIN5(R.string.log_reading_5_min, 300_000L, R.string.log_reading_5_min_2),

        // O recorte parte do início de tudo o que foi guardado desta leitura.
        TRIP(R.string.common_viagem, 0L, R.string.log_reading_inicio_da_viagem);

        val label: String get() = Str.of(labelRes)
        val start: String get() = Str.of(startRes)
    }

    private fun refresh() {
        // In trip mode the live source and ReadingHistory are not read at all.
        series?.let { return refreshTrip(it) }

        val source = OverlaySources.find(key)
        val current = OverlaySources.read(source, StreamState.gps)
        if (current.value != null) {
            StreamUi.set(chip, this, Str.of(R.string.log_reading_coletando), R.drawable.ic_check_circle, R.color.obd_ok_container, R.color.obd_on_ok_container)
        } else {
            StreamUi.set(chip, this, Str.of(R.string.log_reading_sem_leitura), R.drawable.ic_dot, R.color.obd_secondary_container, R.color.obd_on_secondary_container)
        }

        // Redesenha o preview a cada tick.
        preview.invalidate()

        val samples = ReadingHistory.get(key, period.ms)
        chart.set(samples, period.start) { fmt(source, it) }
        stat(R.id.statMax, R.drawable.ic_arrow_up, Str.of(R.string.log_reading_max), samples.maxOfOrNull { it.v }?.let { fmt(source, it) })
        stat(R.id.statMin, R.drawable.ic_arrow_down, Str.of(R.string.log_reading_min), samples.minOfOrNull { it.v }?.let { fmt(source, it) })
        // Empty samples give null, which stat shows as "--". Otherwise it is the plain mean: 10,
        // 20 and 30 give 20.
        stat(R.id.statAvg, R.drawable.ic_minus, Str.of(R.string.common_media), samples.takeIf { it.isNotEmpty() }?.let { fmt(source, it.sumOf { s -> s.v } / it.size) })
    }

    /** Valor formatado com a unidade, sem o nome da fonte. */
    private fun fmt(source: OverlaySource, value: Double): String =
        OverlaySources.format(value, source.decimals) + if (source.unit.isEmpty()) "" else " ${source.unit}"

    /**
     * Modo viagem: mostra o instante revisto, o progresso ao vivo ou, com a viagem encerrada, a hora e
     * a duração. O gráfico mostra a janela do período até esse instante.
     */
    private fun refreshTrip(s: TripSeries) {
        // Ao vivo e "agora": busca os dados novos em segundo plano para o gráfico ir preenchendo.
        // Revendo um momento, não.
        if (tripLive && at < 0 && !polling) {
            val a = api
            if (a != null) {
                polling = true
                // The flag is cleared on the main thread after the poll ends, whether it succeeds
                // or fails, because runCatching swallows the error. This keeps the once-a-second
                // tick from starting a second poll thread while one is still running.
                Thread {
                    runCatching { s.poll(a) }
                    ui.post { polling = false }
                }.start()
            }
        }
        // Sem início, o fim vale como início.
        val end = s.end ?: return
        val start = s.start ?: end
        // A reviewed instant later than the trip end is clamped to the end. With no instant (at <
        // 0), the end is used.
        val focus = if (at >= 0) minOf(at, end) else end

        val source = OverlaySources.find(key)
        // O instante revisto (ou o fim) como leitura do preview; "--" se o sinal não veio nesse momento.
        val fixed = s.valueAt(key, focus)?.let { Reading(OverlaySources.format(it.first, source.decimals), it.first) }
            ?: Reading.MISSING
        preview.fixed = fixed
        // A viagem ("Total") mostra a curva inteira até o instante revisto; o recorte, a janela dele.
        val width = if (period.ms == 0L) Long.MAX_VALUE else period.ms
        // For TRIP the width is Long.MAX_VALUE. An epoch focus minus that stays negative without
        // overflowing, so every sample up to the focus passes. For example, with a 60_000 window
        // and focus 500_000, the range is 440_000..500_000.
        val curve = s.samples.filter { it.t in (focus - width)..focus }.mapNotNull { sample ->
            val value = if (key == "gps_speed") sample.speed else sample.pids[key]
            value?.let { ReadingHistory.Sample(sample.t, it) }
        }
        // O preview mostra só os últimos 30 s antes do instante.
        val recentMs = 30_000L
        // With focus 100_000, only samples with t >= 70_000 reach the preview, whatever the chosen
        // period.
        preview.history = curve.filter { it.t >= focus - recentMs }
        preview.invalidate()

        chart.endLabel = (
            if (tripLive && at < 0) Str.of(R.string.common_agora)
            else Str.of(R.string.log_reading_neste_instante)
        )

        // Na viagem inteira o gráfico começa no início da viagem.
        chart.set(curve, if (period == Period.TRIP) Str.of(R.string.log_reading_inicio_da_viagem) else period.start) { fmt(source, it) }
        stat(R.id.statMax, R.drawable.ic_arrow_up, Str.of(R.string.log_reading_max), curve.maxOfOrNull { it.v }?.let { fmt(source, it) })
        stat(R.id.statMin, R.drawable.ic_arrow_down, Str.of(R.string.log_reading_min), curve.minOfOrNull { it.v }?.let { fmt(source, it) })
        stat(R.id.statAvg, R.drawable.ic_minus, Str.of(R.string.common_media), curve.takeIf { it.isNotEmpty() }?.let { fmt(source, it.sumOf { sample -> sample.v } / it.size) })

        // SimpleDateFormat uses the device's default time zone. Str.locale only affects
        // formatting.
        val time = SimpleDateFormat("HH:mm:ss", Str.locale).format(Date(focus))
        if (tripLive) {
            if (at < 0) StreamUi.set(chip, this, Str.of(R.string.log_reading_coletando), R.drawable.ic_check_circle, R.color.obd_ok_container, R.color.obd_on_ok_container)
            else StreamUi.set(chip, this, Str.of(R.string.log_reading_revendo, time), R.drawable.ic_schedule, R.color.obd_secondary_container, R.color.obd_on_secondary_container)
        } else {
            // Viagem encerrada: sem chip de status; o título vira "Tempo" e mostra a hora e os minutos
            // desde o início.
            findViewById<TextView>(R.id.readLiveTitle).text = Str.of(R.string.common_tempo)
            // Hidden on every tick. It is never shown again here, since tripLive is fixed for the
            // screen's life.
            chip.visibility = View.GONE
            findViewById<TextView>(R.id.readTime).apply {
                visibility = View.VISIBLE
                // Whole minutes, truncated. For example, 150_000 ms since the start shows as 2.
                text = Str.of(R.string.log_reading_min_de_min, time, (focus - start) / 60_000L, (end - start) / 60_000L)
            }
        }
    }

    private fun stat(row: Int, icon: Int, label: String, value: String?) {
        val v = findViewById<View>(row)
        v.findViewById<ImageView>(R.id.statIcon).setImageResource(icon)
        v.findViewById<TextView>(R.id.statLabel).text = label
        // Missing values, such as max, min or average over no samples, show as "--".
        v.findViewById<TextView>(R.id.statValue).text = value ?: "--"
    }
}
