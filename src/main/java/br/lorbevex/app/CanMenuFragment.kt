/*
 * Gives MenuFragment a title, an intro and three cards for CAN signals. Each card's open lambda
 * receives the host activity. The first two cards start a screen with an explicit intent. The
 * third shows an InputSheet for an invite code.
 */
package br.lorbevex.app

import android.app.Activity
import android.content.Intent

/** CAN menu: installed signals and marketplace, publishing a definition, and
 *  invite codes. */
class CanMenuFragment : MenuFragment() {
    /**
     * title and intro are vals, so Str.of runs once when the fragment is constructed.
     */
    override val title = Str.of(R.string.menu_fragments_sinais_can_do_seu_carro)
    override val intro = Str.of(R.string.menu_fragments_leia_dados_extras_da_ecu)
    override val cards = listOf(
        MenuCard(
            icon = R.drawable.ic_grid,
            title = Str.of(R.string.menu_fragments_sinais_instalados_e_marketplace),
            text = Str.of(R.string.menu_fragments_veja_as_definicoes_instaladas_as),
            button = Str.of(R.string.menu_fragments_abrir_sinais_can),
            open = { act -> act.startActivity(Intent(act, CanDefsActivity::class.java)) },
        ),
        MenuCard(
            icon = R.drawable.ic_chip,
            title = Str.of(R.string.menu_fragments_publicar_uma_definicao),
            text = Str.of(R.string.menu_fragments_envie_a_definicao_que_voce),
            button = Str.of(R.string.common_publicar_definicao),
            open = { act -> act.startActivity(Intent(act, CanPublishActivity::class.java)) },
        ),
        MenuCard(
            icon = R.drawable.ic_mail,
            title = Str.of(R.string.common_tenho_um_codigo_de_convite),
            text = Str.of(R.string.menu_fragments_instale_uma_definicao_privada_compartilh),
            button = Str.of(R.string.menu_fragments_usar_codigo_de_convite),
            open = { act -> InputSheet.show(act as Activity, InputKind.CAN_INVITE) },
        ),
    )
}
