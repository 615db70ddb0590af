package br.lorbevex.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * One-shot "where am I right now", asking for location permission first when needed.
 *
 * Uses the OS location API. A missing permission or a switched-off GPS is a toast, not a crash.
 */
class LocationFix(private val activity: ComponentActivity) {

    private var pending: ((Location) -> Unit)? = null

    private val ask = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val then = pending
        // Cleared before use, so a repeated result cannot run the same callback twice.
        pending = null
        // Only a fine-location grant counts. Coarse alone, or no pending callback, ends in the
        // toast.
        if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true && then != null) {
            current(then)
        } else {
            Ui.toast(activity, Str.of(R.string.location_fix_sem_permissao_de_localizacao))
        }
    }

    /** Hand [then] the current location, asking for permission first if it was never granted. */
    fun current(then: (Location) -> Unit) {
        if (!granted(activity)) {
            pending = then
            ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A last-known fix under 20 s old is used as is; otherwise ask the GPS for one.
        recent(activity, 20_000)?.let { then(it); return }
        // The network provider is not tried here, so a disabled GPS ends the request even when
        // network location is available.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Ui.toast(activity, Str.of(R.string.location_fix_ligue_o_gps_do_celular))
            return
        }
        Ui.toast(activity, Str.of(R.string.location_fix_buscando_o_gps))
        // One GPS update, delivered on the main looper.
        lm.requestSingleUpdate(
            LocationManager.GPS_PROVIDER,
            object : LocationListener {
                // This runs once on the main looper, with no timeout; if no fix arrives before the
                // screen is destroyed, the request is removed and then is never called.
                override fun onLocationChanged(location: Location) = then(location)
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }.also { listener ->
                activity.lifecycle.addObserver(LifecycleEventObserver { _, e ->
                    if (e == Lifecycle.Event.ON_DESTROY) lm.removeUpdates(listener)
                })
            },
            Looper.getMainLooper(),
        )
    }

    companion object {
        fun granted(context: Context) =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED

        /** The most accurate last-known location obtained within [maxAgeMs], without ever asking
         *  the GPS for a fresh one. */
        fun recent(context: Context, maxAgeMs: Long): Location? {
            if (!granted(context)) return null
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Providers that throw or have no fix are skipped. Fixes at or beyond maxAgeMs are
            // dropped. The smallest accuracy radius wins: GPS at 8 m beats network at 30 m.
            return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .filter { System.currentTimeMillis() - it.time < maxAgeMs }
                .minByOrNull { it.accuracy }
        }
    }
}
