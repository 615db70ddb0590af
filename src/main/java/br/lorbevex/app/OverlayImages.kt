/*
 * Stores picked sticker images as PNG files under dir and hands out decoded bitmaps by file name.
 * While dir is null, save and bitmap return null and prune does nothing. bitmap and prune are
 * synchronized on the object and share the cache, so pruning also drops cached copies of deleted
 * files; save writes a new file without touching the cache.
 */
package br.lorbevex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Image stickers live as files, not inside the layout. A widget references a
 * file by name and that file is shared by every copy.
 */
object OverlayImages {

    @Volatile var dir: File? = null
    private val cache = HashMap<String, Bitmap?>()

    /**
     * Copy the picked image into the directory as PNG and return the file
     * name, scaled down so its longer side is at most [MAX_SIDE].
     */
    fun save(context: Context, uri: Uri): String? = runCatching {
        // Any exception in reading, decoding or writing makes save return null through
        // runCatching.
        val d = dir ?: return null
        val resolver = context.contentResolver

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Power-of-two subsampling until the longer side is at most twice MAX_SIDE, e.g. 6000 px
        // takes sample 4 and decodes near 1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE * 2) sample *= 2

        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null

        // Continuing: 1280 / 1500 ≈ 0.85 brings the longer side to 1280; images already within
        // MAX_SIDE are kept as decoded.
        val scale = MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1),
            true
        ) else decoded

        d.mkdirs()
        // A fresh random name each time, so saving the same image twice makes two files.
        val name = UUID.randomUUID().toString() + ".png"
        FileOutputStream(File(d, name)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        name
    }.getOrNull()

    @Synchronized
    fun bitmap(name: String): Bitmap? {
        if (name.isEmpty()) return null
        // getOrPut treats a stored null as absent, so a missing file or unset dir is tried again
        // on the next call.
        return cache.getOrPut(name) {
            val d = dir ?: return@getOrPut null
            val f = File(d, name)
            if (!f.exists()) null else BitmapFactory.decodeFile(f.path)
        }
    }

    /** Drop images no widget references, so the directory does not only grow. */
    @Synchronized
    fun prune(used: Set<String>) {
        val d = dir ?: return
        // Every file in dir whose name is not in used is deleted.
        d.listFiles()?.filter { it.name !in used }?.forEach {
            it.delete()
            cache.remove(it.name)
        }
    }

    private const val MAX_SIDE = 1280
}
