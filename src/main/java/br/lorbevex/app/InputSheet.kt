package br.lorbevex.app

import android.app.Activity
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Single entry point for the small text-input prompts in the app. The form for the given
 * [InputKind] is always shown inside a bottom-sheet [Drawer].
 */
object InputSheet {
    fun show(
        a: Activity, kind: InputKind, id: String? = null, label: String? = null,
        text: String? = null, onDone: (String) -> Unit = {},
    ) {
        // The spec is rebuilt on every call, so its closures see current prefs.
        val spec = InputSpecs.of(a, kind, id, label)
        val drawer = Drawer(a)
        val view = a.layoutInflater.inflate(R.layout.sheet_input, null)
        drawer.setContentView(view)
        view.findViewById<TextView>(R.id.inputTitle).text = spec.title
        // Submit path: closes the drawer and forwards the entered value to the caller.
        InputForm(a, view, spec, text,
            { value, _ ->
                drawer.dismiss()
                // The drawer is dismissed before the callback runs, so a caller that opens another
                // sheet from onDone does not stack it on this one.
                onDone(value)
            },
            { drawer.dismiss() })
        // Resize the window so the form stays above the keyboard.
        drawer.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Open fully expanded, with no half-height step.
        drawer.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed set, dragging the sheet down dismisses it instead of stopping at a
        // half-height state.
        drawer.behavior.skipCollapsed = true
        drawer.show()
    }
}
