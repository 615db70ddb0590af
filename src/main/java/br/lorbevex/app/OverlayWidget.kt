/*
 * Holds one overlay widget's settings and converts them to and from a JSON object. toJson writes
 * every field, storing enums by name and floats as doubles. fromJson reads them back, fills
 * missing keys with the constructor defaults, falls back to TEXT and TRANSLUCENT for unknown enum
 * names, and clamps position, size and alpha.
 */
package br.lorbevex.app

/**
 * Widget sobreposto ao vídeo. Posição e tamanho são normalizados
 * (0–1 da largura/altura do vídeo).
 */
class OverlayWidget(
    val id: String = java.util.UUID.randomUUID().toString(),
    var src: String,
    var style: OverlayStyle = OverlayStyle.TEXT,
    var x: Float = 0.04f,
    var y: Float = 0.06f,
    var size: Float = 0.16f,
    var color: Int = 0xFFFFFFFF.toInt(),
    var back: OverlayBack = OverlayBack.TRANSLUCENT,
    var backAlpha: Int = 110,
    var label: String = "",
    var min: Double? = null,
    var max: Double? = null,
    var showExtremes: Boolean = false,
    var unit: String = "",
    var ratio: Float = 0f,
    var image: String = ""
) {
    /**
     * Copies every setting but draws a fresh random UUID, so the copy never shares the original's
     * id.
     */
    fun copyWithNewId() = OverlayWidget(
        java.util.UUID.randomUUID().toString(), src, style, x, y, size, color,
        back, backAlpha, label, min, max, showExtremes, unit, ratio, image
    )

    /**
     * Each Float is widened to Double before it is put.
     */
    fun toJson(): org.json.JSONObject = org.json.JSONObject()
        .put("id", id).put("src", src).put("style", style.name).put("x", x.toDouble())
        .put("y", y.toDouble()).put("size", size.toDouble()).put("color", color)
        .put("back", back.name).put("backAlpha", backAlpha).put("label", label)
        .put("showExtremes", showExtremes).put("unit", unit)
        .put("ratio", ratio.toDouble()).put("image", image)
        .apply {
            // The key is left out when null, and fromJson turns its absence back into null through
            // has(); the !! is needed because a var property cannot be smart-cast.
            if (min != null) put("min", min!!)
            if (max != null) put("max", max!!)
        }

    companion object {
        /**
         * A missing src makes getString throw JSONException, while an empty or missing id gets a
         * new UUID. For example, size 0.9 is read as 0.6 and backAlpha 300 as 255.
         */
        fun fromJson(o: org.json.JSONObject) = OverlayWidget(
            o.optString("id").ifEmpty { java.util.UUID.randomUUID().toString() },
            o.getString("src"),
            runCatching { OverlayStyle.valueOf(o.optString("style")) }
                .getOrDefault(OverlayStyle.TEXT),
            o.optDouble("x", 0.04).toFloat().coerceIn(0f, 1f),
            o.optDouble("y", 0.06).toFloat().coerceIn(0f, 1f),
            o.optDouble("size", 0.16).toFloat().coerceIn(0.05f, 0.6f),
            o.optInt("color", 0xFFFFFFFF.toInt()),
            runCatching { OverlayBack.valueOf(o.optString("back")) }
                .getOrDefault(OverlayBack.TRANSLUCENT),
            o.optInt("backAlpha", 110).coerceIn(0, 255),
            o.optString("label"),
            if (o.has("min")) o.getDouble("min") else null,
            if (o.has("max")) o.getDouble("max") else null,
            o.optBoolean("showExtremes", false),
            o.optString("unit"),
            // 0 ou negativo vira 0; os demais valores ficam entre 0.3 e 12.
            o.optDouble("ratio", 0.0).toFloat()
                .let { r -> if (r <= 0f) 0f else r.coerceIn(0.3f, 12f) },
            o.optString("image")
        )
    }
}
