package br.lorbevex.app

// Amostra da sessão: instante, posição e velocidade (null quando ausentes) e valores dos PIDs.
class TripSample(val t: Long, val lat: Double?, val lon: Double?, val speed: Double?, val pids: Map<String, Double>)
