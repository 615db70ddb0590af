package br.lorbevex.app

import android.content.Context

/**
 * Um cartão do menu: ícone, título, descrição, texto do botão e ação. A ação
 * recebe o Context de quem a disparou.
 */
class MenuCard(
    val icon: Int,
    val title: String,
    val text: String,
    val button: String,
    val open: (Context) -> Unit,
)
