package br.lorbevex.app

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

import org.json.JSONArray

object DashCards {
    /** Período padrão, em dias. */
    const val DEFAULT_PERIOD = 30

    /** Limite da grade. Um card a mais não entra e a tela avisa. */
    const val MAX_CARDS = 30

    /** Períodos oferecidos, em dias. */
    val PERIODS = listOf(7, 15, 30, 60, 90, 180, 365, 0) // 0 = tudo

    /**
     * Only 0 and 365 have their own labels. Any other count, 7 included, uses the day plural.
     */
    fun periodLabel(days: Int) = when (days) {
        0 -> Str.of(R.string.dash_cards_todo_o_historico)
        365 -> Str.of(R.string.dash_cards_1_ano)
        else -> Str.plural(R.plurals.count_days, days, days)
    }

    /** Sentinela de período: o card segue o do painel. */
    const val PANEL_PERIOD = -1

    /** Totais fixos do painel. */
    val FIXED_TOTALS = setOf("vehicles", "shared", "queue", "ai")

    private fun total(id: String, title: String, style: CardStyle = CardStyle.TILE) =
        DashCard(id, CardKind.BUILTIN, title, id, style = style)

    /** Padrão: os 8 totais do painel. */
    fun defaults(): List<DashCard> = listOf(
        total("vehicles", Str.of(R.string.common_veiculos)),
        total("shared", Str.of(R.string.dash_cards_compartilhados)),
        total("trips", Str.of(R.string.common_viagens)),
        total("road", Str.of(R.string.dash_cards_tempo_na_estrada)),
        total("dtcs", Str.of(R.string.dash_cards_alertas)),
        total("samples", Str.of(R.string.dash_cards_leituras_registradas)),
        total("queue", Str.of(R.string.common_na_fila_do_aparelho)),
        total("ai", Str.of(R.string.dash_cards_ias_conectadas)),
    )

    /**
     * A null or unparsable string falls back to the defaults, but a valid empty array yields an
     * empty grid. Entries that fromJson rejects are skipped, and LIVE cards are always dropped.
     */
    fun parse(json: String?): List<DashCard> {
        if (json == null) return defaults()
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return defaults()
        val list = ArrayList<DashCard>()
        for (i in 0 until arr.length()) DashCard.fromJson(arr.getJSONObject(i))?.let { list += it }
        return list.filter { it.kind != CardKind.LIVE }
    }

    fun serialize(cards: List<DashCard>): String =
        JSONArray().also { a -> cards.forEach { a.put(it.toJson()) } }.toString()

    /** Ícone do card: o do total fixo, o da área ao vivo ou um genérico. */
    fun iconOf(c: DashCard): Int = when (c.kind) {
        CardKind.LIVE -> R.drawable.ic_speed
        CardKind.BUILTIN -> when (c.expr) {
            "vehicles" -> R.drawable.ic_car
            "shared" -> R.drawable.ic_group
            "trips" -> R.drawable.ic_route
            "road" -> R.drawable.ic_road
            "dtcs" -> R.drawable.ic_warning
            "samples" -> R.drawable.ic_wave
            "queue" -> R.drawable.ic_cloud_off
            else -> R.drawable.ic_ai
        }
        else -> R.drawable.ic_dashboard
    }

    /**
     * The suffix is 0..1295 in base 36, which is one or two digits, so id length varies.
     */
    fun newId(): String = "c" + java.lang.Long.toString(System.currentTimeMillis(), 36) +
            (Math.random() * 1296).toInt().toString(36)

    // —— números de exibição (compartilhados pela grade e pelos cards) ——

    /** Separadores da região atual ("1,234" em inglês, "1.234" em português). */
    private fun symbols(): DecimalFormatSymbols = DecimalFormatSymbols.getInstance(Str.locale)

    /**
     * For example, decimals = 2 gives "#,##0.00", so 1234.5 shows as "1,234.50" in English.
     */
    private fun fixed(v: Double, decimals: Int): String =
        DecimalFormat(if (decimals > 0) "#,##0." + "0".repeat(decimals) else "#,##0",
            symbols()).format(v)

    /**
     * Thousands and millions keep at most one decimal. For example, 1234 becomes "1.2" and
     * 2_500_000 becomes "2.5" in English, each passed to its own string. The branch uses the
     * absolute value, so negatives scale the same way.
     */
    fun compact(n: Long): String {
        val v = n.toDouble()
        val d = Math.abs(v)
        return when {
            d < 1000 -> fixed(v, 0)
            d < 1_000_000 -> Str.of(R.string.dash_cards_mil, DecimalFormat("0.#", symbols()).format(v / 1e3))
            else -> Str.of(R.string.dash_cards_mi, DecimalFormat("0.#", symbols()).format(v / 1e6))
        }
    }

    /**
     * With unit "s", values of 60 or more (absolute) go to Ui.duration after truncating to whole
     * seconds. Negative decimals count as 0. An empty unit adds no trailing space.
     */
    fun value(v: Double, unit: String, decimals: Int): String =
        if (unit == "s" && Math.abs(v) >= 60) Ui.duration(v.toLong())
        else if (unit.isEmpty()) fixed(v, decimals.coerceAtLeast(0))
        else "${fixed(v, decimals.coerceAtLeast(0))} $unit"
}
