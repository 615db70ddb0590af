package br.lorbevex.app

import android.location.Location
import android.os.SystemClock
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Catálogo de canais possíveis pra slots livres, e os leitores que trazem o valor de
 * cada um. [all] é o que o picker mostra e a fonte da unidade/faixa de cada slot.
 */
object OverlaySources {
    /**
     * These keys match ownDrawn and the catalog entries drawn outside the common slot.
     */
    const val RACE_BOARD = "race_board"
    const val RACE_DELTA_LIVE = "race_delta_live"
    const val RACE_GUIDE = "race_guide"
    const val SHIFT = "shift"

    /** Grupo das fontes de GPS. */
    private const val GPS = "GPS"

    /** O valor do stream só vale enquanto chegar polling novo dentro desta janela —
     *  passou, a leitura fica ausente, não um número velho. */
    private const val OBD_FRESH_MS = 4000L

    /**
     * This is compared with the fix's monotonic age, not with `now`.
     */
    private const val GPS_FRESH_MS = 5000L

    /**
     * 101.3 kPa is used as ambient only when the stream has no baro value.
     */
    private const val SEA_LEVEL_KPA = 101.3  // pressão ao nível do mar, usada quando não há baro

    /**
     * These getters resolve the string on each access, so group labels follow the current app
     * language.
     */
    private val OBD get() = Str.of(R.string.overlay_sources_motor_obd_ecu)
    private val CLOCK get() = Str.of(R.string.overlay_sources_hora_e_data)
    private val PERF get() = Str.of(R.string.overlay_sources_desempenho)
    private val RACE get() = Str.of(R.string.overlay_sources_race_cronometro_gps)

