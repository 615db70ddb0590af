package br.lorbevex.app

// Diagnóstico da grade salva: null = grade íntegra; senão, a mensagem do problema
// (setores faltando ou riscos sem rumo).
fun RaceTrack.problem(): String? {
    // Non-circuit layouts are never flagged.
    if (!circuit) return null
    // A circuit of N sectors needs exactly N-1 sector points; for example, 3 sectors need 2.
    if (sectors < 2 || sectorPts.size != sectors - 1) return Str.of(R.string.race_o_circuito_precisa_de_ao)
    if (start.bearing == null || sectorPts.any { it.bearing == null }) return Str.of(R.string.race_redesenhe_os_riscos_do_circuito)
    return null
}
