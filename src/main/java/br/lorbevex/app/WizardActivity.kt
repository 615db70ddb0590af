package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * Wizard de 1ª utilização — três passos:
 *  1) Cadastro do carro: apelido (o nome com que o app chama o veículo),
 *     placa opcional e dados do veículo.
 *  2) Tipo de injeção: programável → adaptador obrigatório; demais → adaptador
 *     opcional (com a opção de pular).
 *  3) Adaptador OBD: seletor de adaptador.
 *
 * Ao concluir, cria o veículo pela API e abre o app.
 */
class WizardActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private var step = 0

    private lateinit var steps: List<View>
    private lateinit var stepLabel: TextView
    private lateinit var progress: LinearProgressIndicator
    private lateinit var title: TextView
    private lateinit var intro: TextView
    private lateinit var message: TextView
    private lateinit var back: MaterialButton
    private lateinit var skip: MaterialButton
    private lateinit var next: MaterialButton

    private lateinit var nick: EditText
    private lateinit var plate: EditText
    private lateinit var injection: RadioGroup
    /**
     * Reads the radio group on every access, so it always reflects the current selection.
     */
    private val selectedTuned get() = injection.checkedRadioButtonId == R.id.radioTuned

    private lateinit var fields: VehicleFields
    private lateinit var picker: AdapterPicker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard)
        prefs = Prefs(this)
        api = Api(prefs)

        // Se o e-mail ainda precisa de confirmação, abre a verificação antes de seguir.
        async(this, {
            // If this call fails, the error callback does nothing and the wizard continues
            // normally.
            api.me()
        }, { _ ->
        }, { me ->
            if (me.needsEmailCode) {
                // next = o próprio wizard, para voltar a ele após confirmar.
                startActivity(Intent(this, VerifyEmailActivity::class.java)
                    .putExtra("next", WizardActivity::class.java.name)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                // Closes the wizard. VerifyEmailActivity reopens it through the "next" extra.
                finish()
            }
        })

        stepLabel = findViewById(R.id.stepLabel)
        progress = findViewById(R.id.stepProgress)
        title = findViewById(R.id.stepTitle)
        intro = findViewById(R.id.stepIntro)
        message = findViewById(R.id.message)
        back = findViewById(R.id.btnBack)
        skip = findViewById(R.id.btnSkip)
        next = findViewById(R.id.btnNext)
        steps = listOf(
            findViewById(R.id.step1),
            findViewById(R.id.step2),
            findViewById(R.id.step3)
        )

        // Passo 1 — cadastro do carro.
        nick = findViewById(R.id.nickName)
        plate = findViewById(R.id.wizardPlate)
        fields = VehicleFields(findViewById<View>(R.id.vehicleFields)).also {
            it.suggestMakes(this, api)
        }

        // Passo 2 — injeção.
        injection = findViewById(R.id.injectionGroup)
        injection.setOnCheckedChangeListener { _, _ -> skip.visibility = if (selectedTuned) View.GONE else View.VISIBLE }

        // Passo 3 — adaptador.
        picker = AdapterPicker(findViewById(R.id.picker), this, prefs).apply { showType(false) }

        back.setOnClickListener { go(step - 1) }
        next.setOnClickListener { onNext() }
        // Skip is hidden on every step while the injection is programmable. Otherwise it can run
        // from step 0 without the nickname check in onNext().
        skip.setOnClickListener { finishWizard(saveAdapter = false) }
        findViewById<View>(R.id.joinCode).setOnClickListener {
            VehicleActions.askInviteCode(this)
        }

        // Restaura o passo após a recriação da activity.
        go(savedInstanceState?.getInt("step") ?: 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate through go(), which clamps it.
        outState.putInt("step", step)
    }

    private fun go(to: Int) {
        // Clamps to 0..2. Back at step 0 stays at 0, and a restored value outside the range lands
        // on the nearest step.
        step = to.coerceIn(0, steps.size - 1)
        steps.forEachIndexed { i, v -> v.visibility = if (i == step) View.VISIBLE else View.GONE }
        stepLabel.text = Str.of(R.string.wizard_passo_de, step + 1, steps.size)
        progress.setProgressCompat(step + 1, true)
        message.text = ""
        // Programmable injection needs the adapter, so it can't be left for later from any step.
        skip.visibility = if (selectedTuned) View.GONE else View.VISIBLE
        back.visibility = View.VISIBLE
        back.isEnabled = step > 0
        next.text = if (step == steps.size - 1) Str.of(R.string.common_concluir) else Str.of(R.string.common_continuar)

        when (step) {
            0 -> {
                title.text = Str.of(R.string.wizard_seu_veiculo)
                intro.text = Str.of(R.string.wizard_de_um_apelido_ao_carro)
            }
            1 -> {
                title.text = Str.of(R.string.wizard_tipo_de_injecao)
                intro.text = Str.of(R.string.wizard_isso_define_como_o_app)
            }
            else -> {
                title.text = Str.of(R.string.wizard_adaptador_obd)
                // The injection choice is read each time this step opens, so going back and
                // changing it updates the picker and the note.
                picker.setEcu(selectedTuned)
                intro.text = if (selectedTuned)
                    Str.of(R.string.wizard_informe_como_o_app_conecta)
                else
                    Str.of(R.string.wizard_escolha_como_o_app_conecta)
                // Obrigatório usa o estilo de alerta (bg_warn); opcional usa o
                // estado neutro.
                findViewById<TextView>(R.id.adapterNoteText).text = if (selectedTuned)
                    Str.of(R.string.wizard_obrigatorio_para_injecao_programavel_sem)
                else
                    Str.of(R.string.wizard_opcional_se_preencher_agora_o)
                findViewById<View>(R.id.adapterNote).setBackgroundResource(
                    if (selectedTuned) R.drawable.bg_warn else R.drawable.bg_tile)
                findViewById<View>(R.id.adapterNoteIcon).visibility =
                    if (selectedTuned) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.adapterNoteText).setTextColor(getColor(
                    if (selectedTuned) R.color.obd_on_warn_container
                    else R.color.obd_on_surface_variant))
                // Hidden for programmable injection because the adapter is then required and
                // cannot be deferred.
                skip.visibility = if (selectedTuned) View.GONE else View.VISIBLE

                if (!Permissions.has(this, Permissions.bluetooth)) {
                    ActivityCompat.requestPermissions(this, arrayOf(Permissions.bluetooth), 1)
                }
                // Runs even before the permission answer. The result callback reloads the list.
                picker.loadDevices()
            }
        }
    }

    private fun onNext() {
        when (step) {
            0 -> {
                if (nick.text.isBlank()) {
                    message.text = Str.of(R.string.wizard_de_um_apelido_ao_veiculo)
                    return
                }
                go(1)
            }
            1 -> go(2)
            else -> {
                // Com problema no adaptador, mostra o motivo; sem injeção
                // programável, sugere também preencher depois.
                val problem = picker.problem()
                if (problem != null) {
                    message.text =
                        if (selectedTuned) problem
                        else Str.of(R.string.wizard_ou_toque_em_preencher_depois, problem)
                    return
                }
                finishWizard(saveAdapter = true)
            }
        }
    }

    /** Valida os dados, cria o veículo e, ao concluir, guarda o adaptador
     *  (se [saveAdapter]) e abre o app. */
    private fun finishWizard(saveAdapter: Boolean) {
        // Null when the injection is not programmable, so no profile type is sent.
        val type = if (selectedTuned) TUNED else null
        // Valida os dados do veículo antes da criação; inválido volta ao
        // passo 1 mostrando o problema.
        val info = fields.read { text ->
            go(0)
            message.text = text
        } ?: return

        // Both buttons stay disabled while the request runs, so a second tap cannot start another
        // creation. onFail enables them again; onDone leaves the activity.
        next.isEnabled = false
        skip.isEnabled = false
        message.text = Str.of(R.string.common_aguarde)

        // Cria o veículo pela API de forma assíncrona.
        VehicleActions.create(
            this,
            api,
            prefs,
            nick.text.toString().trim().ifEmpty { Str.of(R.string.wizard_meu_veiculo) },
            type,
            plate.text.toString().trim(),
            info,
            onFail = { text, plateError ->
                next.isEnabled = true
                skip.isEnabled = true
                if (plateError) go(0)
                message.text = text
            },
            onDone = {
                if (saveAdapter) picker.save()
                prefs.wizardDone = true
                openMain()
            },
        )
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any request code triggers this. Devices are reloaded only if the adapter step is still
        // showing, because the list may now be readable after the grant.
        if (step == 2) picker.loadDevices()
    }

    private companion object {
        // Identificador do perfil genérico para adaptador de injeção programável.
        const val TUNED = "tuned_generic"
    }
}
