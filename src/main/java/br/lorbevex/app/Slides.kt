/*
 * Defines the onboarding slide content, one image, title and body per page.
 */
package br.lorbevex.app

/**
 * A getter, so each access builds a new list and resolves the strings at that moment.
 */
internal val SLIDES: List<Slide>
    get() = listOf(
        Slide(R.drawable.onb_1, Str.of(R.string.onboarding_seu_motor_ao_vivo), Str.of(R.string.onboarding_rpm_temperatura_e_voltagem_em)),
        Slide(R.drawable.onb_2, Str.of(R.string.onboarding_conecte_em_segundos), Str.of(R.string.onboarding_adaptador_por_bluetooth_ou_wi)),
        Slide(R.drawable.onb_3, Str.of(R.string.onboarding_uma_ia_que_le_o), Str.of(R.string.onboarding_ligue_o_claude_o_gemini)),
        Slide(R.drawable.onb_4, Str.of(R.string.onboarding_historico_e_carro_compartilhado), Str.of(R.string.onboarding_cada_viagem_fica_registrada_convide)),
    )
