/*
 * Edits one orientation of an overlay layout and saves it back into the full layout. onCreate
 * loads original from the store or creates a new one named from the intent, takes the working copy
 * edited for the chosen orientation (or the copy kept in the saved state), and hands it to the
 * editor view. Selection always runs through select: taps in the editor view and every add call
 * it, it shows the property panel, and fill rebuilds the panel from the widget. Controls write
 * straight into the selected widget and redraw through changed or invalidate. Save checks the
 * name, merges edited into original and stores the result.
 */
package br.lorbevex.app

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/**
 * Editor de um layout do overlay em uma orientação: os widgets se movem no [OverlayEditorView] e o
 * selecionado é ajustado no painel (fonte, tamanho, estilo, cor, fundo, unidade, faixa). Extras:
 * layout_id (sem ele, layout_name de um layout novo) e layout_portrait. Grava pelo [OverlayStore].
 */
class OverlayEditorActivity : AppCompatActivity() {

    private lateinit var store: OverlayStore
    /**
     * The layout as loaded or newly created; its id is left out of the duplicate-name check on
     * save.
     */
    private lateinit var original: OverlayLayout
    /** A orientação em edição; só vai para o layout salvo em [OverlayLayout.merged]. */
    private lateinit var edited: OverlayLayout
    private lateinit var editor: OverlayEditorView
    private var portrait = false
    /**
     * The widget the panel edits; null shows the hint instead of the panel.
     */
    private var sel: OverlayWidget? = null
    /** Enquanto o painel é preenchido, os campos não escrevem de volta no widget. */
    private var filling = false

