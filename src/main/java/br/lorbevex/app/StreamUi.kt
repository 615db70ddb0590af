package br.lorbevex.app

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip

/**
 * Resolves the service-state chip and status text from [StreamState], so label, icon and colour
 * come from one place.
 */
object StreamUi {
    private class ChipState(val label: String, val icon: Int, val bg: Int, val fg: Int)

    /**
     * Order matters: an error beats a stopped stream, and stopped beats any phase; CONNECTING
     * falls to the else branch.
     */
    private fun state(s: StreamState): ChipState = when {
        s.error != null -> ChipState(Str.of(R.string.stream_ui_erro), R.drawable.ic_error, R.color.obd_error_container, R.color.obd_on_error_container)
        !s.running -> ChipState(Str.of(R.string.common_parado), R.drawable.ic_dot, R.color.obd_secondary_container, R.color.obd_on_secondary_container)
        s.phase == StreamPhase.COLLECTING -> ChipState(Str.of(R.string.common_coletando_dados), R.drawable.ic_check_circle, R.color.obd_ok_container, R.color.obd_on_ok_container)
        s.phase == StreamPhase.NO_FRAMES -> ChipState(Str.of(R.string.stream_ui_sem_frames_na_can), R.drawable.ic_warning, R.color.obd_warn_container, R.color.obd_on_warn_container)
        s.phase == StreamPhase.RETRYING -> ChipState(Str.of(R.string.stream_ui_reconectando), R.drawable.ic_warning, R.color.obd_warn_container, R.color.obd_on_warn_container)
        else -> ChipState(Str.of(R.string.stream_ui_conectando), R.drawable.ic_schedule, R.color.obd_secondary_container, R.color.obd_on_secondary_container)
    }

    /** Paints [chip] — label + icon + container colour + content colour — from [s]. */
    fun bind(chip: Chip, context: Context, s: StreamState = StreamState) {
        val r = state(s)
        set(chip, context, r.label, r.icon, r.bg, r.fg)
    }

    /** Paints [chip] with an explicit label/icon/container/content colour. */
    fun set(chip: Chip, context: Context, label: String, icon: Int, bg: Int, fg: Int) {
        // Resolved once and used for both text and icon tint, so the two always match.
        val fgColor = ContextCompat.getColor(context, fg)
        chip.text = label
        chip.setChipIconResource(icon)
        chip.setChipBackgroundColorResource(bg)
        chip.setTextColor(fgColor)
        chip.chipIconTint = ColorStateList.valueOf(fgColor)
    }

    /** Secondary-line text: an error takes priority; while running and not yet collecting, the
     *  status; otherwise, while running without a connected trace link, the phone-GPS fallback. */
    fun detail(s: StreamState = StreamState): String? {
        // An error is returned even when the stream is stopped.
        s.error?.let { return it }
        // Returns status as is, even when it is empty.
        if (s.running && s.phase != StreamPhase.COLLECTING) return s.status
        val trace = s.trace
        // With no trace state at all, no GPS line is shown; only a known, non-connected state
        // shows it.
        if (trace != null && s.running && trace != TraceLinkState.CONNECTED)
            return Str.of(R.string.stream_ui_posicao_pelo_gps_do_celular, trace.label)
        return null
    }
}
