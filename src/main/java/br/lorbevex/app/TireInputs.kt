package br.lorbevex.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.MaterialAutoCompleteTextView

/**
 * Campos de um pneu (largura, altura, aro) com a lista de medidas comuns que os preenche.
 * [onChange] roda a cada edição, nunca durante a construção.
 */
internal class TireInputs(root: View, private val onChange: () -> Unit) {

    private val width = root.findViewById<EditText>(R.id.tireWidth)
    private val aspect = root.findViewById<EditText>(R.id.tireAspect)
    private val rim = root.findViewById<EditText>(R.id.tireRim)
    private val common = root.findViewById<MaterialAutoCompleteTextView>(R.id.tireCommon)

    init {
        common.setAdapter(AllItems(root.context, COMMON))
        common.setOnItemClickListener { _, _, pos, _ ->
            SIZE.find(COMMON[pos])?.groupValues?.let { g -> fill(Tire(g[1].toInt(), g[2].toInt(), g[3].toInt())) }
            // The list only fills the fields; its own text goes back to the hint.
            common.setText("", false)
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onChange()
        }
        listOf(width, aspect, rim).forEach { it.addTextChangedListener(watcher) }
    }

    fun fill(t: Tire?) {
        width.setText(t?.widthMm?.toString() ?: "")
        aspect.setText(t?.aspect?.toString() ?: "")
        rim.setText(t?.rimIn?.toString() ?: "")
    }

    /** Tudo em branco = sem pneu; incompleto ou fora das medidas dá a mensagem com o [label]. */
    fun read(label: String): Pair<Tire?, String?> {
        val texts = listOf(width, aspect, rim).map { it.text.toString().trim() }
        if (texts.all { it.isEmpty() }) return null to null
        val (w, a, r) = texts.map { it.toIntOrNull() }
        if (w == null || a == null || r == null) return null to Str.of(R.string.tire_inputs_incompleto, label)
        if (w !in 105..355 || a !in 20..90 || r !in 10..24) return null to Str.of(R.string.tire_inputs_fora, label)
        return Tire(w, a, r) to null
    }

    private companion object {
        val SIZE = Regex("""(\d+)/(\d+) R(\d+)""")
        val COMMON = listOf(
            "165/70 R13", "175/65 R14", "175/70 R14", "185/60 R15", "185/65 R15", "195/55 R15",
            "195/60 R15", "205/55 R16", "205/60 R16", "215/55 R17", "225/45 R17", "225/65 R17",
        )
    }
}
