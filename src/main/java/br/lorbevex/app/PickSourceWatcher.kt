/*
 * Edits to the search field are forwarded to OverlayEditorActivity.pickSourceRender, along with
 * every value captured at construction, so the stored pool, rows, sheet and widget are reused on
 * each keystroke.
 */
package br.lorbevex.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText

/**
 * Watcher of the source picker search: re-renders the matching rows after every change.
 */
class PickSourceWatcher internal constructor(
    private val search: TextInputEditText,
    private val pool: List<OverlaySource>,
    private val rows: LinearLayout,
    private val empty: TextView,
    private val activity: OverlayEditorActivity,
    private val current: String?,
    private val sheet: Drawer,
    private val widget: OverlayWidget?,
) : TextWatcher {

    /**
     * The text is passed through the search field rather than s, so the render step reads it after
     * the edit is applied.
     */
    override fun afterTextChanged(s: Editable?) {
        OverlayEditorActivity.pickSourceRender(search, pool, rows, empty, activity, current, sheet, widget)
    }

    /**
     * This and onTextChanged are empty because TextWatcher requires them.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