    val all: List<OverlaySource> by Localized {
        listOf(
            OverlaySource("rpm", Str.of(R.string.overlay_sources_rotacao_rpm), "rpm", OBD, 0.0, 8000.0),
            OverlaySource("speed", Str.of(R.string.overlay_sources_velocidade_ecu), "km/h", OBD, 0.0, 220.0),
            OverlaySource("coolant", Str.of(R.string.overlay_sources_temperatura_da_agua), "°C", OBD, 40.0, 120.0),
            OverlaySource("iat", Str.of(R.string.overlay_sources_temperatura_do_ar_de_admissao), "°C", OBD, -10.0, 80.0),
            OverlaySource("load", Str.of(R.string.overlay_sources_carga_do_motor), "%", OBD, 0.0, 100.0),
            OverlaySource("tps", Str.of(R.string.overlay_sources_posicao_da_borboleta), "%", OBD, 0.0, 100.0),
            OverlaySource("map", Str.of(R.string.overlay_sources_pressao_do_coletor_map), "kPa", OBD, 0.0, 255.0),
            OverlaySource("boost", Str.of(R.string.overlay_sources_pressao_do_turbo_boost), "kPa", OBD, -100.0, 200.0),
            OverlaySource("maf", Str.of(R.string.overlay_sources_fluxo_de_ar_maf), "g/s", OBD, 0.0, 100.0, decimals = 1),
            OverlaySource("fuel_lh", Str.of(R.string.overlay_sources_consumo_litros_por_hora_estimado), "L/h", OBD, 0.0, 40.0, decimals = 1),
            OverlaySource("kml", Str.of(R.string.overlay_sources_consumo_instantaneo_km_por_litro), "km/l", OBD, 0.0, 25.0, decimals = 1),
            OverlaySource("timing", Str.of(R.string.overlay_sources_avanco_de_ignicao), "°", OBD, -10.0, 60.0, decimals = 1),
            OverlaySource("stft1", Str.of(R.string.overlay_sources_correcao_de_combustivel_curto), "%", OBD, -25.0, 25.0, decimals = 1),
            OverlaySource("ltft1", Str.of(R.string.overlay_sources_correcao_de_combustivel_longo), "%", OBD, -25.0, 25.0, decimals = 1),
            OverlaySource("o2_b1s1", Str.of(R.string.overlay_sources_sonda_lambda_antes_do_catalisador), "V", OBD, 0.0, 1.0, decimals = 2),
            OverlaySource("o2_b1s2", Str.of(R.string.overlay_sources_sonda_lambda_depois_do_catalisador), "V", OBD, 0.0, 1.0, decimals = 2),
            OverlaySource("voltage", Str.of(R.string.overlay_sources_tensao_do_modulo), "V", OBD, 8.0, 16.0, decimals = 1),
            OverlaySource("adapter_v", Str.of(R.string.overlay_sources_tensao_da_bateria), "V", OBD, 8.0, 16.0, decimals = 1),
            OverlaySource("baro", Str.of(R.string.overlay_sources_pressao_atmosferica), "kPa", OBD, 60.0, 110.0),
            OverlaySource("fuel_level", Str.of(R.string.overlay_sources_nivel_de_combustivel), "%", OBD, 0.0, 100.0),
            OverlaySource("runtime", Str.of(R.string.overlay_sources_tempo_de_motor_ligado), "s", OBD, 0.0, 3600.0),
            OverlaySource("afr", Str.of(R.string.overlay_sources_mistura_ar_combustivel_afr), "", OBD, 8.0, 22.0, decimals = 1),
            OverlaySource("lambda", "Lambda", "", OBD, 0.6, 1.4, decimals = 2),
            OverlaySource("afr_target", Str.of(R.string.overlay_sources_afr_alvo), "", OBD, 8.0, 22.0, decimals = 1),
            OverlaySource("ve", Str.of(R.string.overlay_sources_eficiencia_volumetrica), "%", OBD, 0.0, 120.0),
            OverlaySource("boost_target", Str.of(R.string.overlay_sources_turbo_alvo), "kPa", OBD, 0.0, 300.0),
            OverlaySource("boost_target_rel", Str.of(R.string.overlay_sources_turbo_alvo_pressao_do_turbo), "kPa", OBD, -100.0, 200.0),
            OverlaySource("boost_duty", Str.of(R.string.overlay_sources_duty_da_valvula_do_turbo), "%", OBD, 0.0, 100.0),
            OverlaySource("flex", Str.of(R.string.overlay_sources_etanol_sensor_flex), "%", OBD, 0.0, 100.0),
            OverlaySource("inj_pw", Str.of(R.string.overlay_sources_pulso_do_injetor), "ms", OBD, 0.0, 20.0, decimals = 1),
            OverlaySource("inj_duty", Str.of(R.string.overlay_sources_duty_dos_injetores), "%", OBD, 0.0, 100.0),
            OverlaySource("fuel_press", Str.of(R.string.common_pressao_de_combustivel), "kPa", OBD, 0.0, 600.0),
            OverlaySource("oil_press", Str.of(R.string.overlay_sources_pressao_de_oleo), "kPa", OBD, 0.0, 800.0),
            OverlaySource("knock_count", Str.of(R.string.overlay_sources_detonacoes), "", OBD, 0.0, 50.0),
            OverlaySource("gps_speed", Str.of(R.string.overlay_sources_velocidade_gps), "km/h", GPS, 0.0, 220.0),
            OverlaySource("gps_alt", Str.of(R.string.overlay_sources_altitude_gps), "m", GPS, 0.0, 3000.0),
            OverlaySource("gps_heading", Str.of(R.string.overlay_sources_direcao_gps), "°", GPS, 0.0, 360.0),
            OverlaySource("gps_acc", Str.of(R.string.overlay_sources_precisao_do_gps), "m", GPS, 0.0, 50.0),
            OverlaySource("gps_lat", Str.of(R.string.overlay_sources_latitude), "", GPS, decimals = 5),
            OverlaySource("gps_lon", Str.of(R.string.overlay_sources_longitude), "", GPS, decimals = 5),
            // Desempenho — as variantes por faixa/origem são resolvidas em perfSource.
            OverlaySource("ta_0_100", Str.of(R.string.overlay_sources_aceleracao_faixa_de_velocidade), "s", PERF, 0.0, 20.0, decimals = 2),
            OverlaySource("tb_100_0", Str.of(R.string.overlay_sources_frenagem_tempo_faixa_de_velocidade), "s", PERF, 0.0, 10.0, decimals = 2),
            OverlaySource("db_100_0", Str.of(R.string.overlay_sources_frenagem_distancia_faixa_de_velocidade), "m", PERF, 0.0, 100.0, decimals = 1),
            OverlaySource("t_201m", Str.of(R.string.overlay_sources_tempo_para_201_m), "s", PERF, 0.0, 20.0, decimals = 2),
            OverlaySource("t_400m", Str.of(R.string.overlay_sources_tempo_para_400_m), "s", PERF, 0.0, 30.0, decimals = 2),
            OverlaySource("g_total", Str.of(R.string.overlay_sources_forca_g_g_meter), "G", PERF, 0.0, 2.0, decimals = 2),
            // Race — o cronômetro de volta/largada.
            OverlaySource("race_time", Str.of(R.string.overlay_sources_tempo_da_volta_ou_do), "s", RACE, 0.0, 120.0, decimals = 2),
            OverlaySource("race_total", Str.of(R.string.overlay_sources_tempo_total_do_race), "s", RACE, 0.0, 600.0, decimals = 2),
            OverlaySource("race_lap", Str.of(R.string.overlay_sources_numero_da_volta), "", RACE, 0.0, 20.0),
            OverlaySource("race_last", Str.of(R.string.overlay_sources_ultima_volta), "s", RACE, 0.0, 120.0, decimals = 2),
            OverlaySource("race_best", Str.of(R.string.overlay_sources_melhor_volta), "s", RACE, 0.0, 120.0, decimals = 2),
            OverlaySource("race_delta", Str.of(R.string.overlay_sources_ultima_volta_contra_a_melhor), "s", RACE, -5.0, 5.0, decimals = 2),
            OverlaySource("race_dist", Str.of(R.string.overlay_sources_distancia_ate_o_proximo_ponto), "m", RACE, 0.0, 5000.0),
            OverlaySource("race_reaction", Str.of(R.string.overlay_sources_tempo_de_reacao_na_largada), "s", RACE, 0.0, 1.0, decimals = 3),
            // Luz de troca de marcha: desenhada à parte (ver ownDrawn).
            OverlaySource("shift", Str.of(R.string.overlay_sources_troca_de_marcha_marcha_e), "", OBD, 0.0, 8000.0),
            OverlaySource("race_guide", Str.of(R.string.overlay_sources_guia_ate_a_largada_seta), "m", RACE, 0.0, 500.0),
            OverlaySource("race_delta_live", Str.of(R.string.overlay_sources_delta_ao_vivo_contra_a), "s", RACE, -2.0, 2.0, decimals = 2),
            OverlaySource("race_board", Str.of(R.string.overlay_sources_tempos_do_race_setores_total), "", RACE),
            OverlaySource("time", Str.of(R.string.overlay_sources_hora), "", CLOCK),
            OverlaySource("date", Str.of(R.string.overlay_sources_data), "", CLOCK),
            OverlaySource("datetime", Str.of(R.string.overlay_sources_data_e_hora), "", CLOCK),
        )
    }

