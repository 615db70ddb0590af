/*
 * Shows the user's AI connection tokens as cards and lets them revoke one. onViewCreated sets up
 * the preferences, the API and the views, which onResume needs before it calls load. load fetches
 * the tokens from the server, and bind rebuilds every card from the returned list. Each card gets
 * a status derived from its expiry and usage timestamps. Revoking goes through a confirmation
 * sheet and then reloads the list.
 */
package br.lorbevex.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.chip.Chip

/**
 * Aba da IA — tokens de conexão, com estado de uso e revogação.
 */
class AiFragment : Fragment(R.layout.fragment_ai) {
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private lateinit var list: LinearLayout
    private lateinit var empty: View
    private lateinit var message: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        prefs = Prefs(requireContext())
        api = Api(prefs)
        list = view.findViewById(R.id.aiList)
        empty = view.findViewById(R.id.aiEmpty)
        message = view.findViewById(R.id.aiMessage)
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        // Skeleton placeholders appear only when the list is empty, as on first display or after
        // an error cleared it. On later resumes the old cards stay visible until the fetch
        // replaces them.
        if (list.childCount == 0) {
            empty.visibility = View.GONE
            Skeleton.fill(list, 2, 88)
        }
        // On failure the skeleton or stale cards are removed and a friendly error is shown. On
        // success any earlier error text is cleared.
        async({ api.aiTokens() }, { e -> list.removeAllViews(); message.text = Ui.friendly(e) }) {
            message.text = ""
            bind(it)
        }
    }

    private fun status(t: AiToken): String {
        val now = System.currentTimeMillis()
        // Expiry is checked first, so an expired token that was used recently still reads as
        // expired.
        return when {
            t.expiresAt < now -> Str.of(R.string.ai_expirado)
            t.firstUsed == null -> Str.of(R.string.ai_nunca_conectou)
            // 5 * 60_000 ms is five minutes: a last use 3 minutes ago gives "in use", while 6
            // minutes ago falls through to "connected before".
            t.lastUsed != null && now - t.lastUsed < 5 * 60_000L -> Str.of(R.string.common_em_uso)
            else -> Str.of(R.string.ai_conectou_antes)
        }
    }

    private fun bind(tokens: List<AiToken>) {
        // Clearing first lets bind run on every reload without duplicating cards.
        list.removeAllViews()
        empty.visibility = if (tokens.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(requireContext())
        for (t in tokens) {
            val card = inflater.inflate(R.layout.item_ai_token, list, false)
            card.findViewById<TextView>(R.id.tokTitle).text = t.client ?: Str.of(R.string.ai_ia_ainda_nao_identificada)
            card.findViewById<TextView>(R.id.tokSub).text = Str.of(R.string.ai_token, t.label)
            val chip = card.findViewById<Chip>(R.id.tokStatus)
            val st = status(t)
            chip.text = st
            // The chip shows only for the "in use" and "expired" statuses. It finds them by
            // comparing against the same localized strings that status returns.
            chip.visibility = if (st == Str.of(R.string.common_em_uso) || st == Str.of(R.string.ai_expirado)) View.VISIBLE else View.GONE

            val details = card.findViewById<LinearLayout>(R.id.tokDetails)
            // For "last use", the value is the relative time plus a pluralized call count, or a
            // dash if the token has no last use.
            val rows = listOf(
                Str.of(R.string.ai_criado) to Ui.dateTime(t.createdAt),
                Str.of(R.string.ai_primeira_conexao) to (t.firstUsed?.let(Ui::dateTime) ?: Str.of(R.string.ai_nunca_usado)),
                Str.of(R.string.ai_ultimo_uso) to (t.lastUsed?.let { "${Ui.ago(it)} · ${Str.plural(R.plurals.count_calls, t.uses, t.uses)}" } ?: "—"),
                Str.of(R.string.ai_vale_ate) to Ui.dateTime(t.expiresAt),
            )
            for ((label, value) in rows) {
                val row = inflater.inflate(R.layout.item_ai_detail, details, false)
                row.findViewById<TextView>(R.id.kvLabel).text = label.uppercase()
                row.findViewById<TextView>(R.id.kvValue).text = value
                details.addView(row)
            }

            card.findViewById<View>(R.id.tokRevoke).setOnClickListener { confirmRevoke(t) }
            list.addView(card)
        }
    }

    private fun confirmRevoke(t: AiToken) {
        ConfirmSheet.show(
            requireContext(), Str.of(R.string.ai_revogar_este_token),
            Str.of(R.string.ai_a_ia_perde_o_acesso, t.client?.let { " ($it)" }.orEmpty()),
            Str.of(R.string.ai_revogar), danger = true,
        ) {
            // After a successful revoke, load refetches so the card list matches the server.
            async({ api.revokeAiToken(t.id) }) { Ui.toast(requireContext(), Str.of(R.string.ai_token_revogado)); load() }
        }
    }
}
