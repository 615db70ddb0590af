package br.lorbevex.app

import android.content.Context
import android.content.SharedPreferences

/** Keeps the stream credentials issued to this device. */
object LiveStream {

    private fun sp(c: Context) = c.getSharedPreferences("live_stream", Context.MODE_PRIVATE)

    /** The current credentials, or null if none has been issued on this device. The publish path is a
     *  credential, so it is stored sealed by [TokenVault]; one saved in the clear earlier is migrated on
     *  read and never read in the clear again. */
    fun get(c: Context): LiveKey? {
        val p = sp(c)
        val watch = p.getString("watch", null) ?: return null
        p.getString("publish_enc", null)?.let {
            // A sealed value that cannot be opened gives null, without falling back to a plain
            // copy.
            val path = TokenVault.open(it) ?: return null
            return LiveKey(path, watch)
        }
        val legacy = p.getString("publish", null) ?: return null
        // Saving seals the path and removes the plain "publish" entry, so this branch runs at most
        // once.
        return LiveKey(legacy, watch).also { save(c, it) }
    }

    fun save(c: Context, key: LiveKey?) {
        val e = sp(c).edit()
        // Null removes every entry in this file, including the watch URL.
        if (key == null) e.clear()
        else {
            e.remove("publish")
            e.putString("publish_enc", TokenVault.seal(key.publishPath))
            e.putString("watch", key.watchUrl)
        }
        e.apply()
    }
}
