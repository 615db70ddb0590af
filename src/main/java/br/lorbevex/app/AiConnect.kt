package br.lorbevex.app

import android.app.Activity
import android.util.Base64
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Fluxo "Conectar minha IA": toque único → onde a IA "faz a mágica" → gera um token
 * (sem nada pra digitar), e mostra a conexão pronta. Um mesmo tipo de token vale pra
 * todo conector HTTP; o que muda é COMO entregar a conexão — per-provedor, tratado
 * aqui.
 */
class AiConnect(
    private val activity: Activity,
    private val prefs: Prefs,
    private val api: Api,
) {
    /** Como entregar a conexão de um provedor. [text] recebe a URL completa do conector. */
    private class Provider(val name: String, val how: String, val openUrl: String? = null, val text: (String) -> String)

    // Deep links de instalação do conector MCP no Cursor e no VS Code.
    private fun cursorUrl(url: String) =
        "cursor://anysphere.cursor-deeplink/mcp/install?name=obd&config=" +
            Base64.encodeToString(JSONObject().put("url", url).toString().toByteArray(), Base64.NO_WRAP)

    /**
     * URLEncoder does form encoding and turns spaces into "+". Swapping these for %20 keeps the
     * query percent-encoded, e.g. "a b" → "a+b" → "a%20b". A literal "+" was already escaped as
     * %2B, so it is left alone.
     */
    private fun vscodeUrl(url: String) =
        "vscode:mcp/install?" +
            URLEncoder.encode(JSONObject().put("name", "obd").put("type", "http").put("url", url).toString(), "UTF-8")
                .replace("+", "%20")

    // text recebe a URL COMPLETA do conector (…/mcp/<token>) e monta o que entregar a
    // CADA provedor; openUrl, quando existe, é a página onde a pessoa cola a URL.
    private fun providers(): List<Provider> = listOf(
        Provider(Str.of(R.string.ai_connect_claude_claude_ai_e_app), Str.of(R.string.ai_connect_toque_em_copiar_e_abrir), "https://claude.ai/settings/connectors") { it },
        Provider("ChatGPT", Str.of(R.string.ai_connect_toque_em_copiar_e_abrir_2), "https://chatgpt.com/") { it },
        Provider("Claude Code", Str.of(R.string.ai_connect_cole_no_terminal_do_computador)) {
            "claude mcp add --scope user --transport http obd $it"
        },
        Provider("Cursor", Str.of(R.string.ai_connect_abra_este_link_no_computador)) { cursorUrl(it) },
        Provider("VS Code", Str.of(R.string.ai_connect_abra_este_link_no_computador_2)) { vscodeUrl(it) },
        Provider("Gemini CLI", Str.of(R.string.ai_connect_cole_no_terminal_do_computador)) {
            "gemini mcp add --scope user --transport http obd $it"
        },
        // Outras IAs: URL completa, ou a base …/mcp com o token à parte.
        Provider(Str.of(R.string.ai_connect_outra_ia), Str.of(R.string.ai_connect_cole_a_url_no_conector)) { full ->
            val base = full.substringBefore("/mcp/") + "/mcp"
            val token = full.substringAfter("/mcp/")
            Str.of(R.string.ai_connect_ou_com_cabecalho_url_authorization, full, base, token)
        },
    )

    fun start(onDone: () -> Unit) {
        val actions = providers().map { p ->
            SheetAction(p.name) {
                // Each tap creates a new token, labelled with the provider name. onDone runs
                // before the token screen opens.
                activity.async({ api.createAiToken(p.name) }) { token ->
                    onDone()
                    // The URL is always prefs.server + "/mcp/" + token, which is the shape every
                    // text lambda and the split above expect.
                    activity.startActivity(
                        AiTokenActivity.intent(activity, p.name, p.how, p.text(prefs.server + "/mcp/" + token), p.openUrl),
                    )
                }
            }
        }
        ActionSheet.show(activity, Str.of(R.string.ai_connect_onde_voce_quer_processar), actions)
    }
}
