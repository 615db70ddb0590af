package br.lorbevex.app

import android.os.Handler
import android.os.Looper
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Partida parada: o contador de largada (árvore de luzes), a palavra "JÁ!" e o tempo de reação
// até o primeiro movimento. As quatro luzes são expostas no painel pelo valor `race_tree`.
//
// Relógio, voz, beep, agendamento e sensores são injetáveis.

object RaceLaunch {

    private const val COUNT_STEP_MS = 1_000L     // uma luz por segundo
    private const val STOPPED_MPS = 0.8          // abaixo disso (m/s) o carro está parado
    private const val STOPPED_FOR_MS = 1_500L    // parado por quanto tempo antes de valer "na posição"
    const val ARRIVE_M = 20.0                    // a partir desta distância vigia-se a parada
    private const val NEAR_BEEP_M = 120.0        // a partir de qual distância o aviso sonoro começa
    private const val FINE_EVERY_MS = 4_000L     // intervalo mínimo entre correções de posição por voz
    private const val STAGED_PAUSE_MS = 3_000L   // pausa entre "na posição" e a primeira luz
    private const val WATCH_MS = 50L             // intervalo da vigia de movimento
    private const val REACT_TIMEOUT_MS = 8_000L  // sem movimento até aqui depois do "JÁ!", sem reação
    const val FLASH_MS = 5_000L                  // por quanto tempo a reação fica em destaque

    /** Liga/desliga a largada guiada. Desligada, a partida parada não muda nada. Lido fora do cadeado. */
    @Volatile var enabled: Boolean = false

    /** De quantas luzes é a árvore. */
    const val LIGHTS = 4

    /** Proximidade sonora: um pip acelera conforme o carro se aproxima. */
    @Volatile var proximity: Boolean = false

    @Synchronized
    fun arm(t: RaceTrack?) {
        // A new epoch also orphans callbacks still queued from the previous arm, so they can't act
        // on the fresh state.
        epoch++
        reaction = null
        reactionSent = false
        lit = 0
        announced = false
        spoken.clear()
        stoppedSince = 0L
        prevLat = Double.NaN
        prevLon = Double.NaN
        hdg = Double.NaN
        guide = null
        lastNearBeep = 0L
        lastFine = 0L
        // Precisa de um traçado com ponto de largada. Sem isso não há o que chamar até ele.
        if (!enabled || t == null || t.problem() != null) {
            state = LaunchState.OFF
            start = null
        } else {
            start = t.start
            state = LaunchState.GOTO
        }
    }

    @Synchronized
    fun onFix(t: Long, lat: Double, lon: Double) {
        // Without a start point from arm(), fixes are ignored and prevLat/prevLon are not updated.
        val st = start ?: return
        if (state == LaunchState.OFF) return
        val dt = t - prevT
        val moved = if (prevLat.isNaN()) 0.0 else Race.distance(prevLat, prevLon, lat, lon)
        // Speed is NaN on the first fix after arm and when timestamps don't advance. Code below
        // treats NaN as "unknown", never as "stopped".
        val speed = if (prevLat.isNaN() || dt <= 0) Double.NaN else moved / (dt / 1000.0)
        // A direção só vale enquanto o carro anda; parado o rumo do GPS é lixo.
        if (moved >= 2.0) hdg = bearingDeg(prevLat, prevLon, lat, lon)
        prevT = t; prevLat = lat; prevLon = lon
        val slow = !speed.isNaN() && speed < STOPPED_MPS

        val d = Race.distance(lat, lon, st.lat, st.lon)
        guide = guideTo(st, lat, lon, d)

        when (state) {
            LaunchState.GOTO -> {
                if (!announced) {
                    announced = true
                    say(
                        Str.of(
                            R.string.race_launch_a_largada_fica_a,
                            meters(d),
                            direction(lat, lon, st),
                        ),
                    )
                }
                // Contagem regressiva falada, uma vez por marco cruzado.
                val due = ANNOUNCE_AT.indices.filter { d <= ANNOUNCE_AT[it] }
                // Each milestone index enters spoken at most once per arm, all those due at once.
                // The spoken distance is the current one, not the milestone value.
                if (due.isNotEmpty() && spoken.addAll(due)) {
                    say(Str.of(R.string.race_launch_faltam, meters(d)))
                }
                // O aviso sonoro de chegada acelera à medida que o carro se aproxima.
                if (proximity && d <= NEAR_BEEP_M) {
                    // The beep interval is proportional to distance, clamped to 250–2000 ms. At
                    // 120 m it is 2000 ms, at 60 m it is 1000 ms, and at 15 m or less it is 250
                    // ms.
                    val gap = (d / 60.0 * 1000).coerceIn(250.0, 2000.0)
                    if (lastNearBeep == 0L || t - lastNearBeep >= gap) {
                        lastNearBeep = t
                        beep(false)
                    }
                }
                // Perto o bastante, o corretor de posição fala quantos metros avançar ou recuar.
                if (d <= ARRIVE_M) fineAdjust(t, speed)
                // Parar só vale a até ARRIVE_M da largada, e por STOPPED_FOR_MS seguidos.
                when {
                    // Order matters. Being far or moving resets the timer, the first slow fix
                    // starts it, and only an unbroken slow run of STOPPED_FOR_MS stages.
                    d > ARRIVE_M -> stoppedSince = 0L
                    !slow -> stoppedSince = 0L
                    stoppedSince == 0L -> stoppedSince = t
                    t - stoppedSince >= STOPPED_FOR_MS -> stage()
                }
            }
            // Sair da posição (mais de 35 m, ou acima de 2 m/s) antes do fim da contagem é largada
            // queimada. Sem velocidade conhecida (NaN), vale só a distância.
            LaunchState.COUNT, LaunchState.STAGED -> {
                if (d > 35.0 || (!speed.isNaN() && speed > 2.0)) falseStart()
            }
            else -> {}
        }
    }

