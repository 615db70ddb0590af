/*
 * Shows a saved overlay layout full screen. It reads the layout id and portrait flag from the
 * extras and looks the layout up in OverlayStore, closing at once if the layout is not found.
 * Otherwise it locks the orientation, keeps the screen on and hides the system bars. It then hosts
 * a live OverlayPreviewView under an exit button in the top-end corner.
 */
package br.lorbevex.app

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.material.button.MaterialButton

/**
 * Tela cheia do painel: a área salva ocupa o aparelho inteiro, sem as barras do sistema.
 * O id da área e a orientação (retrato ou paisagem) chegam pelos extras.
 */
class DashboardRunActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra defaults to false, which selects landscape.
        val portrait = intent.getBooleanExtra("layout_portrait", false)
        // O painel vai pra tela cheia só quando a área escolhida ainda existe.
        val layout = intent.getStringExtra("layout_id")?.let { OverlayStore(this).get(it) }
        // The return stops setup after finish(), so no window changes or views are applied.
        if (layout == null) { finish(); return }
        requestedOrientation = if (portrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.attributes = window.attributes.apply {
            // Lets the content extend into the display cutout area.
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        // Drawing behind the system bars is needed so that hiding them gives the view the whole
        // screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars reappear briefly on a swipe and then hide again.
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val run = OverlayPreviewView(this).apply {
            // view(portrait) picks the layout variant that matches the locked orientation.
            live = true; setBackgroundColor(Color.rgb(20, 22, 26)); this.layout = layout.view(portrait)
        }
        root.addView(run, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Density converts the dp margins to pixels: at density 2, the 24 dp top margin becomes 48
        // px.
        val d = resources.displayMetrics.density
        val exit = MaterialButton(this, null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = Str.of(R.string.common_sair)
            isAllCaps = false
            contentDescription = Str.of(R.string.dashboard_run_sair_da_tela_cheia)
            setOnClickListener { finish() }
        }
        root.addView(exit, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            setMargins(0, (24 * d).toInt(), (16 * d).toInt(), 0) })
        setContentView(root)
    }
}
