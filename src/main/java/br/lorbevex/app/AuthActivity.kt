/*
 * Login screen that checks the email and password locally and then hands api.login to async. On
 * success it hands off to AuthFlow.enter, which opens the next screen in a fresh task and finishes
 * this one. The forgot-password and sign-up buttons open their screens with the trimmed email as
 * the "email" extra. When the activity is reused with a new intent, onNewIntent refills the email
 * and clears the password and message.
 */
package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AuthActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var message: TextView
    private lateinit var submit: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        prefs = Prefs(this)
        api = Api(prefs)
        Chrome.bindAuth(this, Str.of(R.string.common_entrar), true)
        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        message = findViewById(R.id.message)
        submit = findViewById(R.id.submit)

        // Prefills the email only when the launching intent carries it; otherwise the field keeps
        // its restored or empty text.
        intent.getStringExtra(EXTRA_EMAIL)?.let { email.setText(it) }
        password.setAutofillHints("password")

        findViewById<MaterialButton>(R.id.forgot).setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java).putExtra("email", email.text.toString().trim()))
        }

        findViewById<MaterialButton>(R.id.toggle).setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java).putExtra("email", email.text.toString().trim()))
        }

        submit.setOnClickListener {
            val mail = email.text.toString().trim()
            val pass = password.text.toString()
            // The email is checked first, so if both fields are invalid only the email message is
            // shown.
            if (!EMAIL_RE.matches(mail)) {
                message.text = Str.of(R.string.common_digite_um_e_mail_valido)
                return@setOnClickListener
            }
            if (pass.isEmpty()) {
                message.text = Str.of(R.string.auth_digite_a_senha)
                return@setOnClickListener
            }
            // Disabling submit blocks a second login while one is pending; only onError turns it
            // back on.
            submit.isEnabled = false
            message.text = Str.of(R.string.common_aguarde)
            async(
                work = { api.login(mail, pass) },
                onError = {
                    submit.isEnabled = true
                    message.text = ""
                    showError(it)
                },
                onOk = {
                    AuthFlow.enter(this, prefs, mail, create = false, needsCode = false)
                },
            )
        }
    }

    /**
     * Clears the progress text, shows the error mapped by Ui.friendly, and returns focus to the
     * password field when OK is tapped.
     */
    private fun showError(e: Throwable) {
        MaterialAlertDialogBuilder(this)
            .setTitle(Str.of(R.string.auth_nao_foi_possivel_entrar))
            .setMessage(Ui.friendly(e))
            .setPositiveButton("OK") { _, _ -> password.requestFocus() }
            .show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return the new extras; the password is always
        // wiped, even if no email extra came.
        setIntent(intent)
        intent.getStringExtra(EXTRA_EMAIL)?.let { email.setText(it) }
        password.setText("")
        message.text = ""
    }

    companion object {
        const val EXTRA_EMAIL = "email"
    }
}
