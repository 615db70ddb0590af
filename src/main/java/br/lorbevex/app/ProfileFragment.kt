/*
 * Shows and edits the signed-in user's profile: email, name, avatar photo, subscription plan, AI
 * connection, data export, logout and account deletion. Each time the screen resumes, load() runs.
 * It fetches the plan and the user record with the photo in the background, then fills the views
 * on completion. Photo upload and photo removal also end by calling load(), so the avatar and the
 * remove button always come from the server's current state. Success and error feedback share one
 * message view, told apart only by text colour.
 */
package br.lorbevex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.util.Date

/**
 * Tela "Perfil": foto, nome, plano, IA, exportação de dados, saída e
 * exclusão de conta. O plano leva a dispositivos ou ao paywall.
 */
class ProfileFragment : Fragment(R.layout.fragment_profile) {

    /**
     * Created in onViewCreated; the Api instance is built on top of these Prefs.
     */
    private lateinit var prefs: Prefs
    private lateinit var api: Api

    private lateinit var avatar: ImageView
    private lateinit var email: TextView
    private lateinit var title: TextView
    private lateinit var name: EditText
    private lateinit var message: TextView
    private lateinit var removePhoto: View

    /**
     * Last subscription returned by loadPlan(); stays null until the first successful fetch and is
     * read by the plan button and by confirmDelete().
     */
    private var plan: Subscription? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        prefs = Prefs(requireContext())
        api = Api(prefs)

        avatar = view.findViewById(R.id.avatar)
        email = view.findViewById(R.id.profileEmail)
        title = view.findViewById(R.id.profileTitle)
        name = view.findViewById(R.id.profileName)
        message = view.findViewById(R.id.profileMessage)
        removePhoto = view.findViewById(R.id.btnRemovePhoto)

        view.findViewById<View>(R.id.btnPhoto).setOnClickListener {
            // Opens the system content picker limited to images; the chosen Uri goes to upload()
            // through the pickPhoto callback.
            pickPhoto.launch("image/*")
        }
        removePhoto.setOnClickListener {
            // Reloading after removal lets load() find no photo, which restores the placeholder
            // icon and hides this button.
            async(this, { api.removePhoto() }, ::fail) {
                load()
                say(Str.of(R.string.profile_foto_removida))
            }
        }
        view.findViewById<View>(R.id.btnSaveName).setOnClickListener {
            // The text is read at click time; a blank name is still sent, and the title then falls
            // back to the placeholder string.
            val newName = name.text.toString()
            async(this, { api.updateName(newName) }, ::fail) {
                title.text = newName.ifBlank { Str.of(R.string.profile_seu_nome) }
                say(Str.of(R.string.profile_nome_salvo))
            }
        }
        // Conectar IA; ao terminar, abre a aba IA
        view.findViewById<View>(R.id.btnConnectAi).setOnClickListener {
            // When the flow finishes, the safe cast means nothing happens if the host activity is
            // not MainActivity.
            AiConnect(requireActivity(), prefs, api).start {
                (activity as? MainActivity)?.let { it.show("ai", true) }
            }
        }
        view.findViewById<View>(R.id.btnPlan).setOnClickListener {
            // While plan is still null, for example before the first fetch returns, this opens the
            // paywall.
            startActivity(
                Intent(
                    requireContext(),
                    // Dispositivos para assinante, paywall para os demais
                    if (plan?.pro == true) DevicesActivity::class.java else PaywallActivity::class.java,
                ),
            )
        }
        view.findViewById<View>(R.id.btnLogout).setOnClickListener { logout() }
        view.findViewById<View>(R.id.btnExport).setOnClickListener {
            // Only a suggested file name; the user picks the location, and the resulting Uri is
            // passed to export().
            saveExport.launch("obd-log-meus-dados.json")
        }
        view.findViewById<View>(R.id.btnDeleteAccount).setOnClickListener { confirmDelete() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, so coming back from the paywall or the devices
        // screen refreshes the plan.
        load()
    }

