package br.lorbevex.app

/** Resultado de uma publicação: revisão e código de convite, se houver. */
class Published(val rev: Int, val inviteCode: String?)
