/*
 * Creates an account from a form whose checks run in a fixed order. The first check that fails
 * writes its message to the message view and stops the submit. Only when every check passes does
 * it call api.register off the main flow and pass the result to AuthFlow.enter. The toggle button
 * just closes this screen.
 */
package br.lorbevex.app

import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

/* cria a conta e segue para o fluxo de entrada */
class SignUpActivity : AppCompatActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_sign_up)
        val prefs = Prefs(this)
        val api = Api(prefs)
        Chrome.bindAuth(this, Str.of(R.string.common_criar_conta), true)
        val name = findViewById<EditText>(R.id.name)
        val email = findViewById<EditText>(R.id.email)
        val pass = findViewById<EditText>(R.id.password)
        val confirm = findViewById<EditText>(R.id.confirm)
        val accept = findViewById<CheckBox>(R.id.acceptTerms)
        val msg = findViewById<TextView>(R.id.message)
        val submit = findViewById<MaterialButton>(R.id.submit)
        // An email sent by the caller is filled in ahead of time.
        intent.getStringExtra("email")?.let { email.setText(it) }
        // Both password fields are marked as a new password for autofill.
        pass.setAutofillHints("newPassword")
        confirm.setAutofillHints("newPassword")
        Ui.legalLinks(findViewById(R.id.legalLinks), Str.of(R.string.sign_up_leia_a_a_href_legal))
        findViewById<MaterialButton>(R.id.toggle).setOnClickListener { finish() }

        submit.setOnClickListener {
            // The email is trimmed but the password is not, so spaces count toward its length and
            // toward the match with the confirmation field.
            val mail = email.text.toString().trim()
            val secret = pass.text.toString()
            // Only the first failing rule is shown. For example, a 6-character password with the
            // terms box unchecked shows only the length message.
            when {
                // matches needs the whole trimmed text to fit EMAIL_RE.
                !EMAIL_RE.matches(mail) ->
                    msg.text = Str.of(R.string.common_digite_um_e_mail_valido)
                secret.length < 8 ->
                    msg.text = Str.of(R.string.common_a_senha_precisa_ter_pelo, 8)
                secret != confirm.text.toString() ->
                    msg.text = Str.of(R.string.common_as_senhas_nao_sao_iguais)
                !accept.isChecked ->
                    msg.text = Str.of(R.string.sign_up_marque_que_voce_leu_e)
                else -> {
                    // Disabling the button blocks duplicate registrations, and only the error
                    // callback enables it again.
                    submit.isEnabled = false
                    msg.text = Str.of(R.string.common_aguarde)
                    async(this,
                        { api.register(mail, secret, name.text.toString()) },
                        { e ->
                            submit.isEnabled = true
                            msg.text = Ui.friendly(e)
                        },
                        { verified -> AuthFlow.enter(this, prefs, mail, true, verified) })
                }
            }
        }
    }
}
