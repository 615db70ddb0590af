package br.lorbevex.app

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Pede o nome de um layout. Rejeita nome vazio e nome já existente (sem diferenciar maiúsculas).
 */
object LayoutNameSheet {

    /**
     * Mostra o campo de nome. [ignoreId] deixa repetir o PRÓPRIO nome (renomear um layout pra ele
     * mesmo não é erro). [done] recebe o nome JÁ aparado, só é chamado com nome válido, único, e o
     * sheet já fechou: quem recebe não precisa validar nada.
     */
    fun show(
        context: Context,
        title: String,
        initial: String,
        confirm: String,
        ignoreId: String? = null,
        done: (name: String) -> Unit
    ) {
        val store = OverlayStore(context)
        val drawer = Drawer(context)
        val view = LayoutInflater.from(context).inflate(R.layout.sheet_name, null)
        drawer.setContentView(view)

        view.findViewById<TextView>(R.id.nmTitle).text = title

        val box = view.findViewById<TextInputEditText>(R.id.nmField)
        val boxLayout = view.findViewById<TextInputLayout>(R.id.nmBox)
        val save = view.findViewById<MaterialButton>(R.id.nmSave)
        save.text = confirm
        box.setText(initial)
        // Puts the cursor after the prefilled name.
        box.setSelection(box.text?.length ?: 0)

        fun submit() {
            val name = box.text.toString().trim()
            when {
                name.isEmpty() -> boxLayout.error = Str.of(R.string.common_de_um_nome_ao_layout)
                // The trimmed name is checked against every stored layout, ignoring case. Only the
                // layout whose id equals ignoreId is skipped; when ignoreId is null, every layout
                // counts.
                store.all().any { it.id != ignoreId && it.name.equals(name, ignoreCase = true) } ->
                    boxLayout.error = Str.of(R.string.common_ja_existe_um_layout_com)
                else -> {
                    // The sheet closes before done runs, so done can start another activity or
                    // sheet.
                    drawer.dismiss()
                    done(name)
                }
            }
        }
        save.setOnClickListener { submit() }
        view.findViewById<View>(R.id.nmCancel).setOnClickListener { drawer.dismiss() }
        // The keyboard action also submits. It always returns true, so the event is consumed even
        // when validation fails and the sheet stays open.
        box.setOnEditorActionListener { _, _, _ -> submit(); true }

        drawer.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        drawer.show()
        // Foca o campo.
        box.requestFocus()
    }

    /** Pede o nome de um layout novo e abre o editor já nomeado. */
    fun create(context: Context, portrait: Boolean) {
        // No ignoreId here, so any existing name is rejected. The editor receives only the name
        // and the orientation, with no layout id.
        show(context, Str.of(R.string.layout_name_nome_do_novo_layout), "", Str.of(R.string.common_continuar)) { name ->
            context.startActivity(
                Intent(context, OverlayEditorActivity::class.java)
                    .putExtra("layout_portrait", portrait)
                    .putExtra("layout_name", name)
            )
        }
    }
}
