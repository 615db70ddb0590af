/*
 * Fills a grid of user-configured dashboard tiles from three sources: live stream values, a server
 * summary for the chosen period, and one historical metric series per card. onResume reloads the
 * card list, inflates one tile per shown card, starts the summary and metric requests, and starts
 * a one-second ticker that onPause stops. Every tick, every successful summary and every metric
 * response calls update, which computes an Out for each shown card and binds it to that card's
 * tile. Metric results live in a map keyed by card and effective period, which refresh clears, so
 * each refresh reloads every series.
 */
package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.google.android.material.chip.Chip
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.text.NumberFormat

class DashboardFragment : Fragment(R.layout.fragment_dashboard) {

    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private lateinit var chip: Chip
    private lateinit var detail: TextView
    private lateinit var tiles: GridLayout
    private lateinit var period: Spinner
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Integer formatter in the app locale, used for all plain counts on the tiles.
     */
    private val nf = NumberFormat.getIntegerInstance(Str.locale)

    private var cards: List<DashCard> = emptyList()
    /**
     * Card id to inflated tile; buildTiles rebuilds it, and update skips any shown card with no
     * entry here.
     */
    private val views = HashMap<String, View>()

    /** Compiled once — the expression is static, eval runs every tick. */
    private val formulas = HashMap<String, Expr?>()

    /**
     * Stays null until the first summary request succeeds; until then every builtin except the
     * queue shows the loading marker. refresh does not reset it, so the previous summary stays
     * visible while a new one loads.
     */
    private var summary: Summary? = null

    /** Per-card series state, keyed so each tile loads once per period. */
    private sealed interface MetricState {
        class Done(val m: Api.Metric) : MetricState
        class Failed(val message: String) : MetricState
        object Pending : MetricState
    }

    /**
     * Keyed by metricKey, so a card whose effective period changes gets a new key and no stale
     * result is reused.
     */
    private val metrics = HashMap<String, MetricState>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        prefs = Prefs(ctx)
        api = Api(prefs)
        chip = view.findViewById(R.id.statusChip)
        detail = view.findViewById(R.id.statusDetail)
        tiles = view.findViewById(R.id.tiles)
        period = view.findViewById(R.id.dashPeriod)

        view.findViewById<View>(R.id.dashCustomize).setOnClickListener {
            startActivity(Intent(requireContext(), DashboardEditorActivity::class.java))
        }

