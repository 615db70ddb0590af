/*
 * Runs the first-launch introduction, a swipeable set of slides with page dots and a button that
 * opens sign-in. A user who already has a session token skips the slides and goes to the main
 * screen or the setup wizard. Each slide's art gets a gradient overlay built from the theme's
 * surface color, so the text drawn over it stays readable.
 */
package br.lorbevex.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayoutMediator

class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        // Applies the saved theme mode before any layout is inflated, so the screen first appears
        // in the right mode.
        AppCompatDelegate.setDefaultNightMode(prefs.themeMode)

        // Quem já tem sessão pula a apresentação.
        if (prefs.token != null) {
            // The wizardDone flag chooses the target; finish removes this screen, so Back does not
            // return to the slides.
            startActivity(Intent(this, if (prefs.wizardDone) MainActivity::class.java else WizardActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_onboarding)
        val pager = findViewById<ViewPager2>(R.id.pager)
        // A minimal adapter that reads SLIDES by position. The view holder keeps no references, so
        // each bind looks its views up by id.
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = SLIDES.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slide, parent, false)
                return object : RecyclerView.ViewHolder(view) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val s = SLIDES[position]
                holder.itemView.findViewById<ImageView>(R.id.slideImage)
                    .apply { setImageResource(s.image); contentDescription = null }
                // A cortina é desenhada por cima da arte.
                holder.itemView.findViewById<View>(R.id.slideShade).background =
                    shade(holder.itemView.context)
                holder.itemView.findViewById<TextView>(R.id.slideTitle).text = s.title
                holder.itemView.findViewById<TextView>(R.id.slideBody).text = s.body
            }
        }

        Chrome.bindAuth(this, "OBD Log", false)

        // Os pontos só indicam a página: tocar neles não navega.
        TabLayoutMediator(findViewById(R.id.dots), pager) { tab, _ -> tab.view.isClickable = false }.attach()
        // This activity is not finished here, so Back from sign-in returns to the slides.
        findViewById<MaterialButton>(R.id.btnAccess)
            .setOnClickListener { startActivity(Intent(this, AuthActivity::class.java)) }
    }

    /**
     * Cortina em gradiente vertical, do transparente para a cor de superfície do tema.
     */
    private fun shade(ctx: android.content.Context): android.graphics.drawable.Drawable {
        val surface = com.google.android.material.color.MaterialColors.getColor(
            ctx, com.google.android.material.R.attr.colorSurface, 0)
        // Keeps the surface RGB but sets alpha to zero, e.g. 0xFFFAFAFA becomes 0x00FAFAFA. The
        // fade then stays in one hue instead of passing through grey. If the attribute is missing,
        // getColor returns 0 and the whole overlay is transparent.
        val transparent = surface and 0x00FFFFFF
        return android.graphics.drawable.PaintDrawable().apply {
            setShape(android.graphics.drawable.shapes.RectShape())
            shaderFactory = object : android.graphics.drawable.ShapeDrawable.ShaderFactory() {
                // Called with the drawable's size, so the gradient always fills the full height.
                // For a 1000px view: clear down to 350px, blending from 350 to 780px, solid
                // surface from 780px down.
                override fun resize(width: Int, height: Int) = android.graphics.LinearGradient(
                    0f, 0f, 0f, height.toFloat(),
                    // Transparente até 35% da altura, opaco a partir de 78%.
                    intArrayOf(transparent, transparent, surface, surface),
                    floatArrayOf(0f, 0.35f, 0.78f, 1f),
                    android.graphics.Shader.TileMode.CLAMP,
                )
            }
        }
    }
}
