/*
 * Edits the gear-shift settings of one vehicle and saves them to the server. The vehicle id comes
 * from the intent extra, or from the saved preference if the extra is missing. The stored config
 * from GearSpecStore fills the form, but only on a fresh start. On save, the typed RPM limits and
 * launch RPM are parsed and sent through Api.setShift inside async. Failure re-enables the button
 * and shows a toast, while success shows a toast and closes the screen. A separate button opens
 * VehicleFormActivity for the same vehicle.
 */
package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Tela de ajustes de troca de marcha do veículo: limites de RPM, RPM de saída com o carro
 * parado e aviso sonoro. O cadastro de câmbio e pneus abre a partir do botão lá embaixo.
 */
class ShiftConfigActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift_config)
        Chrome.bindSub(this, Str.of(R.string.shift_config_troca_de_marcha), "log")
        Chrome.twoColumns(this, findViewById<LinearLayout>(R.id.shiftBody).getChildAt(1))
        val prefs = Prefs(this)
        // The intent extra takes priority over the saved choice, and the empty-id checks in both
        // click handlers depend on this value.
        val vehicleId = intent.getStringExtra("vehicle_id") ?: prefs.vehicleId
        val cfg = GearSpecStore.shift(vehicleId)
        val rpm = findViewById<TextInputEditText>(R.id.shiftRpm)
        val launch = findViewById<TextInputEditText>(R.id.shiftLaunch)
        val beep = findViewById<MaterialSwitch>(R.id.shiftBeep)
        findViewById<TextInputLayout>(R.id.shiftLaunchBox)
            .helperText = Str.of(R.string.shift_config_com_o_carro_parado_e, 4000)
        // On recreation the views restore their own text, so filling them again here would
        // overwrite what the user typed.
        if (savedInstanceState == null) {
            // The limits are shown comma-separated, so [6000, 6500] becomes "6000, 6500", and this
            // same text goes back through GearShift.parse on save.
            rpm.setText(cfg.limits.joinToString(", "))
            // A launch RPM of zero or less leaves the field empty, so only the helper text shows.
            if (cfg.launchRpm > 0) launch.setText(cfg.launchRpm.toString())
            beep.isChecked = cfg.beep
        }
        // Atalho para o cadastro de câmbio e pneus; o rótulo muda se já houver um cadastro utilizável.
        val gears = findViewById<MaterialButton>(R.id.shiftGears)
        val spec = GearSpecStore.get(vehicleId)
        // A null spec also fails the == true test, so a vehicle with no registration gets the
        // "register" label.
        gears.text = if (spec?.usable == true) Str.of(R.string.shift_config_cambio_e_pneus_do_veiculo)
        else Str.of(R.string.shift_config_cadastrar_cambio_e_pneus)
        gears.setOnClickListener {
            if (vehicleId.isEmpty()) Ui.toast(this, Str.of(R.string.shift_config_escolha_um_veiculo_primeiro))
            else startActivity(
                Intent(this, VehicleFormActivity::class.java)
                    .putExtra("vehicle_id", vehicleId),
            )
        }
        findViewById<View>(R.id.shiftCancel).setOnClickListener { finish() }
        val save = findViewById<MaterialButton>(R.id.shiftSave)
        save.setOnClickListener {
            if (vehicleId.isEmpty()) {
                Ui.toast(this, Str.of(R.string.shift_config_escolha_um_veiculo_primeiro))
                return@setOnClickListener
            }
            // At most the first 20 parsed limits are kept.
            val limits = GearShift.parse(rpm.text.toString()).take(20)
            // 0 = sem valor; qualquer valor fora de 500..20000 também vira 0.
            val launchTyped = launch.text.toString().trim().toIntOrNull()
                ?.takeIf { it in 500..20000 } ?: 0
            val form = ShiftCfg(limits, launchTyped, beep.isChecked)
            // This stops a second tap from sending a duplicate request while one is in flight.
            // Only the error path turns the button back on, because success closes the screen.
            save.isEnabled = false
            val api = Api(prefs)
            async(this,
                { api.setShift(vehicleId, form) },
                { e ->
                    save.isEnabled = true
                    Ui.toast(this, Ui.friendly(e))
                },
                {
                    Ui.toast(this, Str.of(R.string.shift_config_ajustes_salvos_no_veiculo))
                    finish()
                })
        }
    }
}
