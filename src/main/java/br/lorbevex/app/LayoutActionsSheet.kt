/*
 * Builds a bottom drawer of actions for one saved layout in a given orientation. show fills the
 * header with the layout name, card count and orientation, then adds one row per action through
 * row. Each row closes the drawer before running its action. Run and edit open screens with the
 * layout id and orientation. Rename goes through LayoutNameSheet and saves to OverlayStore, while
 * delete first asks through ConfirmSheet. The changed callback runs only after a rename is saved
 * or a delete is confirmed.
 */
package br.lorbevex.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.color.MaterialColors

/**
 * Ações de um layout salvo (Executar / Editar / Renomear / Excluir) num drawer.
 */
object LayoutActionsSheet {

    /**
     * withRun decides whether the full-screen run row is added. changed lets the caller refresh
     * after the store has been modified.
     */
    fun show(
        context: Context,
        layout: OverlayLayout,
        portrait: Boolean,
        withRun: Boolean,
        changed: () -> Unit
    ) {
        val store = OverlayStore(context)
        val drawer = Drawer(context)
        val view = LayoutInflater.from(context).inflate(R.layout.sheet_dashboard, null)
        drawer.setContentView(view)
        drawer.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed, dragging the sheet down hides it instead of leaving it half open.
        drawer.behavior.skipCollapsed = true

        // Only the widgets of the chosen orientation are counted, so the same layout can show
        // different counts in portrait and landscape.
        val count = layout.view(portrait).widgets.size
        view.findViewById<TextView>(R.id.dsTitle).text = layout.name
        view.findViewById<TextView>(R.id.dsSub).text =
            "${Str.plural(R.plurals.count_cards, count, count)} · " +
                if (portrait) Str.of(R.string.common_retrato) else Str.of(R.string.common_paisagem)

        val list = view.findViewById<LinearLayout>(R.id.dsList)

        // o layout salvo abre em tela cheia
        if (withRun) row(context, list, drawer, R.drawable.ic_play, Str.of(R.string.layout_actions_executar_em_tela_cheia),
            Str.of(R.string.layout_actions_mostra_as_leituras_ao_vivo), false) {
            context.startActivity(
                Intent(context, DashboardRunActivity::class.java)
                    .putExtra("layout_id", layout.id)
                    .putExtra("layout_portrait", portrait)
            )
        }
        row(context, list, drawer, R.drawable.ic_edit, Str.of(R.string.common_editar),
            Str.of(R.string.layout_actions_muda_cartoes_tamanho_e_cores), false) {
            context.startActivity(
                Intent(context, OverlayEditorActivity::class.java)
                    .putExtra("layout_id", layout.id)
                    .putExtra("layout_portrait", portrait)
            )
        }
        row(context, list, drawer, R.drawable.ic_edit, Str.of(R.string.layout_actions_renomear),
            Str.of(R.string.layout_actions_troca_o_nome_do_layout), false) {
            LayoutNameSheet.show(
                context, Str.of(R.string.common_nome_do_layout), layout.name,
                Str.of(R.string.common_salvar_nome), ignoreId = layout.id
            ) { newName ->
                layout.name = newName
                // The layout object was renamed in memory on the line above, and put persists it.
                // LayoutNameSheet only hands over a trimmed name that is unique among other
                // layouts.
                store.put(layout)
                changed()
            }
        }
        row(context, list, drawer, R.drawable.ic_delete, Str.of(R.string.common_excluir),
            Str.of(R.string.layout_actions_apaga_o_layout_deste_aparelho), true) {
            confirmDelete(context, store, layout, changed)
        }

        view.findViewById<View>(R.id.dsCancel).setOnClickListener { drawer.dismiss() }
        drawer.show()
    }

    /**
     * Rows appear in the order they are added. danger tints the icon and title with the theme's
     * colorError, falling back to 0 if the attribute is missing.
     */
    private fun row(
        context: Context,
        list: LinearLayout,
        drawer: Drawer,
        icon: Int,
        title: String,
        sub: String,
        danger: Boolean,
        action: () -> Unit
    ) {
        // Passing list as parent with attachToRoot false gives the row the LinearLayout's layout
        // params. The row is attached later by addView.
        val row = LayoutInflater.from(context).inflate(R.layout.item_def_row, list, false)
        val iconView = row.findViewById<ImageView>(R.id.rowIcon)
        iconView.setImageResource(icon)
        row.findViewById<TextView>(R.id.rowTitle).text = title
        row.findViewById<TextView>(R.id.rowSub).text = sub
        if (danger) {
            val c = MaterialColors.getColor(context, androidx.appcompat.R.attr.colorError, 0)
            iconView.imageTintList = ColorStateList.valueOf(c)
            row.findViewById<TextView>(R.id.rowTitle).setTextColor(c)
        }
        row.setOnClickListener {
            // The drawer is closed before the action runs, so a follow-up sheet from rename or
            // delete opens on its own.
            drawer.dismiss()
            action()
        }
        list.addView(row)
    }

    private fun confirmDelete(
        context: Context,
        store: OverlayStore,
        layout: OverlayLayout,
        changed: () -> Unit
    ) {
        ConfirmSheet.show(
            context,
            Str.of(R.string.layout_actions_excluir_este_layout),
            Str.of(R.string.layout_actions_sera_apagado_deste_aparelho_nos, layout.name),
            Str.of(R.string.common_excluir), danger = true
        ) {
            store.delete(layout.id)
            // Keeps the store's selection from still pointing at the id that was just deleted.
            if (store.selectedId == layout.id) store.selectedId = ""
            changed()
        }
    }
}
