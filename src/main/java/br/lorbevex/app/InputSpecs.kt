/*
 * Maps each InputKind to an InputSpec that describes one prompt: its texts, keyboard flags and
 * length limits, a check that returns an error message or null to accept, a work step that calls
 * the server, and a done step for the follow-up UI. Kinds that need the server's reply declare a
 * local variable that work fills and done later reads, so done only acts on that reply after work
 * has stored it. The Prefs and Api instances are made fresh on every call and are shared by all
 * the closures of the returned spec.
 */
package br.lorbevex.app

import android.app.Activity
import android.content.Intent
import android.text.InputType
import java.util.Locale

/** The kind-by-kind declarative specs for every gate the sheet serves. */
object InputSpecs {
    fun of(a: Activity, kind: InputKind, id: String?, label: String?): InputSpec {
        val prefs = Prefs(a)
        val api = Api(prefs)
        return when (kind) {
            // The vehicle is held outside the spec so the work closure can hand the joined vehicle
            // to done.
            InputKind.VEHICLE_INVITE -> {
                var vehicle: Vehicle? = null
                // Codes shorter than 6 characters are rejected, so "AB12" shows the error. done
                // sets wizardDone even when no vehicle was stored, then restarts MainActivity on
                // the vehicles tab in a cleared task.
                InputSpec(title = Str.of(R.string.common_codigo_de_convite), tab = "vehicles", message = Str.of(R.string.input_form_digite_o_codigo_que_o), hint = "XXXXX-XXXXX", ok = Str.of(R.string.common_entrar),
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                    check = { v, _ -> if (v.length < 6) Str.of(R.string.input_form_digite_o_codigo_completo) else null },
                    notFound = Str.of(R.string.input_form_codigo_invalido_expirado_ou_ja),
                    work = { code -> vehicle = api.join(code) },
                    done = {
                        vehicle?.let { prefs.vehicleId = it.id; Ui.toast(a, Str.of(R.string.input_form_voce_entrou_em, it.name)) }
                        prefs.wizardDone = true
                        a.startActivity(Intent(a, MainActivity::class.java).putExtra("tab", "vehicles").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    })
            }
            InputKind.TRACK_INVITE -> {
                var track: MarketTrack? = null
                // The check accepts any text with at least one letter or digit. work then strips
                // everything else and uppercases with Locale.ROOT so the result does not depend on
                // the device locale: "ab-12 c" is sent as "AB12C".
                InputSpec(title = Str.of(R.string.common_codigo_de_convite), tab = "race", message = Str.of(R.string.input_form_digite_o_codigo_que_o_2), hint = Str.of(R.string.input_form_codigo), ok = Str.of(R.string.common_entrar), allCaps = true,
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                    check = { v, _ -> if (v.any { it.isLetterOrDigit() }) null else Str.of(R.string.input_form_digite_o_codigo) },
                    notFound = Str.of(R.string.input_form_codigo_invalido_expirado_ou_ja),
                    work = { code -> track = api.joinRaceInvite(code.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)) },
                    done = {
                        track?.let {
                            // The installed track becomes the selection only when nothing is
                            // selected yet, so an existing choice is kept.
                            RaceStore(a).apply { put(it.toRaceTrack()); if (selectedId.isEmpty()) selectedId = it.id }
                            Ui.toast(a, Str.of(R.string.input_form_pista_instalada, it.name))
                        }
                    })
            }
            InputKind.CAN_INVITE -> {
                var code: String? = null
                // Only empty input is refused here. The field holds at most 14 characters, and
                // done falls back to an empty string when no code was stored.
                InputSpec(title = Str.of(R.string.common_codigo_de_convite), tab = "can", message = Str.of(R.string.input_form_digite_o_codigo_que_o_3), hint = "ABCDE-FGHJK", ok = Str.of(R.string.common_entrar), allCaps = true, maxLength = 14,
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                    check = { v, _ -> if (v.isEmpty()) Str.of(R.string.input_form_digite_o_codigo) else null },
                    notFound = Str.of(R.string.input_form_codigo_invalido_expirado_ou_ja_2),
                    work = { c -> code = api.joinSignalDef(c) },
                    done = { Ui.toast(a, Str.of(R.string.input_form_agora_voce_tem_acesso_a, code ?: "")) })
            }
            // The target comes from id, which must be non-null for this kind or work throws. The
            // report needs at least 3 characters and may run to 300 across multiple lines.
            InputKind.CAN_REPORT -> InputSpec(title = Str.of(R.string.input_form_denunciar_definicao), tab = "can", message = Str.of(R.string.input_form_denunciar_tres_denuncias_de_pessoas, label ?: ""), hint = Str.of(R.string.input_form_o_que_esta_errado_ex), ok = Str.of(R.string.common_denunciar),
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE, maxLength = 300,
                check = { v, _ -> if (v.length < 3) Str.of(R.string.input_form_descreva_o_problema_em_poucas) else null },
                work = { r -> api.reportSignalDef(id!!, r) },
                done = { Ui.toast(a, Str.of(R.string.input_form_denuncia_enviada_obrigado)) })
            // With no check given, the default accepts any text up to 40 characters, including an
            // empty name.
            InputKind.TRIP_NAME -> InputSpec(title = Str.of(R.string.input_form_nome_da_viagem), tab = "vehicles", message = Str.of(R.string.input_form_opcional_ate_40_letras_deixe), hint = Str.of(R.string.input_form_ex_casa_trabalho), ok = Str.of(R.string.common_salvar_nome), maxLength = 40,
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                work = { name -> api.renameTrip(id!!, name) })
            // This kind shows a second field, capped at 14 characters, and its work and done steps
            // do nothing.
            InputKind.DEVICE_SERIAL -> InputSpec(title = Str.of(R.string.input_form_numero_de_serie), tab = "profile", message = Str.of(R.string.input_form_na_etiqueta_do_dispositivo_serial), hint = Str.of(R.string.input_form_serial_ex_trc_01_a1b2c3d4e5f6), ok = Str.of(R.string.input_form_consultar),
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, maxLength = 32, allCaps = true,
                hint2 = Str.of(R.string.input_form_codigo_de_ativacao_opcional), maxLength2 = 14,
                check = { serial, code ->
                    when {
                        DeviceSerial.normalize(serial) == null -> Str.of(R.string.input_form_serial_invalido_use_o_formato)
                        // The second field is optional: blank passes, but any other text must
                        // normalize as a code.
                        code.isNotBlank() && DeviceSerial.normalizeCode(code) == null -> Str.of(R.string.input_form_codigo_de_ativacao_invalido_sao)
                        else -> null
                    }
                },
                work = { },
            )
            // The label is added to the message with a leading space, or left out when null. In
            // work, the local queue is cleared only after deleteAccount returns, so a throwing
            // call keeps the queue intact.
            InputKind.DELETE_ACCOUNT -> InputSpec(title = Str.of(R.string.input_form_excluir_a_conta), tab = "profile", message = Str.of(R.string.input_form_isto_apaga_de_vez_sua, label?.let { " $it" } ?: ""), hint = Str.of(R.string.input_form_sua_senha), ok = Str.of(R.string.input_form_excluir_tudo), destructive = true,
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                check = { v, _ -> if (v.isEmpty()) Str.of(R.string.input_form_digite_sua_senha) else null },
                work = { pw -> api.deleteAccount(pw); QueueDb.get(a).clearAll() },
                done = { Ui.sessionExpired(a) })
        }
    }
}
