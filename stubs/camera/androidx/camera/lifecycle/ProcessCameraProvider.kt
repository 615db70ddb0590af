// Stand-in for CameraX's ProcessCameraProvider (not served here): binding always succeeds and runs a camera with
// no sensor, ten plain frames a second at the recording size, with the effect's overlay on top, to the preview
// and to a recording under way; it stops on unbind, when the effect closes or when the owner is destroyed.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.effects.OverlayEffect
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    private var session: Session? = null

    fun unbindAll() { session?.running = false; session = null }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup) {
        unbindAll()
        val s = Session(group).also { session = it }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) s.running = false })
        s.handler.post(s)
    }

    private class Session(group: UseCaseGroup) : Runnable {
        @Volatile var running = true
        private val preview = group.useCases.filterIsInstance<Preview>().firstOrNull()
        private val recorder = group.useCases.filterIsInstance<VideoCapture<*>>().firstOrNull()?.output as? Recorder
        private val effect = group.effects.filterIsInstance<OverlayEffect>().firstOrNull()
        val handler = effect?.handler ?: Handler(Looper.getMainLooper())
        private val size = recorder?.size ?: Size(1920, 1080)
        private val frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        private val overlay = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)

        override fun run() {
            if (!running || effect?.closed == true) return
            frame.eraseColor(Color.DKGRAY)
            if (effect?.draw(overlay) == true) Canvas(frame).drawBitmap(overlay, 0f, 0f, null)
            preview?.provider?.show(frame)
            recorder?.write(frame)
            handler.postDelayed(this, 100)
        }
    }

    /** The provider is ready at once. */
    class Ready internal constructor(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get() = provider
    }

    companion object {
        private val instance = ProcessCameraProvider()
        fun getInstance(context: Context) = Ready(instance)
    }
}
