/*
 * Supplies the race section of the menu: a title, an intro text and three cards, for lap timing,
 * the track list and publishing a track. Each card pairs an icon, a heading, a description and a
 * button label with an action that starts one activity. This class only overrides values declared
 * by MenuFragment.
 */
package br.lorbevex.app

import android.content.Intent

class RaceMenuFragment : MenuFragment() {

    override val title = Str.of(R.string.menu_fragments_corra_contra_o_cronometro)
    override val intro = Str.of(R.string.menu_fragments_meca_suas_voltas_e_compare)
    /**
     * Each card's action receives a Context, which it uses both to build the Intent and to start
     * the activity.
     */
    override val cards = listOf(
        MenuCard(R.drawable.ic_flag, Str.of(R.string.menu_fragments_cronometrar_e_comparar), Str.of(R.string.menu_fragments_tempo_da_volta_melhor_volta),
            Str.of(R.string.menu_fragments_abrir_o_race)) { it.startActivity(Intent(it, RaceActivity::class.java)) },
        MenuCard(R.drawable.ic_pin, Str.of(R.string.common_pistas), Str.of(R.string.menu_fragments_escolha_uma_pista_instalada_ou),
            Str.of(R.string.menu_fragments_ver_pistas)) { it.startActivity(Intent(it, TracksActivity::class.java)) },
        MenuCard(R.drawable.ic_upload, Str.of(R.string.menu_fragments_publicar_a_sua_pista), Str.of(R.string.menu_fragments_marque_largada_e_chegada_no),
            Str.of(R.string.common_publicar_pista)) { it.startActivity(Intent(it, PublishTrackActivity::class.java)) },
    )
}