    /**
     * Corretor de posição: quando o carro já está quase em cima da largada, a componente
     * longitudinal diz quantos metros ele deve recuar ou avançar. Repete no máximo a cada
     * FINE_EVERY_MS, e não com o carro andando.
     */
    private fun fineAdjust(t: Long, speed: Double) {
        val along = guide?.along ?: return
        if (lastFine != 0L && t - lastFine < FINE_EVERY_MS) return
        // Uma correção de centímetros não vale um segundo de voz.
        val steps = Math.round(abs(along)).toInt()
        // Below 1 step, |along| is under 0.5 m.
        if (steps < 1) return
        // Correção útil com o carro andando não faz sentido: ele está se movendo.
        if (!speed.isNaN() && speed > 3.0) return
        lastFine = t
        say(
            if (along < 0) {
                Str.plural(R.plurals.race_launch_forward, steps, steps)
            } else {
                Str.plural(R.plurals.race_launch_back, steps, steps)
            },
        )
    }

    private fun stage() {
        state = LaunchState.STAGED
        say(Str.of(R.string.race_launch_na_posicao_de_largada_fique))
        val e = epoch
        // The callback runs later on the posting thread, so it takes the lock itself. It starts
        // the count only if no re-arm, false start or state change happened during the pause.
        post(STAGED_PAUSE_MS) { synchronized(this) { if (e == epoch && state == LaunchState.STAGED) startCount() } }
    }

    private fun startCount() {
        state = LaunchState.COUNT
        countStart = now()
        lit = 0
        val e = epoch
        // The first call comes from startCount, which already holds the lock. The lock is
        // reentrant, so it lights the first light right away.
        countStep(e, 1)
        watch(e)
    }

    private fun countStep(e: Int, light: Int) {
        synchronized(this) {
            if (e != epoch || state != LaunchState.COUNT) return
            // Light 1 turns on at once and one more each COUNT_STEP_MS. The step after the fourth
            // sets lit back to 0 and calls go(), so "GO!" comes 4 s after the first light.
            lit = if (light <= LIGHTS) light else 0
            if (light <= LIGHTS) {
                beep(false)
                post(COUNT_STEP_MS) { countStep(e, light + 1) }
            } else {
                go()
            }
        }
    }

    private fun go() {
        goT = now()
        state = LaunchState.GO
        beep(true)
        say(Str.of(R.string.race_launch_ja))
    }

