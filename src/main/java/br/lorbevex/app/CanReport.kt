package br.lorbevex.app

/** O resultado do diagnostico da escuta na CAN. */
class CanReport(
    val version: String,   // Quem respondeu ao ATZ, ou por que nao houve
    val voltage: String,                    // Bruto, como veio do ATRV.
    val refused: List<String>,   // Comandos que o adaptador recusou.
    val lines: Int,
    val frames: Int,
    val ids: Int,
    val seconds: Int,
    val lastOdd: String,
    val problem: String?,   // null quando nao houve problema.
) {
    /**
     * A run with no problem but no frames is not ok.
     */
    val ok: Boolean get() = problem == null && frames > 0

    fun text(): String = buildString {
        append(
            Str.of(R.string.can_monitor_adaptador_tensao_comandos_recusados,
                version, voltage, refused.ifEmpty { listOf(Str.of(R.string.can_monitor_nenhum)) }.joinToString()))
        append("\n\n")
        // A problem hides the counts. Without one, frames outrank non-frame lines, and an empty
        // run reports only the seconds.
        when {
            problem != null -> append(Str.of(R.string.can_monitor_resultado, problem))
            frames > 0 -> append(Str.of(R.string.can_monitor_resultado_o_adaptador_le_a, frames, seconds, ids))
            lines > 0 -> append(Str.of(R.string.can_monitor_resultado_o_adaptador_aceita_o, lastOdd))
            else -> append(Str.of(R.string.can_monitor_resultado_o_adaptador_aceita_o_2, seconds))
        }
    }
}
