/*
 * Lists every sensor reading received in the last five seconds and refreshes once per second while
 * the screen is in the foreground. onResume starts a main-thread ticker that calls render and
 * reschedules itself, and onPause removes it. onResume also refreshes the vehicle's PID
 * definitions on a background thread. render merges StreamState's live and extra maps, switches
 * between the empty state and the list, updates the status chip, and rebuilds one row per key
 * sorted by label.
 */
package br.lorbevex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors

/**
 * Tab "Dados" do Log ([activity_log_data.xml]), a lista de TODOS os sensores disponíveis naquela
 * leitura. Auto-monitora: a lista recalcula SOZINHA a cada tick enquanto visível.
 */
class LogDataActivity : AppCompatActivity() {
    private val prefs: Prefs by lazy { Prefs(this) }
    /**
     * Built from prefs on first use, so prefs is also created by then.
     */
    private val api: Api by lazy { Api(prefs) }

    private lateinit var list: LinearLayout
    private lateinit var empty: View
    private lateinit var card: View
    private lateinit var hint: View
    private lateinit var chip: Chip
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Each run renders and then posts itself 1000 ms later, so the loop continues until onPause
     * removes it. The time render takes adds to each period.
     */
    private val ticker = object : Runnable {
        override fun run() { render(); ui.postDelayed(this, 1000L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_data)
        Chrome.bindSub(this, Str.of(R.string.log_data_dados_do_veiculo), "log")
        list = findViewById(R.id.dataList)
        empty = findViewById(R.id.dataEmpty)
        card = findViewById(R.id.dataCard)
        hint = findViewById(R.id.dataHint)
        chip = findViewById(R.id.dataChip)
        // The vehicle text is empty when the extra is absent.
        findViewById<TextView>(R.id.dataVehicle).text = intent.getStringExtra(EXTRA_VEHICLE) ?: ""
    }

    override fun onResume() {
        // Posting instead of calling render directly runs the first render on the next pass of the
        // main loop.
        super.onResume(); ui.post(ticker)
        // atualiza em segundo plano as definições de PID do veículo
        val v = prefs.vehicleId
        // Skipped when no vehicle id is stored.
        if (v.isNotEmpty()) Thread { PidDefs.refresh(api, v) }.start()
    }
    /**
     * Removing the ticker stops views from being rebuilt while the screen is hidden.
     */
    override fun onPause() { ui.removeCallbacks(ticker); super.onPause() }

    private fun attr(a: Int) = MaterialColors.getColor(this, a, 0)

    private fun render() {
        val now = System.currentTimeMillis()
        // Une as leituras recentes (live + extra); cada fonte some sozinha ao parar de chegar dado.
        val rows = LinkedHashMap<String, Double>()
        // A source counts only if its last timestamp falls within FRESH_MS. Readings 6000 ms old
        // are dropped. extra is added after live, so a key present in both shows the extra value.
        if (now - StreamState.liveAt <= FRESH_MS) rows.putAll(StreamState.live)
        if (now - StreamState.extraAt <= FRESH_MS) rows.putAll(StreamState.extra)
        // The empty view and the hint plus list card are mutually exclusive, all driven by whether
        // any fresh row exists.
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        hint.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        card.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        if (rows.isEmpty())
            StreamUi.set(chip, this, Str.of(R.string.log_data_sem_leituras), R.drawable.ic_dot,
                R.color.obd_secondary_container, R.color.obd_on_secondary_container)
        else
            StreamUi.set(chip, this, Str.of(R.string.common_coletando_dados), R.drawable.ic_check_circle,
                R.color.obd_ok_container, R.color.obd_on_ok_container)

        list.removeAllViews()
        val dp = resources.displayMetrics.density
        val ink = attr(com.google.android.material.R.attr.colorOnSurfaceVariant)
        val div = attr(com.google.android.material.R.attr.colorOutlineVariant)
        // Rows are ordered by source label, not by arrival order.
        val sorted = rows.entries.sortedBy { OverlaySources.find(it.key).label }
        sorted.forEachIndexed { i, (key, value) ->
            val s = OverlaySources.find(key)
            list.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = (48 * dp).toInt(); isClickable = true
                setBackgroundResource(selectable())
                // PID editável abre a folha de definição; caso contrário, abre o detalhe da leitura.
                setOnClickListener {
                    // Only keys that map to a raw PID that can be edited open the definition
                    // sheet, whose supplier copies the live map at call time. Every other key
                    // opens LogReadingActivity with the key.
                    val rp = RawPid.pidOf(key)
                    if (rp != null && PidDefSheet.editable(rp)) {
                        PidDefSheet.show(this@LogDataActivity, api, prefs.vehicleId, rp,
                            { LinkedHashMap(StreamState.live) }, { })
                    } else startActivity(Intent(this@LogDataActivity, LogReadingActivity::class.java)
                        .putExtra("key", key))
                }
                addView(TextView(context).apply {
                    setTextAppearance(R.style.TextAppearance_Obd_BodyMedium); setTextColor(ink); text = s.label
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(context).apply {
                    setTextAppearance(R.style.TextAppearance_Obd_MonoSmall)
                    // The unit is added after a space only when it is non-empty, so a reading with
                    // unit "rpm" reads as the number followed by " rpm".
                    text = OverlaySources.format(value, s.decimals) + if (s.unit.isEmpty()) "" else " " + s.unit
                })
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_chevron_right)
                    imageTintList = ColorStateList.valueOf(ink)
                }, LinearLayout.LayoutParams((20 * dp).toInt(), (20 * dp).toInt()).apply { marginStart = (8 * dp).toInt() })
            })
            // A 1px divider goes between rows, never after the last one.
            if (i < sorted.lastIndex) list.addView(View(this).apply { setBackgroundColor(div) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        }
    }

    /**
     * Returns the resource id of the theme's selectableItemBackground, which gives each row its
     * touch feedback.
     */
    private fun selectable(): Int {
        val v = TypedValue()
        theme.resolveAttribute(android.R.attr.selectableItemBackground, v, true)
        return v.resourceId
    }

    companion object {
        const val EXTRA_VEHICLE = "vehicle"
        /**
         * Readings stay listed for 5000 ms after their source last updated.
         */
        private const val FRESH_MS = 5000L
    }
}
