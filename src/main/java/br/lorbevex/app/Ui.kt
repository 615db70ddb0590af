/*
 * Gathers shared screen helpers: it turns HTML with links into spans that open LegalActivity, maps
 * errors to localized text through Str, and formats elapsed times, durations and verdicts.
 * friendly checks ApiException codes first, then IOException, and otherwise passes raw messages
 * through readable, which rejects technical text; a generic message is the fallback either way.
 * sessionExpired clears the saved token, then opens onboarding in a cleared task and finishes the
 * caller.
 */
package br.lorbevex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.text.DateFormat
import java.util.Date

object Ui {
    /**
     * Minimum password length, passed as the format argument of the password-length message in
     * friendly.
     */
    const val PASSWORD_MIN = 8

    /**
     * Parses the HTML and swaps each URLSpan for a ClickableSpan over the same range with the same
     * flags, so tapping a link opens LegalActivity with the document name instead of a browser.
     */
    fun legalLinks(view: TextView, html: String) {
        val s = SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT))
        for (u in s.getSpans(0, s.length, URLSpan::class.java)) {
            // Start, end and flags are read before removeSpan, because once the span is removed
            // its position can no longer be queried.
            val st = s.getSpanStart(u); val en = s.getSpanEnd(u); val fl = s.getSpanFlags(u)
            // An href of "legal:privacy" gives "privacy". A URL without the prefix is passed on
            // unchanged.
            val doc = u.url.removePrefix("legal:")
            s.removeSpan(u)
            s.setSpan(object : ClickableSpan() {
                override fun onClick(w: View) { w.context.startActivity(LegalActivity.intent(w.context, doc)) }
            }, st, en, fl)
        }
        // The movement method is set after the text; without LinkMovementMethod the clickable
        // spans would not react to taps.
        view.text = s
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * For ApiException the message is treated as a server code and mapped to a string resource;
     * several codes share a resource.
     */
    fun friendly(e: Throwable): String {
        if (e is ApiException) return when (e.message) {
            "invalid_credentials" -> Str.of(R.string.ui_e_mail_ou_senha_incorretos)
            "email_taken" -> Str.of(R.string.ui_este_e_mail_ja_esta)
            "wrong_password" -> Str.of(R.string.ui_senha_incorreta)
            "plate_in_use" -> Str.of(R.string.ui_voce_ja_tem_um_veiculo)
            "device_linked_elsewhere" -> Str.of(R.string.ui_este_dispositivo_ja_esta_vinculado)
            "has_members" -> Str.of(R.string.ui_este_veiculo_tem_outros_motoristas)
            "source_not_exclusive" -> Str.of(R.string.ui_este_veiculo_tem_outros_motoristas_2)
            "not_private" -> Str.of(R.string.ui_so_definicoes_privadas_tem_convite)
            "invalid_code" -> Str.of(R.string.ui_codigo_de_convite_invalido_vencido)
            "unchanged" -> Str.of(R.string.ui_nada_mudou)
            "own_definition" -> Str.of(R.string.ui_voce_nao_pode_denunciar_a)
            "too_many_attempts" -> Str.of(R.string.ui_muitas_tentativas_aguarde_alguns_minutos)
            "unauthorized" -> Str.of(R.string.ui_sua_sessao_expirou_entre_de)
            "server_unreachable", "db_unavailable" -> Str.of(R.string.ui_sem_conexao_com_o_servidor)
            "busy" -> Str.of(R.string.ui_o_servidor_esta_ocupado_tente)
            "terms_required" -> Str.of(R.string.ui_aceite_a_politica_de_privacidade)
            "wrong_code" -> Str.of(R.string.ui_codigo_incorreto_ou_vencido_confira)
            "plate_mismatch" -> Str.of(R.string.ui_os_dois_veiculos_precisam_ter)
            "same_vehicle" -> Str.of(R.string.ui_escolha_um_veiculo_diferente)
            "wait_to_resend" -> Str.of(R.string.ui_aguarde_1_minuto_para_pedir)
            "email_unavailable" -> Str.of(R.string.ui_o_envio_de_e_mail)
            "not_found" -> Str.of(R.string.ui_nao_encontrado_so_quem_enviou)
            "invalid_time" -> Str.of(R.string.ui_os_dados_enviados_sao_invalidos)
            "invalid_frames" -> Str.of(R.string.ui_os_dados_enviados_sao_invalidos)
            "reference_too_short" -> Str.of(R.string.ui_ha_poucos_dados_para_comparar)
            "email_not_verified" -> Str.of(R.string.ui_confirme_seu_e_mail_para)
            "trip_limit" -> Str.of(R.string.ui_esta_viagem_atingiu_o_limite)
            "invalid_serial" -> Str.of(R.string.ui_numero_de_serie_invalido_confira)
            "device_unknown" -> Str.of(R.string.ui_este_numero_de_serie_nao)
            "invalid_expression" -> Str.of(R.string.ui_expressao_invalida_confira_a_conta)
            "invalid_definition" -> Str.of(R.string.ui_a_definicao_tem_erros_use)
            "vehicle_limit" -> Str.of(R.string.ui_voce_atingiu_o_limite_de)
            "hidden_by_reports" -> Str.of(R.string.ui_esta_definicao_foi_ocultada_por)
            "invalid_plate" -> Str.of(R.string.common_placa_invalida_use_o_formato)
            "invalid_activation_code" -> Str.of(R.string.ui_codigo_de_ativacao_nao_confere)
            "invalid_photo" -> Str.of(R.string.ui_nao_deu_para_usar_essa)
            "code_expired" -> Str.of(R.string.ui_o_codigo_venceu_toque_em)
            "trip_ended" -> Str.of(R.string.ui_essa_viagem_ja_foi_encerrada)
            "internal_error" -> Str.of(R.string.ui_o_servidor_teve_um_problema)
            "token_scope_forbidden" -> Str.of(R.string.ui_esta_acao_nao_e_permitida)
            "limit_reached" -> Str.of(R.string.ui_limite_atingido)
            else -> {
                val m = e.message
                // Any unlisted code starting with "body/password" becomes the length message with
                // 8. Other unknown codes go through readable, so a bare code such as "foo_bar"
                // ends up as the generic message.
                if (m != null && m.startsWith("body/password")) Str.of(R.string.common_a_senha_precisa_ter_pelo, PASSWORD_MIN)
                else readable(e.message) ?: Str.of(R.string.ui_algo_deu_errado_tente_de)
            }
        }
        // A non-API IOException always maps to the connection message, whatever its text.
        if (e is IOException) return Str.of(R.string.ui_sem_conexao_com_o_servidor_2)
        return readable(e.message) ?: Str.of(R.string.ui_algo_deu_errado_tente_de)
    }

    /** Devolve a mensagem só se ela parecer texto para o usuário; códigos e mensagens técnicas viram null. */
    private fun readable(m: String?): String? {
        // Null or blank messages give null, so the caller uses its fallback.
        if (m == null || m.isBlank()) return null
        // código snake_case solto NÃO é mensagem legível
        if (m.matches(Regex("[a-z0-9_/.]+")) || m.startsWith("HTTP") || m.startsWith("body/")) return null
        // The check is case-insensitive and matches substrings: "Connection refused" or "Read
        // timed out" is hidden, while a normal sentence is returned as is.
        if (Regex("(?i)socket|java\\.|android\\.|exception|failed|errno|null|timed out|refused|reset")
                .containsMatchIn(m)) return null
        return m
    }

    fun ago(ts: Long, now: Long = System.currentTimeMillis()): String {
        // The difference is taken in whole seconds and clamped at zero, so a timestamp in the
        // future shows as "now".
        val s = ((now - ts) / 1000).coerceAtLeast(0)
        return when {
            s < 60 -> Str.of(R.string.common_agora)
            // Example: 7,200,000 ms elapsed gives 7200 s, which fails this branch and yields 2 on
            // the next one.
            s < 3600 -> Str.of(R.string.common_ha_min, s / 60)
            s < 86400 -> Str.of(R.string.ui_ha_h, s / 3600)
            // Counts from 1 to 29 days use the plural resource. From 30 days on, the absolute date
            // is shown in medium format in the app locale.
            s < 86400 * 30 -> Str.plural(R.plurals.ago_days, (s / 86400).toInt(), (s / 86400).toInt())
            else -> DateFormat.getDateInstance(DateFormat.MEDIUM, Str.locale).format(Date(ts))
        }
    }

    /** Data+hora legíveis no idioma do app. */
    fun dateTime(ts: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Str.locale).format(Date(ts))

    /**
     * Example: 3725 s gives min 62 and "1 h 02 min". 90000 s gives min 1500 and "1 d 01 h".
     * Minutes and hours are zero-padded to two digits.
     */
    fun duration(seconds: Long): String {
        val min = seconds / 60
        return when {
            seconds < 60 -> "$seconds s"
            min < 60 -> "$min min"
            min < 60 * 24 -> "${min / 60} h ${"%02d".format(min % 60)} min"
            else -> "${min / 1440} d ${"%02d".format((min / 60) % 24)} h"
        }
    }

    /**
     * Any value other than the three known ones, including an empty string, shows the
     * insufficient-data text.
     */
    fun verdict(v: String): String = when (v) {
        "ok" -> Str.of(R.string.ui_sem_problemas); "attention" -> Str.of(R.string.ui_atencao)
        "problem" -> Str.of(R.string.ui_problema); else -> Str.of(R.string.ui_dados_insuficientes)
    }

    /**
     * Always uses the long toast length.
     */
    fun toast(context: Context, m: String) = Toast.makeText(context, m, Toast.LENGTH_LONG).show()

    /** Limpa o token salvo, abre o onboarding numa tarefa nova e fecha a tela atual. */
    fun sessionExpired(activity: Activity) {
        // The token is cleared before the new activity starts.
        Prefs(activity).token = null
        // NEW_TASK together with CLEAR_TASK drops the activities already in the task, so
        // onboarding becomes the only screen and Back does not return to the signed-in screens.
        activity.startActivity(Intent(activity, OnboardingActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }
}