    /** Vigia o movimento: sair durante a contagem é largada queimada; depois do "JÁ!", mede a reação. */
    private fun watch(e: Int) {
        post(WATCH_MS) {
            synchronized(this) {
                if (e != epoch) return@synchronized
                when (state) {
                    LaunchState.COUNT -> {
                        // Any motion onset after the count began, before "GO!", counts as a false
                        // start.
                        if (onsetAfter(countStart) != null) {
                            falseStart()
                        } else watch(e)
                    }
                    LaunchState.GO -> {
                        val on = onsetAfter(goT)
                        // Reaction in seconds from "GO!" to onset. For example, an onset 350 ms
                        // after goT gives 0.35.
                        if (on != null) finish((on - goT) / 1000.0)
                        else if (now() - goT > REACT_TIMEOUT_MS) {
                            state = LaunchState.NO_REACTION
                            say(Str.of(R.string.race_launch_sem_reacao))
                        } else watch(e)
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun finish(r: Double) {
        reaction = r
        doneT = now()
        state = LaunchState.DONE
        say(Str.of(R.string.race_launch_reacao, spokenSeconds(r)))
    }

    private fun falseStart() {
        // Bumping the epoch makes every pending count step, pause and movement watch that captured
        // the old value return without effect. Only a new arm() restarts the sequence.
        epoch++   // invalida os agendamentos ainda não disparados
        state = LaunchState.FALSE_START
        say(Str.of(R.string.race_launch_largada_queimada))
    }

    /** A reação, uma única vez, em milissegundos. */
    @Synchronized
    fun takeReaction(): Long? {
        val r = reaction ?: return null
        // Hands out the reaction once per arm. arm() clears reactionSent, and only DONE counts.
        if (reactionSent || state != LaunchState.DONE) return null
        reactionSent = true
        return Math.round(r * 1000)
    }

    /** A régua até a largada, só enquanto o carro vai até ela. */
    @Synchronized
    fun guide(): LaunchGuide? = if (state == LaunchState.GOTO) guide else null

    private fun guideTo(st: GeoPoint, lat: Double, lon: Double, dist: Double): LaunchGuide {
        // Flat-earth approximation: 111,320 m per degree, with longitude shrunk by cos(latitude).
        // (x, y) is the car's offset from the start in metres.
        val x = (lon - st.lon) * cos(Math.toRadians(st.lat)) * 111_320.0   // para leste (m)
        val y = (lat - st.lat) * 111_320.0                                 // para o norte (m)
        // Negating the offset gives the compass bearing from the car to the start.
        val bearing = Math.toDegrees(atan2(-x, -y))
        // The result is normalised to [-180, 180). For example, bearing 90° and heading 45° give
        // rel = 45 (ahead to the right).
        val rel = if (hdg.isNaN()) null else (((bearing + 360) % 360) - hdg + 540) % 360 - 180
        // Componentes longitudinal e lateral no eixo da largada.
        val b = st.bearing?.let { Math.toRadians(it.toDouble()) }
        // Projection onto the start's bearing unit vector (sin b, cos b). Negative means the car
        // is short of the start and must move forward.
        val along = b?.let { x * sin(it) + y * cos(it) }
        // Perpendicular component. Positive is to the right of the start axis.
        val cross = b?.let { x * cos(it) - y * sin(it) }
        return LaunchGuide(dist, rel, along, cross)
    }

    private fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val x = (lon2 - lon1) * cos(Math.toRadians(lat1))
        // Compass degrees in [0, 360), with 0 as north, measured clockwise.
        return (Math.toDegrees(atan2(x, lat2 - lat1)) + 360) % 360
    }

    /** Seta do rumo relativo: 0° é reto à frente. */
    internal fun arrow(rel: Double?): String = when {
        rel == null -> ""
        else -> listOf("↑", "↗", "→", "↘", "↓", "↙", "←", "↖")[((((rel + 360) + 22.5) % 360) / 45).toInt() % 8]
    }

    /**
     * Valores de saída: `race_guide` é a distância até a largada, `race_tree` as luzes acesas
     * (0 apagada, 1-4 acesas), `race_flash` a reação em destaque por FLASH_MS e `race_reaction`
     * a última reação medida.
     */
    @Synchronized
    fun values(): Map<String, Double> = buildMap {
        guide()?.let { put("race_guide", it.dist) }
        // race_tree exists only while the tree is on screen. It is 0 after the fourth light, until
        // GO.
        if (state == LaunchState.STAGED || state == LaunchState.COUNT || state == LaunchState.GO) put("race_tree", lit.toDouble())
        // race_flash is present only for FLASH_MS after finish(), while race_reaction stays until
        // the next arm.
        if (state == LaunchState.DONE && now() - doneT < FLASH_MS) reaction?.let { put("race_flash", it) }
        reaction?.let { put("race_reaction", it) }
    }

    /**
     * Uma frase do estado atual. [lat]/[lon] são, por padrão, o último fix recebido.
     */
    @Synchronized
    fun statusText(lat: Double = prevLat, lon: Double = prevLon): String = when (state) {
        LaunchState.GOTO -> start?.let { st ->
            // NaN é "sem leitura": ainda não houve fix.
            if (lat.isNaN()) {
                Str.of(R.string.race_launch_largada_guiada_aguardando_o_gps)
            } else {
                val g = guide
                val dist = Race.distance(lat, lon, st.lat, st.lon)
                // A correção de posição só perto da largada (ARRIVE_M) e de pelo menos um metro:
                // negativo é avançar, positivo é recuar.
                val along = g?.along?.takeIf { dist <= ARRIVE_M && abs(it) >= 1.0 }
                val step = along?.let {
                    " · " + if (it < 0) {
                        Str.of(R.string.race_launch_avance_m, Math.round(abs(it)))
                    } else {
                        Str.of(R.string.race_launch_recue_m, Math.round(abs(it)))
                    }
                }.orEmpty()
                Str.of(R.string.race_launch_va_ate_a_largada, meters(dist), arrow(g?.rel)).trim() + step
            }
        }.orEmpty()
        LaunchState.STAGED -> Str.of(R.string.race_launch_na_posicao_fique_parado)
        LaunchState.COUNT -> Str.of(R.string.race_launch_luzes_de, lit, LIGHTS)
        LaunchState.GO -> Str.of(R.string.race_launch_ja_2)
        LaunchState.DONE -> Str.of(R.string.race_launch_reacao_s, OverlaySources.format(reaction ?: 0.0, 3))
        LaunchState.FALSE_START -> Str.of(R.string.race_launch_largada_queimada_2)
        LaunchState.NO_REACTION -> Str.of(R.string.race_launch_sem_reacao_2)
        LaunchState.OFF -> ""
    }

    @Synchronized
    fun current(): LaunchState = state

    internal fun meters(d: Double): String {
        // Arredondado a 10 m, no mínimo 10 m.
        val rounded = (Math.round(d / 10.0) * 10).toInt().coerceAtLeast(10)
        return if (d >= 1000) {
            Str.of(R.string.race_launch_quilometros, OverlaySources.format(d / 1000, 1))
        } else {
            Str.plural(R.plurals.race_launch_meters, rounded, rounded)
        }
    }

    internal fun direction(lat: Double, lon: Double, to: GeoPoint): String {
        val x = (to.lon - lon) * cos(Math.toRadians(lat))
        val y = to.lat - lat
        val bearing = (Math.toDegrees(atan2(x, y)) + 360) % 360
        return listOf(
            Str.of(R.string.race_launch_ao_norte), Str.of(R.string.race_launch_a_nordeste),
            Str.of(R.string.race_launch_ao_leste), Str.of(R.string.race_launch_a_sudeste),
            Str.of(R.string.race_launch_ao_sul), Str.of(R.string.race_launch_a_sudoeste),
            Str.of(R.string.race_launch_ao_oeste), Str.of(R.string.race_launch_a_noroeste),
        )[(((bearing + 22.5) % 360) / 45).toInt() % 8]
    }

    /** Segundos para serem falados, com três casas decimais. */
    internal fun spokenSeconds(s: Double): String {
        // For example, 1.04 s gives ms = 1040, spoken as 1 and "040".
        val ms = Math.round(s * 1000).toInt()
        // Sempre três casas: 2 vírgula 400, 1 vírgula 040, 0 vírgula 284.
        return Str.of(R.string.race_launch_virgula_segundos, ms / 1000, (ms % 1000).toString().padStart(3, '0'))
    }

    // Dependências injetáveis: relógio, voz, beep, agendamento, início de movimento e sensores.
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    @Volatile var now: () -> Long = { System.currentTimeMillis() }
    @Volatile var say: (String) -> Unit = { RaceVoice.say(it) }
    @Volatile var beep: (Boolean) -> Unit = { RaceVoice.beep(it) }
    /**
     * By default callbacks run on the main looper. Each callback takes the lock itself.
     */
    @Volatile var post: (Long, () -> Unit) -> Unit = { ms, r -> mainHandler.postDelayed({ r() }, ms) }
    @Volatile var onsetAfter: (Long) -> Long? = { t -> Performance.onsetAfter(t) }
    @Volatile var sensors: (Boolean) -> Unit = { RaceVoice.sensors(it) }

    // Os sensores acompanham a largada: ligam ao sair de OFF e desligam ao voltar a ele.
    private var state: LaunchState = LaunchState.OFF
        @Synchronized set(s) {
            val old = field
            field = s
            // Sensors toggle only when crossing into or out of OFF. Moves between active states
            // leave them as they are.
            if ((old == LaunchState.OFF) != (s == LaunchState.OFF)) sensors(s != LaunchState.OFF)
        }
    private var epoch = 0
    private var start: GeoPoint? = null
    private var announced = false
    private val spoken = HashSet<Int>()

    private var lit = 0
    private var countStart = 0L
    private var goT = 0L
    private var doneT = 0L

    private var reaction: Double? = null
    private var reactionSent = false

    private var prevT = 0L
    private var prevLat = Double.NaN
    private var prevLon = Double.NaN
    private var hdg = Double.NaN   // rumo do carro, em graus
    private var stoppedSince = 0L
    private var guide: LaunchGuide? = null
    private var lastNearBeep = 0L
    private var lastFine = 0L

    private val ANNOUNCE_AT = listOf(200.0, 100.0, 50.0)
}
