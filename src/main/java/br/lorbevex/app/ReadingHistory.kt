package br.lorbevex.app

/** Histórico global, por canal, das leituras recebidas. */
object ReadingHistory {
    /** Uma amostra gravada: instante [t] em milissegundos e valor [v]. */
    class Sample(val t: Long, val v: Double)

    private val data = HashMap<String, ArrayDeque<Sample>>()
    // 1 amostra por segundo permite mostrar pelo menos 1 hora de histórico.
    private const val MAX = 3_600
    private const val STEP_MS = 1_000L

    /** Registra a leitura de cada canal passado, no máximo uma a cada [STEP_MS]
     *  por canal; o buffer guarda as [MAX] mais recentes. */
    @Synchronized
    fun add(values: Map<String, Double>, now: Long = System.currentTimeMillis()) {
        for ((spec, v) in values) {
            val q = data.getOrPut(spec) { ArrayDeque() }
            // Per-channel throttle: a reading less than STEP_MS after the last kept one is
            // dropped, so readings at 0, 400 and 1000 ms keep only 0 and 1000.
            if (q.isNotEmpty() && now - q.last().t < STEP_MS) continue
            q.addLast(Sample(now, v))
            // Oldest samples go first, so at most MAX stay per channel.
            while (q.size > MAX) q.removeFirst()
        }
    }

    /** Amostras gravadas nos últimos [windowMs] milissegundos. Passe 0 para
     *  receber todo o buffer disponível. */
    @Synchronized
    fun get(key: String, windowMs: Long, now: Long = System.currentTimeMillis()): List<Sample> {
        val q = data[key] ?: return emptyList()
        val out = ArrayList<Sample>()
        for (s in q) {
            // windowMs 0 turns the age filter off, and a sample exactly windowMs old is kept.
            if (windowMs != 0L && now - s.t > windowMs) continue
            out.add(s)
        }
        return out
    }

    /** Esvazia tudo. */
    @Synchronized
    fun clear() { data.clear() }
}