    /** Plano atual do servidor. */
    private fun loadPlan() {
        // Errors are silently ignored, so the chip and button keep whatever state they showed
        // before.
        async(this, { api.subscription() }, { }) { sub ->
            /** Rótulo do plano no cartão de perfil. */
            data class Plan(
                val chip: String,
                val icon: Int,
                val bg: Int,
                val fg: Int,
                val detail: String?,
                val button: String,
            )

            // Stored before the view check, so confirmDelete() and the plan button see the fresh
            // plan even if the view is already gone.
            plan = sub
            val v = view ?: return@async
            // A null timestamp yields an empty string; otherwise it is a short date in Str.locale.
            fun date(ms: Long?): String = ms?.let {
                DateFormat
                    .getDateInstance(DateFormat.SHORT, Str.locale)
                    .format(Date(it))
            }.orEmpty()

            // Branch order matters. pro wins first, then entitled with auto-renew, then entitled
            // alone (cancelled but valid until expiry), then status "on_hold", else free. Example:
            // entitled=true with autoRenewing=false gives the warning chip with "valid until" and
            // the expiry date.
            val level = when {
                sub.pro -> Plan(
                    Str.of(R.string.profile_pro),
                    R.drawable.ic_check_circle, R.color.obd_ok_container, R.color.obd_on_ok_container,
                    Str.of(R.string.profile_historico_de_dias, Str.plural(R.plurals.profile_pro_devices, sub.proDevices, sub.proDevices), sub.retentionDays),
                    Str.of(R.string.profile_ver_dispositivos),
                )
                sub.entitled && sub.autoRenewing -> Plan(
                    Str.of(R.string.common_pro_ativo),
                    R.drawable.ic_check_circle, R.color.obd_ok_container, R.color.obd_on_ok_container,
                    Str.of(R.string.profile_renova_em, date(sub.expiresAt)),
                    Str.of(R.string.common_gerenciar_assinatura),
                )
                sub.entitled -> Plan(
                    Str.of(R.string.profile_pro_cancelado),
                    R.drawable.ic_warning, R.color.obd_warn_container, R.color.obd_on_warn_container,
                    Str.of(R.string.profile_vale_ate, date(sub.expiresAt)),
                    Str.of(R.string.common_gerenciar_assinatura),
                )
                sub.status == "on_hold" -> Plan(
                    Str.of(R.string.profile_pagamento_pendente),
                    R.drawable.ic_warning, R.color.obd_warn_container, R.color.obd_on_warn_container,
                    Str.of(R.string.profile_pagamento_pendente_na_google_play),
                    Str.of(R.string.profile_resolver_pagamento),
                )
                else -> Plan(
                    Str.of(R.string.common_plano_gratuito),
                    R.drawable.ic_dot, R.color.obd_secondary_container, R.color.obd_on_secondary_container,
                    null,
                    Str.of(R.string.common_ver_plano_pro),
                )
            }

            val chip = v.findViewById<Chip>(R.id.planChip)
            StreamUi.set(chip, requireContext(), level.chip, level.icon, level.bg, level.fg)
            val planText = v.findViewById<TextView>(R.id.planText)
            planText.text = level.detail.orEmpty()
            // The free plan has no detail, so the line is hidden rather than left empty.
            planText.visibility = if (level.detail == null) View.GONE else View.VISIBLE
            v.findViewById<MaterialButton>(R.id.btnPlan).text = level.button
        }
    }

    private fun load() {
        loadPlan()
        // The skeleton only appears while the email is still empty, meaning on the first load;
        // later reloads keep the old text visible.
        if (email.text.isNullOrBlank()) Skeleton.on(email, 22)
        // Both the success and the error paths turn the skeleton off, so a failed load does not
        // leave it on.
        async(this, {
            val me = api.me()
            // Foto ausente ou com erro vira null, sem derrubar o perfil
            val photo = runCatching { api.photo() }.getOrNull()
            me to photo
        }, { Skeleton.off(email); fail(it) }) { (me, photo) ->
            Skeleton.off(email)
            email.text = me.email
            title.text = me.name?.takeIf { it.isNotBlank() } ?: Str.of(R.string.profile_seu_nome)
            // Não sobrescreve o que a pessoa começou a digitar
            if (!name.isFocused) name.setText(me.name.orEmpty())

            // Undecodable bytes make decodeByteArray return null, which is handled like a missing
            // photo.
            val bitmap = photo?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (bitmap != null) {
                avatar.setPadding(0, 0, 0, 0)
                avatar.setImageBitmap(bitmap)
            } else {
                // 24 dp converted to pixels, e.g. density 2.0 gives 48 px of padding around the
                // placeholder icon.
                val pad = (24 * resources.displayMetrics.density).toInt()
                avatar.setPadding(pad, pad, pad, pad)
                avatar.setImageResource(R.drawable.ic_person)
            }
            // The remove option appears only when an actual photo was decoded and shown.
            removePhoto.visibility = if (bitmap != null) View.VISIBLE else View.GONE
        }
    }

    // MARK: - Foto

