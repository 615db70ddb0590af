/*
 * Holds one vehicle's identity and optional details, and derives display labels from its role and
 * its make, model and year.
 */
package br.lorbevex.app

import org.json.JSONObject

data class Vehicle(
    val id: String, val name: String, val profile: String,
    val make: String? = null, val model: String? = null, val year: Int? = null,
    val obdProtocol: String? = null,
    val plate: String? = null,
    val role: String = "owner",
    val members: Int = 1,
    val otherAccount: Boolean = false,
    val drivetrain: JSONObject? = null,
    val shift: JSONObject? = null,
    val gearAnchor: Double? = null,
    val mergeInto: List<Pair<String, String>> = emptyList(),
) {
    val isOwner get() = role == "owner"
    val describe: String get() {
        val mv = listOfNotNull(make, model, year?.toString()).joinToString(" ")
        // For make "Fiat", no model, year 2010 and name "Car" this gives "Fiat 2010 (Car)"; with
        // none of them set it is just the name.
        return if (mv.isEmpty()) name else "$mv ($name)"
    }
    override fun toString() = if (isOwner) name else Str.of(R.string.api_compartilhado, name)
}
