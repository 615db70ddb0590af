/*
 * Shows a searchable list of labels received through the Intent and returns the original index of
 * the tapped label. Callers build the launch Intent with intent(), and onCreate reads the labels,
 * title and tab back from the extras. Each search edit calls filter(), which rebuilds `shown` and
 * refreshes the adapter. The adapter and the click handler read positions through `shown`, so the
 * result always refers to the unfiltered list.
 */
package br.lorbevex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.text.Normalizer

/** Busca / selecao de um item de uma lista. Devolve o indice escolhido pelo Intent com o
 *  extra [EXTRA_INDEX]. */
class PickActivity : AppCompatActivity() {

    private lateinit var labels: List<String>
    // Indices de `labels` que casam com a busca atual.
    private var shown: List<Int> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick)

        // A missing extra gives an empty list, so only the empty-state view appears.
        labels = intent.getStringArrayListExtra(EXTRA_ITEMS).orEmpty()
        Chrome.bindSub(this, intent.getStringExtra(EXTRA_TITLE).orEmpty(),
            intent.getStringExtra(EXTRA_TAB) ?: "dash")
        val empty = findViewById<TextView>(R.id.pickEmpty)

        val adapter = object : BaseAdapter() {
            override fun getCount() = shown.size
            override fun getItem(position: Int) = labels[shown[position]]
            // The id is the label's index in the full list, not the row position.
            override fun getItemId(position: Int) = shown[position].toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row when there is one; the cast requires item_pick_row's
                // root to be a TextView.
                val view = (convertView ?: layoutInflater
                    .inflate(R.layout.item_pick_row, parent, false)) as TextView
                view.text = getItem(position)
                return view
            }
        }
        val list = findViewById<ListView>(R.id.pickList)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra(EXTRA_INDEX, shown[position]))
            finish()
        }

        val search = findViewById<TextInputEditText>(R.id.pickSearch)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable?) {
                filter(empty, adapter, editable?.toString().orEmpty())
            }
        })
        // `shown` starts empty, so this first pass fills the list before anything is typed.
        filter(empty, adapter, search.text?.toString().orEmpty())
    }

    /** Filtra ignorando caixa e acentos ("o2" casa "O2 sensors"). */
    private fun filter(empty: TextView, adapter: BaseAdapter, query: String) {
        val q = fold(query.trim())
        // An empty query keeps every index.
        shown = labels.indices.filter { q.isEmpty() || fold(labels[it]).contains(q) }
        empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    /**
     * NFD splits an accented letter into its base and combining marks, the regex removes the
     * marks, and lowercase drops case, so "Ó" becomes "o".
     */
    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase()

    companion object {
        const val EXTRA_INDEX = "index"
        private const val EXTRA_ITEMS = "items"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TAB = "tab"

        // The labels are copied into an ArrayList because putStringArrayListExtra requires one.
        fun intent(context: Context, title: String, tab: String, items: List<String>): Intent =
            Intent(context, PickActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TAB, tab)
                .putStringArrayListExtra(EXTRA_ITEMS, ArrayList(items))
    }
}
