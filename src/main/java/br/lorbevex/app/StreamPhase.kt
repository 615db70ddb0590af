package br.lorbevex.app

/** Where the live stream is in its lifecycle. */
enum class StreamPhase { CONNECTING, COLLECTING, NO_FRAMES, RETRYING }
