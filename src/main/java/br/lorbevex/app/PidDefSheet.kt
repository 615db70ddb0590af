/*
 * Bottom sheet that edits the decoding rules for one raw PID and saves or deletes them through the
 * API. fill loads a definition (or defaults) into the fields, read turns the fields into a PidDef
 * or an error message, and render decodes the live raw response with that PidDef to preview the
 * value. Every watched field, both switches and a one-second tick while the sheet shows call
 * render. Save and delete share finish, which disables both buttons, runs the request and a
 * PidDefs refresh off the main thread, and closes the sheet and calls onChanged only if both
 * succeed.
 */
package br.lorbevex.app

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.materialswitch.MaterialSwitch
import java.text.Normalizer

/**
 * Define como um PID cru vira um dado (bytes × fator + offset), por veículo, no servidor. Mostra a
 * resposta atual do PID e o valor que a definição daria.
 */
object PidDefSheet {

    /** Só o dono do veículo define; os PIDs "suportados" são máscaras de bits, sem valor. */
    fun editable(pid: Int): Boolean = PidDefs.owner && !RawPid.isSupportMask(pid)

    /** [values] dá as leituras de agora (chaves cruas r<pid>_…); [onChanged] roda após salvar ou apagar. */
    fun show(a: Activity, api: Api, vehicleId: String, pid: Int, values: () -> Map<String, Double>, onChanged: () -> Unit) {
        val drawer = Drawer(a)
        val root = a.layoutInflater.inflate(R.layout.sheet_pid_def, null)
        drawer.setContentView(root)
        // The PID shows as two upper-case hex digits, so 12 gives 0C.
        root.findViewById<TextView>(R.id.pdTitle).text = Str.of(R.string.pid_def_sheet_definir_pid, "%02X".format(pid))
        val raw = root.findViewById<TextView>(R.id.pdRaw)
        val preview = root.findViewById<TextView>(R.id.pdPreview)
        val message = root.findViewById<TextView>(R.id.pdMessage)
        val label = root.findViewById<EditText>(R.id.pdLabel)
        val start = root.findViewById<EditText>(R.id.pdStart)
        val bytes = root.findViewById<EditText>(R.id.pdBytes)
        val factor = root.findViewById<EditText>(R.id.pdFactor)
        val offset = root.findViewById<EditText>(R.id.pdOffset)
        val unit = root.findViewById<EditText>(R.id.pdUnit)
        val note = root.findViewById<EditText>(R.id.pdNote)
        val signed = root.findViewById<MaterialSwitch>(R.id.pdSigned)
        val bigEndian = root.findViewById<MaterialSwitch>(R.id.pdBigEndian)
        val save = root.findViewById<View>(R.id.pdSave)
        val delete = root.findViewById<View>(R.id.pdDelete)
        val newDef = root.findViewById<View>(R.id.pdNew)
        // The definition being edited; null while writing a new one.
        var editing: PidDef? = null

        // Checks run in field order and the first failure wins: name, a single letter for the
        // start byte, length 1–4, then factor and offset. The letter becomes a byte index, so C
        // gives 2.
        fun read(): Pair<PidDef?, String?> {
            val name = label.text.toString().trim()
            if (name.isEmpty()) return null to Str.of(R.string.pid_def_sheet_de_um_nome)
            val s = start.text.toString().trim().uppercase()
            if (s.length != 1 || s[0] !in 'A'..'Z') return null to Str.of(R.string.pid_def_sheet_byte_invalido)
            // A length that is not a number, or is outside 1..4, counts as invalid.
            val n = bytes.text.toString().trim().toIntOrNull()?.takeIf { it in 1..4 }
                ?: return null to Str.of(R.string.pid_def_sheet_bytes_invalido)
            val f = num(factor, 1.0) ?: return null to Str.of(R.string.pid_def_sheet_numero_invalido)
            val o = num(offset, 0.0) ?: return null to Str.of(R.string.pid_def_sheet_numero_invalido)
            // An edited definition keeps its key, so renaming it replaces it instead of adding one.
            return PidDef(editing?.key ?: keyOf(pid, name), pid, s[0] - 'A', n, signed.isChecked,
                bigEndian.isChecked, f, o, name, unit.text.toString().trim().ifEmpty { null },
                note.text.toString().trim().ifEmpty { null }) to null
        }

        fun render() {
            // Raw hex response for this PID rebuilt from the live readings; null while there is no
            // reading.
            val hex = RawPid.assemble(values())[pid]
            // Bytes are labelled A, B, C… to match the start-byte field, and bytes past the 26th
            // (Z) show unlabelled; hex 1A2B shows as A:1A  B:2B.
            raw.text = if (hex == null) Str.of(R.string.pid_def_sheet_sem_leitura) else Str.of(R.string.pid_def_sheet_resposta,
                hex.chunked(2).mapIndexed { i, b -> if (i < 26) "${'A' + i}:$b" else b }.joinToString("  "))
            // The preview takes whatever read returns, so an invalid form just leaves the value
            // empty without showing an error.
            val d = read().first
            val v = if (hex == null || d == null) null else d.decode(hex)
            preview.text = v?.let { Str.of(R.string.pid_def_sheet_valor, OverlaySources.format(it, 2) + (d?.unit?.let { u -> " $u" } ?: "")) } ?: ""
        }

        // Defaults for a new definition: start A, 1 byte, factor 1, offset 0, unsigned,
        // big-endian. Delete and new show only while an existing definition is being edited, and
        // render runs last so the preview matches at once.
        fun fill(d: PidDef?) {
            editing = d
            label.setText(d?.label ?: ""); unit.setText(d?.unit ?: ""); note.setText(d?.note ?: "")
            // Once the watchers are attached, each setText here also runs render, before the last
            // render call below.
            start.setText(('A' + (d?.startByte ?: 0)).toString()); bytes.setText((d?.nbytes ?: 1).toString())
            factor.setText(plain(d?.factor ?: 1.0)); offset.setText(plain(d?.offset ?: 0.0))
            signed.isChecked = d?.signed ?: false; bigEndian.isChecked = d?.bigEndian ?: true
            delete.visibility = if (d == null) View.GONE else View.VISIBLE
            newDef.visibility = if (d == null) View.GONE else View.VISIBLE
            message.text = ""
            render()
        }

        // Definitions already made from this PID; a tap edits one.
        val list = root.findViewById<LinearLayout>(R.id.pdDefs)
        val defs = PidDefs.defsOf(pid)
        for (d in defs) {
            val row = a.layoutInflater.inflate(R.layout.item_def_row, list, false)
            row.findViewById<ImageView>(R.id.rowIcon).setImageResource(R.drawable.ic_edit)
            row.findViewById<TextView>(R.id.rowTitle).text = d.label
            row.findViewById<TextView>(R.id.rowSub).text = d.outKey
            row.setOnClickListener { fill(d) }
            list.addView(row)
        }
        newDef.setOnClickListener { fill(null) }
        // Opens on the first existing definition, or on a blank form when there is none.
        fill(defs.firstOrNull())

        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = render()
        }
        // The note is not watched because it does not change the preview.
        listOf(label, start, bytes, factor, offset, unit).forEach { it.addTextChangedListener(watcher) }
        signed.setOnCheckedChangeListener { _, _ -> render() }
        bigEndian.setOnCheckedChangeListener { _, _ -> render() }
        // Live readings change while the sheet is open: the response and the value follow them.
        val tick = object : Runnable {
            // Reschedules itself only while the drawer is showing, so the loop ends once the sheet
            // closes.
            override fun run() { if (drawer.isShowing) { render(); root.postDelayed(this, 1000) } }
        }

