/*
 * Walks the user through publishing a CAN signal definition as a paged form, or through adding a
 * version to an existing one when a definition id arrives in the intent. goTo shows the view of
 * the current page and hides the others. next() validates that page and either advances or, on the
 * last page, calls publish(). The JSON text and frame ids must first pass runCheck, which stores
 * the accepted pair in checked, and any edit to either field clears it through a shared watcher,
 * keeping the final button disabled. The step number survives recreation through the saved
 * instance state.
 */
package br.lorbevex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.json.JSONException

/**
 * Publicar (ou atualizar) uma definição de sinais CAN, em etapas ([Page]). "Conferir" valida o
 * texto e os ids no servidor antes de liberar a publicação. Ao editar uma definição existente
 * ([EXTRA_DEF_ID]) pula o anúncio e publica uma nova versão.
 */
class CanPublishActivity : AppCompatActivity() {

    /**
     * Each page pairs a title string resource with the id of the layout container that goTo
     * toggles; declaration order is the page order for a new definition.
     */
    private enum class Page(private val labelRes: Int, val view: Int) {
        LISTING(R.string.common_anuncio, R.id.stepAnuncio),
        WHO(R.string.common_quem_pode_usar, R.id.stepQuem),
        SIGNALS(R.string.can_publish_sinais, R.id.stepSinais),
        FINISH(R.string.common_conferir_e_publicar, R.id.stepFim);

        val label: String get() = Str.of(labelRes)
    }

    /**
     * Created in onCreate and used both for the server check and for publishing.
     */
    private lateinit var api: Api

    // Vazio = publicar uma definição nova; senão = publicar uma nova versão desta id.
    private var defId: String? = null

    /**
     * Bound once in onCreate; the listing fields feed readListing and summary, while source and
     * canIds feed runCheck and publish.
     */
    private lateinit var titleInput: EditText
    private lateinit var make: EditText
    private lateinit var model: EditText
    private lateinit var ecu: EditText
    private lateinit var yearFrom: EditText
    private lateinit var yearTo: EditText
    private lateinit var description: EditText
    private lateinit var visibility: MaterialButtonToggleGroup
    private lateinit var visibilityHint: TextView
    private lateinit var source: EditText
    private lateinit var canIds: EditText
    private lateinit var changelog: EditText
    private lateinit var result: TextView
    private lateinit var next: MaterialButton
    private lateinit var check: MaterialButton

    // Último par (texto, ids) que passou no "Conferir".
    private var checked: Pair<String, List<Int>>? = null

