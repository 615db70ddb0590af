/*
 * Lists the permission groups the app asks for, each with a display name and a reason, and checks
 * or requests them against the runtime grant state. The item list is built through Localized from
 * string resources, and the Android version decides which permissions each item holds. missing()
 * flattens every item's permissions and keeps those not yet granted. request() asks for all of
 * them in a single system prompt.
 */
package br.lorbevex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Pedido de permissao com o motivo de cada uma. */
object Permissions {
    /**
     * Code passed to requestPermissions, so the permission result can be matched to this request.
     */
    const val REQUEST_CODE = 1

    /**
     * From API 31 the runtime BLUETOOTH_CONNECT permission is needed; older versions use the
     * legacy BLUETOOTH permission.
     */
    val bluetooth: String
        get() = if (Build.VERSION.SDK_INT >= 31) Manifest.permission.BLUETOOTH_CONNECT
        else Manifest.permission.BLUETOOTH

    class Item(val name: String, val why: String, val permissions: List<String>)

    val items: List<Item> by Localized {
        /**
         * Below API 33 the notifications item has no permissions, so granted() is true for it and
         * missing() adds nothing for it.
         */
        listOf(
            Item("Bluetooth", Str.of(R.string.permissions_conectar_ao_adaptador_obd_pareado),
                if (Build.VERSION.SDK_INT >= 31)
                    listOf(bluetooth, Manifest.permission.BLUETOOTH_SCAN)
                else listOf(bluetooth)),
            Item(Str.of(R.string.common_localizacao), Str.of(R.string.permissions_gravar_o_trajeto_gps_junto),
                listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)),
            Item(Str.of(R.string.permissions_notificacoes), Str.of(R.string.permissions_mostrar_que_a_transmissao_esta),
                if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()),
        )
    }

    /**
     * True only when every permission of the item is granted; an item with an empty list counts as
     * granted.
     */
    fun granted(context: Context, item: Item): Boolean =
        item.permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    fun has(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Permissoes ainda nao concedidas. */
    fun missing(context: Context): List<String> =
        items.flatMap { it.permissions }.filterNot { has(context, it) }

    /** Pede de uma vez tudo que falta. Retorna se algum pedido foi feito. */
    fun request(activity: Activity): Boolean {
        val missing = missing(activity)
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
        // False means nothing was missing and no prompt was started.
        return missing.isNotEmpty()
    }
}
