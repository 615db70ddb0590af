// Stand-in for CameraX's PreviewView (not served here): a plain view that shows the stand-in camera's frames,
// turned upright for the screen the way the app's overlay expects (frames come in the sensor's landscape).
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.Surface
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    private var shown: Bitmap? = null

    init { setWillNotDraw(false); setBackgroundColor(Color.BLACK) }

    /** A scaled copy of each frame, shown on the UI thread. */
    val surfaceProvider = Preview.SurfaceProvider { frame ->
        val copy = Bitmap.createScaledBitmap(frame, frame.width / 3, frame.height / 3, true)
        post { shown = copy; invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        val b = shown ?: return
        val deg = when (display?.rotation) { Surface.ROTATION_0 -> 90; Surface.ROTATION_180 -> 270; Surface.ROTATION_270 -> 180; else -> 0 }
        val (w, h) = if (deg % 180 == 0) b.width to b.height else b.height to b.width
        val scale = minOf(width.toFloat() / w, height.toFloat() / h)
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        canvas.rotate(deg.toFloat())
        canvas.scale(scale, scale)
        canvas.drawBitmap(b, -b.width / 2f, -b.height / 2f, null)
        canvas.restore()
    }
}