    // Nova versão pula o anúncio e quem pode usar.
    private val pages: List<Page> by lazy {
        // Lazy, so it depends on defId being assigned in onCreate before the first goTo; reading
        // it earlier would cache the full four-page list even when editing.
        if (defId != null) listOf(Page.SIGNALS, Page.FINISH) else Page.values().toList()
    }
    /**
     * One-based position in pages, not a Page ordinal: when editing, step 1 is SIGNALS and step 2
     * is FINISH.
     */
    private var step = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_can_publish)

        api = Api(Prefs(this))
        // Must run before anything reads pages, since the lazy list is fixed by this value.
        defId = intent.getStringExtra(EXTRA_DEF_ID)

        titleInput = findViewById(R.id.fTitle)
        make = findViewById(R.id.fMake)
        model = findViewById(R.id.fModel)
        ecu = findViewById(R.id.fEcu)
        yearFrom = findViewById(R.id.fYearFrom)
        yearTo = findViewById(R.id.fYearTo)
        description = findViewById(R.id.fDescription)
        source = findViewById(R.id.fSource)
        canIds = findViewById(R.id.fCanIds)
        changelog = findViewById(R.id.fChangelog)
        result = findViewById(R.id.result)
        visibility = findViewById(R.id.visibilityGroup)
        visibilityHint = findViewById(R.id.visibilityHint)
        next = findViewById(R.id.btnNext)
        check = findViewById(R.id.btnCheck)

        Chrome.bindSub(this, Str.of(R.string.common_publicar_definicao), "can")
        Chrome.twoColumns(this, findViewById<View>(R.id.fEcu).parent.parent as? View)
        if (defId != null) Chrome.setTitle(this, Str.of(R.string.can_publish_nova_versao))

        // Public is preselected, and the hint is rendered once by hand because the listener below
        // only reacts to later changes.
        visibility.check(R.id.btnPublic)
        renderVisibility()
        visibility.addOnButtonCheckedListener { _, _, on -> if (on) renderVisibility() }

        // "Abrir arquivo": lê o JSON direto no campo, sem copiar e colar.
        findViewById<View>(R.id.btnPickFile).setOnClickListener {
            // Any MIME type is allowed; the result comes back in onActivityResult under PICK_FILE.
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"),
                PICK_FILE,
            )
        }

        // Edição em qualquer um dos dois invalida o OK anterior (a prova era do par antigo).
        val invalidate = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                checked = null
                updateNext()
            }
        }
        source.addTextChangedListener(invalidate)
        canIds.addTextChangedListener(invalidate)

        check.setOnClickListener { runCheck() }
        findViewById<View>(R.id.btnPrev).setOnClickListener { goTo(step - 1) }
        next.setOnClickListener { next() }

        // Back steps through the pages before leaving, so from page 3 it returns to page 2 instead
        // of closing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (step > 1) goTo(step - 1) else finish()
            }
        })

        // A restored step larger than the current page count is clamped by goTo.
        goTo(savedInstanceState?.getInt("step", 1) ?: 1)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("step", step)
    }

    private fun goTo(n: Int) {
        // Clamping keeps pages[step - 1] in range for any restored or computed value.
        step = n.coerceIn(1, pages.size)
        val current = pages[step - 1]
        for (p in Page.values()) {
            findViewById<View>(p.view).visibility =
                if (p == current) View.VISIBLE else View.GONE
        }
        Chrome.collapseEmptyColumns(Page.values().map { findViewById<View>(it.view) })

        // Example: when editing and on FINISH, this shows step 2 of 2 with the page label in upper
        // case.
        findViewById<TextView>(R.id.pStepLabel).text =
            Str.of(R.string.can_publish_etapa_de, step, pages.size, current.label.uppercase())
        findViewById<LinearProgressIndicator>(R.id.pStepBar)
            .apply {
                max = pages.size
                setProgressCompat(step, true)
            }
        findViewById<View>(R.id.btnPrev).visibility =
            if (step > 1) View.VISIBLE else View.GONE
        // Rebuilt every time FINISH is shown, so it reflects edits made on earlier pages.
        if (current == Page.FINISH) findViewById<TextView>(R.id.pSummary).text = summary()
        updateNext()
        findViewById<ScrollView>(R.id.pScroll).scrollTo(0, 0)
    }

    private fun updateNext() {
        val last = step == pages.size
        val label = when {
            !last -> Str.of(R.string.common_proximo)
            defId != null -> Str.of(R.string.can_publish_publicar_versao)
            else -> Str.of(R.string.common_publicar)
        }
        next.text = label
        next.setIconResource(if (last) R.drawable.ic_upload else 0)
        next.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
        // Última etapa só libera com o "Conferir" passando (checked = última prova = texto atual).
        next.isEnabled = !(last && checked == null)
    }

    private fun next() {
        // The current page is validated here even though updateNext only guards the last page, so
        // an incomplete listing or unparsable ids keep the user on that page with a field error.
        if (!validStep(pages[step - 1])) return
        if (step < pages.size) goTo(step + 1) else publish()
    }

    /**
     * WHO and FINISH always pass; LISTING reuses readListing only for its field errors and
     * discards the result.
     */
    private fun validStep(page: Page): Boolean = when (page) {
        Page.LISTING -> readListing() != null
        Page.SIGNALS -> {
            if (source.text.toString().isBlank()) {
                source.error = Str.of(R.string.can_publish_cole_o_json_ou_o)
                false
            } else if (parseIds() == null) {
                canIds.error = Str.of(R.string.can_publish_ids_de_frame_invalidos_use)
                false
            } else {
                true
            }
        }
        else -> true
    }

    /** Resumo da última etapa: título, montadora · modelo · ECU, anos e visibilidade. */
    private fun summary(): String {
        val title = titleInput.text.toString().trim()
        // Example: make "Alpha", model "Beta" and an empty ECU give "Alpha · Beta"; years 2010 and
        // 2015 give "2010 a 2015", so the second line becomes "Alpha · Beta · 2010 a 2015".
        val where = listOf(make, model, ecu).map { it.text.toString().trim() }
            .filter { it.isNotEmpty() }.joinToString(" · ")
        val years = listOf(yearFrom, yearTo).map { it.text.toString().trim() }
            .filter { it.isNotEmpty() }.joinToString(" a ")
        val vis = if (visibility.checkedButtonId == R.id.btnPrivate)
            Str.of(R.string.can_publish_privada_so_com_codigo_de) else Str.of(R.string.can_publish_publica_na_listagem)
        // When editing, the listing pages are skipped, so only the title passed in EXTRA_TITLE is
        // used, or an empty string if it is absent.
        return if (defId != null) {
            Str.of(R.string.can_publish_nova_versao_de, intent.getStringExtra(EXTRA_TITLE) ?: "")
        } else {
            listOf(title, listOf(where, years).filter { it.isNotEmpty() }.joinToString(" · "), vis)
                .filter { it.isNotEmpty() }.joinToString("\n")
        }
    }

    private fun renderVisibility() {
        visibilityHint.text = if (visibility.checkedButtonId == R.id.btnPrivate)
            Str.of(R.string.can_publish_privado_nao_aparece_em_listagem)
        else
            Str.of(R.string.can_publish_publico_aparece_na_listagem_e)
    }

    // ── Arquivo → texto no campo ────────────────────────────────────────────────────────────────

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns before the request code check when no Uri came back, such as when the picker is
        // cancelled.
        val uri = data?.data ?: return
        if (requestCode != PICK_FILE || resultCode != RESULT_OK) return
        async({ readText(uri) }, { e ->
            Ui.toast(this, e.message ?: Str.of(R.string.can_publish_nao_deu_para_ler_o))
        }) { text ->
            // setText dispara o watcher, que invalida o "Conferir" anterior sozinho.
            source.setText(text)
        }
    }

    /** Lê o conteúdo do Uri até MAX_BYTES. */
    private fun readText(uri: Uri): String {
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        // Copies 8 KiB chunks and checks the total after each write, so the buffer can hold up to
        // one chunk beyond MAX_BYTES when the exception is thrown.
        contentResolver.openInputStream(uri)?.use { input ->
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                buf.write(chunk, 0, read)
                if (buf.size() > MAX_BYTES)
                    throw IOException(Str.of(R.string.can_publish_o_arquivo_passa_de_900))
            }
        } ?: throw IOException(Str.of(R.string.can_publish_nao_deu_para_abrir_o))
        // Decoding happens once after the whole file is read, so a multi-byte character split
        // across chunks still decodes correctly.
        return buf.toString("UTF-8")
    }

    // ── IDs e validação ─────────────────────────────────────────────────────────────────────────

    /** Aceita ids separados por vírgula ou espaço, decimais ou com prefixo 0x (hex); null se algum
     *  token não parsear. */
    private fun parseIds(): List<Int>? {
        // Example: "0x1A0, 384" splits into "0x1A0", "" and "384"; the blank token is dropped and
        // the result is [416, 384].
        val tokens = canIds.text.toString().split(',', ' ').filter { it.isNotBlank() }
        val ids = tokens.map { t ->
            when {
                // The prefix check ignores case; "0x" alone leaves an empty string, which fails to
                // parse.
                t.startsWith("0x", ignoreCase = true) -> t.substring(2).toIntOrNull(16)
                else -> t.toIntOrNull()
            } ?: return null
        }
        return ids
    }

    /**
     * The result view stays hidden until the first check or publish attempt, then remains visible.
     */
    private fun showResult(ok: Boolean, lines: List<String>) {
        result.visibility = View.VISIBLE
        result.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (ok) R.drawable.ic_check_circle else R.drawable.ic_error, 0, 0, 0)
        result.text = lines.joinToString("\n")
    }

    private fun runCheck() {
        val text = source.text.toString()
        if (text.isBlank()) {
            showResult(false, listOf(Str.of(R.string.can_publish_cole_o_json_ou_o)))
            return
        }
        val ids = parseIds()
        if (ids == null) {
            showResult(false, listOf(Str.of(R.string.can_publish_ids_de_frame_invalidos_use)))
            return
        }
        // Disabled while the request runs so only one check is in flight; both callbacks re-enable
        // it.
        check.isEnabled = false
        async(
            { api.validateSignalDef(text, ids) },
            { e ->
                check.isEnabled = true
                val lines = when {
                    // A JSONException gets its own message about the text's format; other errors
                    // go through Ui.friendly.
                    e is JSONException -> listOf(Str.of(R.string.can_publish_o_texto_comeca_com_mas))
                    else -> listOf(Ui.friendly(e))
                }
                showResult(false, lines)
            },
        ) { r ->
            check.isEnabled = true
            if (r.ok) {
                // Records exactly what the server accepted; publish sends this pair, not whatever
                // the fields hold later. Fields edited while the check ran keep it cleared.
                if (source.text.toString() == text && parseIds() == ids) checked = Pair(text, ids)
                updateNext()
                showResult(true, listOf(Str.of(R.string.can_publish_definicao_valida,
                    Str.plural(R.plurals.count_signals, r.signalCount, r.signalCount))) +
                    r.warnings.map { Str.of(R.string.can_publish_aviso, it) })
            } else {
                // ok=false sem errors: texto genérico.
                showResult(false, r.errors.ifEmpty { listOf(Str.of(R.string.can_publish_definicao_recusada)) } +
                    r.warnings.map { Str.of(R.string.can_publish_aviso, it) })
            }
        }
    }

    // ── Publicação ──────────────────────────────────────────────────────────────────────────────

    private fun publish() {
        // Returns silently when no check has passed; the disabled button normally prevents
        // reaching this.
        val (text, ids) = checked ?: return
        val editing = defId
        val note = changelog.text.toString().trim().ifEmpty { null }
        // For a new definition the listing is read again at publish time, so late edits to earlier
        // pages are included; if it has become incomplete, publishing stops.
        val listing = if (editing == null) readListing() ?: return else null
        // The error path restores the button through updateNext, which enables it again because
        // checked is still set.
        next.isEnabled = false
        async({
            if (editing != null) {
                Str.of(R.string.can_publish_versao_publicada, api.addSignalDefVersion(editing, text, ids, note))
            } else {
                // listing is non-null here because it was read whenever editing is null.
                api.publishSignalDef(listing!!, text, ids, note)
                Str.of(R.string.can_publish_definicao_publicada)
            }
        }, { e ->
            updateNext()
            // Only an ApiException can yield detailed definition issues; any other failure starts
            // from an empty list.
            val issues = (e as? ApiException)?.let { api.definitionIssues(it) } ?: emptyList()
            // Sem problemas detalhados: "unchanged" tem texto próprio, o resto cai em friendly.
            showResult(
                false,
                issues.ifEmpty {
                    listOf(
                        if (e is ApiException && e.message == "unchanged") Str.of(R.string.can_publish_nada_mudou_em_relacao_a)
                        else Ui.friendly(e),
                    )
                },
            )
        }) { msg ->
            Ui.toast(this, msg)
            // The activity closes only after the server call succeeded.
            finish()
        }
    }

    /** null (com erro no campo) se o anúncio está incompleto. Vazio nos opcionais = null. */
    private fun readListing(): SignalListing? {
        val name = titleInput.text.toString().trim()
        if (name.isEmpty()) {
            titleInput.error = Str.of(R.string.can_publish_informe_o_titulo_do_anuncio)
            return null
        }
        val y0 = parseYear(yearFrom)
        val y1 = parseYear(yearTo)
        // An empty or non-numeric year becomes null and skips the range check; only two present
        // years in reverse order, such as 2016 then 2010, are rejected.
        if (y0 != null && y1 != null && y0 > y1) {
            yearTo.error = Str.of(R.string.can_publish_o_ano_inicial_e_maior)
            return null
        }
        // Argument order must match the SignalListing constructor; the checked button becomes the
        // string "private" or "public".
        return SignalListing(
            name,
            textOrNull(description),
            textOrNull(make),
            textOrNull(model),
            textOrNull(ecu),
            y0,
            y1,
            if (visibility.checkedButtonId == R.id.btnPrivate)
                "private" else "public",
        )
    }

    /** Ano do campo, ou null se vazio ou não numérico. */
    private fun parseYear(text: EditText): Int? =
        text.text.toString().trim().toIntOrNull()

    /**
     * Trims and maps an empty result to null, so blank optional fields are sent as null instead of
     * as empty text.
     */
    private fun textOrNull(text: EditText): String? =
        text.text.toString().trim().ifEmpty { null }

    companion object {
        /**
         * Extras read in onCreate and summary; passing EXTRA_DEF_ID switches the screen to
         * publishing a new version.
         */
        const val EXTRA_DEF_ID = "def_id"
        const val EXTRA_TITLE = "title"
        private const val PICK_FILE = 41
        /**
         * Byte limit enforced by readText while copying the picked file.
         */
        private const val MAX_BYTES = 900_000
    }
}