        fun finish(work: () -> Unit) {
            // Both buttons stay disabled during the request so a second tap cannot send it again;
            // the failure path re-enables them and shows the message.
            save.isEnabled = false; delete.isEnabled = false
            message.text = Str.of(R.string.common_aguarde)
            // The cache is refreshed before closing, so the new decoding applies at once.
            a.async({ work(); PidDefs.refresh(api, vehicleId) }, { e ->
                save.isEnabled = true; delete.isEnabled = true
                message.text = Ui.friendly(e)
            }) { drawer.dismiss(); onChanged() }
        }
        save.setOnClickListener {
            val (d, err) = read()
            // An invalid form shows read's message and sends nothing.
            if (d == null) { message.text = err; return@setOnClickListener }
            finish { api.savePidDef(vehicleId, d) }
        }
        delete.setOnClickListener {
            // Delete needs an existing definition; on a new one the tap does nothing.
            val d = editing ?: return@setOnClickListener
            ConfirmSheet.show(a, Str.of(R.string.pid_def_sheet_apagar_definicao),
                Str.of(R.string.pid_def_sheet_deixa_de_ser_calculado, d.label), Str.of(R.string.common_apagar),
                danger = true) { finish { api.deletePidDef(vehicleId, d.key) } }
        }
        root.findViewById<View>(R.id.pdCancel).setOnClickListener { drawer.dismiss() }

        // Resize mode keeps the fields above the keyboard; the sheet opens fully expanded and
        // skips the collapsed state when dragged down.
        drawer.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        drawer.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        drawer.behavior.skipCollapsed = true
        drawer.show()
        // The first tick comes one second after showing.
        root.postDelayed(tick, 1000)
    }

    /** Número ou conta simples ("0,25", "100/255", "-40"); em branco vale [blank]. */
    private fun num(e: EditText, blank: Double): Double? {
        // Accepts a decimal comma; blank returns the given default, so an empty factor is 1.0.
        // Text goes through Expr with no variables, and a parse failure or a non-finite result
        // gives null.
        val t = e.text.toString().trim().replace(',', '.')
        if (t.isEmpty()) return blank
        return runCatching { Expr.parse(t).eval(emptyMap()) }.getOrNull()?.takeIf { it.isFinite() }
    }

    /**
     * Whole numbers print without a fraction, so 40.0 shows as 40; others use Double.toString, so
     * 0.25 stays 0.25.
     */
    private fun plain(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    /** "0c_pressao_turbo": o PID e o nome sem acentos; com o prefixo x_ é um nome que as fórmulas leem. */
    private fun keyOf(pid: Int, name: String): String {
        // NFD splits the accents off and they are removed, then the name is lower-cased, every run
        // of other characters becomes one underscore, outer underscores are trimmed and the result
        // is cut to 24 characters. PID 12 with "Pressão Turbo" gives 0c_pressao_turbo.
        val slug = Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
            .replace(Regex("[^a-z0-9]+"), "_").trim('_').take(24)
        // trimEnd removes an underscore left at the end by take(24), and turns an empty slug such
        // as "0c_" into "0c".
        return "%02x_%s".format(pid, slug).trimEnd('_')
    }
}
