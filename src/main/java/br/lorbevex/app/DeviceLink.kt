package br.lorbevex.app

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * Fluxo de atrelar um dispositivo à conta.
 *
 * O portal decide a propriedade pelo serial: responde se é novo, se já é
 * da conta ou se está preso a outra. [code] é a senha de ativação — pode
 * ser nulo quando o app não conseguiu lê-la.
 */
object DeviceLink {

    /**
     * Pergunta ao portal sobre o dispositivo e age conforme a resposta:
     * propõe o vínculo, avisa que já é seu, ou explica que está preso a
     * outra conta. Vínculo concluído avisa via [onChanged].
     */
    fun offer(
        activity: Activity,
        api: Api,
        serial: String,
        code: String? = null,
        onChanged: () -> Unit = {},
    ) {
        // Any status other than "mine" or "other_account", including unexpected values, ends in a
        // proposal.
        activity.async(
            work = { api.device(serial) },
            onError = { e ->
                if (e is ApiException && e.message == "device_unknown") {
                    // Serial desconhecido no portal: com senha, a proposta é
                    // montada aqui mesmo e o portal decide ao atrelar.
                    if (code != null) {
                        // The portal has no record of this serial, so the kind comes from the
                        // serial itself and status "free" sends it through the ordinary proposal
                        // path.
                        propose(activity, api, Device(serial, DeviceSerial.kindOf(serial), "free", null), code, onChanged)
                    } else {
                        // Sem senha nenhuma, não há o que vincular.
                        info(
                            activity,
                            Str.of(R.string.devices_dispositivo_nao_reconhecido),
                            Str.of(R.string.devices_o_numero_de_serie_ainda, serial),
                        )
                    }
                } else {
                    // Every other error, including ApiException with other messages, only shows a
                    // toast; no dialog opens.
                    Ui.toast(activity, Ui.friendly(e))
                }
            },
            onOk = { d ->
                when (d.status) {
                    "mine" -> info(
                        activity,
                        Str.of(R.string.devices_ja_e_seu),
                        Str.of(R.string.devices_serial_este_dispositivo_ja_esta, d.kindLabel, d.serial),
                    )
                    "other_account" -> info(
                        activity,
                        Str.of(R.string.devices_vinculado_a_outra_conta),
                        Str.of(R.string.devices_serial_este_dispositivo_esta_atrelado, d.kindLabel, d.serial),
                    )
                    else -> propose(activity, api, d, code, onChanged)
                }
            }
        )
    }

    /**
     * d is either the portal's answer or a free device built here for an unknown serial.
     */
    private fun propose(activity: Activity, api: Api, d: Device, code: String?, onChanged: () -> Unit) {
        ConfirmSheet.show(
            activity,
            title = Str.of(R.string.devices_dispositivo_encontrado),
            message = Str.of(R.string.devices_serial_deseja_atrelar_este_dispositivo, d.kindLabel, d.serial),
            ok = Str.of(R.string.devices_vincular_a_minha_conta),
            cancel = Str.of(R.string.common_agora_nao),
        ) {
            // Linking starts only after the user confirms; code may still be null, and the portal
            // decides.
            activity.async(
                work = { api.linkDevice(d.serial, code) },
                onError = { Ui.toast(activity, Ui.friendly(it)) },
                onOk = {
                    Ui.toast(activity, Str.of(R.string.devices_dispositivo_vinculado_sua_conta_agora))
                    onChanged()
                }
            )
        }
    }

    /**
     * Desvincular devolve o serial ao pool. É ação deliberada e informada,
     * e o texto diz as consequências.
     */
    fun confirmUnlink(activity: Activity, api: Api, device: Device, onChanged: () -> Unit) {
        ConfirmSheet.show(
            activity,
            title = Str.of(R.string.devices_desvincular_este_dispositivo),
            message = Str.of(R.string.devices_serial_o_serial_fica_livre, device.kindLabel, device.serial),
            ok = Str.of(R.string.common_desvincular),
            danger = true,
        ) {
            // freed only picks between two messages; onChanged runs on every success and never on
            // error.
            activity.async(
                work = { api.unlinkDevice(device.serial) },
                onError = { Ui.toast(activity, Ui.friendly(it)) },
                onOk = { freed ->
                    val msg = if (freed) Str.of(R.string.devices_dispositivo_desvinculado)
                              else Str.of(R.string.devices_dispositivo_desvinculado_sua_conta_deixo)
                    Ui.toast(activity, msg)
                    onChanged()
                }
            )
        }
    }

    /**
     * Informational only: OK has no listener and just closes the dialog.
     */
    private fun info(activity: Activity, title: String, message: String) =
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
}
