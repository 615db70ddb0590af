/*
 * Creates a vehicle after optional plate checks, reporting failure through onFail with a message
 * and a flag, and success through onDone. An empty plate skips the lookup; otherwise the
 * checkPlate result decides between an error, a confirmation sheet or creating directly.
 */
package br.lorbevex.app

import android.app.Activity

/** Adding a vehicle, ending with Api.createVehicle. */
object VehicleActions {

    fun create(
        activity: Activity, api: Api, prefs: Prefs, nick: String, profile: String?,
        plate: String, info: VehicleInfo,
        onFail: (String, Boolean) -> Unit,
        onDone: (Vehicle) -> Unit,
    ) {
        // The Boolean passed to onFail is true only for an ApiException whose message is
        // invalid_plate or plate_in_use; on success the new id is stored in prefs before onDone
        // runs.
        fun doCreate() = async(activity, {
            api.createVehicle(nick, profile, plate.ifEmpty { null },
                info.make, info.model, info.year)
        }, { e -> onFail(Ui.friendly(e),
                e is ApiException && e.message in listOf("invalid_plate", "plate_in_use")) },
            { v -> prefs.vehicleId = v.id; onDone(v) })

        if (plate.isEmpty()) { doCreate(); return }
        // Look the plate up first; a plate already registered on another account
        // needs the user's confirmation before creating.
        async(activity, { api.checkPlate(plate) },
            { e -> onFail(Ui.friendly(e), false) }, { chk ->
            when {
                !chk.valid -> onFail(Str.of(R.string.common_placa_invalida_use_o_formato), true)
                // This account already has access, so the error names the second element of the
                // first matching pair.
                chk.mine.isNotEmpty() ->
                    onFail(Str.of(R.string.vehicle_actions_voce_ja_tem_acesso_a, chk.mine.first().second), true)
                // Cancelling calls onFail with an empty message and false.
                chk.otherAccount -> ConfirmSheet.show(activity,
                    Str.of(R.string.vehicle_actions_veiculo_ja_existe_em_outra),
                    Str.of(R.string.vehicle_actions_esta_placa_ja_esta_cadastrada),
                    Str.of(R.string.vehicle_actions_cadastrar_mesmo_assim),
                    null, false, { onFail("", false) }, ::doCreate)
                else -> doCreate()
            }
        })
    }

    /** Share-code prompt. [prefill] seeds the field. */
    fun askInviteCode(activity: Activity, prefill: String? = null) {
        InputSheet.show(activity, InputKind.VEHICLE_INVITE, null, null, prefill)
    }
}