    /**
     * The picked image is saved off the main thread by OverlayImages.save; a null name shows an
     * error toast, otherwise an image widget with no background is added and selected.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) async({ OverlayImages.save(this, uri) }) { name ->
            if (name == null) Ui.toast(this, Str.of(R.string.overlay_editor_nao_deu_para_abrir_a_imagem))
            else add(OverlayWidget(src = "image", style = OverlayStyle.IMAGE, back = OverlayBack.NONE, image = name))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overlay_editor)
        store = OverlayStore(this)
        portrait = intent.getBooleanExtra("layout_portrait", false)
        val id = intent.getStringExtra("layout_id")
        // With no layout_id a new layout is made; an id no longer in the store closes the screen,
        // and return stops onCreate before any view is wired.
        original = if (id == null) OverlayLayout(name = intent.getStringExtra("layout_name").orEmpty())
            else store.get(id) ?: run { finish(); return }
        // After recreation the working copy is rebuilt from the JSON written in
        // onSaveInstanceState, so unsaved changes survive rotation.
        edited = savedInstanceState?.getString("edited")?.let { OverlayLayout.fromJson(JSONObject(it)) }
            ?: original.editView(portrait)
        Chrome.bindSub(this, Str.of(R.string.overlay_editor_layout_em,
            Str.of(if (portrait) R.string.common_retrato else R.string.common_paisagem)), "log")

        val name = findViewById<TextInputEditText>(R.id.layoutName)
        // The name is set only on first creation, so after recreation the field keeps what was
        // typed.
        if (savedInstanceState == null) name.setText(original.name)
        editor = findViewById(R.id.editorView)
        editor.portrait = portrait
        editor.layout = edited
        editor.onSelect = { select(it) }

        findViewById<View>(R.id.btnAddWidget).setOnClickListener { pickSource(null) }
        findViewById<View>(R.id.btnAddImage).setOnClickListener { pickImage.launch("image/*") }
        // x can reach 1 and y at most 1 - size; for example, with size 0.2 a widget at y 0.79
        // copies to 0.8, not 0.82.
        findViewById<View>(R.id.btnCopyWidget).setOnClickListener {
            // A cópia sai um pouco deslocada para não ficar escondida sob o original.
            sel?.let { add(it.copyWithNewId().apply { x = (x + 0.03f).coerceAtMost(1f); y = (y + 0.03f).coerceAtMost(1f - size) }) }
        }
        // The selection is cleared along with the removal, so the panel never edits a widget that
        // is no longer in the layout.
        findViewById<View>(R.id.btnRemoveWidget).setOnClickListener { sel?.let { edited.widgets.remove(it); select(null) } }
        findViewById<View>(R.id.propSource).setOnClickListener { sel?.let { pickSource(it) } }
        mapOf(R.id.alignLeft to AlignTo.LEFT, R.id.alignCenter to AlignTo.CENTER, R.id.alignRight to AlignTo.RIGHT,
            R.id.alignTop to AlignTo.TOP, R.id.alignMiddle to AlignTo.MIDDLE, R.id.alignBottom to AlignTo.BOTTOM)
            .forEach { (v, to) ->
                findViewById<View>(v).setOnClickListener {
                    // alignSelected returns false when it did not align, and the toast asks the
                    // user to tap a widget first.
                    if (!editor.alignSelected(to)) Ui.toast(this, Str.of(R.string.overlay_editor_toque_num_widget_primeiro))
                }
            }
        findViewById<View>(R.id.distributeH).setOnClickListener { distribute(true) }
        findViewById<View>(R.id.distributeV).setOnClickListener { distribute(false) }

        // Only user drags write back; values set by fill arrive with user false and are skipped.
        findViewById<Slider>(R.id.propSize).addOnChangeListener { _, v, user ->
            if (user) sel?.let { it.size = v; editor.invalidate() }
        }
        val min = findViewById<TextInputEditText>(R.id.propMin)
        val max = findViewById<TextInputEditText>(R.id.propMax)
        val range = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any edit to either field re-reads both bounds, and a blank or unparsable field
                // becomes null. The filling check keeps fill's own setText calls from writing
                // back.
                if (!filling) sel?.let { it.min = number(min.text); it.max = number(max.text); editor.invalidate() }
            }

            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit

            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
        }
        min.addTextChangedListener(range)
        max.addTextChangedListener(range)
        findViewById<MaterialSwitch>(R.id.propExtremes).setOnCheckedChangeListener { _, on ->
            if (!filling) sel?.let { it.showExtremes = on; editor.invalidate() }
        }

        findViewById<View>(R.id.btnSave).setOnClickListener {
            val n = name.text.toString().trim()
            val box = findViewById<TextInputLayout>(R.id.nameLayout)
            // A blank name, or one equal to another layout's name ignoring case, sets an error and
            // keeps the screen open. original's own id is skipped, so saving again under its
            // current name is allowed.
            when {
                n.isEmpty() -> box.error = Str.of(R.string.common_de_um_nome_ao_layout)
                store.all().any { it.id != original.id && it.name.equals(n, ignoreCase = true) } ->
                    box.error = Str.of(R.string.common_ja_existe_um_layout_com)
                else -> {
                    edited.name = n
                    // Only the merged result is stored; edited alone never reaches the store.
                    store.put(original.merged(portrait, edited))
                    // Um layout recém-criado passa a ser o do vídeo.
                    if (id == null) store.selectedId = original.id
                    finish()
                }
            }
        }
        // Starts with nothing selected: hint shown, panel hidden, copy and remove disabled.
        select(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("edited", edited.toJson().toString())
    }

    /**
     * Accepts a decimal comma, so "1,5" becomes 1.5; blank or other text gives null, which means
     * no bound.
     */
    private fun number(t: Editable?) = t.toString().replace(',', '.').toDoubleOrNull()

    private fun distribute(horizontal: Boolean) {
        // A result below 3 shows the hint toast instead of changing anything visible.
        if (editor.distributeSelected(horizontal) < 3) Ui.toast(this, Str.of(R.string.overlay_editor_para_distribuir_deixe_ao_menos))
    }

    /**
     * Each added widget is selected at once, so the panel opens on it.
     */
    private fun add(w: OverlayWidget) { edited.widgets.add(w); select(w) }

    /** Fonte escolhida no seletor: troca a do [widget] (unidade e faixa voltam ao padrão) ou cria um widget. */
    private fun applySource(key: String, widget: OverlayWidget?) {
        // With no widget a new one is made from the key. Picking the same source again keeps unit
        // and range; a different source resets unit, min and max.
        if (widget == null) { add(OverlayWidget(src = key)); return }
        if (widget.src != key) { widget.src = key; widget.unit = ""; widget.min = null; widget.max = null }
        select(widget)
    }

