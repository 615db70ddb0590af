/*
 * Binds a gear form to a GearSpec. Picking a gear count in the dropdown rebuilds the ratio rows
 * through showGears, and ratioInputs keeps those rows in gear order. The switch and both
 * TireInputs call updateDelta to refresh the speed-difference text. fill pushes a spec into the
 * views, or clears them. read validates in this order: ratios, final drive, original tire, current
 * tire. It stops at the first failure and returns its message.
 */
package br.lorbevex.app

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import kotlin.math.abs

/**
 * Preenche os campos de marcha (item_gear_ratio) e lê de volta o GearSpec.
 *
 * O número de marchas é escolhido num dropdown (3–20) e só então aparecem os campos
 * de relação.
 */
internal class GearFields(private val root: View) {

    private val ctx = root.context

    private val count = root.findViewById<MaterialAutoCompleteTextView>(R.id.gearCount)
    private val ratiosBox = root.findViewById<LinearLayout>(R.id.gearRatios)
    private val finalDrive = root.findViewById<EditText>(R.id.finalDrive)
    private val same = root.findViewById<MaterialSwitch>(R.id.sameTire)
    private val currentBox = root.findViewById<View>(R.id.currentBox)
    private val delta = root.findViewById<TextView>(R.id.tireDelta)

    private val original =
        TireInputs(root.findViewById(R.id.tireOriginal)) { updateDelta() }
    private val current =
        TireInputs(root.findViewById(R.id.tireCurrent)) { updateDelta() }

    /** Campos de relação atualmente desenhados. Preenchê-los é por índice, e lê-los
     *  na ORDEM, que é a ordem das marchas. */
    private val ratioInputs = mutableListOf<EditText>()

    init {
        // The dropdown offers the strings "3" through "20", taken from the companion bounds.
        count.setAdapter(AllItems(ctx, (MIN_GEARS..MAX_GEARS).map { it.toString() }))
        count.setOnItemClickListener { _, _, _, _ ->
            // O dropdown só entrega texto; o número sai dele.
            val n = count.text.toString().toIntOrNull() ?: 0
            showGears(n)
        }
        same.setOnCheckedChangeListener { _, keep ->
            currentBox.visibility = if (keep) View.GONE else View.VISIBLE
            updateDelta()
        }
    }

    /** Desenha [n] linhas de relação, preservando o que já foi digitado nas que existiam. */
    private fun showGears(n: Int) {
        // Texts are captured before the rows are destroyed and restored by index. Going from 5 to
        // 4 gears keeps the first four values. Going from 4 to 6 leaves rows 5 and 6 empty.
        val kept = ratioInputs.map { it.text.toString() }
        ratiosBox.removeAllViews()
        ratioInputs.clear()
        repeat(n) { i ->
            val row = LayoutInflater.from(ctx).inflate(R.layout.item_gear_ratio, ratiosBox, false)
                as TextInputLayout
            row.hint = Str.of(R.string.gear_fields_relacao_da_a_marcha, i + 1)
            val edit = row.findViewById<EditText>(R.id.ratioInput)
            edit.setText(kept.getOrNull(i) ?: "")
            ratiosBox.addView(row)
            ratioInputs.add(edit)
        }
    }

    /** Diferença real de velocidade causada pela troca, em % sobre o painel. */
    private fun updateDelta() {
        val ratio = if (same.isChecked) null else {
            val o = original.read(Str.of(R.string.gear_fields_original)).first
            val c = current.read(Str.of(R.string.gear_fields_atual)).first
            // Example: a current circumference of 1.94 m over an original of 1.90 m gives a ratio
            // of about 1.021, which is passed to the format as about 2.1.
            if (o == null || c == null) null else c.circumferenceM / o.circumferenceM
        }
        delta.text = when {
            ratio == null -> Str.of(R.string.gear_fields_informe_os_dois_pneus_para)
            // Ratios within 0.05% of 1 count as identical tires.
            abs(ratio - 1.0) < 0.0005 -> Str.of(R.string.gear_fields_os_dois_pneus_tem_a)
            else -> String.format(Str.locale, Str.of(R.string.gear_fields_a_velocidade_real_e_cerca), (ratio - 1.0) * 100)
        }
    }

    fun fill(spec: GearSpec?) {
        if (spec == null || spec.isEmpty) {
            count.setText("", false)
            showGears(0)
            finalDrive.setText("")
            original.fill(null)
            current.fill(null)
            same.isChecked = true
            updateDelta()
            return
        }
        // The false argument sets the text without filtering the suggestion list.
        count.setText(if (spec.ratios.isNotEmpty()) spec.ratios.size.toString() else "", false)
        showGears(spec.ratios.size)
        // This relies on showGears having just created exactly spec.ratios.size inputs.
        spec.ratios.forEachIndexed { i, r -> ratioInputs[i].setText(GearSpec.trim(r)) }
        finalDrive.setText(spec.finalDrive?.let { GearSpec.trim(it) } ?: "")
        original.fill(spec.original)
        current.fill(spec.current)
        // The switch is on only when the spec has no current tire. Its listener hides or shows the
        // box only if the value actually changes.
        same.isChecked = spec.current == null
        updateDelta()
    }

    /** Devolve o spec ou a mensagem do primeiro erro. */
    fun read(): Pair<GearSpec?, String?> {
        val list = ratioInputs.map { it.text.toString().trim() }
        // All blank means no ratios at all. Some blank with others filled is an error.
        val ratios: List<Double> = if (list.all { it.isEmpty() }) {
            emptyList()
        } else {
            if (list.any { it.isEmpty() }) {
                return null to Str.of(R.string.gear_fields_preencha_a_relacao_de_todas)
            }
            val out = list.mapIndexed { i, s ->
                GearSpec.parseRatio(s) ?: return null to Str.of(R.string.gear_fields_relacao_da_a_marcha_invalida, i + 1)
            }
            GearSpec.ratiosError(out)?.let { return null to it }
            out
        }
        val fdText = finalDrive.text.toString().trim()
        // The elvis applies only to the non-empty branch, so a blank final drive becomes null and
        // is not an error.
        val fd = if (fdText.isEmpty()) null else GearSpec.parseFinal(fdText)
            ?: return null to Str.of(R.string.gear_fields_relacao_final_diferencial_invalida_use)

        val (orig, oErr) = original.read(Str.of(R.string.gear_fields_original))
        if (oErr != null) return null to oErr
        // With the same-tire switch on, the current tire fields are neither validated nor stored.
        val cur = if (same.isChecked) null else {
            val (c, cErr) = current.read(Str.of(R.string.gear_fields_atual))
            if (cErr != null) return null to cErr
            c
        }
        return GearSpec(ratios, fd, orig, cur) to null
    }

    companion object {
        const val MIN_GEARS = 3
        const val MAX_GEARS = 20
    }
}
