package br.lorbevex.app

/** Falha de resposta da API, com código e corpo opcional. */
class ApiException(val code: Int, message: String, val body: String? = null) : Exception(message)
