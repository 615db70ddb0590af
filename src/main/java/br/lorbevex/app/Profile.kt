package br.lorbevex.app

/** Conta logada. */
data class Profile(val email: String, val name: String?, val hasPhoto: Boolean,
                   val termsAccepted: Boolean = true, val needsEmailCode: Boolean = false,
                   val id: String = "")
