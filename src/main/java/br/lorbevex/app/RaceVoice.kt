/*
 * Provides shared speech and beep output; say and sensors do nothing until attach supplies a
 * context. say creates the TextToSpeech engine on first use. While the engine starts, say keeps
 * only the newest text, which the init callback speaks once startup succeeds. beep and shiftBeep
 * share one ToneGenerator created on first use, and stay silent if it cannot be created.
 */
package br.lorbevex.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech

/** Shared speech and tone output for races. */
object RaceVoice {
  private var app: Context? = null
  /**
   * Keeps only the first context, stored as its application context so no activity is held.
   */
  fun attach(context: Context) { if (app == null) app = context.applicationContext }
  private var tts: TextToSpeech? = null
  private var ttsReady = false
  private val pending = ArrayDeque<String>()

  @Synchronized
  fun say(text: String) {
    val a = app ?: return
    if (tts == null) {
      tts = TextToSpeech(a) { status ->
        synchronized(this) {
          ttsReady = status == TextToSpeech.SUCCESS
          if (ttsReady) {
            tts?.language = Str.locale
            while (pending.isNotEmpty()) tts?.speak(pending.removeFirst(), TextToSpeech.QUEUE_ADD, null, null)
          }
        }
      }
    }
    // QUEUE_FLUSH cuts off any speech still playing, so only the latest announcement is heard.
    if (ttsReady) tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
    else {
      // Engine not ready yet: keep only the latest text.
      pending.clear()
      pending.addLast(text)
    }
  }

  private var tone: ToneGenerator? = null

  /** Short beep, or a longer, different tone when [go]. */
  @Synchronized
  fun beep(go: Boolean) {
    val tg = tone ?: runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 100) }
      .getOrNull()?.also { tone = it } ?: return
    tg.startTone(if (go) ToneGenerator.TONE_PROP_BEEP2 else ToneGenerator.TONE_PROP_BEEP,
      if (go) 600 else 150)
  }

  /** The shift beep. */
  @Synchronized
  fun shiftBeep() {
    val tg = tone ?: runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 100) }
      .getOrNull()?.also { tone = it } ?: return
    tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 200)
  }

  /** Acquires or releases [Performance] while racing. */
  fun sensors(on: Boolean) {
    val a = app ?: return
    if (on) Performance.acquire(a) else Performance.release()
  }
}
