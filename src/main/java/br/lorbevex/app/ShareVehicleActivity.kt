/*
 * Lets a vehicle's owner share it: they can invite someone by email, create an access code to copy
 * or send, and list or remove members. The vehicle and member list are loaded again on each
 * onResume. If the caller is not the owner, a toast is shown and the screen closes. The current
 * code lives in `code`, which is saved in the instance state and shown again in onCreate. Each
 * server call goes through async with a work block, an optional error block and a success block.
 */
package br.lorbevex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

class ShareVehicleActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var api: Api
    /**
     * A missing extra gives an empty id. No vehicle then matches in load, so the screen shows the
     * owner-only toast and finishes.
     */
    private lateinit var vehicleId: String
    /**
     * Stays empty until load succeeds, so a share sent before that puts an empty name in the
     * invite text.
     */
    private var vehicleName = ""

    private lateinit var message: TextView
    private lateinit var email: EditText
    private lateinit var emailMsg: TextView
    private lateinit var memberList: LinearLayout
    /**
     * Null until a code is created or restored; while it is null, the copy and share buttons do
     * nothing.
     */
    private var code: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_vehicle)

        prefs = Prefs(this)
        api = Api(prefs)
        vehicleId = intent.getStringExtra(EXTRA_ID).orEmpty()

        Chrome.bindSub(this, Str.of(R.string.common_compartilhar_acesso), "vehicles")

        // A restored code gets the same card, hint and button-label changes as generate(), so the
        // screen looks the same after recreation.
        val saved = savedInstanceState?.getString("code")
        code = saved
        if (saved != null) {
            findViewById<TextView>(R.id.codeText).text = saved
            findViewById<View>(R.id.codeCard).visibility = View.VISIBLE
            findViewById<View>(R.id.codeHint).visibility = View.GONE
            findViewById<MaterialButton>(R.id.codeGenerate).text =
                Str.of(R.string.share_vehicle_gerar_outro_codigo)
        }

        email = findViewById(R.id.inviteEmail)
        emailMsg = findViewById(R.id.inviteEmailMsg)
        memberList = findViewById(R.id.memberList)
        message = findViewById(R.id.shareMessage)

        findViewById<MaterialButton>(R.id.inviteSend).setOnClickListener { sendEmail() }
        // Returns true for any editor action, so every IME action sends the invite and counts as
        // handled.
        email.setOnEditorActionListener { _, _, _ ->
            sendEmail()
            true
        }

        findViewById<MaterialButton>(R.id.codeGenerate).setOnClickListener { generate() }
        findViewById<MaterialButton>(R.id.codeCopy).setOnClickListener {
            code?.let {
                val cm = getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText(Str.of(R.string.share_vehicle_codigo_obd_log), it))
                Ui.toast(this, Str.of(R.string.common_codigo_copiado))
            }
        }
        findViewById<MaterialButton>(R.id.codeShare).setOnClickListener {
            val c = code ?: return@setOnClickListener
            // The vehicle name, the server from prefs and the code twice are the format arguments
            // of the invite text.
            val text = Str.of(
                R.string.share_vehicle_entre_no_veiculo_no_obd,
                vehicleName,
                prefs.server,
                c,
                c,
            )
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                    Str.of(R.string.share_vehicle_enviar_convite),
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading here instead of only in onCreate refreshes ownership and members each time the
        // user comes back to the screen.
        load()
    }

    private fun load() {
        async({
            // Fetches the full vehicle list, picks the one with this id, then fetches its members
            // and passes both on as a pair.
            val vehicle = api.vehicles().firstOrNull { it.id == vehicleId }
            vehicle to api.members(vehicleId)
        }, { e -> message.text = Ui.friendly(e) }) { (vehicle, members) ->
            if (vehicle?.isOwner != true) {
                Ui.toast(this, Str.of(R.string.share_vehicle_so_o_dono_compartilha_o))
                finish()
                return@async
            }
            // Clears any error left from an earlier failed call.
            message.text = ""
            vehicleName = vehicle.name
            findViewById<TextView>(R.id.shareIntro).text =
                Str.of(R.string.share_vehicle_quem_entrar_ve_as_viagens, vehicle.name)
            bindMembers(members)
        }
    }

    private fun bindMembers(members: List<Member>) {
        // The old rows are cleared first so that reloading, for example after a removal, does not
        // add the rows twice.
        memberList.removeAllViews()
        val inflater = LayoutInflater.from(this)
        members.forEach { m ->
            val row = inflater.inflate(R.layout.item_member, memberList, false)
            row.findViewById<TextView>(R.id.memberName).text =
                if (m.you) Str.of(R.string.common_voce) else m.name
            row.findViewById<TextView>(R.id.memberRole).text =
                if (m.role == "owner") Str.of(R.string.share_vehicle_dono) else Str.of(R.string.share_vehicle_motorista)
            val remove = row.findViewById<View>(R.id.memberRemove)
            // The remove button is hidden on owner rows and on the user's own row. Only other
            // non-owner members can be removed.
            remove.visibility = if (m.role == "owner" || m.you) View.GONE else View.VISIBLE
            remove.setOnClickListener { confirmRemove(m) }
            memberList.addView(row)
        }
    }

    private fun sendEmail() {
        val addr = email.text.toString().trim()

        // An address that fails the pattern shows an error in the error color, and no request is
        // made.
        if (!EMAIL_RE.matches(addr)) {
            emailMsg.setTextColor(errorColor())
            emailMsg.text = Str.of(R.string.common_digite_um_e_mail_valido)
            return
        }

        val send = findViewById<MaterialButton>(R.id.inviteSend)
        // Disabled while the request runs to block repeat sends; both the error and the success
        // block turn it back on.
        send.isEnabled = false

        async({
            api.inviteByEmail(vehicleId, addr)
            Unit
        }, { e ->
            send.isEnabled = true
            emailMsg.setTextColor(errorColor())
            // A 503 from the API gets its own message; any other failure shows the generic
            // friendly text.
            emailMsg.text = if (e is ApiException && e.code == 503) Str.of(R.string.share_vehicle_o_envio_de_e_mail)
                            else Ui.friendly(e)
        }) {
            send.isEnabled = true
            // The field is cleared and the message goes back to the normal color before the
            // confirmation is shown.
            email.setText("")
            emailMsg.setTextColor(
                MaterialColors.getColor(
                    emailMsg, com.google.android.material.R.attr.colorOnSurfaceVariant))
            emailMsg.text = Str.of(R.string.share_vehicle_convite_enviado_para_vale_por, addr)
        }
    }

    private fun errorColor(): Int =
        MaterialColors.getColor(emailMsg,
            androidx.appcompat.R.attr.colorError)

    private fun generate() {
        async({
            // Each tap asks for a new code, and the result replaces the one shown and the one kept
            // for copy and share.
            api.invite(vehicleId)
        }, { e -> message.text = Ui.friendly(e) }) { c ->
            code = c
            findViewById<TextView>(R.id.codeText).text = c
            findViewById<View>(R.id.codeCard).visibility = View.VISIBLE
            findViewById<View>(R.id.codeHint).visibility = View.GONE
            findViewById<MaterialButton>(R.id.codeGenerate).text =
                Str.of(R.string.share_vehicle_gerar_outro_codigo)
        }
    }

    private fun confirmRemove(m: Member) {
        ConfirmSheet.show(this,
            Str.of(R.string.share_vehicle_remover, m.name),
            Str.of(R.string.share_vehicle_essa_pessoa_deixa_de_ver), Str.of(R.string.common_remover), danger = true) {
            // No error block is given here; after a successful removal, load() rebuilds the member
            // list.
            async({
                api.removeMember(vehicleId, m.userId)
                Unit
            }) {
                Ui.toast(this, Str.of(R.string.share_vehicle_removido, m.name))
                load()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When no code exists, null is stored, so onCreate reads null and keeps the code card
        // hidden.
        outState.putString("code", code)
    }

    companion object {
        const val EXTRA_ID = "vehicle_id"
    }
}
