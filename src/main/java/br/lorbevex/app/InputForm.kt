/*
 * Connects the input screen's views to an InputSpec, which supplies the texts, input type,
 * filters, validation and the work to run. submit() trims both fields, shows the message from
 * spec.check() when one is returned, and otherwise runs spec.work() through async(). On success
 * onDone and then spec.done run; on failure the OK button is re-enabled and an error is shown.
 * OK's enabled state is the only guard against submitting twice while work is running.
 */
package br.lorbevex.app

import android.app.Activity
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Campo, validação e envio da tela de entrada.
 */
class InputForm(
    private val activity: Activity,
    root: View,
    private val spec: InputSpec,
    prefill: String?,
    private val onDone: (String, String) -> Unit,
    onCancel: () -> Unit,
) {
    private val field: TextInputEditText = root.findViewById(R.id.inputField)
    private val field2: TextInputEditText = root.findViewById(R.id.inputField2)
    private val error: TextView = root.findViewById(R.id.inputError)
    private val ok: MaterialButton = root.findViewById(R.id.inputOk)

    init {
        root.findViewById<TextView>(R.id.inputMessage).setText(spec.message)
        val box = root.findViewById<TextInputLayout>(R.id.inputBox).apply { hint = spec.hint }
        // Tests only the password variation bit, so any input type that contains that bit gets the
        // show/hide toggle.
        if (spec.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0)
            box.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE

        field.inputType = spec.inputType
        // A maxLength of 0 or less adds no length limit; see filters().
        field.filters = filters(spec.maxLength)
        if (prefill != null) {
            // Places the cursor after the prefilled text, so typing continues at the end.
            field.setText(prefill); field.setSelection(field.text?.length ?: 0)
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only edits to the first field hide the error; the second field has no watcher.
            override fun afterTextChanged(s: Editable?) { error.visibility = View.GONE }
        })
        // Segundo campo só quando a spec pede; o teclado do primeiro passa a "Avançar".
        spec.hint2?.let { hint2 ->
            root.findViewById<TextInputLayout>(R.id.inputBox2).apply {
                hint = hint2; visibility = View.VISIBLE
            }
            // NEXT moves focus to the second field, which then submits on DONE.
            field.imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            field2.inputType = spec.inputType
            field2.filters = filters(spec.maxLength2)
            field2.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
            }
        }
        // When the second field is shown, this field's action is NEXT rather than DONE, so this
        // listener only submits in the single-field layout.
        field.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
        }

        ok.text = spec.ok
        if (spec.destructive) {
            ok.backgroundTintList = ColorStateList.valueOf(
                MaterialColors.getColor(activity, com.google.android.material.R.attr.colorError, 0))
            ok.setTextColor(MaterialColors.getColor(activity, com.google.android.material.R.attr.colorOnError, 0))
        }
        ok.setOnClickListener { submit() }
        root.findViewById<View>(R.id.inputCancel).setOnClickListener { onCancel() }
    }

    /**
     * Returns an empty array when neither caps nor a positive limit applies, which removes any
     * filters.
     */
    private fun filters(max: Int): Array<InputFilter> {
        val list = buildList {
            if (spec.allCaps) add(InputFilter.AllCaps())
            if (max > 0) add(InputFilter.LengthFilter(max))
        }
        return list.toTypedArray()
    }

    private fun fail(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
    }

    /**
     * Valida, trava o OK enquanto o envio corre e o libera de novo se der erro.
     */
    private fun submit() {
        // OK is disabled at 275 while work runs, so extra DONE presses or clicks are ignored.
        if (!ok.isEnabled) return
        val text = field.text.toString().trim()
        val text2 = field2.text.toString().trim()
        // check() returns null when the input is valid; otherwise its message is shown and submit
        // stops.
        spec.check(text, text2)?.let { return fail(it) }

        ok.isEnabled = false
        async(activity,
            { spec.work(text) },
            { e ->
                ok.isEnabled = true
                // A 404 is replaced by the spec's own notFound message only if the spec defines
                // one; all other errors go through Ui.friendly.
                fail(if (e is ApiException && e.code == 404 && spec.notFound != null)
                    spec.notFound else Ui.friendly(e))
            },
            { onDone(text, text2); spec.done(text) },
        )
    }
}
