/*
 * Edits one dashboard card, either the one whose id came in the extra or a new MAX card with a
 * fresh id, and writes the whole card list back to preferences on save. Each spinner is filled
 * from a fixed option list, and its selected position is mapped back into that same list when
 * saving, so the two orders must match. A local sync function shows or hides field groups from the
 * current kind and comparison and reruns on every pick in either spinner. The signal picker
 * returns an index into signals(), which is rebuilt when the result arrives.
 */
package br.lorbevex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.text.Collator

/** Editor de um card de informação do dashboard. Recebe o id do card (ou nada,
 *  para criar), edita os campos e grava o card nas preferências ao clicar em salvar. */
class DashCardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        setContentView(R.layout.activity_dash_card)

        val cards = prefs.dashCards.toMutableList()
        // A missing id, or one not in the saved list, yields a new card; later, `original in
        // cards` tells editing apart from creating for the screen title.
        val original = intent.getStringExtra(EXTRA_ID)?.let { id -> cards.firstOrNull { it.id == id } }
            ?: DashCard(DashCards.newId(), CardKind.MAX, "", "")
        // BUILTIN cards keep their kind, expression and period; sync hides the kind, signal and
        // period boxes for them.
        val builtin = original.kind == CardKind.BUILTIN

        Chrome.bindSub(this, if (original in cards) Str.of(R.string.dash_card_editar_card) else Str.of(R.string.common_novo_card), "dash")
        Chrome.twoColumns(this, findViewById(R.id.cardCountBox))

        // Opções fixas.
        val kinds = CardKind.values().filter { it != CardKind.BUILTIN && it != CardKind.LIVE }
        // The first value of each pair is stored as the card's op; the empty code means no filter,
        // and sync hides the limit field for it.
        val comps = listOf("" to Str.of(R.string.dash_card_todas_as_leituras),
            "gt" to Str.of(R.string.dash_card_so_leituras_acima_de_um),
            "lt" to Str.of(R.string.dash_card_so_leituras_abaixo_de_um))
        val periods = listOf(DashCards.PANEL_PERIOD) + DashCards.PERIODS // -1 = usar o período do dashboard
        val styles = CardStyle.values().filter { it != CardStyle.BAR }

        val kindSpin = findViewById<Spinner>(R.id.cardKind)
        // When original.kind is not offered (BUILTIN), indexOf gives -1 and items clamps the
        // selection to position 0.
        items(kindSpin, kinds.map { it.label }, kinds.indexOf(original.kind))
        val titleField = findViewById<TextInputEditText>(R.id.cardTitle)
        val exprField = findViewById<TextInputEditText>(R.id.cardExpr)
        val unitField = findViewById<TextInputEditText>(R.id.cardUnit)
        val decField = findViewById<TextInputEditText>(R.id.cardDecimals)
        val compSpin = findViewById<Spinner>(R.id.cardOp)
        items(compSpin, comps.map { it.second }, comps.indexOfFirst { it.first == original.op })
        val limitField = findViewById<TextInputEditText>(R.id.cardLimit)
        val periodSpin = findViewById<Spinner>(R.id.cardPeriod)
        items(periodSpin, periods.map { if (it == DashCards.PANEL_PERIOD) Str.of(R.string.dash_card_usar_o_periodo_do_dashboard) else DashCards.periodLabel(it) },
            periods.indexOf(original.days))
        val styleSpin = findViewById<Spinner>(R.id.cardStyle)
        items(styleSpin, styles.map { it.label }, styles.indexOf(original.style))
        val error = findViewById<TextView>(R.id.cardError)

        // The BUILTIN kind wins over the spinner, so the count box stays hidden for builtin cards
        // whatever position the spinner holds.
        fun sync() {
            val k = if (builtin) CardKind.BUILTIN else kinds[kindSpin.selectedItemPosition]
            findViewById<View>(R.id.cardKindBox).visibility = if (builtin) View.GONE else View.VISIBLE
            findViewById<View>(R.id.cardSignalBox).visibility = if (builtin) View.GONE else View.VISIBLE
            findViewById<View>(R.id.cardCountBox).visibility = if (k == CardKind.COUNT) View.VISIBLE else View.GONE
            findViewById<View>(R.id.cardLimitLayout).visibility = if (comps[compSpin.selectedItemPosition].first.isEmpty()) View.GONE else View.VISIBLE
            findViewById<View>(R.id.cardPeriodBox).visibility = if (builtin) View.GONE else View.VISIBLE
        }

        onPick(kindSpin) { sync() }
        onPick(compSpin) { sync() }
        // Run once so the visibility is right before any spinner callback fires.
        sync()

        // Only on a fresh start, so text typed before a recreation is not overwritten by the
        // stored card.
        if (savedInstanceState == null) {
            titleField.setText(original.title)
            exprField.setText(original.expr)
            unitField.setText(original.unit)
            if (original.decimals >= 0) decField.setText(original.decimals.toString())
            // The limit is shown only when a comparison is set; for example 5.0 shows as "5",
            // while 5.5 stays "5.5".
            if (original.op.isNotEmpty()) limitField.setText(original.limit.toString().removeSuffix(".0"))
        }

        findViewById<View>(R.id.cardPick).setOnClickListener {
            pickResult.launch(PickActivity.intent(this, Str.of(R.string.dash_card_escolher_sinal),
                "dash", signals().map { "${it.label} (${it.key})" }))
        }
        findViewById<View>(R.id.cardCancel).setOnClickListener { finish() }
        findViewById<View>(R.id.cardSave).setOnClickListener {
            val k = if (builtin) CardKind.BUILTIN else kinds[kindSpin.selectedItemPosition]
            val expr = exprField.text.toString().trim()
            // Only COUNT cards keep a comparison; other kinds save an empty op, and therefore a
            // limit of 0.0.
            val op = if (k == CardKind.COUNT) comps[compSpin.selectedItemPosition].first else ""
            // Confere a fórmula antes de salvar.
            val problem = if (builtin) null else runCatching { Expr.parse(expr) }.exceptionOrNull()?.message
            // Parsed even when no comparison is set; in that case it is simply ignored.
            val limit = limitField.text.toString().toDoubleOrNull()
            // A formula error is reported before a missing limit; a builtin card has no formula to
            // check.
            val fail = problem ?: if (op.isNotEmpty() && limit == null) Str.of(R.string.dash_card_escreva_o_valor_limite_da) else null
            if (fail != null) { error.text = fail; error.visibility = View.VISIBLE; return@setOnClickListener }
            // An empty title falls back to the stored title for builtin cards, or to the formula
            // otherwise, and is cut to 40 characters.
            val title = titleField.text.toString().trim().ifEmpty { if (builtin) original.title else expr }.take(40)
            val saved = original.copy(
                kind = k, title = title, expr = if (builtin) original.expr else expr,
                unit = unitField.text.toString().trim(),
                decimals = decField.text.toString().toIntOrNull() ?: -1,
                op = op, limit = if (op.isEmpty() || limit == null) 0.0 else limit,
                days = if (builtin) original.days else periods[periodSpin.selectedItemPosition],
                style = styles[styleSpin.selectedItemPosition])
            // An existing card is replaced at its own position by id; a new one goes to the end of
            // the list.
            val at = cards.indexOfFirst { it.id == original.id }
            if (at >= 0) cards[at] = saved else cards.add(saved)
            prefs.dashCards = cards  // grava a própria lista que foi editada
            finish()
        }
    }

    private fun onPick(spinner: Spinner, fn: () -> Unit) {
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = fn()
            override fun onNothingSelected(p: AdapterView<*>?) = Unit
        }
    }

    private fun items(spinner: Spinner, labels: List<String>, selected: Int) {
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        // An index of -1 becomes 0; passing false sets the position without animating it.
        spinner.setSelection(selected.coerceIn(0, labels.lastIndex), false)
    }

    /** Sinais numéricos, sem chave repetida, em ordem de nome. */
    private fun signals(): List<OverlaySource> =
        (OverlaySources.all + OverlaySources.carSources(StreamState.supported))
            .filter { it.numeric }
            .distinctBy { it.key }
            .sortedWith(compareBy(Collator.getInstance(Str.locale)) { it.label })

    // Insere a chave do sinal escolhido na fórmula, ou a substitui se estiver vazia ou for só um nome.
    private val pickResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val index = result.data?.getIntExtra("index", -1) ?: -1
            // An index of -1 or one past the rebuilt list gives null, so nothing is inserted.
            val key = signals().getOrNull(index)?.key ?: return@registerForActivityResult
            // A cancelled pick is ignored even when it carries a valid index.
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val exprField = findViewById<TextInputEditText>(R.id.cardExpr)
            // A blank formula, or one that is only a single name, is replaced by the key; anything
            // longer gets the key inserted.
            if (exprField.text.toString().isBlank() || Expr.isName(exprField.text.toString())) {
                exprField.setText(key)
            } else {
                // selectionStart is -1 when the field has no cursor, so the key then goes at the
                // start.
                exprField.text?.insert(exprField.selectionStart.coerceAtLeast(0), key)
            }
            // Puts the cursor after the whole formula.
            exprField.setSelection(exprField.text?.length ?: 0)
        }

    companion object {
        private const val EXTRA_ID = "card"

        /**
         * A null id starts the screen in create mode.
         */
        fun intent(context: Context, id: String?): Intent =
            Intent(context, DashCardActivity::class.java).apply { putExtra(EXTRA_ID, id) }
    }
}
