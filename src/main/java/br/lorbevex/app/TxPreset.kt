package br.lorbevex.app

import org.json.JSONObject

/**
 * O preset de transmissão salvo por carro: quais módulos entram (GPS,
 * adaptador), de onde vêm os dados e a posição, e qual saída abrir.
 */
data class TxPreset(
    val gps: Boolean = true,
    val adapter: Boolean = true,
    // Fonte do adaptador: elm | can_bt | can_wifi | ecu_bt | ecu_wifi.
    val source: String = "elm",
    val mac: String? = null,
    val host: String? = null,
    val output: TxOutput = TxOutput.DATA,
    // `position` = de onde a posição vem (PHONE/TRACE). `traceTransport` =
    // como o celular fala com o trace externo; BLE é o padrão.
    val position: PositionSource = PositionSource.PHONE,
    val traceTransport: TraceTransport = TraceTransport.BLE
) {
    /** Sem adaptador, o serviço roda só com o GPS. */
    val streamSource: String
        get() = if (adapter) source else "gps"

    /** GPS ligado com a posição vindo do trace externo. */
    val trace: Boolean get() = gps && position == PositionSource.TRACE

    /** O módulo como o piloto o chama: o que está do outro lado. */
    val kind: String
        get() = when (source) {
            "can_bt", "can_wifi" -> "CAN"
            "ecu_bt", "ecu_wifi" -> "ECU"
            else -> "OBD-II"
        }

    /** Resumo do preset: os módulos ligados e a saída escolhida. */
    fun summary(): String {
        val parts = listOfNotNull(
            if (gps) positionLabel else null,
            if (adapter) Str.of(R.string.tx_preset_adaptador, kind) else null
        )
        // With both modules off, a placeholder label is shown. problem() still rejects this
        // preset.
        val modulo = parts.joinToString(" + ").ifEmpty { Str.of(R.string.tx_preset_nenhum_modulo) }
        return Str.of(R.string.common_mostrar, modulo, output.label)
    }

    /** Rótulo da fonte de posição: trace externo ou GPS do celular. */
    val positionLabel: String
        get() = if (trace) Str.of(R.string.common_gps_externo_trace) else Str.of(R.string.common_gps_do_celular)

    /** O que falta neste preset para transmitir, ou null se estiver completo. */
    fun problem(traceReady: Boolean = true): String? = when {
        // The first matching branch wins. A preset with no module reports that before any trace or
        // adapter problem.
        !gps && !adapter -> Str.of(R.string.common_escolha_ao_menos_um_modulo)
        // Trace por BLE precisa de um aparelho vinculado e escolhido.
        trace && !traceReady && traceTransport == TraceTransport.BLE ->
            Str.of(R.string.tx_preset_vincule_e_escolha_um_obd)
        // Nos outros transportes o endereço do trace é informado na mão.
        trace && !traceReady ->
            Str.of(R.string.tx_preset_informe_o_endereco_do_trace)
        // Adaptador por Wi-Fi precisa de um host:porta válido.
        adapter && StreamService.isWifi(source) && EcuSource.parseHostPort(host.orEmpty()) == null ->
            Str.of(R.string.common_informe_o_endereco_do_adaptador)
        // Only a null mac is caught here. An empty string passes this check.
        adapter && !StreamService.isWifi(source) && mac == null ->
            Str.of(R.string.common_pareie_o_adaptador_no_bluetooth)
        else -> null
    }

    /**
     * Output is stored by enum name, while position and traceTransport use their key. Each must be
     * read back the same way in fromJson.
     */
    fun toJson(): String = JSONObject()
        .put("gps", gps)
        .put("adapter", adapter)
        .put("source", source)
        .put("mac", mac ?: JSONObject.NULL)
        .put("host", host ?: JSONObject.NULL)
        .put("output", output.name)
        .put("position", position.key)
        .put("trace_transport", traceTransport.key)
        .toString()

    companion object {
        // Malformed JSON, or an output name that valueOf doesn't know, yields null instead of
        // throwing. Renaming a TxOutput constant therefore discards every saved preset that uses
        // the old name.
        fun fromJson(text: String?): TxPreset? = runCatching {
            // Because runCatching is inline, this return leaves fromJson itself. A null text gives
            // null, the same result as a parse failure.
            if (text == null) return null
            val o = JSONObject(text)
            TxPreset(
                gps = o.optBoolean("gps", true),
                adapter = o.optBoolean("adapter", true),
                source = o.optString("source", "elm"),
                mac = if (o.isNull("mac")) null else o.getString("mac"),
                host = if (o.isNull("host")) null else o.getString("host"),
                output = TxOutput.valueOf(o.optString("output", TxOutput.DATA.name)),
                position = PositionSource.of(o.optString("position")),
                traceTransport = TraceTransport.of(o.optString("trace_transport"))
            )
        }.getOrNull()
    }
}
