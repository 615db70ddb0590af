package br.lorbevex.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Cabeçalho das telas (voltar, título, ações e configurações) e o formulário em duas colunas
 * nas telas largas.
 */
object Chrome {
    /** Marks the columns made by [twoColumns], the only ones [collapseEmptyColumns] touches. */
    private const val COLUMN = "chrome_column"

    /** Telas de fora da conta; [back] é false nas que abrem a tarefa (onboarding, verificação). */
    fun bindAuth(a: Activity, title: String, back: Boolean) = header(a, title, back)

    /** Telas internas; [tab] é a aba principal a que a tela pertence. */
    fun bindSub(a: Activity, title: String, tab: String) = header(a, title, true)

    fun setTitle(a: Activity, title: String) {
        a.findViewById<TextView>(R.id.chromeTitle).text = title
    }

    private fun header(a: Activity, title: String, back: Boolean) {
        setTitle(a, title)
        a.findViewById<View>(R.id.chromeBack).apply {
            visibility = if (back) View.VISIBLE else View.GONE
            // Goes through the back dispatcher, so screens with steps go back a step first.
            setOnClickListener { a.onBackPressed() }
        }
        // The only way into the settings; it needs no session.
        a.findViewById<View>(R.id.btnSettings).setOnClickListener {
            a.startActivity(Intent(a, SettingsActivity::class.java))
        }
    }

    /** Nas telas largas a fileira de ações sobe para o cabeçalho; nas estreitas fica onde está. */
    fun actionsRow(a: Activity, row: View) {
        if (!wide(a)) return
        (row.parent as? ViewGroup)?.removeView(row)
        a.findViewById<LinearLayout>(R.id.chromeActions).addView(row,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Nas telas largas, [from] e os irmãos depois dele passam para uma segunda coluna. */
    fun twoColumns(a: Activity, from: View?) {
        val form = from?.parent as? LinearLayout ?: return
        if (!wide(a)) return
        val views = (0 until form.childCount).map { form.getChildAt(it) }
        val at = views.indexOf(from)
        form.removeAllViews()
        form.orientation = LinearLayout.HORIZONTAL
        listOf(views.take(at), views.drop(at)).forEachIndexed { i, part ->
            form.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                tag = COLUMN
                if (i == 1) setPaddingRelative(a.resources.getDimensionPixelSize(R.dimen.space_4), 0, 0, 0)
                part.forEach { addView(it) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /** Esconde a coluna em que nenhuma das [views] ficou visível, para a outra ocupar a largura. */
    fun collapseEmptyColumns(views: List<View>) {
        views.mapNotNull { it.parent as? ViewGroup }.filter { it.tag == COLUMN }.distinct().forEach { col ->
            val shown = (0 until col.childCount).any { col.getChildAt(it).visibility == View.VISIBLE }
            col.visibility = if (shown) View.VISIBLE else View.GONE
        }
    }

    private fun wide(a: Activity) = a.resources.configuration.let {
        it.screenWidthDp >= 600 || it.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
}
