/*
 * Turns raw OBD-II response bytes for extra PIDs into numeric values, using a fixed catalog of
 * `ExtraPid` entries, each with a code, label resource, unit, range and decode formula.
 * `EXTRA_PIDS` is indexed by code into a private map, and both `extraPid` and `decodeExtra` read
 * from that map. `extraKey` and `extraCode` convert between a code and its context key, so 0x0A
 * becomes "pid_0a" and parses back to 10. `decodeExtra` applies the catalog formula when the code
 * is listed. Otherwise it returns the payload bytes as one big-endian unsigned number.
 */
package br.lorbevex.app

// Catálogo dos PIDs adicionais que o coletor consegue decodificar:
// código, rótulo, unidade, faixa, casas decimais, bytes e fórmula.

val EXTRA_PIDS: List<ExtraPid> = listOf(
    ExtraPid(0x08, R.string.pid_catalog_correcao_de_combustivel_curta_banco, "%", -25.0, 25.0, 1) { d -> d[0] * 100.0 / 128 - 100 },
    ExtraPid(0x09, R.string.pid_catalog_correcao_de_combustivel_longa_banco, "%", -25.0, 25.0, 1) { d -> d[0] * 100.0 / 128 - 100 },

    ExtraPid(0x0A, R.string.common_pressao_de_combustivel, "kPa", 0.0, 765.0) { d -> d[0] * 3.0 },

    ExtraPid(0x16, R.string.pid_catalog_sonda_lambda_banco_2_sensor, "V", 0.0, 1.0, 2) { d -> d[0] / 200.0 },
    ExtraPid(0x17, R.string.pid_catalog_sonda_lambda_banco_2_sensor_2, "V", 0.0, 1.0, 2) { d -> d[0] / 200.0 },
    ExtraPid(0x18, R.string.pid_catalog_sonda_lambda_banco_1_sensor, "V", 0.0, 1.0, 2) { d -> d[0] / 200.0 },
    ExtraPid(0x19, R.string.pid_catalog_sonda_lambda_banco_1_sensor_2, "V", 0.0, 1.0, 2) { d -> d[0] / 200.0 },

    ExtraPid(0x21, R.string.pid_catalog_distancia_rodada_com_a_luz, "km", 0.0, 65535.0, bytes = 2) { d -> (d[0] * 256 + d[1]).toDouble() },
    ExtraPid(0x22, R.string.pid_catalog_pressao_da_rampa_relativa_ao, "kPa", 0.0, 5177.0, bytes = 2) { d -> (d[0] * 256 + d[1]) * 0.079 },
    ExtraPid(0x23, R.string.pid_catalog_pressao_da_rampa_de_combustivel, "kPa", 0.0, 655350.0, bytes = 2) { d -> (d[0] * 256 + d[1]) * 10.0 },

    ExtraPid(0x24, R.string.pid_catalog_lambda_banco_1_sensor_1, "", 0.0, 2.0, 2, 2) { d -> (d[0] * 256 + d[1]) * 2.0 / 65536 },
    ExtraPid(0x25, R.string.pid_catalog_lambda_banco_1_sensor_2, "", 0.0, 2.0, 2, 2) { d -> (d[0] * 256 + d[1]) * 2.0 / 65536 },
    ExtraPid(0x28, R.string.pid_catalog_lambda_banco_2_sensor_1, "", 0.0, 2.0, 2, 2) { d -> (d[0] * 256 + d[1]) * 2.0 / 65536 },
    ExtraPid(0x29, R.string.pid_catalog_lambda_banco_2_sensor_2, "", 0.0, 2.0, 2, 2) { d -> (d[0] * 256 + d[1]) * 2.0 / 65536 },

    ExtraPid(0x2C, R.string.pid_catalog_egr_comandada, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },
    ExtraPid(0x2D, R.string.pid_catalog_erro_da_egr, "%", -100.0, 100.0, 1) { d -> d[0] * 100.0 / 128 - 100 },
    ExtraPid(0x2E, R.string.pid_catalog_purga_do_canister_comandada, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },

    ExtraPid(0x30, R.string.pid_catalog_aquecimentos_desde_que_apagou_os, "", 0.0, 255.0) { d -> d[0].toDouble() },
    ExtraPid(0x31, R.string.pid_catalog_distancia_desde_que_apagou_os, "km", 0.0, 65535.0, bytes = 2) { d -> (d[0] * 256 + d[1]).toDouble() },
    ExtraPid(0x32, R.string.pid_catalog_pressao_de_vapor_do_sistema, "Pa", -8192.0, 8192.0, bytes = 2) { d -> ((d[0] * 256 + d[1]).toShort().toDouble() / 4.0) },

    ExtraPid(0x3C, R.string.pid_catalog_temperatura_do_catalisador_banco_1, "°C", -40.0, 900.0, bytes = 2) { d -> u16(d) / 10 - 40 },
    ExtraPid(0x3D, R.string.pid_catalog_temperatura_do_catalisador_banco_2, "°C", -40.0, 900.0, bytes = 2) { d -> u16(d) / 10 - 40 },
    ExtraPid(0x3E, R.string.pid_catalog_temperatura_do_catalisador_banco_1_2, "°C", -40.0, 900.0, bytes = 2) { d -> u16(d) / 10 - 40 },
    ExtraPid(0x3F, R.string.pid_catalog_temperatura_do_catalisador_banco_2_2, "°C", -40.0, 900.0, bytes = 2) { d -> u16(d) / 10 - 40 },

    ExtraPid(0x43, R.string.pid_catalog_carga_absoluta_do_motor, "%", 0.0, 100.0, bytes = 2) { d -> (d[0] * 256 + d[1]) * 100.0 / 255 },
    ExtraPid(0x44, R.string.pid_catalog_lambda_comandada, "", 0.0, 2.0, 2, 2) { d -> (d[0] * 256 + d[1]) / 32768.0 },
    ExtraPid(0x45, R.string.pid_catalog_posicao_relativa_da_borboleta, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },
    ExtraPid(0x46, R.string.pid_catalog_temperatura_ambiente, "°C", -40.0, 60.0) { d -> d[0] - 40.0 },
    ExtraPid(0x47, R.string.pid_catalog_posicao_da_borboleta_b, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },
    ExtraPid(0x49, R.string.pid_catalog_pedal_do_acelerador_d, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },
    ExtraPid(0x4A, R.string.pid_catalog_pedal_do_acelerador_e, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },
    ExtraPid(0x4C, R.string.pid_catalog_borboleta_comandada, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },
    ExtraPid(0x4D, R.string.pid_catalog_tempo_com_a_luz_de, "min", 0.0, 65535.0, bytes = 2) { d -> (d[0] * 256 + d[1]).toDouble() },
    ExtraPid(0x4E, R.string.pid_catalog_tempo_desde_que_apagou_os, "min", 0.0, 65535.0, bytes = 2) { d -> (d[0] * 256 + d[1]).toDouble() },
    ExtraPid(0x52, R.string.pid_catalog_etanol_no_combustivel, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },
    ExtraPid(0x53, R.string.pid_catalog_pressao_absoluta_de_vapor_do, "kPa", 0.0, 330.0, 1, 2) { d -> (d[0] * 256 + d[1]) / 200.0 },
    ExtraPid(0x5A, R.string.pid_catalog_pedal_do_acelerador_relativo, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },
    ExtraPid(0x5B, R.string.pid_catalog_bateria_do_sistema_hibrido, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },
    ExtraPid(0x5C, R.string.pid_catalog_temperatura_do_oleo, "°C", -40.0, 210.0) { d -> d[0] - 40.0 },
    ExtraPid(0x5D, R.string.pid_catalog_ponto_de_injecao, "°", -210.0, 302.0, 1, 2) { d -> u16(d) / 128 - 210 },
    ExtraPid(0x5E, R.string.pid_catalog_consumo_de_combustivel, "L/h", 0.0, 3276.0, 1, 2) { d -> u16(d) / 20 },
    ExtraPid(0x61, R.string.pid_catalog_torque_pedido_pelo_motorista, "%", -125.0, 130.0) { d -> d[0] - 125.0 },
    ExtraPid(0x62, R.string.pid_catalog_torque_real_do_motor, "%", -125.0, 130.0) { d -> d[0] - 125.0 },
    ExtraPid(0x63, R.string.pid_catalog_torque_de_referencia_do_motor, "Nm", 0.0, 65535.0, bytes = 2) { d -> (d[0] * 256 + d[1]).toDouble() },
    ExtraPid(0x8D, R.string.pid_catalog_posicao_da_borboleta_g, "%", 0.0, 100.0) { d -> d[0] * 100.0 / 255 },
)

