package br.lorbevex.app

/**
 * Combustível ESTIMADO (aproximação por massa de ar × estequiométrica), teórica — não é leitura
 * de sensor. Os canais derivados (fuel_lh, kml) aparecem no mapa só quando maf está presente.
 *
 * Este objeto só soma canais novos (fuel_lh/kml) ao mapa; maf não é reescrito.
 */
object Fuel {
  /** Relação estequiométrica ar/combustível, gasolina. */
  const val AFR = 14.7
  /** Densidade da gasolina (gramas por litro). */
  const val DENSITY_G_PER_L = 745.0

  /** Velocidade mínima (km/h) para calcular kml. */
  const val MIN_KMH = 3.0

  /**
   * Consumo instantâneo estimado em L/h dado maf (g/s) e as trims de combustível (se houver).
   * Trims ausentes contam como 0; a soma delas é limitada a ±40%.
   */
  fun litersPerHour(mafGs: Double, stftPct: Double?, ltftPct: Double?): Double {
    val trim = (stftPct ?: 0.0) + (ltftPct ?: 0.0)
    // The trims correct the air reading, and their sum is clamped first, so 30% plus 20% counts as
    // 40%.
    val mafCorr = mafGs * (1.0 + trim.coerceIn(-40.0, 40.0) / 100.0)
    val gPerSec = mafCorr / AFR
    // Example: maf 10 g/s with trims of 5% and 3% gives 10.8 g/s of air, 0.735 g/s of fuel, 2645
    // g/h, about 3.55 L/h.
    return gPerSec * 3600.0 / DENSITY_G_PER_L
  }

  /**
   * Deriva fuel_lh sempre que houver maf. kml só quando também houver speed a partir do limiar
   * de velocidade parada ([MIN_KMH]) — abaixo disso a razão explode perto de zero; senão kml sai
   * do mapa.
   */
  fun addTo(values: MutableMap<String, Double>) {
    val maf = values["maf"] ?: return
    val lh = litersPerHour(maf, values["stft1"], values["ltft1"])
    values["fuel_lh"] = lh
    val speed = values["speed"]
    if (speed != null && speed >= MIN_KMH && lh > 0.0) {
      values["kml"] = speed / lh
    } else {
      // Removing kml here means a value already in the map never survives a sample that cannot
      // compute it.
      values.remove("kml")
    }
  }
}
