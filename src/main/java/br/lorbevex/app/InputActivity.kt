package br.lorbevex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Tela de entrada de texto. Entra o tipo (e id/label quando a entrada é de um item
 * específico); sai com o que o usuário digitou — a tela de origem decide o que fazer com isso.
 */
class InputActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input)

        // Requires EXTRA_KIND. A missing extra or a name that is not an InputKind throws, so
        // callers should build the intent with intent().
        val spec = InputSpecs.of(
            this,
            InputKind.valueOf(intent.getStringExtra(EXTRA_KIND)!!),
            intent.getStringExtra(EXTRA_ID),
            intent.getStringExtra(EXTRA_LABEL),
        )
        Chrome.bindSub(this, spec.title, spec.tab)

        InputForm(
            activity = this,
            root = findViewById(android.R.id.content),
            spec = spec,
            // Só a primeira criação preenche o campo, pra não sobrescrever o que foi
            // digitado quando a tela é recriada.
            prefill = if (savedInstanceState == null) intent.getStringExtra(EXTRA_TEXT) else null,
            onDone = { text, text2 ->
                setResult(RESULT_OK, Intent().putExtra(EXTRA_TEXT, text).putExtra(EXTRA_TEXT2, text2))
                finish()
            },
            onCancel = { finish() },
        )
    }

    companion object {
        const val EXTRA_TEXT2 = "text2"
        private const val EXTRA_KIND = "kind"
        private const val EXTRA_ID = "id"
        private const val EXTRA_LABEL = "label"
        const val EXTRA_TEXT = "text"

        /**
         * Optional extras may be null, and getStringExtra then returns null. text becomes the
         * prefill.
         */
        fun intent(
            context: Context, kind: InputKind, id: String? = null, label: String? = null,
            text: String? = null,
        ) = Intent(context, InputActivity::class.java)
            .putExtra(EXTRA_KIND, kind.name).putExtra(EXTRA_ID, id).putExtra(EXTRA_LABEL, label)
            .putExtra(EXTRA_TEXT, text)
    }
}
