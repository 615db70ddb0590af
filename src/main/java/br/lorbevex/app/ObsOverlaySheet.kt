/*
 * Shows a bottom sheet that manages the OBS overlay link for the given layout. Each action either
 * calls the server or copies the link. When the stored token changes, the code calls
 * ObsOverlay.save and then render, which rebuilds the sheet from that token. Every server call
 * first disables the buttons through setBusy and enables them again on both success and failure.
 * Creating or updating a link needs a chosen vehicle; deleting one does not.
 */
package br.lorbevex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton

/**
 * Guia do overlay do OBS. O layout fica guardado no servidor sob um token e o OBS usa o
 * link desse token. O celular oferece três controles sobre esse token:
 *  - **Atualizar o layout**: envia o layout de novo sob o MESMO token, então o link não muda.
 *  - **Gerar um novo link**: cria um token novo; o link atual deixa de funcionar, por isso
 *    pede confirmação.
 *  - **Desativar**: apaga o token, também com confirmação.
 */
object ObsOverlaySheet {

    /**
     * Builds the views once and wires the buttons with closures over them. The same view
     * references, prefs and api are passed on to create and render, so all actions share one sheet
     * state.
     */
    fun show(activity: AppCompatActivity, layout: OverlayLayout) {
        val ctx: Context = activity
        val prefs = Prefs(ctx)
        val api = Api(prefs)
        val sheet = Drawer(ctx)
        val view = LayoutInflater.from(ctx).inflate(R.layout.sheet_obs, null)
        sheet.setContentView(view)

        val url = view.findViewById<TextView>(R.id.obsUrl)
        val steps = view.findViewById<TextView>(R.id.obsSteps)
        val primary = view.findViewById<MaterialButton>(R.id.obsPrimary)
        val update = view.findViewById<MaterialButton>(R.id.obsUpdate)
        val renew = view.findViewById<MaterialButton>(R.id.obsRenew)
        val moreRow = view.findViewById<View>(R.id.obsMore)
        val deleteRow = view.findViewById<View>(R.id.obsOff)
        // These four buttons are locked together during a server call. The off button is found
        // again here as a MaterialButton, while deleteRow refers to the same id as a plain View.
        val controls = listOf(primary, update, renew, view.findViewById<MaterialButton>(R.id.obsOff))

        primary.setOnClickListener {
            val token = ObsOverlay.token(ctx)
            // The primary button does two jobs. With no stored token it creates a link; with one
            // it only copies the existing URL, without calling the server.
            if (token == null) create(activity, prefs, api, layout, url, steps, primary, moreRow, deleteRow, controls)
            else copy(ctx, ObsOverlay.url(ctx, token))
        }

        update.setOnClickListener {
            // Returns before setBusy, so a missing vehicle never leaves the buttons disabled.
            val vid = vehicleOrToast(prefs, activity) ?: return@setOnClickListener
            setBusy(controls, true)
            // The second lambda handles a failure and the third runs on success; both re-enable
            // the controls first.
            async(activity, { api.overlayUpdate(vid, ObsOverlay.layoutJson(layout)) },
                { err ->
                    setBusy(controls, false)
                    // Only the exact "not_found" message counts as a vanished link. Any other
                    // error leaves the token in place and shows a friendly message.
                    if (err is ApiException && err.message == "not_found") {
                        // O link não existe mais no servidor: esquece o token local.
                        ObsOverlay.save(ctx, null)
                        // Rendering after clearing the token puts the sheet back into its "create
                        // link" state and hides the extra rows.
                        render(activity, url, steps, layout, primary, moreRow, deleteRow)
                        Ui.toast(ctx, Str.of(R.string.obs_overlay_o_link_nao_existe_mais))
                    } else Ui.toast(activity, Ui.friendly(err))
                },
                {
                    setBusy(controls, false)
                    // Mesmo token: a URL não muda, então não há o que copiar nem o que trocar.
                    Ui.toast(activity, Str.of(R.string.obs_overlay_layout_atualizado_o_painel_muda))
                })
        }

        renew.setOnClickListener {
            // O link atual para de funcionar, por isso pede confirmação.
            ConfirmSheet.show(
                activity,
                Str.of(R.string.obs_overlay_gerar_um_novo_link),
                Str.of(R.string.obs_overlay_o_link_atual_para_de),
                Str.of(R.string.obs_overlay_gerar_novo),
            ) {
                // Reuses the create path, so the new token replaces the old one in storage and is
                // copied to the clipboard right away.
                create(activity, prefs, api, layout, url, steps, primary, moreRow, deleteRow, controls)
            }
        }

        deleteRow.setOnClickListener {
            ConfirmSheet.show(
                activity,
                Str.of(R.string.obs_overlay_desativar_o_link),
                Str.of(R.string.obs_overlay_o_painel_web_sai_do),
                Str.of(R.string.obs_overlay_desativar),
                null, true,
            ) {
                setBusy(controls, true)
                async(activity, { api.overlayDelete() },
                    {
                        setBusy(controls, false)
                        Ui.toast(activity, Ui.friendly(it))
                    },
                    {
                        // The token is cleared only after the server confirms the delete. A failed
                        // delete keeps the link shown.
                        ObsOverlay.save(activity, null)
                        setBusy(controls, false)
                        render(activity, url, steps, layout, primary, moreRow, deleteRow)
                    })
            }
        }

        view.findViewById<View>(R.id.obsClose).setOnClickListener { sheet.dismiss() }
        render(activity, url, steps, layout, primary, moreRow, deleteRow)
        // Sets the state before show, so the sheet opens fully expanded rather than at its peek
        // height.
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.show()
    }