/**
 * Built once from `EXTRA_PIDS` for lookup by code. `associateBy` keeps the later entry when two
 * entries share a code, but every code in the list above is distinct.
 */
private val extraByCode: Map<Int, ExtraPid> = EXTRA_PIDS.associateBy { it.code }

/** Chave do PID no contexto: pid_10 */
fun extraKey(code: Int): String = "pid_%02x".format(code)

/** Extrai o código do PID de uma chave pid_10 (null se não for uma). */
fun extraCode(key: String): Int? =
    if (key.startsWith("pid_")) key.substring(4).toIntOrNull(16) else null

// Valor sem sinal de 16 bits (A * 256 + B).
private fun u16(d: IntArray): Double = (d[0] * 256 + d[1]).toDouble()

/**
 * Returns null for any code that is not in `EXTRA_PIDS`, so callers can tell catalogued PIDs apart
 * from unknown ones.
 */
fun extraPid(code: Int): ExtraPid? = extraByCode[code]

/** Decodifica pelo catálogo; PIDs fora dele viram o valor bruto dos bytes (big-endian). */
fun decodeExtra(code: Int, data: IntArray): Double? {
    // The `return` inside `let` exits `decodeExtra` itself, so a catalogued code never reaches the
    // raw fold below. The size check keeps the formula from indexing past the array, because the
    // formulas read `d[0]` and, for two-byte entries, `d[1]`. Extra trailing bytes are ignored.
    // For example, 0x21 with [1] gives null, and with [1, 44] it gives 1*256+44 = 300.0 km.
    extraByCode[code]?.let { return if (data.size >= it.bytes) it.decode(data) else null }
    // An uncatalogued PID with no payload bytes has no value, so it returns null rather than 0.0.
    if (data.isEmpty()) return null
    // The value is accumulated in a Double, so payloads longer than the bytes of an Int or Long do
    // not wrap around.
    var v = 0.0
    // Each element shifts the running value left by one byte, most significant first. For example,
    // [0x01, 0x02] gives 0*256+1 = 1, then 1*256+2 = 258.0. Elements are used as given, without
    // masking to 0..255.
    for (b in data) v = v * 256 + b
    return v
}
