package br.lorbevex.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Modal ancorado na base da tela, sempre expandido, com scrim 0.8 e NÃO
 * descartável por swipe nem clique fora. Enquanto aberto, trava a orientação
 * atual da Activity; ao fechar, devolve a orientação anterior.
 */
class Drawer(context: Context) : BottomSheetDialog(context) {

    // Orientação da Activity antes de o drawer abrir: salva no onStart, restaurada no onStop.
    private var previousOrientation: Int? = null

    override fun onStart() {
        super.onStart()
        setCanceledOnTouchOutside(false)
        // A non-draggable sheet with collapse skipped stays expanded, because a swipe cannot
        // change its state.
        behavior.isDraggable = false
        behavior.skipCollapsed = true
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        window?.setDimAmount(SCRIM)
        // Salva a orientação atual e trava a rotação enquanto o drawer está aberto
        // (restaurada no onStop).
        host()?.let {
            // Saved only once, so a repeated onStart before onStop cannot overwrite the real
            // orientation with LOCKED.
            if (previousOrientation == null) previousOrientation = it.requestedOrientation
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
    }

    override fun onStop() {
        // Devolve a orientação que o caller tinha antes de abrir o drawer.
        previousOrientation?.let { old -> host()?.takeUnless { it.isFinishing }?.requestedOrientation = old }
        previousOrientation = null
        super.onStop()
    }

    private fun host(): Activity? {
        var c = context
        // Walks the wrapper chain because the dialog context may wrap the Activity. Without an
        // Activity, no orientation is locked or restored.
        while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
        return null
    }

    private companion object {
        /** Valor de dim do scrim do drawer. */
        const val SCRIM = 0.8f
    }
}
