/*
 * Builds PiP parameters with one stop button, enters PiP when the device has the feature, and
 * listens for that button's broadcast. The button's PendingIntent sends the given action, so
 * receiver must be registered with the same action string for a tap to reach onStop, and the
 * caller unregisters it later.
 */
package br.lorbevex.app

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.util.Rational

import androidx.core.content.ContextCompat

// Picture-in-Picture (Android 8+).
object Pip {
    fun supported(a: Activity): Boolean = a.packageManager
        .hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)

    // Parâmetros do PiP com um botão de parar.
    // stopAction = o broadcast que o botão dispara; stopLabel = o rótulo.
    fun params(ctx: Context, portrait: Boolean, stopAction: String, stopLabel: String): PictureInPictureParams {
        // The action's hashCode is the request code, so different stop actions keep separate
        // PendingIntents; setPackage limits the broadcast to this app.
        val pi = PendingIntent.getBroadcast(ctx, stopAction.hashCode(),
            Intent(stopAction).setPackage(ctx.packageName),
            PendingIntent.FLAG_IMMUTABLE)
        val action = RemoteAction(Icon.createWithResource(ctx, R.drawable.ic_stop),
            stopLabel, stopLabel, pi)
        // Portrait gives 9:16, anything else 16:9.
        return PictureInPictureParams.Builder()
            .setAspectRatio(if (portrait) Rational(9, 16) else Rational(16, 9))
            .setActions(listOf(action)).build()
    }

    /**
     * If enterPictureInPictureMode throws, the result is false, the same as when the feature is
     * missing.
     */
    fun enter(a: Activity, params: PictureInPictureParams): Boolean =
        supported(a) && runCatching { a.enterPictureInPictureMode(params) }.getOrDefault(false)

    // Registra um BroadcastReceiver não exportado que chama onStop.
    // O chamador deve desregistrá-lo.
    fun receiver(ctx: Context, action: String, onStop: () -> Unit): BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) = onStop()
        }.also {
            // The receiver is not exported, matching the package-scoped intent built in params.
            ContextCompat.registerReceiver(ctx, it, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
}
