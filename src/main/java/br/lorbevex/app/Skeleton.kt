package br.lorbevex.app

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Placeholders pulsando que tomam o lugar do conteúdo enquanto ele não chegou — listas
 * inteiras e texto isolado. A pulsação é um alpha em loop guardado na tag da view.
 */
object Skeleton {
    /** Enche [box] de [count] retângulos pulsando, de altura [heightDp]. */
    fun fill(box: ViewGroup, count: Int, heightDp: Int, marginDp: Int = 12) {
        // Converts dp to px. For example, 48 dp at density 2.0 gives 96 px.
        val d = box.resources.displayMetrics.density
        box.removeAllViews()
        repeat(count) {
            val v = View(box.context)
            v.setBackgroundResource(R.drawable.bg_skeleton)
            pulse(v)
            box.addView(
                v,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (heightDp * d).toInt())
                    .apply { bottomMargin = (marginDp * d).toInt() },
            )
        }
    }

    /** [on] troca o texto de um TextView por [chars] espaços pulsando; [off] tira o fundo e a pulsação. */
    fun on(tv: TextView, chars: Int = 5) {
        // The tag marks a view that is already pulsing, so a second call leaves the text alone.
        if (tv.getTag(R.id.skeleton_anim) != null) return
        // The figure space (U+2007) is as wide as a digit, so the placeholder takes the width of
        // `chars` digits.
        tv.text = "\u2007".repeat(chars)
        tv.setBackgroundResource(R.drawable.bg_skeleton)
        pulse(tv)
    }

    fun off(tv: TextView) {
        if (tv.getTag(R.id.skeleton_anim) == null) return
        tv.background = null
        stop(tv)
    }

    fun pulse(v: View) {
        // The previous animator is cancelled first so it isn't left running without a reference.
        stop(v)
        val a = ObjectAnimator.ofFloat(v, View.ALPHA, 0.35f, 0.9f).apply {
            duration = 800
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
        }
        a.start()
        v.setTag(R.id.skeleton_anim, a)
    }

    fun stop(v: View) {
        (v.getTag(R.id.skeleton_anim) as? Animator)?.cancel()
        v.setTag(R.id.skeleton_anim, null)
        // Cancel leaves alpha at its mid-pulse value, so it is reset to fully opaque.
        v.alpha = 1f
    }
}
