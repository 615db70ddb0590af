package br.lorbevex.app

/** Formato de e-mail (algo@dominio.tld, sem espaços); se o endereço existe, quem diz é o servidor. */
val EMAIL_RE = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