    /**
     * associateBy keeps the last entry for a repeated key, so catalog keys must stay unique.
     */
    private val byKey: Map<String, OverlaySource> by Localized { all.associateBy { it.key } }

    /** Fontes dos sinais CAN já vistas em [canSources], por chave. */
    @Volatile
    private var canByKey: Map<String, OverlaySource> = emptyMap()

    private val timeFmt: SimpleDateFormat by Localized { SimpleDateFormat("HH:mm:ss", Str.locale) }

    private val dateFmt: DateFormat by Localized { DateFormat.getDateInstance(DateFormat.SHORT, Str.locale) }

    /** Unidade-base (índice 0) + conversões listadas; lista vazia = a unidade é a
     *  única forma (ninguém pra converter). */
    fun unitOptions(unit: String): List<UnitOption> {
        return when (unit) {
            "km/h" -> listOf(UnitOption("mph", 0.621371))
            "°C" -> listOf(UnitOption("°F", 1.8, 32.0))
            "kPa" -> listOf(UnitOption("psi", 0.145038, decimals = 1),
                            UnitOption("bar", 0.01, decimals = 2))
            "m" -> listOf(UnitOption("ft", 3.28084))
            "km" -> listOf(UnitOption("mi", 0.621371))
            "g/s" -> listOf(UnitOption("lb/min", 0.132277, decimals = 2))
            "L/h" -> listOf(UnitOption("gal/h", 0.264172, decimals = 2))
            else -> emptyList()
        }.let { if (it.isEmpty()) emptyList() else listOf(UnitOption(unit)) + it }
    }

