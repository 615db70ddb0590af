package br.lorbevex.app

/**
 * Um membro da equipe; [you] marca o próprio usuário.
 */
data class Member(val userId: String, val name: String, val role: String, val you: Boolean)
