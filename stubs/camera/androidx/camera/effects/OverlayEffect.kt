// Stand-in for CameraX's OverlayEffect (not served here): each camera frame hands the app's draw listener a
// canvas at the frame size, on the effect's handler; what it draws goes over the frame.
package androidx.camera.effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.util.Size
import androidx.camera.core.CameraEffect

class Frame(val overlayCanvas: Canvas, val size: Size)

class OverlayEffect(
    targets: Int,
    queueDepth: Int,
    internal val handler: Handler,
    private val onError: (Throwable) -> Unit,
) : CameraEffect(targets), AutoCloseable {
    @Volatile private var listener: ((Frame) -> Boolean)? = null
    @Volatile internal var closed = false

    fun setOnDrawListener(l: (Frame) -> Boolean) { listener = l }

    /** Lets the app draw on [overlay], which keeps its contents between frames; true when it is to be used. */
    internal fun draw(overlay: Bitmap): Boolean =
        runCatching { listener?.invoke(Frame(canvasFor(overlay), Size(overlay.width, overlay.height))) == true }
            .getOrElse { onError(it); false }

    override fun close() { closed = true }

    companion object {
        /** Makes each frame's overlay canvas; a test may hand a recording Canvas subclass that draws through. */
        @Volatile var canvasFor: (Bitmap) -> Canvas = ::Canvas
    }
}
