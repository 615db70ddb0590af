package br.lorbevex.app

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter

/**
 * ArrayAdapter cujo filtro ignora o prefixo digitado e sempre devolve a lista
 * inteira. Assim o menu de um AutoCompleteTextView abre mostrando todas as
 * opções.
 */
internal class AllItems(context: Context, private val all: List<String>) :
	ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, all) {
	override fun getFilter(): Filter = object : Filter() {
		// The typed constraint is ignored, so every query returns the full list with its count.
		override fun performFiltering(constraint: CharSequence?): FilterResults =
			FilterResults().also { it.values = all; it.count = all.size }
		override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
			// The results are not applied because the adapter already holds the whole list. Only a
			// redraw is needed.
			notifyDataSetChanged()
		}
	}
}
