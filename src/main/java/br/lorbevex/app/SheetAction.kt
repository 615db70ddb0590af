package br.lorbevex.app

/** Uma ação de um sheet de ações. */
class SheetAction(
    val label: String,
    val icon: Int = R.drawable.ic_chevron_right,
    val run: () -> Unit,
)
