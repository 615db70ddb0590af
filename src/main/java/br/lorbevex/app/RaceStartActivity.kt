/*
 * Lets the user pick the vehicle and GPS source for a race session and toggle guided mode and the
 * proximity beep, then stores the choices and finishes with RESULT_OK. Initial picks come from the
 * saved instance state, or else from Prefs. The GPS rows are built at once, while vehicles load
 * asynchronously behind a placeholder. The shared option helper builds every row and keeps one
 * radio checked per list. Preferences and the store are written only when OK is pressed; Cancel
 * just finishes.
 */
package br.lorbevex.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * "Iniciar Race" — veículo e fonte do GPS antes de começar a sessão, além do
 * modo guiado e do aviso sonoro.
 */
class RaceStartActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    /**
     * Selected keys, written by the row callbacks and saved in onSaveInstanceState; an empty
     * string means nothing is chosen.
     */
    private var vehicleId = ""
    private var gps = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_race_start)
        Chrome.bindSub(this, Str.of(R.string.race_start_veiculo_e_gps_do_race), "race")
        Chrome.twoColumns(this, findViewById(R.id.startGpsLabel))

        val store = RaceStore(this)
        // The bundle wins over Prefs, so a recreated screen keeps picks that were never confirmed.
        vehicleId = savedInstanceState?.getString("vehicle") ?: prefs.raceVehicleId
        gps = savedInstanceState?.getString("gps") ?: prefs.raceGps

        val guided = findViewById<MaterialSwitch>(R.id.startGuided)
        val near = findViewById<MaterialSwitch>(R.id.startNear)
        // The switches are seeded from the store only on first creation; after recreation the
        // views keep their restored state.
        if (savedInstanceState == null) {
            guided.isChecked = store.guided
            near.isChecked = store.nearBeep
        }

        // --- fonte do GPS ---
        val gpsBox = findViewById<LinearLayout>(R.id.startGps)
        val gpsRadios = mutableListOf<Pair<String, RadioButton>>()
        val hasDongle = prefs.traceSerial != null
        // Read once when the screen is created and not refreshed, so later link changes do not
        // update the status row.
        val dongleLive = StreamState.trace == TraceLinkState.CONNECTED
        // The status flag is true only when the link is live, so a paired but disconnected device
        // still shows the warning icon.
        option(gpsBox, gpsRadios, "trace", "OBD Log Trace",
            when {
                dongleLive -> Str.of(R.string.race_start_conectado_gps_de_alta_taxa)
                hasDongle -> Str.of(R.string.race_start_vinculado_conecta_ao_iniciar_a)
                else -> Str.of(R.string.race_start_nao_vinculado)
            }, dongleLive) { gps = it }
        val perm = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        option(gpsBox, gpsRadios, "phone", Str.of(R.string.common_gps_do_celular),
            if (perm) Str.of(R.string.race_start_pronto_1_hz) else Str.of(R.string.race_start_sem_permissao_de_localizacao),
            perm) { gps = it }
        option(gpsBox, gpsRadios, "ext", Str.of(R.string.common_outro_gps), Str.of(R.string.race_start_nao_sincronizado), false) { gps = it }
        // If the saved key matches no option (for example ""), every GPS radio stays unchecked.
        for ((v, rb) in gpsRadios) rb.isChecked = v == gps

        // --- veículo ---
        val vBox = findViewById<LinearLayout>(R.id.startVehicles)
        // Stays empty until the load succeeds, so pressing OK before then stores an empty car
        // name.
        var vehicles = emptyList<Vehicle>()
        Skeleton.fill(vBox, 2, 48, 8)
        val api = Api(prefs)
        // On failure the placeholder is removed and a toast is shown, while vehicleId is left
        // unchanged.
        async<List<Vehicle>>({
            // A load failure is shown as such; the saved vehicle stays chosen.
            api.vehicles()
        }, { e -> vBox.removeAllViews(); Ui.toast(this, Ui.friendly(e)) }) { now ->
            vehicles = now
            vBox.removeAllViews()
            // A saved id missing from the list falls back to the first vehicle, or to "" for an
            // empty list. For example, a saved "v9" with the list [v1, v2] becomes v1.
            if (vehicles.none { it.id == vehicleId }) vehicleId = vehicles.firstOrNull()?.id ?: ""
            val vRadios = mutableListOf<Pair<String, RadioButton>>()
            for (v in vehicles) {
                // Null parts are dropped: plate "ABC1D23", make null and model "Uno" give "ABC1D23
                // · Uno".
                val details = listOfNotNull(v.plate, v.make, v.model).joinToString(" · ")
                    .ifEmpty { Str.of(R.string.race_start_sem_detalhes) }
                // A null status flag means vehicle rows get no icon.
                option(vBox, vRadios, v.id, v.name, details, null) { vehicleId = it }
            }
            if (vehicles.isEmpty()) {
                vBox.addView(TextView(this).apply {
                    text = Str.of(R.string.race_start_nenhum_veiculo_na_conta_as)
                    textSize = 14f
                })
            }
            for ((v, rb) in vRadios) rb.isChecked = v == vehicleId
        }

        findViewById<View>(R.id.startCancel).setOnClickListener { finish() }
        findViewById<View>(R.id.startOk).setOnClickListener {
            store.guided = guided.isChecked
            store.nearBeep = near.isChecked
            prefs.raceVehicleId = vehicleId
            // This is null when vehicles did not load or the list is empty.
            val v = vehicles.firstOrNull { it.id == vehicleId }
            // Nome gravado na sessão: nome e ano do veículo escolhido.
            prefs.raceCar = v?.let {
                // For example, name "Uno" and year 2012 give "Uno 2012". A null year leaves only
                // the name.
                listOfNotNull(it.name, it.year?.toString()).joinToString(" ")
            } ?: ""
            prefs.raceGps = gps
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("vehicle", vehicleId)
        outState.putString("gps", gps)
    }

    /** Linha selecionável com RadioButton; ao tocar, marca só a chave escolhida. */
    private fun option(box: LinearLayout, radios: MutableList<Pair<String, RadioButton>>,
                       key: String, title: String, info: String, ok: Boolean?, pick: (String) -> Unit) {
        // Inflated without attaching; the row is appended at the end of this method, so the rows
        // keep their call order.
        val row = LayoutInflater.from(this).inflate(R.layout.item_radio_option, box, false)
        val radio = row.findViewById<RadioButton>(R.id.optRadio)
        row.findViewById<TextView>(R.id.optTitle).text = title
        val infoView = row.findViewById<TextView>(R.id.optInfo)
        infoView.text = info
        if (ok != null) {
            val c = ContextCompat.getColor(this, if (ok) R.color.obd_ok else R.color.obd_warn)
            infoView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (ok) R.drawable.ic_check_circle else R.drawable.ic_warning, 0, 0, 0)
            infoView.compoundDrawableTintList = ColorStateList.valueOf(c)
        }
        // The click handler walks the list when the click happens, so rows added later are still
        // unchecked in turn.
        radios += key to radio
        row.setOnClickListener {
            pick(key)
            // The rows live in a plain LinearLayout rather than a RadioGroup, so exclusivity is
            // enforced here by hand.
            for ((k, rb) in radios) rb.isChecked = k == key
        }
        box.addView(row)
    }
}
