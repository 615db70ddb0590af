// Stand-in for CameraX's resolution selector (not served here): the stand-in camera has one frame size per quality.
package androidx.camera.core.resolutionselector

class AspectRatioStrategy private constructor() {
    companion object { val RATIO_16_9_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy() }
}

class ResolutionSelector private constructor() {
    class Builder { fun setAspectRatioStrategy(s: AspectRatioStrategy) = this; fun build() = ResolutionSelector() }
}
