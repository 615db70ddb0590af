/*
 * Lets a user set a new password using a six-digit code sent to their email, or ask for the code
 * again. When the form passes local checks, onCreate runs Api.resetPassword through async. On
 * success the form is swapped in place for a confirmation view whose button returns to
 * AuthActivity. The email arrives from the launching intent and is reused by every request and by
 * the return intent.
 */
package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class ResetPasswordActivity : AppCompatActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // FLAG_SECURE blocks screenshots and hides the code and new password from recent-apps
        // thumbnails.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_reset)
        val api = Api(Prefs(this))
        Chrome.bindAuth(this, Str.of(R.string.common_redefinir_senha), true)
        // A missing extra becomes an empty string, which is still passed to the hint, both API
        // calls and the return intent.
        val email = intent.getStringExtra("email").orEmpty()
        val code = findViewById<EditText>(R.id.code)
        val password = findViewById<EditText>(R.id.password)
        val confirm = findViewById<EditText>(R.id.confirm)
        val message = findViewById<TextView>(R.id.message)
        val submit = findViewById<MaterialButton>(R.id.submit)
        val resend = findViewById<MaterialButton>(R.id.resend)
        password.setAutofillHints("newPassword"); confirm.setAutofillHints("newPassword")
        // Lembra ao usuário onde o código foi enviado.
        val hint = findViewById<TextView>(R.id.resetHint)
        hint.text = Str.of(R.string.reset_password_se_existe_uma_conta_com, email)
        submit.setOnClickListener {
            val c = code.text.toString().trim(); val p = password.text.toString()
            when {
                // The checks run in order, so only the first failure is shown. For example, a code
                // of "12345" reports the digit rule even when the password is also too short. Only
                // the length of the trimmed code is checked, not whether it is numeric.
                c.length != 6 -> message.text = Str.of(R.string.common_digite_os_6_digitos_do); p.length < 8 -> message.text = Str.of(R.string.common_a_senha_precisa_ter_pelo, 8)
                p != confirm.text.toString() -> message.text = Str.of(R.string.common_as_senhas_nao_sao_iguais)
                else -> { submit.isEnabled = false; message.text = Str.of(R.string.common_aguarde); async(this, { api.resetPassword(email, c, p) },
                    { submit.isEnabled = true; message.text = Ui.friendly(it) }) {
                        // Sucesso revela in-place: no lugar do formulário troca para a confirmação
                        // "Senha alterada" + botão para entrar, sem pop-up nem voltar sozinho.
                        findViewById<View>(R.id.resetFormBody).visibility = View.GONE
                        findViewById<View>(R.id.resetFormBottom).visibility = View.GONE
                        findViewById<View>(R.id.resetDoneBody).visibility = View.VISIBLE
                        findViewById<View>(R.id.resetDoneBottom).visibility = View.VISIBLE
                        Chrome.setTitle(this, Str.of(R.string.common_senha_alterada))
                    } } }
        }
        resend.setOnClickListener {
            resend.isEnabled = false
            // On failure the button is re-enabled at once. After a successful request it stays
            // disabled for 60 seconds, which limits repeated requests.
            async(this, { api.forgotPassword(email) }, { resend.isEnabled = true; message.text = Ui.friendly(it) }) {
                message.text = ""; Ui.toast(this, Str.of(R.string.reset_password_pedido_enviado_confira_seu_e)); resend.postDelayed({ resend.isEnabled = true }, 60_000)
            }
        }
        // Saída da tela de sucesso: volta para a tela de entrar já com o email preenchido,
        // limpando o topo.
        findViewById<MaterialButton>(R.id.toEnter).setOnClickListener {
            // Together, CLEAR_TOP and SINGLE_TOP reuse an AuthActivity already in the back stack
            // and drop the screens above it. finish() removes this screen as well.
            startActivity(Intent(this, AuthActivity::class.java).putExtra("email", email)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        }
    }
}
