/*
 * Builds and shows a list of actions in a Drawer, with one tappable row per SheetAction under a
 * title and a cancel button. Tapping a row or cancel closes the sheet, and the sheet opens fully
 * expanded.
 */
package br.lorbevex.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior

object ActionSheet {

    fun show(ctx: Context, title: String, items: List<SheetAction>) {
        val dlg = Drawer(ctx)
        val inf = LayoutInflater.from(ctx)
        val root = inf.inflate(R.layout.sheet_actions, null)
        dlg.setContentView(root)

        root.findViewById<TextView>(R.id.actTitle).text = title
        val list = root.findViewById<LinearLayout>(R.id.actList)
        items.forEach { a ->
            val row = inf.inflate(R.layout.item_action_row, list, false)
            row.findViewById<TextView>(R.id.actLabel).text = a.label
            row.findViewById<ImageView>(R.id.actIcon).setImageResource(a.icon)
            // Dismisses before running the action, so the sheet is already closing when the action
            // starts.
            row.setOnClickListener { dlg.dismiss(); a.run() }
            list.addView(row)
        }
        root.findViewById<View>(R.id.actCancel).setOnClickListener { dlg.dismiss() }
        dlg.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dlg.show()
    }
}
