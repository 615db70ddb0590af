@file:JvmName("UiKt")

package br.lorbevex.app

import android.app.Activity
import androidx.fragment.app.Fragment

/** Executa o trabalho fora da thread de UI e entrega o resultado de volta nela; 401 (exceto credenciais inválidas) encerra a sessão. */
fun <T> Activity.async(
    work: () -> T,
    onError: (Throwable) -> Unit = { Ui.toast(this, Ui.friendly(it)) },
    onOk: (T) -> Unit = {}
) {
    // A new thread per call with no cancellation: work always runs to the end, even after the
    // screen is gone.
    Thread {
        val result = runCatching(work)
        runOnUiThread {
            // Results for a closing activity are dropped, so callbacks never touch dead views.
            if (isFinishing || isDestroyed) return@runOnUiThread
            result.fold(onOk) { e ->
                if (e is ApiException && e.code == 401 && e.message != "invalid_credentials") Ui.sessionExpired(this)
                else onError(e)
            }
        }
    }.start()
}

/** Igual ao [Activity.async], porém ancorado ao ciclo de vida do fragmento. */
fun <T> Fragment.async(
    work: () -> T,
    onError: (Throwable) -> Unit = { e -> context?.let { Ui.toast(it, Ui.friendly(e)) } },
    onOk: (T) -> Unit = {}
) {
    val act = activity ?: return
    Thread {
        val result = runCatching(work)
        act.runOnUiThread {
            // The fragment can be detached or lose its view while the activity lives, so both are
            // checked.
            if (act.isFinishing || act.isDestroyed || !isAdded || view == null) return@runOnUiThread
            result.fold(onOk) { e ->
                if (e is ApiException && e.code == 401 && e.message != "invalid_credentials") Ui.sessionExpired(act)
                else onError(e)
            }
        }
    }.start()
}

/** [Activity.async] com o anfitrião como primeiro argumento. */
@JvmName("asyncOn")
fun <T> async(host: Activity, work: () -> T, onError: (Throwable) -> Unit = { Ui.toast(host, Ui.friendly(it)) }, onOk: (T) -> Unit = {}) =
    host.async(work, onError, onOk)

/** [Fragment.async] com o anfitrião como primeiro argumento. */
@JvmName("asyncOn")
fun <T> async(host: Fragment, work: () -> T, onError: (Throwable) -> Unit = { e -> host.context?.let { Ui.toast(it, Ui.friendly(e)) } }, onOk: (T) -> Unit = {}) =
    host.async(work, onError, onOk)
