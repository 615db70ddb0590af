/*
 * Shows the dashboards one orientation at a time, with a portrait/landscape toggle made of two
 * buttons built in code. onCreate creates the buttons and keeps them in orientBtns, keyed by their
 * portrait flag. Each toggle click and each onResume calls render, which restyles the toggle,
 * relabels the create button and rebuilds one card per layout from OverlayStore. The portrait flag
 * is the shared state: it survives recreation, is passed to LayoutNameSheet and
 * LayoutActionsSheet, and picks which view of each layout is counted.
 */
package br.lorbevex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors

/**
 * Tab "Dashboards" do Log ([activity_log_dashboards.xml]): toggle Retrato/Paisagem e lista de
 * dashboards. Tocar num dashboard abre as suas ações; criar pede o nome na orientação escolhida.
 */
class LogDashboardsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate and read by render through all(), so it is set before the first render
     * in onResume.
     */
    private lateinit var store: OverlayStore
    /**
     * True selects the portrait view. It defaults to portrait unless the saved bundle holds a
     * "portrait" value.
     */
    private var portrait = true

    private lateinit var orient: LinearLayout
    private lateinit var boards: LinearLayout
    private lateinit var create: MaterialButton
    /**
     * Holds exactly two entries, true and false. render walks it and highlights the one whose key
     * equals portrait.
     */
    private val orientBtns = HashMap<Boolean, MaterialButton>() // isPortrait -> botão

    /**
     * Converts dp to pixels and truncates the result; at density 2.75, dp(12) gives 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Resolves a theme color attribute and falls back to 0, which is transparent, when the theme
     * lacks it.
     */
    private fun attr(a: Int) = MaterialColors.getColor(this, a, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_dashboards)
        store = OverlayStore(this)
        orient = findViewById(R.id.dashOrient)
        boards = findViewById(R.id.dashBoards)
        create = findViewById(R.id.dashCreate)
        Chrome.bindSub(this, "Dashboards", "log")

        // toggle Retrato / Paisagem
        for ((i, entry) in listOf(
            true to (Str.of(R.string.common_retrato_2) to R.drawable.ic_mobile),
            false to (Str.of(R.string.common_paisagem_2) to R.drawable.ic_mobile_land),
        ).withIndex()) {
            // Each entry pairs the portrait flag with a label and an icon. The index i is used
            // only to decide the margin.
            val (flag, data) = entry
            val (text, icon) = data
            val b = MaterialButton(
                this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle,
            )
            b.text = text
            b.isAllCaps = false
            b.textSize = 14f
            b.insetTop = 0; b.insetBottom = 0
            b.setIconResource(icon)
            b.iconSize = dp(20); b.iconPadding = dp(8)
            b.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            b.cornerRadius = dp(12)
            // Each listener captures its own flag, so tapping the already active button just
            // re-renders with no change.
            b.setOnClickListener { portrait = flag; render() }
            orientBtns[flag] = b
            // Width 0 with weight 1 splits the row evenly between the two buttons. Only the second
            // button gets an 8dp start gap.
            val lp = LinearLayout.LayoutParams(0, dp(48), 1f)
            if (i > 0) lp.marginStart = dp(8)
            orient.addView(b, lp)
        }
        // Restoring here, after the buttons exist and before onResume, makes the first render show
        // the saved orientation.
        if (savedInstanceState != null) portrait = savedInstanceState.getBoolean("portrait", portrait)
        // portrait is read when the button is tapped, so the sheet receives whichever orientation
        // is selected at that moment.
        create.setOnClickListener { LayoutNameSheet.create(this, portrait) }
    }

    /**
     * Saved under the same "portrait" key that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putBoolean("portrait", portrait) }
    /**
     * Rendering on every resume makes dashboards that were added, edited or removed elsewhere
     * appear on return.
     */
    override fun onResume() { super.onResume(); render() }

    private fun open(id: String) =
        startActivity(Intent(this, OverlayEditorActivity::class.java)
            .putExtra("layout_portrait", portrait)
            .putExtra("layout_id", id))

    private fun render() {
        // toggle: botão da orientação ativa em destaque
        for ((flag, b) in orientBtns) {
            val on = flag == portrait
            val fg = attr(if (on) com.google.android.material.R.attr.colorOnPrimaryContainer
                          else com.google.android.material.R.attr.colorOnSurfaceVariant)
            b.setTextColor(fg)
            b.iconTint = ColorStateList.valueOf(fg)
            // A tint of 0 leaves inactive buttons transparent, so only their outline shows.
            b.backgroundTintList = ColorStateList.valueOf(
                if (on) attr(com.google.android.material.R.attr.colorPrimaryContainer) else 0)
            b.strokeColor = ColorStateList.valueOf(
                if (on) attr(androidx.appcompat.R.attr.colorPrimary)
                else attr(com.google.android.material.R.attr.colorOutlineVariant))
        }
        create.text = if (portrait) Str.of(R.string.log_dashboards_criar_dashboard_em_retrato)
                      else Str.of(R.string.log_dashboards_criar_dashboard_em_paisagem)

        // Clearing first keeps repeated render calls from stacking duplicate cards.
        boards.removeAllViews()
        for (l in store.all()) {
            // Every card gets a 12dp top margin, including the first one.
            boards.addView(
                card(l),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(12) },
            )
        }
    }

    /** Card de um Dashboard: ícone + nome + "N card(s)" + chevron. Tocar abre as ações do
     *  Dashboard. */
    private fun card(l: OverlayLayout): View {
        // The count comes from the view for the current orientation, so one layout can show
        // different counts in portrait and landscape.
        val size = l.view(portrait).widgets.size
        val c = MaterialCardView(this).apply {
            radius = dp(16).toFloat(); cardElevation = 0f; strokeWidth = dp(1)
            strokeColor = attr(com.google.android.material.R.attr.colorOutlineVariant)
            setCardBackgroundColor(attr(com.google.android.material.R.attr.colorSurfaceContainer))
            isClickable = true
            // The trailing callback re-renders the list, so changes made from the sheet show up
            // without leaving the screen.
            setOnClickListener {
                LayoutActionsSheet.show(this@LogDashboardsActivity, l, portrait, true) { render() }
            }
        }
        c.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(16))
            addView(frameBox(attr(com.google.android.material.R.attr.colorPrimaryContainer),
                             attr(com.google.android.material.R.attr.colorOnPrimaryContainer)),
                LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        setTextAppearance(R.style.TextAppearance_Obd_TitleMedium); text = l.name
                    })
                    addView(TextView(context).apply {
                        // size serves both as the plural quantity and as the format argument.
                        setTextAppearance(R.style.TextAppearance_Obd_BodyMedium); text = Str.plural(R.plurals.count_cards, size, size)
                    })
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) },
            )
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_chevron_right)
                imageTintList = ColorStateList.valueOf(attr(com.google.android.material.R.attr.colorOnSurfaceVariant))
            }, LinearLayout.LayoutParams(dp(24), dp(24)))
        })
        return c
    }

    /**
     * Builds a rounded box filled with bg, with a 24dp dashboard icon centred and tinted fg. The
     * caller sets its outer size to 48dp.
     */
    private fun frameBox(bg: Int, fg: Int): View = FrameLayout(this).apply {
        background = GradientDrawable().apply { setColor(bg); cornerRadius = dp(12).toFloat() }
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_dashboard); imageTintList = ColorStateList.valueOf(fg)
        }, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
    }
}
