package br.lorbevex.app

/** Uma amostra IMU: acelerômetro + giroscópio. */
data class TraceImuSample(
    val utcMs: Long,
    val ax: Double, val ay: Double, val az: Double,
    val gx: Double, val gy: Double, val gz: Double,
)
