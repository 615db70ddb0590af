/*
 * Asks the server to send a password-reset code to an email address and, on success, opens
 * ResetPasswordActivity with that same address. The field may be prefilled from the "email" extra.
 * Submit checks the trimmed text against EMAIL_RE, then runs api.forgotPassword through async. The
 * error callback shows Ui.friendly's message, and the success callback clears the message before
 * moving on.
 */
package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class ForgotPasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)
        val api = Api(Prefs(this))
        Chrome.bindAuth(this, Str.of(R.string.forgot_password_esqueci_a_senha), true)
        val email = findViewById<EditText>(R.id.email)
        val msg = findViewById<TextView>(R.id.message)
        val submit = findViewById<MaterialButton>(R.id.submit)
        intent.getStringExtra("email")?.let { email.setText(it) }
        findViewById<MaterialButton>(R.id.back).setOnClickListener { finish() }

        submit.setOnClickListener {
            val value = email.text.toString().trim()
            if (!value.matches(EMAIL_RE)) { msg.text = Str.of(R.string.common_digite_um_e_mail_valido); return@setOnClickListener }
            // Disabling the button blocks a second request while one is pending; both callbacks
            // turn it back on.
            submit.isEnabled = false
            msg.text = Str.of(R.string.forgot_password_enviando_o_codigo)
            async(
                { api.forgotPassword(value) },
                {
                    submit.isEnabled = true
                    msg.text = Ui.friendly(it)
                },
            ) {
                submit.isEnabled = true
                msg.text = ""
                startActivity(Intent(this, ResetPasswordActivity::class.java).putExtra("email", value))
            }
        }
    }
}