    private fun select(w: OverlayWidget?) {
        sel = w
        editor.selectedId = w?.id
        findViewById<View>(R.id.editorHint).visibility = if (w == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.propPanel).visibility = if (w == null) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnCopyWidget).isEnabled = w != null
        findViewById<View>(R.id.btnRemoveWidget).isEnabled = w != null
        w?.let(::fill)
    }

    /** Preenche o painel com o widget; o que não se aplica à fonte (imagem, desenho próprio) some. */
    private fun fill(w: OverlayWidget) {
        // filling stays true for the whole fill, so the range watcher and extremes switch ignore
        // the values set here.
        filling = true
        val image = w.style == OverlayStyle.IMAGE
        // own marks self-drawn sources; together with image it hides the style, unit and range
        // controls.
        val own = OverlaySources.ownDrawn(w.src)
        val shown = OverlaySources.display(w.src, w.unit)
        findViewById<TextView>(R.id.propSource).apply {
            text = if (image) Str.of(R.string.common_imagem) else shown.label
            isEnabled = !image
        }
        // Only the shown value is clamped to 0.05–0.6; the widget keeps its size, so a size of 0.8
        // shows as 0.6.
        findViewById<Slider>(R.id.propSize).value = w.size.coerceIn(0.05f, 0.6f)
        val styles = OverlayStyle.data
        chips(R.id.propStyle, styles.map { it.label }, styles.indexOf(w.style), !image && !own) { w.style = styles[it] }
        val backs = OverlayBack.values().toList()
        chips(R.id.propBack, backs.map { it.label }, backs.indexOf(w.back), true) { w.back = backs[it] }
        val units = OverlaySources.unitOptions(OverlaySources.find(w.src).unit).map { it.label }
        // The unit chip is found by label; the default empty unit has index -1 and falls to chip
        // 0, which also stores the empty unit when tapped. The group hides when the source has no
        // unit options.
        chips(R.id.propUnits, units, units.indexOf(w.unit).coerceAtLeast(0), !image && !own && units.isNotEmpty()) {
            // A faixa é guardada na unidade mostrada, então volta ao padrão com a unidade.
            w.unit = if (it == 0) "" else units[it]; w.min = null; w.max = null
        }
        val colors = findViewById<LinearLayout>(R.id.propColors)
        colors.visibility = if (image) View.GONE else View.VISIBLE
        colors.removeAllViews()
        val d = resources.displayMetrics.density
        // Colors are rebuilt as 32dp circles; the current color gets a 3dp primary stroke and the
        // rest a 1dp outline, and a tap stores the color and rebuilds the panel through changed.
        for (c in OverlayPalette.colors) colors.addView(View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(c)
                setStroke((if (c == w.color) 3 * d else d).toInt(), MaterialColors.getColor(this@OverlayEditorActivity,
                    if (c == w.color) androidx.appcompat.R.attr.colorPrimary else com.google.android.material.R.attr.colorOutline, 0))
            }
            setOnClickListener { w.color = c; changed() }
        }, LinearLayout.LayoutParams((32 * d).toInt(), (32 * d).toInt()).apply { marginEnd = (8 * d).toInt() })
        val range = findViewById<View>(R.id.propRange)
        // Range fields show only for numeric sources that are neither images nor self-drawn; the
        // extremes switch copies this visibility.
        range.visibility = if (!image && !own && shown.numeric) View.VISIBLE else View.GONE
        // Formats with the shown source's decimals; a null bound stays empty, and the hints show
        // the source's default min and max.
        fun fmt(v: Double?) = v?.let { OverlaySources.format(it, shown.decimals) }.orEmpty()
        findViewById<TextInputEditText>(R.id.propMin).apply { setText(fmt(w.min)); hint = Str.of(R.string.overlay_editor_minimo, fmt(shown.min)) }
        findViewById<TextInputEditText>(R.id.propMax).apply { setText(fmt(w.max)); hint = Str.of(R.string.overlay_editor_maximo, fmt(shown.max)) }
        findViewById<MaterialSwitch>(R.id.propExtremes).apply { isChecked = w.showExtremes; visibility = range.visibility }
        filling = false
    }

    /** Uma escolha por grupo: o chip tocado aplica [pick] e o painel é refeito. */
    private fun chips(group: Int, labels: List<String>, on: Int, show: Boolean, pick: (Int) -> Unit) {
        // The group is emptied and rebuilt on every fill, with the chip at index on checked. A tap
        // calls pick and then changed, which runs fill again, so all chip views are replaced after
        // every pick.
        val g = findViewById<ChipGroup>(group)
        g.visibility = if (show) View.VISIBLE else View.GONE
        g.removeAllViews()
        labels.forEachIndexed { i, label ->
            g.addView(Chip(this, null, com.google.android.material.R.attr.chipStyle).apply {
                text = label; isCheckable = true; isChecked = i == on
                setOnClickListener { pick(i); changed() }
            })
        }
    }

    /**
     * Redraws the editor and rebuilds the panel from the selected widget.
     */
    private fun changed() { editor.invalidate(); sel?.let(::fill) }

    /** Seletor de fontes (OBD, GPS, Race, relógio, PIDs extras, sinais CAN); [widget] nulo cria um widget. */
    private fun pickSource(widget: OverlayWidget?) {
        val sheet = Drawer(this)
        val root = layoutInflater.inflate(R.layout.sheet_pick_source, null)
        sheet.setContentView(root)
        val search = root.findViewById<TextInputEditText>(R.id.lySearch)
        val rows = root.findViewById<LinearLayout>(R.id.lyList)
        val empty = root.findViewById<TextView>(R.id.lyEmpty)
        // Fixed sources come first, then those built from StreamState.supported, then the CAN
        // signals of the active definition; distinctBy keeps the first source for each key.
        val pool = (OverlaySources.all + OverlaySources.carSources(StreamState.supported) +
            OverlaySources.canSources(OverlaySources.activeCanDefinition(Prefs(this)))).distinctBy { it.key }
        // Compared with the pool keys to tick the widget's current source; null when adding a new
        // widget.
        val current = widget?.src?.let(OverlaySources::kindKey)
        search.addTextChangedListener(PickSourceWatcher(search, pool, rows, empty, this, current, sheet, widget))
        // The watcher redraws the list on every search change; this first render runs right away
        // with the field as inflated.
        pickSourceRender(search, pool, rows, empty, this, current, sheet, widget)
        root.findViewById<View>(R.id.lyCancel).setOnClickListener { sheet.dismiss() }
        sheet.show()
    }

    companion object {
        /** As fontes do [pool] que casam com a busca, com [current] marcada; tocar numa aplica ao
         *  [widget] (ou cria um) e fecha o [sheet]. */
        fun pickSourceRender(
            search: TextInputEditText, pool: List<OverlaySource>, rows: LinearLayout, empty: TextView,
            activity: OverlayEditorActivity, current: String?, sheet: Drawer, widget: OverlayWidget?,
        ) {
            val q = search.text.toString().trim()
            // Case-insensitive substring match on label, key or group; an empty query keeps the
            // whole pool.
            val hits = pool.filter { s -> q.isEmpty() || listOf(s.label, s.key, s.group).any { it.contains(q, true) } }
            rows.removeAllViews()
            // The empty text is set each time but shown only when no source matches.
            empty.text = Str.of(R.string.common_nada_encontrado_para, q)
            empty.visibility = if (hits.isEmpty()) View.VISIBLE else View.GONE
            for (s in hits) {
                val row = LayoutInflater.from(activity).inflate(R.layout.item_def_row, rows, false)
                row.findViewById<ImageView>(R.id.rowIcon)
                    .setImageResource(if (s.key == current) R.drawable.ic_check else R.drawable.ic_add)
                row.findViewById<TextView>(R.id.rowTitle).text = s.label
                // Group and unit are joined by a dot, leaving out whichever is empty.
                row.findViewById<TextView>(R.id.rowSub).text = listOf(s.group, s.unit).filter { it.isNotEmpty() }.joinToString(" · ")
                // The sheet closes before the source is applied to the widget.
                row.setOnClickListener { sheet.dismiss(); activity.applySource(s.key, widget) }
                rows.addView(row)
            }
        }
    }
}
