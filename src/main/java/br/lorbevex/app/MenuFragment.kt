package br.lorbevex.app

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton

/**
 * Menu intermediário: um texto curto apresentando o modo e um cartão por
 * opção. Herdado, os menus compartilham EXATAMENTE a mesma aparência — só o
 * conteúdo ([cards]) muda.
 */
abstract class MenuFragment : Fragment(R.layout.fragment_menu) {

    protected abstract val title: String
    protected abstract val intro: String
    protected abstract val cards: List<MenuCard>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.menuTitle).text = title
        view.findViewById<TextView>(R.id.menuIntro).text = intro

        val host = view.findViewById<LinearLayout>(R.id.menuCards)
        val inflater = LayoutInflater.from(requireContext())
        cards.forEachIndexed { index, card ->
            val item = inflater.inflate(R.layout.item_menu_card, host, false)
            item.findViewById<ImageView>(R.id.cardIcon).setImageResource(card.icon)
            item.findViewById<TextView>(R.id.cardTitle).text = card.title
            item.findViewById<TextView>(R.id.cardText).text = card.text

            // Fora da paisagem o cartão mostra um botão: o cheio no primeiro
            // cartão, o contornado nos demais. Em paisagem só o cartão responde.
            val vertical = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
            if (vertical) {
                val button = item.findViewById<MaterialButton>(
                    if (index == 0) R.id.cardButton else R.id.cardButtonOutlined
                )
                button.visibility = View.VISIBLE
                // The filled button sits in every card, so it is hidden on all cards but the
                // first, leaving only the outlined one there.
                if (index != 0) item.findViewById<View>(R.id.cardButton).visibility = View.GONE
                button.text = card.button
                // The Context is fetched at click time, not captured during inflation, so the
                // action gets the one the fragment holds then.
                button.setOnClickListener { card.open(requireContext()) }
            }

            // Stays outside the orientation check: in landscape the whole card is the only way to
            // open the option.
            item.isClickable = true
            item.setOnClickListener { card.open(requireContext()) }
            host.addView(item)
        }
    }
}
