/*
 * Lists the saved dashboard cards as rows, where a tap toggles whether a card is shown and a long
 * press opens a menu to edit, move or delete it. The screen works on a mutable copy of
 * prefs.dashCards. Every change to that copy (toggle, reset, delete, move) writes the whole list
 * back with save() and then rebuilds all rows with render(). onResume reloads the list from prefs,
 * so edits made in DashCardActivity appear when the user returns.
 */
package br.lorbevex.app

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch

/** Editor da grade: cada card pode ser mostrado ou oculto no início; editar, mover e
 *  apagar saem do menu do card (toque longo). Os totais fixos não se apagam. */
class DashboardEditorActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    /**
     * Working copy whose order is the row order; row positions in render and indices in actions
     * refer to this list.
     */
    private lateinit var cards: MutableList<DashCard>
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_dashboard_editor)
        list = findViewById(R.id.dashList)
        cards = prefs.dashCards.toMutableList()
        Chrome.bindSub(this, Str.of(R.string.common_personalizar_inicio),"dash")
        findViewById<View>(R.id.dashAdd).setOnClickListener {
            // The check uses the in-memory size: with MAX_CARDS at 30, a list of 30 cards shows
            // the toast instead of opening the card screen.
            if (cards.size >= DashCards.MAX_CARDS) Ui.toast(this,
                Str.of(R.string.dashboard_editor_o_limite_e_de_cards, DashCards.MAX_CARDS))
            else startActivity(DashCardActivity.intent(this, null))
        }
        findViewById<View>(R.id.dashReset).setOnClickListener {
            ConfirmSheet.show(this, Str.of(R.string.dashboard_editor_voltar_ao_padrao_2),
                Str.of(R.string.dashboard_editor_os_cards_que_voce_criou),
                Str.of(R.string.dashboard_editor_voltar_ao_padrao)) {
                // Replaces the whole list with the defaults, so every card the user created is
                // dropped.
                cards = DashCards.defaults().toMutableList(); save(); render()
            }
        }
    }

    /**
     * Reloading on every resume replaces any in-memory state with what is stored, including cards
     * added or edited on the card screen.
     */
    override fun onResume() { super.onResume(); cards = prefs.dashCards.toMutableList(); render() }

    private fun save() { prefs.dashCards = cards }

    /**
     * Rebuilds every row from scratch, because each listener captures its index and card at build
     * time and would be stale after any change.
     */
    private fun render() {
        list.removeAllViews()
        cards.forEachIndexed { i, card ->
            val row = layoutInflater.inflate(R.layout.item_dash_card, list, false)
            val icon = row.findViewById<ImageView>(R.id.cardIcon)
            icon.setImageResource(DashCards.iconOf(card))
            // Usa a cor de conteúdo sobre o container primário.
            icon.imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnPrimaryContainer, 0))
            row.findViewById<TextView>(R.id.cardName).text = card.title
            row.findViewById<TextView>(R.id.cardSub).text =
                if (card.shown) Str.of(R.string.dashboard_editor_visivel_no_inicio) else Str.of(R.string.dashboard_editor_oculto)
            row.findViewById<MaterialSwitch>(R.id.cardShown).isChecked = card.shown

            row.setOnClickListener {
                // Replaces the card at its index with a copy whose shown flag is flipped, then
                // persists and redraws.
                cards[i] = card.copy(shown = !card.shown); save(); render()
            }
            row.setOnLongClickListener { actions(i); true }

            // A 1-pixel divider goes before every row except the first, so dividers only separate
            // rows.
            if (i > 0) list.addView(View(this).apply {
                setBackgroundColor(MaterialColors.getColor(this@DashboardEditorActivity,
                    com.google.android.material.R.attr.colorOutlineVariant, 0))
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
            })
            list.addView(row)
        }
    }

    /** Menu do card: editar, mover e, se não for um total fixo, apagar. */
    private fun actions(i: Int) {
        val card = cards[i]
        val acts = mutableListOf(SheetAction(Str.of(R.string.common_editar), R.drawable.ic_edit) {
            startActivity(DashCardActivity.intent(this, card.id)) })
        // Up and down are offered only when the target index exists; the first row has no up
        // action and the last has no down action.
        if (i > 0) acts += SheetAction(Str.of(R.string.dashboard_editor_subir)) { move(i, i - 1) }
        if (i < cards.lastIndex) acts += SheetAction(Str.of(R.string.dashboard_editor_descer)) { move(i, i + 1) }
        // BUILTIN cards get no delete action, so the fixed totals can only be hidden.
        if (card.kind != CardKind.BUILTIN) acts += SheetAction(Str.of(R.string.common_apagar), R.drawable.ic_delete) {
            ConfirmSheet.show(this, Str.of(R.string.dashboard_editor_apagar, card.title), null,
                Str.of(R.string.common_apagar), danger = true) {
                // Removes by the index captured when the menu was opened.
                cards.removeAt(i); save(); render()
            }
        }
        ActionSheet.show(this, card.title, acts)
    }

    private fun move(from: Int, to: Int) {
        // Removes first and then inserts at the target index; for adjacent moves such as from 2 to
        // 1, this swaps the two cards.
        cards.add(to, cards.removeAt(from)); save(); render()
    }
}