        period.adapter = ArrayAdapter(
            ctx,
            android.R.layout.simple_spinner_dropdown_item,
            DashCards.PERIODS.map(DashCards::periodLabel),
        )
        // If the stored period is not in PERIODS, indexOf gives -1 and coerceAtLeast selects the
        // first entry; false skips the selection animation.
        period.setSelection(DashCards.PERIODS.indexOf(prefs.dashPeriod).coerceAtLeast(0), false)
        period.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) {
                val days = DashCards.PERIODS[i]
                // A selection equal to the stored period, such as the restored one the spinner
                // reports after layout, would otherwise trigger a second refresh.
                if (days == prefs.dashPeriod) return
                prefs.dashPeriod = days
                refresh()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Cards are reread on every resume so edits made in the editor activity show up on return.
        cards = prefs.dashCards
        buildTiles()
        refresh()
        // post rather than postDelayed, so the first tick runs right away; the ticker then reposts
        // itself.
        ui.post(ticker)
    }

    override fun onPause() {
        // Removing the pending tick stops the one-second loop while the fragment is paused.
        ui.removeCallbacks(ticker)
        super.onPause()
    }

    private val ticker = object : Runnable {
        override fun run() {
            renderStream()
            update()
            // Self-reposting keeps roughly one tick per second until onPause removes it.
            ui.postDelayed(this, 1000)
        }
    }

    private fun renderStream() {
        StreamUi.bind(chip, requireContext())
        val d = StreamUi.detail()
        detail.text = d ?: ""
        // With no detail text the line is collapsed instead of left as an empty gap.
        detail.visibility = if (d == null) View.GONE else View.VISIBLE
    }

    private fun refresh() {
        val days = prefs.dashPeriod
        // Clearing means every series is requested again, even for cards whose key did not change.
        metrics.clear()
        // Captured once so the callbacks write to the view that existed when the request was made.
        val vw = requireView()

        async(
            work = { api.summary(days) },
            onError = { vw.findViewById<TextView>(R.id.dashMessage).text = Ui.friendly(it) },
        ) { s ->
            summary = s
            // A success clears any message left by an earlier failed summary request.
            vw.findViewById<TextView>(R.id.dashMessage).text = ""
            update()
        }

        // One request per card that needs a series, each tile lighting up on
        // its own when its series lands. A failure on one renders as a dash
        // on that tile only.
        cards.filter { it.shown && it.kind.agg != null }.forEach { card ->
            val key = metricKey(card)
            // Cards that produce the same key share one request and one result.
            if (key in metrics) return@forEach
            // Marked Pending before the request starts, so history shows the loading skeleton
            // until a result lands.
            metrics[key] = MetricState.Pending
            async(
                work = { api.metric(card.expr, card.kind.agg!!, daysOf(card), card.op, card.limit) },
                onError = { metrics[key] = MetricState.Failed(Ui.friendly(it)); update() },
            ) { m -> metrics[key] = MetricState.Done(m); update() }
        }
        // Runs at once so tiles show the skeleton for their new series before any response
        // arrives.
        update()
    }

    /** The period a card actually asks for. Builtins and cards without a
     *  period of their own follow the dashboard's; the trouble-code total is always 30 days. */
    private fun daysOf(c: DashCard): Int =
        if (c.kind == CardKind.BUILTIN && c.expr == "dtcs") 30
        else if (c.days == DashCards.PANEL_PERIOD || c.kind == CardKind.BUILTIN) prefs.dashPeriod else c.days

    /**
     * Example: a card with id a, effective period 7, expr rpm, op avg and limit 10 gets the key
     * a|7|rpm|avg|10; changing the dashboard period changes the key of every card that follows it.
     */
    private fun metricKey(c: DashCard) =
        "${c.id}|${daysOf(c)}|${c.expr}|${c.op}|${c.limit}"

    private fun buildTiles() {
        tiles.removeAllViews()
        views.clear()
        // Margin is one and a half times space_1; for example 8 px gives 12 px on each side.
        val margin = resources.getDimensionPixelSize(R.dimen.space_1) * 3 / 2
        cards.filter { it.shown }.forEach { c ->
            val v = LayoutInflater.from(requireContext()).inflate(R.layout.item_tile, tiles, false)
            // Wide cards take two columns; zero width plus weight 1 lets the columns share the row
            // width.
            val span = if (c.style == CardStyle.WIDE) 2 else 1
            v.layoutParams = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, span, 1f),
            ).apply {
                width = 0
                setMargins(margin, margin, margin, margin)
            }
            tiles.addView(v)
            views[c.id] = v
        }
    }

    private fun labelOf(c: DashCard): String {
        // Cards that do not use a period show their bare title.
        if (!c.usesPeriod) return c.title
        // The period the series itself is asking for — a card can answer for a
        // different window than the dashboard's.
        return "${c.title} · ${DashCards.periodLabel(daysOf(c)).lowercase(Str.locale)}"
    }

    private fun update() {
        // Async callbacks can arrive after the view is gone; without this check the tile lookups
        // would run against a destroyed view.
        if (view == null) return
        val vars = liveVars()
        cards.filter { it.shown }.forEach { c ->
            val v = views[c.id] ?: return@forEach
            val out = outFor(c, vars)
            bind(v, c, out)
        }
    }

    private fun bind(v: View, c: DashCard, o: Out) {
        val value = v.findViewById<TextView>(R.id.tileValue)
        // Pending means "we don't know yet", not "there is nothing": show a
        // skeleton instead of a bare dash.
        if (o.value == LOADING) Skeleton.on(value, 4) else {
            Skeleton.off(value)
            value.text = o.value
        }
        // Reconfigure auto-size only when the maximum size changes.
        val max = when {
            o.small -> 26
            c.style == CardStyle.WIDE -> 44
            else -> 34
        }
        // The tag caches the last maximum, since bind runs every second and auto-size would
        // otherwise be reconfigured on each tick.
        if (value.tag != max) {
            value.tag = max
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 10, max, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        v.findViewById<TextView>(R.id.tileLabel).text = labelOf(c)
        v.findViewById<ImageView>(R.id.tileIcon).setImageResource(DashCards.iconOf(c))

        val bar = v.findViewById<LinearProgressIndicator>(R.id.tileBar)
        // Only bar-style cards with a known fraction show the indicator; the 0 to 1 fraction is
        // scaled by 1000, so 0.425 becomes 425.
        if (c.style == CardStyle.BAR && o.bar != null) {
            bar.visibility = View.VISIBLE
            bar.setProgressCompat((o.bar * 1000).toInt(), false)
        } else bar.visibility = View.GONE

        val s = v.findViewById<TextView>(R.id.tileState)
        // With no state text the line is removed from the layout.
        if (o.state != null) setState(s, o.icon, o.state) else s.visibility = View.GONE
    }

    /** Shows the state text only; the icon is deliberately not drawn. */
    private fun setState(v: TextView, icon: Int, text: String) {
        v.text = text
        // All four compound drawables are cleared, so none lingers from an earlier bind.
        v.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        v.visibility = View.VISIBLE
    }

    // -- content -------------------------------------------------------------

    private class Out(
        val value: String,
        val small: Boolean = false,
        val icon: Int = 0,
        val state: String? = null,
        val bar: Float? = null,
    )

    /**
     * Every kind other than LIVE and BUILTIN, such as COUNT, is treated as a history series.
     */
    private fun outFor(c: DashCard, vars: Map<String, Double>): Out = when (c.kind) {
        CardKind.LIVE -> live(c, vars)
        CardKind.BUILTIN -> builtin(c)
        else -> history(c)
    }

    /** Live values, fresh or omitted: stale readings are left out rather
     *  than shown as the last seen value. */
    private fun liveVars(): Map<String, Double> {
        val now = System.currentTimeMillis()
        val out = HashMap<String, Double>()
        // A group older than 4000 ms is omitted entirely; for example, live values last seen 5 s
        // ago leave their cards showing the no-reading state.
        if (now - StreamState.liveAt <= LIVE_FRESH_MS) out.putAll(StreamState.live)
        if (now - StreamState.extraAt <= LIVE_FRESH_MS) out.putAll(StreamState.extra)
        StreamState.gps?.let {
            // Age comes from the elapsed-realtime clock, which ignores wall-clock changes,
            // converted from nanoseconds to milliseconds.
            val age = (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000
            // Speed arrives in m/s and is stored in km/h; 10 m/s becomes 36.
            if (it.hasSpeed() && age < GPS_FRESH_MS) out["gps_speed"] = it.speed * 3.6
        }
        return out
    }

    private fun live(c: DashCard, vars: Map<String, Double>): Out {
        // A bare name reads its raw sample through the shared overlay registry,
        // falling back to the live vars. Anything else is a formula, compiled
        // once and evaluated against the live vars.
        val src: OverlaySource? = if (Expr.isName(c.expr)) OverlaySources.find(c.expr.trim()) else null

        val v = if (Expr.isName(c.expr)) {
            OverlaySources.read(src!!, StreamState.gps).value ?: vars[c.expr.trim()]
        } else {
            // A parse failure is cached as null, so an invalid formula is not reparsed every tick
            // and its tile shows the no-reading state.
            formulas.getOrPut(c.expr) { runCatching { Expr.parse(c.expr) }.getOrNull() }
                ?.eval(vars)
        }

        // The card's own unit and decimals win; a negative decimals value defers to the source's,
        // then to 0.
        val unit = c.unit.ifBlank { src?.unit ?: "" }
        val dp = c.decimals.takeIf { it >= 0 } ?: src?.decimals ?: 0
        if (v == null) {
            // A non-numeric source may still have text of its own to show; the
            // card's generic text is the fallback.
            val text = src?.let { (if (it.numeric) null else it)?.let { s -> OverlaySources.read(s, StreamState.gps).text } }
            // A source text of -- counts as no text, so the generic no-reading state is used
            // instead.
            return if (text != null && text != "--")
                Out(text)
            else
                Out("--", state = Str.of(R.string.dashboard_sem_leitura_agora), icon = R.drawable.ic_schedule)
        }

        // A bar only where the registry gives the signal a range.
        val lo = src?.min
        val hi = src?.max
        // Example: range 0 to 8000 with value 2000 gives 0.25; values outside the range clamp to 0
        // or 1.
        val bar = if (hi != null && lo != null && hi > lo)
            ((v - lo) / (hi - lo)).toFloat().coerceIn(0f, 1f) else null
        return Out(DashCards.value(v, unit, dp), bar = bar)
    }

    private fun builtin(c: DashCard): Out {
        // The queue is read locally, so it is checked before the summary and never waits on it.
        if (c.expr == "queue") return queue()
        // Until a summary arrives, every other builtin shows the loading marker.
        val s = summary ?: return Out(LOADING)
        return when (c.expr) {
            "trips" -> count(s.trips)
            "dtcs" -> Out(
                nf.format(s.dtcs30d),
                icon = if (s.dtcs30d > 0) R.drawable.ic_warning else R.drawable.ic_check_circle,
                state = if (s.dtcs30d > 0) Str.of(R.string.dashboard_revisar_no_log) else Str.of(R.string.dashboard_sem_codigos_de_falha),
            )
            "samples" -> count(s.samples)
            "road" -> Out(Ui.duration(s.roadSeconds))

            "shared" -> Out(
                nf.format(s.shared),
                icon = R.drawable.ic_check_circle,
                state = if (s.driversWithMe > 0)
                    Str.plural(R.plurals.dashboard_drivers_with_you, s.driversWithMe, s.driversWithMe) else null,
            )

            "vehicles" -> Out(
                nf.format(s.vehicles),
                icon = if (s.vehicles == 0) R.drawable.ic_warning else R.drawable.ic_check_circle,
                state = if (s.vehicles == 0) Str.of(R.string.dashboard_cadastre_na_aba_veiculos)
                        else Str.plural(R.plurals.dashboard_owned, s.owned, s.owned),
            )

            else -> {
                // Any expr not matched above lands here and shows connected over total tokens, for
                // example 2/3.
                val frac = "${s.aiConnected}/${s.aiTokens}"
                when {
                    s.aiTokens == 0 -> Out(frac, icon = R.drawable.ic_warning, state = Str.of(R.string.dashboard_gere_um_token_na_aba))
                    s.aiLastUsed != null -> Out(frac, icon = R.drawable.ic_check_circle, state = Str.of(R.string.dashboard_ultimo_uso, Ui.ago(s.aiLastUsed)))
                    else -> Out(frac, icon = R.drawable.ic_schedule, state = Str.of(R.string.dashboard_nenhuma_conectou_ainda))
                }
            }
        }
    }

    /** Readings still waiting in the local upload queue. */
    private fun queue(): Out {
        // Because update runs every tick, this count is queried from the local database once a
        // second while a queue card is shown.
        val pending = QueueDb.get(requireContext()).pendingCount()
        // Past 200 pending, say why the backlog is growing.
        return if (pending > 200) Out(
            nf.format(pending),
            icon = R.drawable.ic_warning,
            state = if (StreamState.running) Str.of(R.string.dashboard_sem_rede_ou_lenta)
            else Str.of(R.string.dashboard_aguardando_transmissao),
        ) else Out(nf.format(pending))
    }

    private fun count(n: Long): Out =
        // From 1000 on, the count is shown compact and in the smaller size.
        if (n >= 1000) Out(DashCards.compact(n), small = true) else Out(nf.format(n))

    private fun history(c: DashCard): Out {
        val m = when (val s = metrics[metricKey(c)]) {
            // An absent key, such as a card with no request yet, counts as still loading.
            null, MetricState.Pending -> return Out(LOADING)
            is MetricState.Failed -> return Out("--", state = s.message, icon = R.drawable.ic_warning)
            is MetricState.Done -> s.m
        }

        // A partial result still shows its value, but its state line carries the partial warning.
        val note = if (m.partial)
            Out("", state = Str.of(R.string.dashboard_parcial_muitas_leituras_no_periodo), icon = R.drawable.ic_warning)
        else null

        // A null value means the period held no readings, which is a different case from a failed
        // request.
        val v = m.value ?: return Out("--", state = Str.of(R.string.dashboard_sem_leituras_no_periodo), icon = R.drawable.ic_schedule)
        if (c.kind == CardKind.COUNT) {
            val o = count(v.toLong())
            // Keeps the compact text and size, and only swaps in the partial warning.
            return if (note != null) Out(o.value, small = o.small, icon = note.icon, state = note.state) else o
        }

        val src: OverlaySource? = if (Expr.isName(c.expr)) OverlaySources.find(c.expr.trim()) else null
        val unit = c.unit.ifBlank { src?.unit ?: "" }
        val dp = c.decimals.takeIf { it >= 0 } ?: src?.decimals ?: 0
        val out = Out(DashCards.value(v, unit, dp))
        // The formatted value is kept and the partial warning replaces the state.
        return if (note != null) Out(out.value, icon = note.icon, state = note.state) else out
    }

    private companion object {
        // Freshness windows for live and GPS readings, and the pending marker.
        const val LIVE_FRESH_MS = 4000L
        /**
         * GPS speed gets a slightly longer window than stream values, 5000 ms against 4000 ms.
         */
        const val GPS_FRESH_MS = 5000L
        const val LOADING = "…"
    }
}
