/*
 * Settings screen that loads the language and theme choices from Prefs and writes the user's
 * changes back through AppLocale and AppCompatDelegate. Permission rows and the send-queue summary
 * are rebuilt in onResume, so they show changes made in the OS settings or elsewhere in the app.
 * Clearing the queue first checks that it is not empty, then asks for confirmation through
 * ConfirmSheet before calling QueueDb.clearAll and redrawing.
 */
package br.lorbevex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButtonToggleGroup

/** Configurações: idioma, tema, permissões (somente leitura), fila de envio, versão. */
class SettingsActivity : AppCompatActivity() {
    /**
     * Set in onCreate. The spinner, theme group and queue code all read it after that point.
     */
    private lateinit var prefs: Prefs
    private lateinit var permList: LinearLayout
    private lateinit var queueInfo: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = Prefs(this)
        permList = findViewById(R.id.permList)
        queueInfo = findViewById(R.id.queueInfo)

        Chrome.bindSub(this, Str.of(R.string.common_configuracoes), "profile")
        findViewById<View>(R.id.btnSettings).visibility = View.INVISIBLE

        // Idioma: sistema, pt-BR, en, es
        val langs = listOf(
            "system" to Str.of(R.string.settings_sistema_ingles_caso_indisponivel),
            "pt-BR" to Str.of(R.string.fixed_portugues_brasil), "en" to Str.of(R.string.fixed_english), "es" to Str.of(R.string.fixed_espanol),
        )
        val spinner = findViewById<Spinner>(R.id.languageSpinner)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, langs.map { it.second })
        // If the stored language is not among the four tags, indexOfFirst returns -1 and the
        // spinner falls back to position 0, the "system" entry.
        val currentIndex = langs.indexOfFirst { it.first == prefs.language }
        spinner.setSelection(if (currentIndex >= 0) currentIndex else 0, false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val (tag, _) = langs[position]
                // Returns early when the chosen tag is already stored, so selecting the current
                // language again never reaches AppLocale.choose.
                if (tag == prefs.language) return
                AppLocale.choose(this@SettingsActivity, prefs, tag)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Tema (claro / escuro / sistema)
        val group = findViewById<MaterialButtonToggleGroup>(R.id.themeGroup)
        // Only MODE_NIGHT_NO and MODE_NIGHT_YES map to explicit buttons. Any other stored mode,
        // follow-system included, checks the system button.
        when (prefs.themeMode) {
            AppCompatDelegate.MODE_NIGHT_NO -> group.check(R.id.themeLight)
            AppCompatDelegate.MODE_NIGHT_YES -> group.check(R.id.themeDark)
            else -> group.check(R.id.themeSystem)
        }
        group.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val mode = when (checkedId) {
                R.id.themeLight -> AppCompatDelegate.MODE_NIGHT_NO
                R.id.themeDark -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            prefs.themeMode = mode
            // The mode is saved first and then applied from prefs, so the running app always uses
            // the stored value.
            AppCompatDelegate.setDefaultNightMode(prefs.themeMode)
        }

        findViewById<View>(R.id.btnLegal).setOnClickListener { startActivity(LegalActivity.intent(this, "privacy")) }

        // Atalho para as configurações do app no SO.
        findViewById<View>(R.id.btnAppSettings).setOnClickListener {
            // The permission rows cannot change anything themselves. This opens the OS app-details
            // page for this package, where the user can grant or revoke permissions.
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                ),
            )
        }
        findViewById<View>(R.id.btnClearQueue).setOnClickListener { confirmClear() }
        findViewById<TextView>(R.id.aboutText).text = Str.of(R.string.settings_obd_log_versao, "1.1")
    }

    /**
     * Permissions and queue count are redrawn on every resume, so returning from the OS settings
     * page shows fresh state.
     */
    override fun onResume() { super.onResume(); renderPermissions(); renderQueue() }

    /**
     * Linhas de permissão somente-leitura: ícone via drawable, tingido via `imageTintList` com
     * `obd_ok`/`obd_error`. Linha ≥44 dp; estado lido do SO a cada onResume.
     */
    private fun renderPermissions() {
        // Clears the old rows first. Without this, each resume would append a duplicate set.
        permList.removeAllViews()
        val dp = resources.displayMetrics.density
        val ctx: Context = this
        // Location and Bluetooth are found in Permissions.items by display name, and first throws
        // if no name matches. Camera is checked directly by its manifest permission.
        val items = listOf(
            Str.of(R.string.common_localizacao) to Permissions.granted(ctx, Permissions.items.first { it.name == Str.of(R.string.common_localizacao) }),
            "Bluetooth" to Permissions.granted(ctx, Permissions.items.first { it.name == "Bluetooth" }),
            Str.of(R.string.settings_camera) to Permissions.has(ctx, Manifest.permission.CAMERA),
        )
        for ((label, granted) in items) {
            val tintRes = if (granted) R.color.obd_ok else R.color.obd_error
            val tint = ContextCompat.getColor(ctx, tintRes)
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The minimum height scales with density. At density 2.0, for example, it is 88
                // px.
                minimumHeight = (44 * dp).toInt()
            }
            row.addView(ImageView(ctx).apply {
                setImageResource(if (granted) R.drawable.ic_check_circle else R.drawable.ic_error)
                imageTintList = ColorStateList.valueOf(tint)
                contentDescription = null
            }, LinearLayout.LayoutParams((22 * dp).toInt(), (22 * dp).toInt()).apply { marginEnd = (12 * dp).toInt() })
            // Zero width with weight 1 gives the label all leftover space, which pushes the status
            // text to the row's end.
            row.addView(TextView(ctx).apply { text = label; setTextAppearance(R.style.TextAppearance_Obd_BodyMedium) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(TextView(ctx).apply {
                text = if (granted) Str.of(R.string.settings_permitida) else Str.of(R.string.settings_nao_permitida)
                setTextAppearance(R.style.TextAppearance_Obd_BodyMedium)
                setTextColor(tint)
            })
            permList.addView(row)
        }
    }

    private fun renderQueue() {
        // Clearing is disabled while StreamState.running is true.
        findViewById<View>(R.id.btnClearQueue).isEnabled = !StreamState.running
        val n = QueueDb.get(this).pendingCount()
        // An empty queue gets its own sentence. Otherwise n is passed both as the plural quantity
        // and as the format argument.
        queueInfo.text = if (n == 0) Str.of(R.string.settings_nenhuma_leitura_aguardando_envio)
        else Str.plural(R.plurals.settings_leituras_na_fila, n, n)
    }

    private fun confirmClear() {
        val ctx: Context = this
        // Re-reads the count at click time, so an empty queue shows a toast instead of the
        // confirmation sheet.
        if (QueueDb.get(ctx).pendingCount() == 0) {
            Ui.toast(ctx, Str.of(R.string.settings_nenhuma_leitura_aguardando_envio))
            return
        }
        ConfirmSheet.show(
            ctx,
            title = Str.of(R.string.settings_apagar_a_fila),
            message = Str.of(R.string.settings_as_leituras_que_ainda_nao),
            ok = Str.of(R.string.common_apagar),
            danger = true,
        ) {
            // Runs only when the user confirms. renderQueue then refreshes the count text and the
            // button state.
            QueueDb.get(ctx).clearAll()
            renderQueue()
        }
    }
}
