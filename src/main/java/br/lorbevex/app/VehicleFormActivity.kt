/*
 * Collects a vehicle's nickname, plate, make/model/year and gear spec, then either creates the
 * vehicle or updates an existing one through Api. onCreate wires the views; when an id extra is
 * present, startEdit loads the vehicle, checks ownership, fills the fields, and only then enables
 * saving and binds merge and delete. submit validates in a fixed order (name, vehicle fields, gear
 * spec) and keeps save disabled while a request runs. Merge and delete both go through a
 * confirmation sheet before calling the API and closing the screen.
 */
package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

/**
 * Form to create a vehicle or, when [EXTRA_ID] is given, edit it. In edit
 * mode the owner also gets merge into another vehicle and delete.
 */
class VehicleFormActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private lateinit var fields: VehicleFields
    private lateinit var gear: GearFields
    /**
     * Null means create mode. It is set once in onCreate from the intent and read by submit to
     * choose between update and create.
     */
    private var editId: String? = null

    private lateinit var name: EditText
    private lateinit var plate: EditText
    private lateinit var message: TextView
    private lateinit var save: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_form)
        prefs = Prefs(this)
        api = Api(prefs)
        editId = intent.getStringExtra(EXTRA_ID)
        Chrome.bindSub(
            this,
            if (editId == null) Str.of(R.string.vehicle_form_novo_veiculo)
            else Str.of(R.string.common_editar_veiculo),
            "vehicles",
        )
        name = findViewById(R.id.vehicleName)
        plate = findViewById(R.id.plate)
        message = findViewById(R.id.message)
        // Blank text hides the message view, so writing "" both clears and hides it.
        message.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                message.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        save = findViewById(R.id.save)
        fields = VehicleFields(findViewById(R.id.vehicleFields)).also {
            it.suggestMakes(this, api)
        }
        // Attached before startEdit and submit read stored specs through GearSpecStore.get.
        GearSpecStore.attach(this)
        gear = GearFields(findViewById(R.id.gearFields))
        findViewById<MaterialButton>(R.id.cancel).setOnClickListener { finish() }
        save.setOnClickListener { submit() }
        findViewById<MaterialButton>(R.id.btnJoin).setOnClickListener {
            VehicleActions.askInviteCode(this)
        }
        editId?.let { startEdit(it) }
        Chrome.actionsRow(this, findViewById(R.id.formActions))
        Chrome.twoColumns(this, findViewById(R.id.gearFields))
    }

    private fun startEdit(vehicleId: String) {
        findViewById<View>(R.id.btnJoin).visibility = View.GONE
        findViewById<View>(R.id.btnDelete).visibility = View.VISIBLE
        findViewById<View>(R.id.btnShift).setOnClickListener {
            startActivity(Intent(this, ShiftConfigActivity::class.java).putExtra(EXTRA_ID, vehicleId))
        }
        findViewById<View>(R.id.editExtras).visibility = View.VISIBLE
        // Saving stays disabled until the current data has been loaded.
        save.text = Str.of(R.string.vehicle_form_salvar_alteracoes)
        save.isEnabled = false
        // The vehicle is found by id in the full vehicle list. If the request fails, only the
        // message is shown and save stays disabled.
        async({ api.vehicles().find { it.id == vehicleId } },
            { message.text = Ui.friendly(it) }) { v ->
            if (v == null || !v.isOwner) {
                // Only the owner may edit the vehicle.
                Ui.toast(this, Str.of(R.string.vehicle_form_so_o_dono_edita_os))
                finish()
                return@async
            }
            name.setText(v.name)
            // A vehicle without a plate shows an empty field.
            plate.setText(v.plate ?: "")
            fields.fill(v)
            gear.fill(GearSpecStore.get(vehicleId))
            save.isEnabled = true
            bindDangerous(v)
        }
    }

    private fun bindDangerous(v: Vehicle) {
        // Only the first merge target is offered, and an empty mergeInto list hides the button. In
        // the pair, first is the target id used by the API and prefs, and second is the display
        // name.
        val target = v.mergeInto.firstOrNull()
        val mergeBtn = findViewById<MaterialButton>(R.id.mergeBtn)
        mergeBtn.visibility = if (target == null) View.GONE else View.VISIBLE
        if (target != null) {
            mergeBtn.text = Str.of(R.string.vehicle_form_juntar_com, target.second)
            mergeBtn.setOnClickListener { confirmMerge(v, target) }
        }
        findViewById<View>(R.id.btnDelete).setOnClickListener { confirmDelete(v) }
    }

    private fun confirmMerge(v: Vehicle, target: Pair<String, String>) {
        ConfirmSheet.show(
            this, Str.of(R.string.vehicle_form_juntar_os_dados),
            Str.of(R.string.vehicle_form_as_viagens_de_passam_para, v.name, target.second, v.name),
            Str.of(R.string.vehicle_form_juntar), danger = true,
        ) {
            async({ api.merge(v.id, target.first) }, { message.text = Ui.friendly(it) }) { n ->
                prefs.vehicleId = target.first
                // n is both the plural quantity and the format argument, so n=3 picks the plural
                // form and prints 3.
                Ui.toast(this, Str.plural(R.plurals.vehicle_form_trips_merged, n, n))
                finish()
            }
        }
    }

    private fun confirmDelete(v: Vehicle) {
        ConfirmSheet.show(
            this, Str.of(R.string.vehicle_form_excluir, v.name),
            Str.of(R.string.vehicle_form_o_veiculo_as_viagens_e),
            Str.of(R.string.common_excluir), danger = true,
        ) {
            async({ api.deleteVehicle(v.id) }, {
                // A 409 reply to delete gets its own message; every other failure goes through
                // Ui.friendly.
                message.text = if (it is ApiException && it.code == 409)
                    Str.of(R.string.vehicle_form_remova_as_outras_pessoas_com) else Ui.friendly(it)
            }) {
                val wasActive = prefs.vehicleId == v.id
                // The active selection is cleared only when the deleted vehicle was the selected
                // one.
                if (wasActive) prefs.vehicleId = ""
                Ui.toast(this, Str.of(R.string.vehicle_form_veiculo_excluido))
                finish()
            }
        }
    }

    private fun submit() {
        val vehicleName = name.text.toString().trim()
        if (vehicleName.isEmpty()) {
            message.text = Str.of(R.string.vehicle_form_informe_um_apelido)
            return
        }
        // read reports its own error through the callback and returns null, which stops submit
        // here.
        val info = fields.read { message.text = it } ?: return
        // A null spec means the gear input is invalid. specErr may also be null, so the message
        // falls back to empty.
        val (spec, specErr) = gear.read()
        if (spec == null) {
            message.text = specErr ?: ""
            return
        }
        message.text = ""
        // Re-enabled only by the error handlers, because every success path finishes the activity.
        save.isEnabled = false
        val editingId = editId
        if (editingId != null) {
            // The drivetrain is only sent again when the spec actually changed.
            val plateText = plate.text.toString().trim()
            // Compares JSON text, with an empty new spec counted as null. With no stored spec and
            // an empty form, null equals null, so nothing is sent. With a stored spec and a
            // cleared form, the two differ and the empty spec is sent.
            val specChanged = GearSpecStore.get(editingId)?.toJson()?.toString() !=
                spec.takeIf { !it.isEmpty }?.toJson()?.toString()
            async({
                // Runs in the same block as the drivetrain call, so a failed update also skips the
                // drivetrain call.
                api.updateVehicle(editingId, vehicleName, plateText, info.make, info.model, info.year)
                if (specChanged) api.setDrivetrain(editingId, spec)
            }, {
                message.text = Ui.friendly(it)
                save.isEnabled = true
            }) {
                Ui.toast(this, Str.of(R.string.vehicle_form_dados_salvos))
                finish()
            }
            return
        }
        // The second onFail argument is ignored; only the text is shown.
        VehicleActions.create(
            this, api, prefs, vehicleName, null, plate.text.toString().trim(),
            info,
            onFail = { text, _ -> message.text = text; save.isEnabled = true },
        ) { created ->
            if (spec.isEmpty) finish()
            else async({ api.setDrivetrain(created.id, spec) }, {
                // The vehicle already exists at this point, so a failed drivetrain call still
                // closes the form after the toast.
                Ui.toast(this, Str.of(R.string.vehicle_form_veiculo_criado_mas_o_cambio))
                finish()
            }) { finish() }
        }
    }

    companion object {
        /**
         * Intent extra key holding the id of the vehicle to edit.
         */
        const val EXTRA_ID = "vehicle_id"
    }
}
