/*
 * One queued sample: its samples-table id and JSON text.
 */
package br.lorbevex.app

class QueueRow(val id: Long, val json: String)
