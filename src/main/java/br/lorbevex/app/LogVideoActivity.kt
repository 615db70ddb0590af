/*
 * Lets the user choose an overlay layout, open the overlay camera screen and manage the
 * live-stream key. The spinner mirrors OverlayStore: onResume reloads the layouts and reselects
 * store.selectedId, and each spinner pick writes the chosen id back, so the choice holds across
 * visits to the editor or the camera. The record buttons and the OBS link read the spinner and
 * toggle state when clicked. Key generation runs the API call off the main thread, saves the
 * result through LiveStream and calls renderKey, which shows or hides the key rows depending on
 * whether a key is stored.
 */
package br.lorbevex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Vídeo da aba Log: gravar com o layout por cima ([LiveVideoActivity]), o link do painel para o
 * OBS ([ObsOverlaySheet]) e a chave de transmissão ([LiveStream], POST /live/key).
 */
class LogVideoActivity : AppCompatActivity() {

    private lateinit var store: OverlayStore
    private lateinit var spinner: Spinner
    /**
     * Kept in the same order as the spinner adapter, so a spinner position indexes straight into
     * it; it is empty until the first onResume fills it.
     */
    private var layouts: List<OverlayLayout> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_video)
        Chrome.bindSub(this, Str.of(R.string.common_video), "log")
        store = OverlayStore(this)
        spinner = findViewById(R.id.layoutSpinner)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull ignores a position with no matching layout instead of throwing.
                layouts.getOrNull(position)?.let { store.selectedId = it.id }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        val orient = findViewById<MaterialButtonToggleGroup>(R.id.vidOrient)
        // The toggle is preset to the device orientation only on a fresh start, not when the
        // activity is recreated.
        if (savedInstanceState == null) orient.check(
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) R.id.vidPortrait else R.id.vidLandscape)
        // Both buttons open the same screen and differ only in the autostart extra: the camera
        // button passes false and the record button passes true. The portrait flag is read from
        // the toggle at click time, not when this function is defined.
        fun record(auto: Boolean) = startActivity(Intent(this, LiveVideoActivity::class.java)
            .putExtra(LiveVideoActivity.EXTRA_PORTRAIT, orient.checkedButtonId == R.id.vidPortrait)
            .putExtra(LiveVideoActivity.EXTRA_AUTOSTART, auto))
        findViewById<View>(R.id.vidCamera).setOnClickListener { record(false) }
        findViewById<View>(R.id.btnRecord).setOnClickListener { record(true) }
        findViewById<View>(R.id.vidObs).setOnClickListener {
            // Uses the spinner's current position; with no layouts there is no match and nothing
            // opens.
            layouts.getOrNull(spinner.selectedItemPosition)?.let { ObsOverlaySheet.show(this, it) }
        }
        findViewById<View>(R.id.streamNew).setOnClickListener {
            // Uma chave nova derruba a atual, por isso pede confirmação.
            if (LiveStream.get(this) == null) newKey()
            else ConfirmSheet.show(this, Str.of(R.string.log_video_gerar_nova_chave),
                Str.of(R.string.log_video_a_chave_atual_deixa_de_valer), Str.of(R.string.log_video_gerar_nova_chave)) { newKey() }
        }
        // The copy buttons do nothing while no key is stored, and renderKey hides their row in
        // that case.
        findViewById<View>(R.id.streamCopyPath).setOnClickListener { LiveStream.get(this)?.let { copy(it.publishPath) } }
        findViewById<View>(R.id.streamCopyWatch).setOnClickListener { LiveStream.get(this)?.let { copy(it.watchUrl) } }
    }

    override fun onResume() {
        super.onResume()
        // Os layouts podem ter mudado no editor ou na câmera.
        layouts = store.all()
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, layouts.map { it.name })
        // When the stored id is not among the layouts, indexOfFirst gives -1 and coerceAtLeast
        // turns it into 0, the first layout.
        spinner.setSelection(layouts.indexOfFirst { it.id == store.selectedId }.coerceAtLeast(0))
        renderKey()
    }

    private fun newKey() {
        val api = Api(Prefs(this))
        async({ api.liveCreateKey() }) {
            // The key is saved before the redraw because renderKey reads it back from LiveStream
            // rather than taking it as an argument.
            LiveStream.save(this, it)
            renderKey()
        }
    }

    private fun renderKey() {
        // All four views follow this one null check: with no key the path line shows a
        // placeholder, the watch line and copy row hide, and the button reads as a first
        // generation.
        val key = LiveStream.get(this)
        findViewById<TextView>(R.id.streamPath).text =
            key?.let { Str.of(R.string.log_video_chave, it.publishPath) } ?: Str.of(R.string.log_video_nenhuma_chave_gerada_ainda)
        findViewById<TextView>(R.id.streamWatch).apply {
            text = key?.let { Str.of(R.string.log_video_assistir, it.watchUrl) }.orEmpty()
            visibility = if (key == null) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.streamCopyRow).visibility = if (key == null) View.GONE else View.VISIBLE
        findViewById<MaterialButton>(R.id.streamNew).text =
            Str.of(if (key == null) R.string.log_video_gerar_chave else R.string.log_video_gerar_nova_chave)
    }

    private fun copy(text: String) {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(Str.of(R.string.log_video_chave_de_transmissao), text))
        Ui.toast(this, Str.of(R.string.log_video_copiado))
    }
}
