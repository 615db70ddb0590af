package br.lorbevex.app

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Abre um link de convite com o parâmetro "code". Um código válido fica guardado como convite
 * pendente e o app segue pro onboarding; qualquer outra coisa cai num aviso.
 */
class JoinLinkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val code = intent?.data
            ?.getQueryParameter("code")
            ?.trim()
            ?.uppercase()

        // The value is trimmed and uppercased before matching, so a lowercase or padded code still
        // passes. A link with no data or no "code" parameter yields null and shows the warning.
        if (code != null && CODE.matches(code)) {
            // Guarda o convite pra ser usado depois.
            Prefs(this).pendingInvite = code
            startActivity(
                Intent(this, OnboardingActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        } else {
            Ui.toast(this, Str.of(R.string.join_link_link_de_convite_invalido))
        }
        // Uma "porta" e nada mais: some na hora.
        finish()
    }

    companion object {
        /**
         * matches() requires the whole string to fit, so the code must be 6 to 20 characters long.
         */
        private val CODE = Regex("[A-Z0-9-]{6,20}")
    }
}
