// Stand-in for CameraX core (androidx.camera, not served here): only what LiveVideoActivity calls. There is no
// sensor: a bound camera makes plain frames (see ProcessCameraProvider) that the effect, preview and recorder use.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Rational
import androidx.camera.core.resolutionselector.ResolutionSelector

object AspectRatio { const val RATIO_16_9 = 1 }

open class CameraEffect(val targets: Int) {
    companion object { const val PREVIEW = 1; const val VIDEO_CAPTURE = 2 }
}

class CameraSelector private constructor() {
    companion object { val DEFAULT_BACK_CAMERA = CameraSelector() }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    /** Takes each camera frame; the bitmap is reused for the next one. */
    fun interface SurfaceProvider { fun show(frame: Bitmap) }
    internal var provider: SurfaceProvider? = null
    fun setSurfaceProvider(p: SurfaceProvider?) { provider = p }
    class Builder { fun setResolutionSelector(s: ResolutionSelector) = this; fun build() = Preview() }
}

class ViewPort private constructor() {
    class Builder(aspectRatio: Rational, rotation: Int) { fun build() = ViewPort() }
}

class UseCaseGroup private constructor(val useCases: List<UseCase>, val effects: List<CameraEffect>) {
    class Builder {
        private val useCases = ArrayList<UseCase>()
        private val effects = ArrayList<CameraEffect>()
        fun setViewPort(v: ViewPort) = this
        fun addUseCase(u: UseCase) = apply { useCases += u }
        fun addEffect(e: CameraEffect) = apply { effects += e }
        fun build() = UseCaseGroup(useCases, effects)
    }
}
