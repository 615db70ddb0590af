package br.lorbevex.app

/** One queued CAN batch: id, start time and base64-encoded body. */
class CanBatch(val id: Long, val t0: Long, val b64: String)
