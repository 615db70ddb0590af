package br.lorbevex.app

import java.io.IOException

/** A escuta da CAN nao e possivel com este adaptador ou nesta taxa. */
class CanMonitorUnsupported(message: String) : IOException(message)