    /** Trava os controles enquanto uma chamada ao servidor está no ar. */
    private fun setBusy(controls: List<MaterialButton>, busy: Boolean) {
        // Disabling is all or nothing; no button keeps its own enabled state apart from this list.
        controls.forEach { it.isEnabled = !busy }
    }

    /**
     * Reads the token from storage rather than taking it as a parameter, so it always reflects the
     * latest save. With a token, the sheet shows the URL, the paste steps with the layout name, a
     * copy button and the extra rows; without one, it shows placeholder text and a create button.
     */
    private fun render(
        activity: AppCompatActivity,
        url: TextView,
        steps: TextView,
        layout: OverlayLayout,
        primary: MaterialButton,
        moreRow: View,
        deleteRow: View,
    ) {
        val ctx: Context = activity
        val token = ObsOverlay.token(ctx)
        url.text = token?.let { ObsOverlay.url(ctx, it) } ?: Str.of(R.string.obs_overlay_nenhum_link_criado_ainda)
        steps.text = if (token != null) Str.of(R.string.obs_overlay_no_obs_fontes_navegador_cole, layout.name)
                     else Str.of(R.string.obs_overlay_toque_em_criar_link_e)
        primary.text = if (token != null) Str.of(R.string.obs_overlay_copiar_link) else Str.of(R.string.obs_overlay_criar_link)
        primary.setIconResource(if (token != null) R.drawable.ic_copy else R.drawable.ic_broadcast)
        // As opções extras só aparecem quando já existe um link.
        moreRow.visibility = if (token != null) View.VISIBLE else View.GONE
        deleteRow.visibility = if (token != null) View.VISIBLE else View.GONE
    }

    /**
     * An empty vehicle id counts as "no vehicle": the user gets a toast and the caller gets null,
     * which makes it stop.
     */
    private fun vehicleOrToast(prefs: Prefs, activity: AppCompatActivity): String? {
        val vehicleId = prefs.vehicleId
        if (vehicleId.isEmpty()) {
            Ui.toast(activity, Str.of(R.string.obs_overlay_escolha_um_veiculo_em_log))
            return null
        }
        return vehicleId
    }

    /**
     * Used both for the first link and for renewing one. The server returns a new token, which is
     * saved, rendered and copied in that order.
     */
    private fun create(
        activity: AppCompatActivity,
        prefs: Prefs,
        api: Api,
        layout: OverlayLayout,
        url: TextView,
        steps: TextView,
        primary: MaterialButton,
        moreRow: View,
        deleteRow: View,
        controls: List<MaterialButton>,
    ) {
        val vid = vehicleOrToast(prefs, activity) ?: return
        setBusy(controls, true)
        async(activity, { api.overlayCreate(vid, ObsOverlay.layoutJson(layout)) },
            {
                setBusy(controls, false)
                Ui.toast(activity, Ui.friendly(it))
            },
            { token ->
                ObsOverlay.save(activity, token)
                setBusy(controls, false)
                render(activity, url, steps, layout, primary, moreRow, deleteRow)
                // Copies the URL built from the fresh token, so the user can paste it straight
                // into OBS.
                copy(activity, ObsOverlay.url(activity, token))
            })
    }

    private fun copy(ctx: Context, link: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The string resource is only the clip's label; the copied text is the link itself.
        cm.setPrimaryClip(ClipData.newPlainText(Str.of(R.string.obs_overlay_link_do_painel_web), link))
        Ui.toast(ctx, Str.of(R.string.obs_overlay_link_copiado_cole_no_obs))
    }
}
