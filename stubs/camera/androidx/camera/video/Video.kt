// Stand-in for CameraX video (not served here). A recording writes the camera frames to the output the app gives, as
// a run of JPEG images (no video encoder or microphone here), and sends Start and, on stop, Finalize.
package androidx.camera.video

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import androidx.camera.core.UseCase
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.Executor

class Quality private constructor(internal val size: Size) {
    companion object { val SD = Quality(Size(720, 480)); val FHD = Quality(Size(1920, 1080)) }
}

class FallbackStrategy private constructor() {
    companion object { fun lowerQualityOrHigherThan(quality: Quality) = FallbackStrategy() }
}

class QualitySelector private constructor(internal val quality: Quality) {
    /**
     * The fallback strategy is dropped here, so the recorder always uses the requested quality's
     * single frame size; in CameraX the selector falls back to another quality when the camera
     * does not support the requested one.
     */
    companion object { fun from(quality: Quality, fallback: FallbackStrategy) = QualitySelector(quality) }
}

abstract class OutputOptions

class FileOutputOptions private constructor(internal val file: File) : OutputOptions() {
    class Builder(private val file: File) { fun build() = FileOutputOptions(file) }
}

class MediaStoreOutputOptions private constructor(
    internal val resolver: ContentResolver, internal val uri: Uri, internal val values: ContentValues,
) : OutputOptions() {
    class Builder(private val resolver: ContentResolver, private val uri: Uri) {
        private var values = ContentValues()
        fun setContentValues(v: ContentValues) = apply { values = v }
        fun build() = MediaStoreOutputOptions(resolver, uri, values)
    }
}

class VideoCapture<T> private constructor(val output: T) : UseCase() {
    companion object { fun <T> withOutput(output: T) = VideoCapture(output) }
}

sealed class VideoRecordEvent {
    class Start : VideoRecordEvent()
    class Finalize(val error: Int) : VideoRecordEvent() {
        fun hasError() = error != ERROR_NONE
        companion object { const val ERROR_NONE = 0; const val ERROR_INVALID_OUTPUT_OPTIONS = 1 }
    }
}

class Recorder private constructor(internal val size: Size) {
    @Volatile internal var active: Recording? = null

    class Builder {
        private var quality = Quality.FHD
        fun setQualitySelector(s: QualitySelector) = apply { quality = s.quality }
        /**
         * The ratio is ignored in this stub, unlike CameraX, where it sets the aspect ratio of the
         * recorded video.
         */
        fun setAspectRatio(ratio: Int) = this
        fun build() = Recorder(quality.size)
    }

    fun prepareRecording(context: Context, output: OutputOptions) = PendingRecording(this, output)
    internal fun write(frame: Bitmap) { active?.write(frame) }
}

class PendingRecording internal constructor(private val recorder: Recorder, private val output: OutputOptions) {
    fun withAudioEnabled() = this

    fun start(executor: Executor, listener: (VideoRecordEvent) -> Unit): Recording {
        val out = runCatching {
            when (output) {
                is FileOutputOptions -> FileOutputStream(output.file)
                is MediaStoreOutputOptions -> output.resolver.insert(output.uri, output.values)?.let { output.resolver.openOutputStream(it) }
                else -> null
            }
        }.getOrNull()
        val r = Recording(out, executor, listener)
        if (out == null) r.stop() else { recorder.active = r; executor.execute { listener(VideoRecordEvent.Start()) } }
        return r
    }
}

class Recording internal constructor(
    private val out: OutputStream?, private val executor: Executor, private val listener: (VideoRecordEvent) -> Unit,
) {
    private var done = false

    @Synchronized internal fun write(frame: Bitmap) { if (!done && out != null) frame.compress(Bitmap.CompressFormat.JPEG, 80, out) }

    @Synchronized fun stop() {
        if (done) return
        done = true
        out?.let { runCatching { it.close() } }
        val error = if (out == null) VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS else VideoRecordEvent.Finalize.ERROR_NONE
        executor.execute { listener(VideoRecordEvent.Finalize(error)) }
    }
}