    /** A [UnitOption] que rotula [label], se for uma conversão alternativa da
     *  unidade-base de [src] (null se [label] estiver em branco ou não for uma
     *  opção conhecida). */
    fun unitOption(src: OverlaySource, label: String): UnitOption? =
        if (label.isBlank()) null
        else unitOptions(src.unit).drop(1).find { it.label == label }

    /** [src] com `unit`/`min`/`max`/`decimals` convertidos pra [label]. */
    fun inUnit(src: OverlaySource, label: String): OverlaySource {
        // A blank label, an unknown label or the base unit's own label returns src untouched,
        // because unitOption drops index 0.
        val opt = unitOption(src, label) ?: return src
        return OverlaySource(
            src.key,
            src.label,
            opt.label,
            src.group,
            src.min?.let(opt::convert),
            src.max?.let(opt::convert),
            opt.decimals ?: src.decimals,
        )
    }

    /** A fonte como exibida na unidade escolhida (ou igual ao catálogo se a unidade
     *  não for uma conversão reconhecida — ver [unitOption]). */
    fun display(key: String, unit: String): OverlaySource = inUnit(find(key), unit)

    /** Tempo de volta/largada no formato "m:ss.cc" (só "s.cc" abaixo de um minuto),
     *  com a decimalização do app. */
    fun lapTime(s: Double): String {
        // Rounded to hundredths first, so 59.996 s carries into "1:00.00" rather than "60.00".
        val r = Math.round(s * 100) / 100.0
        val m = (r / 60).toInt()
        // padStart keeps the seconds at two digits after the minutes: 65.3 s gives m = 1 and
        // "5.30", padded to "1:05.30"; 42.5 s stays "42.50".
        return if (m == 0) format(r, 2) else "$m:" + format(r - m * 60, 2).padStart(5, '0')
    }

    /** Acha a fonte pela chave; se não conhecida, devolve uma fonte vazia com a própria
     *  chave como label (ou um valor bruto 0–255, se for um PID extra não catalogado). */
    fun find(key: String): OverlaySource =
        (if (key != "g_total" && Performance.isPerfKey(key)) perfSource(key) else null)
            ?: byKey[key]
            ?: canByKey[key]
            ?: extraSource(key)
            ?: PidDefs.source(key)
            ?: OverlaySource(key, key, "", OBD)

    /** Fonte de uma variante de desempenho (faixa de velocidade e origem ECU/GPS). */
    private fun perfSource(key: String): OverlaySource? {
        // Any key that is not ECU is labelled with the GPS group name.
        val origin = if (Performance.isEcu(key)) "ECU" else GPS
        // Stripping "_e" lets both origins of a key match the same prefix and base checks.
        val base = key.removeSuffix("_e")
        // A range of 0 and 100 renders as "0–100 km/h".
        val range = Performance.rangeOf(key)?.let { (from, to) -> "$from\u2013$to km/h" }
        return when {
            base == "t_201m" -> OverlaySource(key, Str.of(R.string.overlay_sources_tempo_para_201_m_2, origin), "s", PERF, 0.0, 20.0, 2)
            base == "t_400m" -> OverlaySource(key, Str.of(R.string.overlay_sources_tempo_para_400_m_2, origin), "s", PERF, 0.0, 30.0, 2)
            // t_201m and t_400m are handled above because they have no speed range. Any other key
            // without a range falls through find to the catalog and the later lookups.
            range == null -> null
            base.startsWith("ta_") -> OverlaySource(key, Str.of(R.string.overlay_sources_aceleracao, range, origin), "s", PERF, 0.0, 20.0, 2)
            base.startsWith("tb_") -> OverlaySource(key, Str.of(R.string.overlay_sources_frenagem_tempo, range, origin), "s", PERF, 0.0, 10.0, 2)
            else -> OverlaySource(key, Str.of(R.string.overlay_sources_frenagem_distancia, range, origin), "m", PERF, 0.0, 100.0, 1)
        }
    }

