/*
 * Robolectric tests of the app's entry. OnboardingActivity is first built with no session, and its
 * pager's first slide and access button are checked. It is then built after host.signedIn(), where
 * it must start MainActivity at once. That started intent is reused, with and without a "tab"
 * extra, to check which fragment MainActivity places in its container.
 */
package br.lorbevex.app

import android.content.Intent
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start path: the launcher routes by session and wizard, and the main screen opens on the asked tab. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val host = BackendRule()

    @Test fun withoutSessionTheSlidesShowAndAcessarOpensLogin() {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = a.findViewById<ViewPager2>(R.id.pager)
        // ViewPager2 creates its page views only once it has a size. Without this measure and
        // layout, the slide title lookup below would return null.
        pager.measure(0, 0); pager.layout(0, 0, 1080, 1920)
        val title = pager.findViewById<TextView>(R.id.slideTitle)
        assertEquals(Str.of(R.string.onboarding_seu_motor_ao_vivo), title.text.toString())
        a.findViewById<TextView>(R.id.btnAccess).performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun withSessionTheMainScreenOpensOnTheAskedTab() {
        host.signedIn()
        val start = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val next = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is DashboardFragment)
        // Intent(next) copies the started intent, so only the added "tab" extra differs from the
        // launch checked just above.
        val vehicles = Robolectric.buildActivity(MainActivity::class.java, Intent(next).putExtra("tab", "vehicles")).setup().get()
        assertTrue(vehicles.supportFragmentManager.findFragmentById(R.id.container) is VehiclesFragment)
    }
}
