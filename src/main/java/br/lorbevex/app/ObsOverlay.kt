package br.lorbevex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conexão do app com o site do OBS — o canal por onde o layout chega ao
 * overlay deste aparelho.
 */
object ObsOverlay {

    private fun sp(c: Context) = c.getSharedPreferences("obs_overlay", Context.MODE_PRIVATE)

    /** O token do overlay (do cofre); migra um token guardado em claro. */
    fun token(c: Context): String? {
        val sealed = sp(c).getString("token_enc", null)
        // A sealed token wins; any plaintext value still stored is then ignored.
        if (sealed != null) return TokenVault.open(sealed)
        val legacy = sp(c).getString("token", null) ?: return null
        // save removes the plaintext key and writes the sealed one, so the next call takes the
        // sealed path.
        save(c, legacy) // migra: a partir daqui o disco vê só o cofre
        return legacy
    }

    /** Grava (ou apaga, com null) o token já selado — o claro não toca o disco. */
    fun save(c: Context, token: String?) {
        // The plaintext key is removed on every save, including null, so clearing leaves neither
        // key behind.
        sp(c).edit().remove("token").also {
            if (token == null) it.remove("token_enc") else it.putString("token_enc", TokenVault.seal(token))
        }.apply()
    }

    /** O endereço do overlay para este token. */
    fun url(c: Context, token: String): String = "${Prefs(c).server}/o/$token"

    /** Serializa o layout do usuário nas duas orientações. */
    fun layoutJson(layout: OverlayLayout): JSONObject {
        // Uma orientação = os widgets que ela usa, JÁ atendidos com suas fontes:
        // o receptor não precisa conhecer os catálogos do app.
        fun widgets(list: List<OverlayWidget>) = JSONArray(list
            .filter { it.style != OverlayStyle.IMAGE } // imagens não vão
            .map { w ->
                val s = OverlaySources.find(w.src)
                val u = OverlaySources.inUnit(s, w.unit) // já na unidade escolhida
                // Null when the unit has no option; the factor and offset then fall back to 1.0
                // and 0.0, which leaves values unchanged.
                val o = OverlaySources.unitOption(s, w.unit)
                // For min and max, the widget's own value beats the source's. With neither,
                // JSONObject.NULL keeps the key present as null.
                JSONObject().put("id", w.id).put("src", w.src).put("style", w.style.name)
                    .put("x", w.x).put("y", w.y).put("size", w.size).put("color", w.color)
                    .put("back", w.back.name).put("backAlpha", w.backAlpha)
                    .put("title", w.label.ifBlank { u.label }).put("unit", u.unit) // já na unidade escolhida
                    .put("decimals", u.decimals)
                    .put("min", w.min ?: u.min ?: JSONObject.NULL)
                    .put("max", w.max ?: u.max ?: JSONObject.NULL)
                    .put("numeric", u.numeric)
                    .put("factor", o?.factor ?: 1.0).put("offset", o?.offset ?: 0.0)
                    // Como os números aparecem no mostrador.
                    .put("fmt", when (w.src) {
                        "race_delta_live", "race_delta" -> "delta"
                        "race_total", "race_best", "race_last", "race_time" -> "lap"
                        "datetime", "date", "time" -> w.src
                        else -> "num"
                    }).put("showExtremes", w.showExtremes)
                    .put("ratio", w.ratio)
            })
        // view(false) fills "landscape" and view(true) fills "portrait".
        return JSONObject().put("name", layout.name)
            .put("profiles", JSONObject()
                .put("landscape", widgets(layout.view(false).widgets))
                .put("portrait", widgets(layout.view(true).widgets)))
    }

}