    /** Chave da fonte de catálogo que representa o tipo de [key] (variantes de
     *  desempenho viram a chave base); outras chaves voltam como estão. */
    fun kindKey(key: String): String {
        val base = key.removeSuffix("_e")
        return when {
            // Keys without a range map to their base only for the 201 m / 400 m times, so their
            // ECU and GPS variants share one catalog entry. Every other key is returned unchanged.
            Performance.rangeOf(key) == null -> if (base == "t_201m" || base == "t_400m") base else key
            base.startsWith("ta_") -> "ta_0_100"
            base.startsWith("tb_") -> "tb_100_0"
            else -> "db_100_0"
        }
    }

    /** Fontes que se desenham por si, fora do visual comum de slot. */
    fun ownDrawn(key: String) = key == "race_board" || key == "race_delta_live"
            || key == "race_guide" || key == "shift"

    /** Fontes oferecidas pros slots livres: os PIDs extras catalogados, os PIDs que o
     *  carro diz suportar sem catálogo e as fontes de [PidDefs]. Chaves duplicadas caem
     *  fora (fica a primeira). */
    fun carSources(supported: Set<Int>): List<OverlaySource> =
        (EXTRA_PIDS.mapNotNull { extraSource(it.key) } +
            fromCar(supported) +
            PidDefs.sources())
            .distinctBy { it.key }

    /**
     * These group labels are also resolved on each access, like the ones above.
     */
    private val CAR get() = Str.of(R.string.common_dados_do_carro_pids)
    private val CAN get() = Str.of(R.string.common_sinais_can)

    /** Fontes dos sinais da definição CAN [def]; também ficam registradas pra [find]. */
    fun canSources(def: CanDefinition?): List<OverlaySource> {
        // A null definition yields an empty list. Signals without unit, min or max get "", 0.0 and
        // 100.0.
        val list = (def?.signals ?: emptyList()).map { signal ->
            OverlaySource(
                signal.pidKey,
                signal.label,
                signal.unit ?: "",
                CAN,
                signal.min ?: 0.0,
                signal.max ?: 100.0,
                // fator inteiro: sem casas decimais
                if (signal.factor % 1.0 == 0.0) 0 else 1,
            )
        }
        // The map is replaced, never mutated, so find always sees a complete map through the
        // @Volatile field. Keys from earlier definitions stay, and a repeated key takes the newest
        // signal.
        canByKey = canByKey + list.associateBy { it.key }
        return list
    }

    /** A definição CAN ativa nas preferências, ou null se não houver ou não for válida. */
    fun activeCanDefinition(prefs: Prefs): CanDefinition? =
        prefs.canDef(prefs.activeCanDef)?.let { runCatching { CanSignals.parse(it) }.getOrNull() }

    /** Fonte de um PID extra (`pid_XX`): a catalogada, ou uma crua (valor bruto 0–255)
     *  se não houver catálogo; null se a chave não for de PID extra. */
    private fun extraSource(key: String): OverlaySource? = extraCode(key)?.let { code ->
        extraPid(code)?.let { OverlaySource(it.key, it.label, it.unit, CAR, it.min, it.max, it.decimals) }
            ?: OverlaySource(key, Str.of(R.string.overlay_sources_pid_01_valor_bruto, "%02X".format(code)), "", CAR, 0.0, 255.0)
    }

    /** PIDs que o carro diz suportar fora de PID_TABLE (sem os múltiplos de 0x20,
     *  que só listam suporte), em ordem, como fontes extras. */
    fun fromCar(supported: Set<Int>): List<OverlaySource> =
        supported.filter { it !in PID_TABLE.map { p -> p.code }.toSet() && it % 0x20 != 0 }
            .sorted().mapNotNull { extraSource(extraKey(it)) }

    /**
     * The symbols are fetched on every call, so a change of Str.locale reaches the next format.
     */
    private val symbols: DecimalFormatSymbols get() = DecimalFormatSymbols.getInstance(Str.locale)

    /** Formata [v] com [decimals] casas, na decimalização do idioma do app. */
    fun format(v: Double, decimals: Int): String =
        DecimalFormat(if (decimals > 0) "0." + "0".repeat(decimals) else "0", symbols).format(v)

