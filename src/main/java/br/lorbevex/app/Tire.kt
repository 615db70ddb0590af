package br.lorbevex.app

import org.json.JSONObject

/** Medida de pneu, como 205/55 R16: largura em mm, altura em % da largura e aro em polegadas. */
data class Tire(val widthMm: Int, val aspect: Int, val rimIn: Int) {

    /** Circunferência de rolagem em metros: aro mais duas vezes a altura do flanco. */
    val circumferenceM: Double
        get() = Math.PI * (rimIn * 0.0254 + 2 * widthMm / 1000.0 * aspect / 100.0)

    fun toJson(): JSONObject = JSONObject().put("width", widthMm).put("aspect", aspect).put("rim", rimIn)

    companion object {
        fun fromJson(o: JSONObject?): Tire? =
            o?.let { Tire(it.getInt("width"), it.getInt("aspect"), it.getInt("rim")) }
    }
}
