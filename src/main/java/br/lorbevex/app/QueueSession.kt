/*
 * One sessions row as nextWork returns it; ended is true when the column is 1.
 */
package br.lorbevex.app

class QueueSession(
    val id: Long,
    val vehicleId: String,
    val device: String,
    var tripId: String,
    val ended: Boolean,
)
