/*
 * Binds the make, model and year inputs of a vehicle form: fill copies a Vehicle in, read
 * validates the fields into a VehicleInfo, and suggestMakes loads make suggestions asynchronously.
 */
package br.lorbevex.app

import android.app.Activity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText

/** The vehicle details part of the add/edit form (each optional). */
class VehicleFields(private val root: View) {
    fun suggestMakes(activity: Activity, api: Api) {
        // The empty failure handler leaves the make field without suggestions if the request
        // fails.
        async(activity, { api.makes() }, {}) { makes ->
            make.setAdapter(ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, makes))
        }
    }

    private val make = root.findViewById<AutoCompleteTextView>(R.id.makeInput)
    private val model = root.findViewById<EditText>(R.id.modelInput)
    private val year = root.findViewById<EditText>(R.id.yearInput)

    fun fill(v: Vehicle) {
        make.setText(v.make ?: "", false); model.setText(v.model ?: ""); year.setText(v.year?.toString() ?: "")
    }
    fun read(onError: (String) -> Unit): VehicleInfo? {
        val y = year.text.toString().trim()
        val yr = y.toIntOrNull()
        // A blank year is allowed and becomes null; "1899" or "20x0" call onError and return null.
        if (y.isNotEmpty() && (yr == null || yr !in 1900..2100)) { onError(Str.of(R.string.vehicle_fields_ano_invalido_use_quatro_digitos)); return null }
        return VehicleInfo(make.text.toString().trim().ifEmpty { null },
            model.text.toString().trim().ifEmpty { null }, yr)
    }
}