    /** Redimensiona e recomprime antes do envio e manda ao servidor. */
    private fun upload(uri: Uri) {
        // The application context is captured so the background block does not hold on to the
        // fragment's context.
        val context = requireContext().applicationContext
        async(this, {
            val stream = context.contentResolver.openInputStream(uri)
                ?: error(Str.of(R.string.profile_nao_deu_para_abrir_a))
            val bitmap = stream.use { BitmapFactory.decodeStream(it) }
                ?: error(Str.of(R.string.profile_nao_deu_para_abrir_a))

            // Até 512 px e JPEG de até cerca de 280 KB
            val side = 512
            // Scales the longer side to 512, e.g. 2048x1536 gives 0.25 and becomes 512x384. Images
            // already within 512 give a ratio of 1 or more and stay unchanged. coerceAtLeast(1)
            // prevents division by zero.
            val ratio = side / maxOf(bitmap.width, bitmap.height).coerceAtLeast(1).toFloat()
            val resized = if (ratio < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * ratio).toInt(),
                    (bitmap.height * ratio).toInt(),
                    true,
                )
            } else bitmap
            val out = ByteArrayOutputStream()
            // Tries qualities 85, 75, 65, 55, 45, 35 and 25, stopping at the first result of
            // 280,000 bytes or less. After 25 the quality becomes 15 and the loop ends, so that
            // last result is uploaded whatever its size.
            var quality = 85
            do {
                // Clears the previous attempt so the buffer holds only the latest compression.
                out.reset()
                resized.compress(Bitmap.CompressFormat.JPEG, quality, out)
                quality -= 10
            } while (out.size() > 280_000 && quality > 20)

            api.uploadPhoto(out.toByteArray())
        }, ::fail) {
            load()
            say(Str.of(R.string.profile_foto_atualizada))
        }
    }

    /**
     * Registered as a property initializer so registration happens while the fragment is being
     * created, as the Activity Result API requires.
     */
    private val pickPhoto = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? -> uri?.let(::upload) }

    // MARK: - Exportar dados

    private fun export(uri: Uri) {
        val context = requireContext().applicationContext
        // Shown immediately because the download may take a while before the async block
        // completes.
        say(Str.of(R.string.profile_baixando_seus_dados))
        async(this, {
            val out = context.contentResolver.openOutputStream(uri)
                ?: error(Str.of(R.string.profile_nao_deu_para_gravar_o))
            // use closes the output stream after exportData returns or throws.
            out.use { api.exportData(it) }
        }, ::fail) {
            say(Str.of(R.string.profile_pronto_seus_dados_foram_salvos))
        }
    }

    private val saveExport = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? -> uri?.let(::export) }

    // MARK: - Conta

    private fun confirmDelete() {
        // Account deletion is refused while a stream is running, and the refusal is shown as an
        // error.
        if (StreamState.running) return fail(Str.of(R.string.profile_pare_a_transmissao_na_aba))
        // The extra warning appears only when the last fetched plan is entitled; a null plan shows
        // none.
        val detail = if (plan?.entitled == true) {
            Str.of(R.string.profile_sua_assinatura_pro_deixa_de)
        } else null
        InputSheet.show(requireActivity(), InputKind.DELETE_ACCOUNT, label = detail)
    }

    private fun logout() {
        if (StreamState.running) return fail(Str.of(R.string.common_pare_a_transmissao_na_aba))

        val db = QueueDb.get(requireContext())
        // The number of queued readings decides whether the dialog warns about pending data or
        // just about signing in again.
        val pending = db.pendingCount()
        val detail = if (pending > 0) {
            Str.plural(R.plurals.profile_pending_readings, pending, pending)
        } else {
            Str.of(R.string.profile_voce_precisara_entrar_de_novo)
        }

        ConfirmSheet.show(
            requireContext(),
            Str.of(R.string.profile_sair_da_conta),
            detail,
            Str.of(R.string.common_sair),
            danger = true,
        ) {
            // Avisa o servidor fora da thread principal
            val activity = requireActivity()
            // Runs after the user confirms. It notifies the server, clears the local queue, and
            // only then hands control back to the UI thread to end the session.
            Thread {
                api.logout()
                // Esvazia a fila local do aparelho
                QueueDb.get(activity).clearAll()
                activity.runOnUiThread { Ui.sessionExpired(activity) }
            }.start()
        }
    }

    /**
     * Converts the exception to readable text with Ui.friendly and shows it as an error.
     */
    private fun fail(e: Throwable) = fail(Ui.friendly(e))

    /**
     * Shares the message view with say(); the newest call overwrites the text, and the colour
     * marks it as an error.
     */
    private fun fail(text: String) {
        message.setTextColor(requireContext().getColor(R.color.obd_error))
        message.text = text
    }

    /**
     * Same view as fail(), coloured as success.
     */
    private fun say(text: String) {
        message.setTextColor(requireContext().getColor(R.color.obd_ok))
        message.text = text
    }
}
