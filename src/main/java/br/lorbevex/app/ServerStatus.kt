package br.lorbevex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Estado global de conectividade com o servidor; ao mudar publica o novo estado na thread principal.
 */
object ServerStatus {
    enum class Kind { OK, NO_NETWORK, SERVER_DOWN, DB_DOWN }

    @Volatile var kind: Kind = Kind.OK
        private set

    private var appContext: Context? = null
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<(Kind) -> Unit>()

    fun attach(context: Context) { if (appContext == null) appContext = context.applicationContext }

    fun listen(l: (Kind) -> Unit) { listeners.add(l) }
    fun unlisten(l: (Kind) -> Unit) { listeners.remove(l) }

    fun ok() = set(Kind.OK)

    /** Classifica um erro recente e atualiza o estado (falha de rede → sem internet ou servidor). */
    fun failed(e: Throwable) {
        classify(e, deviceOnline())?.let { set(it) }
    }

    private fun set(k: Kind) {
        // Listeners hear only real transitions, so repeated failures of the same kind post
        // nothing.
        if (k == kind) return
        kind = k
        // Kind is updated before the post, so readers see the new state before listeners run on
        // the main thread.
        main.post { for (l in listeners) l(k) }
    }

    private fun deviceOnline(): Boolean {
        // Without attach, or without the connectivity service, the device counts as online, so an
        // I/O failure reads as SERVER_DOWN.
        val ctx = appContext ?: return true
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        // No active network means offline, so an I/O failure becomes NO_NETWORK.
        val net = cm.activeNetwork ?: return false
        return cm.getNetworkCapabilities(net)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Traduz uma falha em estado: HTTP 503 db_unavailable → banco fora; HTTP 502-504 e 520-530 →
     * servidor fora; falha de E/S → servidor fora se o celular tem internet, senão sem internet.
     * Outros erros não mudam o estado.
     */
    fun classify(e: Throwable, deviceOnline: Boolean): Kind? = when {
        // Must come before the 502..504 range, which would otherwise catch this 503 as
        // SERVER_DOWN.
        e is ApiException && e.code == 503 && e.message == "db_unavailable" -> Kind.DB_DOWN
        e is ApiException && e.code in 502..504 -> Kind.SERVER_DOWN
        e is ApiException && e.code in 520..530 -> Kind.SERVER_DOWN
        e is IOException -> if (deviceOnline) Kind.SERVER_DOWN else Kind.NO_NETWORK
        else -> null
    }

    /** Mensagem amigável para o estado (null em [Kind.OK]). */
    fun message(k: Kind): String? = when (k) {
        Kind.OK -> null
        Kind.NO_NETWORK -> Str.of(R.string.server_status_sem_internet_no_celular_os)
        Kind.SERVER_DOWN -> Str.of(R.string.server_status_sem_conexao_com_o_servidor)
        Kind.DB_DOWN -> Str.of(R.string.server_status_o_servidor_esta_com_instabilidade)
    }
}
