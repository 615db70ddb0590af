/*
 * Builds and shows a confirmation sheet inside a Drawer from the sheet_confirm layout, with a
 * title, an optional message and two buttons. The confirm button sets a local flag before
 * dismissing and then runs onOk, while the dismiss listener runs onCancel only when that flag is
 * still unset.
 */
package br.lorbevex.app

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Confirmação em um único `Drawer`. Destrutivas usam estilo de perigo por COR (token do
 * Material).
 */
object ConfirmSheet {

    fun show(
        ctx: Context,
        title: String,
        message: String?,
        ok: String,
        cancel: String? = null,
        danger: Boolean = false,
        onCancel: () -> Unit = {},
        onOk: () -> Unit,
    ) {
        // Marca se a ação afirmativa rodou; [onCancel] só dispara no descarte sem confirmação.
        var confirmado = false
        val drawer = Drawer(ctx)
        val root = LayoutInflater.from(ctx).inflate(R.layout.sheet_confirm, null)
        drawer.setContentView(root)
        root.findViewById<TextView>(R.id.confirmTitle).text = title
        root.findViewById<TextView>(R.id.confirmMessage).apply {
            text = message ?: ""
            // A blank message such as "  " is hidden too, not only null.
            visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        root.findViewById<MaterialButton>(R.id.confirmOk).apply {
            text = ok
            if (danger) {
                // With danger set, the theme's colorError and colorOnError are used, falling back
                // to 0 when the attribute is unresolved.
                backgroundTintList =
                    ColorStateList.valueOf(MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorError, 0))
                setTextColor(MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorOnError, 0))
            }
            // The flag must be set before dismiss, because the dismiss listener reads it, so onOk
            // runs after the sheet closes and onCancel is skipped.
            setOnClickListener { confirmado = true; drawer.dismiss(); onOk() }
        }
        root.findViewById<MaterialButton>(R.id.confirmCancel).apply {
            text = cancel ?: Str.of(R.string.common_cancelar)
            setOnClickListener { drawer.dismiss() }
        }
        drawer.setOnDismissListener { if (!confirmado) onCancel() }
        drawer.apply {
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Opening expanded with the collapsed state skipped makes a swipe down dismiss the
            // sheet.
            behavior.skipCollapsed = true
            show()
        }
    }
}
