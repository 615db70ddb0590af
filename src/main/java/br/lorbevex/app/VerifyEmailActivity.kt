package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

/**
 * Confirmação do e-mail via código de 6 dígitos.
 *
 * Intents esperados:
 *  - EXTRA_NEXT: nome da classe (String) da Activity a abrir após uma
 *    verificação bem-sucedida ([MainActivity] por padrão).
 */
class VerifyEmailActivity : AppCompatActivity() {
    /**
     * The key under which callers pass the fully qualified class name of the Activity to open
     * after a successful verification.
     */
    companion object { const val EXTRA_NEXT = "next" }

    private lateinit var api: Api
    private lateinit var message: TextView
    private lateinit var verify: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the screen out of screenshots and shows it blank in the recent-apps
        // list, so the typed code is not captured.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_verify_email)
        Chrome.bindAuth(this, Str.of(R.string.verify_email_confirmar_e_mail), false)

        val prefs = Prefs(this)
        // Without a token the method returns before api and the listeners are set up, so no button
        // on this screen is ever wired.
        if (prefs.token == null) { Ui.sessionExpired(this); return }
        api = Api(prefs)

        message  = findViewById(R.id.verifyMessage)
        verify   = findViewById(R.id.btnVerify)
        val code = findViewById<EditText>(R.id.code)
        val resend = findViewById<MaterialButton>(R.id.btnResend)
        // The name is only resolved with Class.forName when verification succeeds, so any class
        // name passed here is not checked until then.
        val next = intent.getStringExtra(EXTRA_NEXT) ?: MainActivity::class.java.name

        verify.setOnClickListener {
            val c = code.text.toString().trim()
            // Only the length after trimming is checked, so " 123456 " passes as "123456".
            if (c.length != 6) {
                message.text = Str.of(R.string.common_digite_os_6_digitos_do)
                return@setOnClickListener
            }
            // The button stays disabled while the request runs and is enabled again only on error,
            // since success finishes the Activity.
            verify.isEnabled = false; message.setTextColor(getColor(R.color.obd_ok)); message.text =
                Str.of(R.string.common_aguarde)
            // On success the target opens with CLEAR_TASK and NEW_TASK, which drops this screen
            // and anything below it from the back stack.
            async(this, { api.verifyEmail(c) },
                onError = { verify.isEnabled = true; message.setTextColor(getColor(R.color.obd_error)); message.text = Ui.friendly(it) },
                onOk = {
                    startActivity(Intent(this, Class.forName(next)).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                })
        }

        resend.setOnClickListener {
            // The resend button is re-enabled in both callbacks, so it is blocked only while a
            // request is in flight.
            resend.isEnabled = false
            async(this,
                                {
                    api.resendVerification()
                },
                onError = {
                    resend.isEnabled = true
                    message.setTextColor(getColor(R.color.obd_error))
                    message.text = Ui.friendly(it)
                },
                onOk = {
                    resend.isEnabled = true
                    message.setTextColor(getColor(R.color.obd_ok))
                    message.text = Str.of(R.string.verify_email_codigo_reenviado_confira_seu_e)
                })
        }

        // Dispara o envio do código automaticamente na primeira abertura.
        // Se o servidor pedir para aguardar ("wait_to_resend"), isso é
        // tratado como estado normal, sem erro.
        if (savedInstanceState == null) {
            // The automatic send is guarded by the null check above, so recreating the Activity,
            // for example on rotation, does not send a new code.
            message.setTextColor(getColor(R.color.obd_ok))
            message.text = Str.of(R.string.verify_email_enviando_o_codigo_para_o)
            async(this,
                                {
                    api.resendVerification()
                },
                onError = { e ->
                    val isCooldown = (e as? ApiException)?.message == "wait_to_resend"
                    if (isCooldown) {
                        // A "wait_to_resend" ApiException means a code was already sent recently,
                        // so it gets the success colour and a success message instead of an error.
                        message.setTextColor(getColor(R.color.obd_ok))
                        message.text = Str.of(R.string.verify_email_enviamos_um_codigo_ao_seu)
                    } else {
                        message.setTextColor(getColor(R.color.obd_error))
                        message.text = Ui.friendly(e)
                    }
                },
                onOk = {
                    message.setTextColor(getColor(R.color.obd_ok))
                    message.text = Str.of(R.string.verify_email_enviamos_um_codigo_para_o)
                })
        }

        // Logout: encerra a sessão e limpa a fila local
        findViewById<MaterialButton>(R.id.btnVerifyLogout).setOnClickListener {
            // The logout call and clearing the local queue run off the main thread, and the
            // session-expired screen is then shown back on the UI thread.
            Thread {
                api.logout()
                QueueDb.get(this).clearAll()
                runOnUiThread { Ui.sessionExpired(this) }
            }.start()
        }
    }
}
