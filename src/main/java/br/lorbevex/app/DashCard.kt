package br.lorbevex.app

import org.json.JSONObject

/** Um cartão do painel, serializável em JSON. */
data class DashCard(
    val id: String,
    val kind: CardKind,
    val title: String,
    val expr: String = "",
    val unit: String = "",
    val decimals: Int = -1,
    val op: String = "",
    val limit: Double = 0.0,
    val days: Int = DashCards.PANEL_PERIOD,
    val style: CardStyle = CardStyle.TILE,
    val shown: Boolean = true,
) {
    /**
     * These keys must match the ones fromJson reads.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("kind", kind.name).put("title", title)
        .put("expr", expr).put("unit", unit).put("decimals", decimals)
        .put("op", op).put("limit", limit).put("days", days)
        .put("style", style.name).put("shown", shown)

    /**
     * true se o período do painel afeta este cartão: não é ao vivo nem um BUILTIN com total
     * fixo ([DashCards.FIXED_TOTALS]).
     */
    val usesPeriod: Boolean
        get() = kind != CardKind.LIVE && (kind != CardKind.BUILTIN || expr !in DashCards.FIXED_TOTALS)

    companion object {
        // A missing id, kind or title, or an unknown kind or style name, throws here and yields
        // null instead of failing the whole load.
        fun fromJson(o: JSONObject): DashCard? = runCatching {
            // Optional fields fall back to the constructor defaults, so a missing key reads back
            // unchanged.
            DashCard(
                id = o.getString("id"),
                kind = CardKind.valueOf(o.getString("kind")),
                title = o.getString("title"),
                expr = o.optString("expr"),
                unit = o.optString("unit"),
                decimals = o.optInt("decimals", -1),
                op = o.optString("op"),
                limit = o.optDouble("limit", 0.0),
                days = o.optInt("days", DashCards.PANEL_PERIOD),
                style = o.optString("style", "TILE").let { s ->
                    // Cartões salvos com estilo barra são mostrados como azulejo.
                    val estilo = CardStyle.valueOf(s)
                    if (estilo == CardStyle.BAR) CardStyle.TILE else estilo
                },
                shown = o.optBoolean("shown", true),
            )
        }.getOrNull()
    }
}