    /** A leitura atual de [src]: texto formatado e valor numérico, ou ausente se não há
     *  valor fresco. */
    @Synchronized
    fun read(src: OverlaySource, gps: Location?, now: Long = System.currentTimeMillis()): Reading {
        // Hora/data: relógio do aparelho.
        when (src.key) {
            "time" -> return Reading(timeFmt.format(Date(now)), null)
            "date" -> return Reading(dateFmt.format(Date(now)), null)
            "datetime" -> return Reading("${dateFmt.format(Date(now))} ${timeFmt.format(Date(now))}", null)
        }
        // Desempenho: snapshot do Performance; sem valor = ausente.
        if (Performance.isPerfKey(src.key)) {
            val v = Performance.snapshot()[src.key]
            return if (v == null) Reading.MISSING else Reading(format(v, src.decimals), v)
        }
        if (src.key.startsWith("race_")) {
            // Cronômetro ao vivo (Race): tempos de volta como lapTime, deltas com sinal.
            val v = Race.snapshot(now)[src.key]
            if (v == null) return Reading.MISSING
            val text = when (src.key) {
                "race_last", "race_best", "race_time", "race_total" -> lapTime(v)
                "race_delta", "race_delta_live" -> (if (v > 0) "+" else "") + format(v, 2)
                else -> format(v, src.decimals)
            }
            return Reading(text, v)
        }
        if (src.key.startsWith("gps_")) {
            // Fix age comes from elapsedRealtime, not from `now`, so wall-clock changes do not
            // affect it; a fix 5000 ms old or older reads as missing.
            if (gps == null || gps.elapsedRealtimeAgeMs() >= GPS_FRESH_MS) return Reading.MISSING
            val v: Double? = when (src.key) {
                "gps_speed" -> if (gps.hasSpeed()) gps.speed * 3.6 else null
                "gps_alt" -> if (gps.hasAltitude()) gps.altitude else null
                "gps_lat" -> gps.latitude
                "gps_lon" -> gps.longitude
                "gps_heading" -> if (gps.hasBearing()) (gps.bearing % 360f + 360f) % 360.0 else null
                "gps_acc" -> if (gps.hasAccuracy()) gps.accuracy.toDouble() else null
                else -> null
            }
            return if (v == null) Reading.MISSING else Reading(format(v, src.decimals), v)
        }
        // PIDs crus e canais CAN vêm do bloco extra do stream.
        if (src.key.startsWith("pid_") || src.key.startsWith("can_")) {
            // Raw PIDs and CAN channels have their own timestamp, extraAt, separate from liveAt. A
            // stale live block does not hide fresh extras, and the reverse also holds. Exactly
            // 4000 ms old still counts as fresh.
            if (now - StreamState.extraAt > OBD_FRESH_MS) return Reading.MISSING
            val v = StreamState.extra[src.key]
            return if (v == null) Reading.MISSING else Reading(format(v, src.decimals), v)
        }
        // Every other stream key, including the inputs to boost, is gated here on liveAt.
        if (now - StreamState.liveAt > OBD_FRESH_MS) return Reading.MISSING
        // Pressões relativas ao ambiente, com o barômetro corrente (nível do mar sem baro):
        //  - "boost"            = MAP − baro
        //  - "boost_target_rel" = alvo do turbo − baro
        if (src.key == "boost" || src.key == "boost_target_rel") {
            // boost is MAP minus ambient. With MAP 180 and baro 95 it gives 85 kPa. With no baro
            // reading, 101.3 is used, so MAP 100 shows -1.3.
            val raw = StreamState.live[if (src.key == "boost") "map" else "boost_target"] ?: return Reading.MISSING
            val baro = StreamState.live["baro"] ?: SEA_LEVEL_KPA
            val rel = raw - baro
            return Reading(format(rel, src.decimals), rel)
        }
        val v = StreamState.live[src.key] ?: return Reading.MISSING
        return Reading(format(v, src.decimals), v)
    }

    /** A leitura crua de uma chave de stream, já barrada pela janela de frescor. */
    fun liveValue(key: String, now: Long = System.currentTimeMillis()): Double? =
        if (now - StreamState.liveAt > OBD_FRESH_MS) null else StreamState.live[key]

    /** Idade do fix em ms, pelo relógio monotônico desde o boot. */
    private fun Location.elapsedRealtimeAgeMs(): Long =
        (SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1_000_000
}
