package br.lorbevex.app

/** An ongoing trip from the live feed. */
data class LiveTrip(val tripId: String, val status: String, val ageS: Double)
