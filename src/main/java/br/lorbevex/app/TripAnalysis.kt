package br.lorbevex.app

// Veredito, duração (s) e achados de uma gravação.
data class TripAnalysis(val verdict: String, val durationS: Long, val findings: List<Pair<String, String>>)
