/*
 * Shows a connector token received through intent extras, with screen capture blocked, and lets
 * the user copy it, copy it and open an address, or share it after a confirmation. Callers build
 * the launch Intent with the companion's intent(), since the extra keys are private. Every copy
 * goes through copy(), which marks the clip as sensitive and, on Android 9 and later, clears the
 * clipboard a minute later.
 */
package br.lorbevex.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

/**
 * Conector de IA: exibe o token de um servidor MCP e permite copiar ou enviar.
 * O texto copiado é marcado como sensível.
 */
class AiTokenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the token never appears in screenshots or the recent-apps
        // preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        setContentView(R.layout.activity_ai_token)

        // Missing name or text become empty strings, while a missing open stays null, and that
        // null decides the button layout below.
        val name = intent.getStringExtra(EXTRA_NAME) ?: ""
        val text = intent.getStringExtra(EXTRA_TEXT) ?: ""
        val open = intent.getStringExtra(EXTRA_OPEN)

        Chrome.bindSub(this, name, "ai")
        Chrome.actionsRow(this, findViewById(R.id.aiActions))
        findViewById<TextView>(R.id.aiHow).text = intent.getStringExtra(EXTRA_HOW)
        findViewById<TextView>(R.id.aiText).text = text

        // Ação primária depende de haver um endereço para abrir.
        findViewById<MaterialButton>(R.id.aiPrimary).apply {
            // Example: with an address, the primary button copies and then opens it, and aiCopy is
            // shown for copying alone; with null, the primary button only copies and aiCopy is
            // hidden.
            this.text = if (open != null) Str.of(R.string.ai_token_copiar_e_abrir) else Str.of(R.string.common_copiar)
            setOnClickListener {
                copy(text)
                if (open != null) {
                    // runCatching ignores a launch failure, such as no app handling the URI, and
                    // the text has already been copied.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(open))) }
                }
            }
        }
        findViewById<View>(R.id.aiCopy).apply {
            visibility = if (open == null) View.GONE else View.VISIBLE
            setOnClickListener { copy(text) }
        }
        findViewById<View>(R.id.aiSend).setOnClickListener {
            // Sharing goes through a confirmation because the token leaves the app as plain text.
            ConfirmSheet.show(
                this,
                Str.of(R.string.ai_token_enviar_o_token),
                Str.of(R.string.ai_token_o_texto_leva_o_seu),
                Str.of(R.string.common_enviar),
            ) {
                // The chooser is titled with the connector name.
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                        name,
                    )
                )
            }
        }
    }

    private fun copy(text: String) {
        val cm = applicationContext.getSystemService(ClipboardManager::class.java)
        val clip = ClipData.newPlainText("MCP", text)
        // EXTRA_IS_SENSITIVE asks the system clipboard UI not to show the copied text in its
        // preview.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        cm.setPrimaryClip(clip)
        // clearPrimaryClip exists only from API 28, so older devices keep the text. On newer ones
        // it is cleared after 60 000 ms, and any failure at that point is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Handler(Looper.getMainLooper())
                .postDelayed({ runCatching { cm.clearPrimaryClip() } }, 60_000)
        }
        Ui.toast(this, Str.of(R.string.ai_token_copiado_cole_no_conector_a))
    }

    companion object {
        private const val EXTRA_NAME = "name"
        private const val EXTRA_HOW = "how"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_OPEN = "open"

        /**
         * openUrl may be null, and getStringExtra then returns null, which produces the copy-only
         * layout.
         */
        fun intent(context: Context, name: String, how: String, text: String, openUrl: String?): Intent =
            Intent(context, AiTokenActivity::class.java)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_HOW, how)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_OPEN, openUrl)
    }
}
