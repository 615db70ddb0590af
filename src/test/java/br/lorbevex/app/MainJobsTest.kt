/*
 * Robolectric tests for MainActivity's tabs and for the profile, settings, paywall, AI-token and
 * menu screens, run against the backend and prefs that BackendRule provides. The helpers share one
 * pattern. main builds the activity, with a tab extra when one is given, and page reads the
 * fragment in the container. started waits for the next activity start and then consumes it, and
 * sheet waits for a dialog that is showing. Tests set up server state directly: the down flag, a
 * published release, or by reflection users' terms and ProfileFragment's plan. Each test then
 * checks the screen and what host.api reports.
 */
package br.lorbevex.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import com.google.android.material.button.MaterialButtonToggleGroup
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import stubs.backend.User

/** The main screen, profile, settings, paywall, AI and menu jobs, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    @get:Rule val host = BackendRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The tab extra is added only when tab is not null; otherwise MainActivity opens on its
     * default page.
     */
    private fun main(tab: String? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { tab?.let { putExtra("tab", it) } }).setup().get()

    /**
     * Throws if no fragment is in the container. Tests assume a page is always shown.
     */
    private val MainActivity.page get() = supportFragmentManager.findFragmentById(R.id.container)!!
    /**
     * Runs the tasks queued on the main looper, so fragment transactions from a tab switch are
     * done before the assert.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun started(a: Activity): Intent {
        // Waits for a start and then pops it, so a later call sees only the activity started after
        // this one.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    /** The sheet on screen, once more than [shown] sheets were shown. */
    private fun sheet(shown: Int = 0): Dialog {
        // getShownDialogs counts every dialog shown during the test. sheet(1), for example, waits
        // until a second dialog has appeared and is still showing.
        waitFor { ShadowDialog.getShownDialogs().size > shown && ShadowDialog.getLatestDialog().isShowing }
        return ShadowDialog.getLatestDialog()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /** The profile tab, once GET /me and GET /subscription have filled it. */
    private fun profile(): Pair<MainActivity, View> {
        val m = main("profile")
        val v = m.page.requireView()
        // The plan button's Pro label means GET /subscription has answered. The email means GET
        // /me has answered.
        waitFor { v.text(R.id.profileEmail).isNotEmpty() && v.text(R.id.btnPlan) == Str.of(R.string.common_ver_plano_pro) }
        return m to v
    }

    /** Only a test makes the plan Pro or entitled: the store answers unpaid and the stand-in keeps it so. */
    private fun MainActivity.plan(s: Subscription) =
        ProfileFragment::class.java.getDeclaredField("plan").apply { isAccessible = true }.set(page, s)

    @Test fun theTabsSwitchAndTheAskedOneOpens() {
        host.signedIn()
        val c = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("tab", "ai")).setup()
        val m = c.get()
        // The "ai" extra alone selects AiFragment on the first setup.
        assertTrue(m.page is AiFragment)
        val tabs = listOf(R.id.iconDash to DashboardFragment::class, R.id.iconVehicles to VehiclesFragment::class,
            R.id.iconLog to LogFragment::class, R.id.iconRace to RaceMenuFragment::class, R.id.iconCan to CanMenuFragment::class,
            R.id.iconAi to AiFragment::class, R.id.iconProfile to ProfileFragment::class)
        for ((icon, page) in tabs) {
            // The clickable tab item is the icon's parent, not the icon itself.
            val item = m.findViewById<View>(icon).parent as View
            item.performClick(); idle()
            assertTrue(page.isInstance(m.page))
            assertTrue(item.isSelected)
        }
        m.show("can"); idle()
        assertTrue(m.page is CanMenuFragment)
        // newIntent on a running activity must also switch the tab.
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("tab", "vehicles")); idle()
        assertTrue(m.page is VehiclesFragment)
    }

    @Config(qualifiers = "land")
    @Test fun landscapeShowsTheRail() {
        host.signedIn()
        val m = main()
        val item = m.findViewById<View>(R.id.iconRace).parent as View
        // In landscape the tab items sit in a vertical LinearLayout, the rail.
        assertEquals(LinearLayout.VERTICAL, (item.parent as LinearLayout).orientation)
        item.performClick(); idle()
        assertTrue(m.page is RaceMenuFragment)
    }

    @Test fun theBannerShowsWhileTheServerIsDownAndGoesWhenItAnswers() {
        host.signedIn()
        host.backend.down = true
        val m = main()
        val banner = m.findViewById<TextView>(R.id.serverBanner)
        waitFor { banner.visibility == View.VISIBLE }
        assertEquals(Str.of(R.string.server_status_sem_conexao_com_o_servidor), banner.text.toString())
        host.backend.down = false
        // The screen probes GET /status every 5 s while the server is out.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); banner.visibility == View.GONE }
        assertEquals(ServerStatus.Kind.OK, ServerStatus.kind)
    }

    @Test fun anAccountWithoutTheTermsIsAskedAndAcceptingOpensTheTabs() {
        host.signedIn()
        val users = Backend::class.java.getDeclaredField("users").apply { isAccessible = true }
        (users.get(host.backend) as Map<*, *>).values.forEach { (it as User).terms = false }
        val m = main()
        val sheet = sheet()
        assertEquals(Str.of(R.string.common_privacidade_e_termos), sheet.findViewById<TextView>(R.id.confirmTitle).text.toString())
        // The tabs stay hidden until the terms are accepted.
        assertEquals(View.GONE, m.findViewById<View>(R.id.container).visibility)
        sheet.findViewById<View>(R.id.confirmOk).performClick()
        waitFor { m.findViewById<View>(R.id.container).visibility == View.VISIBLE }
        assertTrue(host.api.me().termsAccepted)
    }

    @Test fun aNewerReleaseIsOfferedOnceADayAndDownloadedThroughTheFileProvider() {
        host.signedIn()
        // The bytes count 0 to 255 and then wrap because of toByte: index 300 holds 44.
        val apk = ByteArray(4096) { it.toByte() }
        // A version code one above the build's marks the release as newer.
        host.backend.publish(BuildConfig.VERSION_CODE + 1, "1.2", apk)
        val m = main()
        val sheet = sheet()
        assertEquals(Str.of(R.string.update_atualizacao_disponivel), sheet.findViewById<TextView>(R.id.confirmTitle).text.toString())
        sheet.findViewById<View>(R.id.confirmOk).performClick()
        val install = started(m)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install URI goes through the app's FileProvider and points at updates/app.apk in the
        // cache directory.
        assertEquals("content://${app.packageName}.fileprovider/updates/app.apk", install.data.toString())
        assertTrue(apk.contentEquals(File(app.cacheDir, "updates/app.apk").readBytes()))

        // Asked today: a new start doesn't ask again.
        val again = main()
        waitFor { again.findViewById<TextView>(R.id.greetingSub).text.isNotEmpty() }
        idle()
        // Only the first start's sheet was ever shown, so this second start asked nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        // A day later it asks again; a download that fails (the file is gone from the server) says so.
        host.prefs.updateAskedAt -= 86_400_000L
        main()
        val next = sheet(1)
        // An empty file is published before OK is pressed, so the download fails.
        host.backend.publish(BuildConfig.VERSION_CODE + 1, "1.2", ByteArray(0))
        next.findViewById<View>(R.id.confirmOk).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == Str.of(R.string.update_nao_deu_para_baixar) }
    }

    @Test fun profileSavesTheNameSetsAndRemovesThePhotoAndExportsTheData() {
        val api = host.signedIn()
        val (m, v) = profile()
        val message = { v.text(R.id.profileMessage) }
        v.findViewById<TextView>(R.id.profileName).text = "Ana Souza"
        v.click(R.id.btnSaveName)
        waitFor { message() == Str.of(R.string.profile_nome_salvo) }
        assertEquals("Ana Souza", api.me().name)
        assertEquals("Ana Souza", v.text(R.id.profileTitle))

        val picture = File(app.cacheDir, "foto.png")
        // A 2048×1536 PNG. The app sends it as 512×384, a quarter on each side, keeping the 4:3
        // shape.
        picture.outputStream().use { Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        v.click(R.id.btnPhoto)
        val pick = started(m)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Returns the picked file as if the system picker had chosen it.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitFor { message() == Str.of(R.string.profile_foto_atualizada) && v.findViewById<View>(R.id.btnRemovePhoto).visibility == View.VISIBLE }
        val sent = BitmapFactory.decodeByteArray(api.photo()!!, 0, api.photo()!!.size)
        assertEquals(512 to 384, sent.width to sent.height)
        v.click(R.id.btnRemovePhoto)
        waitFor { message() == Str.of(R.string.profile_foto_removida) && v.findViewById<View>(R.id.btnRemovePhoto).visibility == View.GONE }
        assertFalse(api.me().hasPhoto)

        // The document the user picks to save in.
        val doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aobd-log-meus-dados.json")
        // Anything the app writes to doc lands in out, so the export can be read back.
        val out = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(doc, it) }
        v.click(R.id.btnExport)
        val save = started(m)
        assertEquals("obd-log-meus-dados.json", save.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(m).receiveResult(save, Activity.RESULT_OK, Intent().setData(doc))
        // Waits until the downloading message has been replaced by a final result.
        waitFor { message() != Str.of(R.string.profile_baixando_seus_dados) }
        assertEquals(Str.of(R.string.profile_pronto_seus_dados_foram_salvos), message())
        assertEquals("ana@example.com", JSONObject(out.toString()).getJSONObject("account").getString("email"))
    }

    @Test fun theProPlanOpensDevicesAndLogOutEndsTheSession() {
        host.signedIn()
        val (m, v) = profile()
        val token = host.prefs.token
        // pro = true with one Pro device makes the plan button open DevicesActivity instead of the
        // paywall.
        m.plan(Subscription("pro", false, "none", null, false, 60, true, pro = true, proDevices = 1))
        v.click(R.id.btnPlan)
        assertEquals(DevicesActivity::class.java.name, started(m).component!!.className)

        // The button says its action; the sheet asks.
        assertEquals(Str.of(R.string.common_sair), v.text(R.id.btnLogout))
        v.click(R.id.btnLogout)
        sheet().findViewById<View>(R.id.confirmOk).performClick()
        assertEquals(OnboardingActivity::class.java.name, started(m).component!!.className)
        assertNull(host.prefs.token)
        host.prefs.token = token
        // The old token, put back, is refused with 401, so logging out ended the session on the
        // server too.
        assertEquals(401, runCatching { host.api.me() }.exceptionOrNull().let { (it as ApiException).code })
    }

    @Test fun deletingAnEntitledAccountWarnsRefusesAWrongPasswordAndEndsTheAccount() {
        host.signedIn()
        val (m, v) = profile()
        // An entitled subscription makes the delete sheet warn that Pro ends.
        m.plan(Subscription("pro", true, "active", null, true, 60, true))
        v.click(R.id.btnDeleteAccount)
        val sheet = sheet()
        assertTrue(sheet.findViewById<TextView>(R.id.inputMessage).text.contains(Str.of(R.string.profile_sua_assinatura_pro_deixa_de)))
        val error = sheet.findViewById<TextView>(R.id.inputError)
        sheet.findViewById<TextView>(R.id.inputField).text = "errada123"
        sheet.findViewById<View>(R.id.inputOk).performClick()
        // A wrong password keeps the sheet open and shows the error.
        waitFor { error.visibility == View.VISIBLE }
        assertEquals(Str.of(R.string.ui_senha_incorreta), error.text.toString())
        sheet.findViewById<TextView>(R.id.inputField).text = "segredo123"
        sheet.findViewById<View>(R.id.inputOk).performClick()
        assertEquals(OnboardingActivity::class.java.name, started(m).component!!.className)
        assertNull(host.prefs.token)
        // After deletion, logging in with the right password fails with invalid_credentials.
        assertEquals("invalid_credentials", runCatching { host.api.login("ana@example.com", "segredo123") }.exceptionOrNull()!!.message)
    }

    @Test fun thePaywallShowsThePlanAndTheUnpaidStoreKeepsSubscribeOff() {
        host.signedIn()
        val (m, v) = profile()
        v.click(R.id.btnPlan)
        val pay = Robolectric.buildActivity(PaywallActivity::class.java, started(m)).setup().get()
        val root = pay.window.decorView
        waitFor { root.text(R.id.payState) == Str.of(R.string.paywall_plano_gratis) }
        // The retention line is formatted with the values 60 and 15.
        assertEquals(Str.of(R.string.paywall_historico_de_dias_das_suas, 60, 15), root.text(R.id.payBenefitRetention))
        waitFor { root.text(R.id.payMessage) == Str.of(R.string.paywall_a_assinatura_so_esta_disponivel) }
        val subscribe = pay.findViewById<View>(R.id.btnSubscribe)
        // The store in the test environment reports no purchase, so subscribing stays disabled and
        // manage stays hidden.
        assertFalse(subscribe.isEnabled)
        assertEquals(View.GONE, pay.findViewById<View>(R.id.btnManage).visibility)
        // Restore asks the store, which has no service here: its answer reaches the message.
        root.click(R.id.btnRestore)
        waitFor { root.text(R.id.payMessage).let { it.isNotEmpty() && it != Str.of(R.string.paywall_procurando_a_sua_assinatura_na) } }
        assertFalse(host.api.subscription().entitled)
    }

    @Test fun settingsApplyTheThemeShowThePermissionsAndClearTheQueue() {
        // The queue is emptied first, so the count shown is exactly the 3 readings added here.
        val db = QueueDb.get(app).apply { clearAll() }
        val session = db.newSession("v1", "elm")
        repeat(3) { db.add(session, "{\"t\":$it}") }
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val a = c.get()
        val root = a.window.decorView
        assertEquals(Str.plural(R.plurals.settings_leituras_na_fila, 3, 3), root.text(R.id.queueInfo))

        a.findViewById<MaterialButtonToggleGroup>(R.id.themeGroup).check(R.id.themeDark)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The next start of the process applies it again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        (app as App).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The night mode is global, so it is reset for the tests that follow.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        val perms = a.findViewById<LinearLayout>(R.id.permList)
        // The first row is the location permission, and its third child shows the status.
        val location = { ((perms.getChildAt(0) as LinearLayout).getChildAt(2) as TextView).text.toString() }
        assertEquals(Str.of(R.string.settings_nao_permitida), location())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Pause and resume make the screen read the permissions again.
        c.pause().resume()
        assertEquals(Str.of(R.string.settings_permitida), location())
        root.click(R.id.btnAppSettings)
        val os = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, os.action)
        assertEquals("package:${app.packageName}", os.data.toString())

        assertEquals(Str.of(R.string.settings_apagar_fila), root.text(R.id.btnClearQueue))
        root.click(R.id.btnClearQueue)
        sheet().findViewById<View>(R.id.confirmOk).performClick()
        assertEquals(0, db.pendingCount())
        assertEquals(Str.of(R.string.settings_nenhuma_leitura_aguardando_envio), root.text(R.id.queueInfo))

        // Dark, as chosen above: a dark background, and every label of the screen reads on it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        val dark = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val bg = (dark.window.decorView.background as ColorDrawable).color
        // A luminance below 0.1 counts as a dark background.
        assertTrue(ColorUtils.calculateLuminance(bg) < 0.1)
        // Collects shown, non-blank TextViews other than Buttons, walking every ViewGroup.
        fun labels(v: View): List<TextView> = when (v) {
            is Button -> emptyList()
            is TextView -> listOf(v).filter { it.isShown && it.text.isNotBlank() }
            is ViewGroup -> v.children.flatMap { labels(it) }.toList()
            else -> emptyList()
        }
        // Every label must reach a contrast ratio of at least 4.5:1 against the background.
        for (l in labels(dark.window.decorView)) assertTrue(l.text.toString(), ColorUtils.calculateContrast(l.currentTextColor, bg) >= 4.5)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test fun connectingAnAiMakesATokenThatTheAiTabListsAndRevokes() {
        host.signedIn()
        val (m, v) = profile()
        v.click(R.id.btnConnectAi)
        val providers = sheet().findViewById<LinearLayout>(R.id.actList)
        // The provider row is found by the text of its label.
        val chatGpt = (0 until providers.childCount).map { providers.getChildAt(it) }.first { it.text(R.id.actLabel) == "ChatGPT" }
        chatGpt.performClick()
        val open = started(m)
        assertTrue(m.page is AiFragment)
        val text = open.getStringExtra("text")!!
        // The shared text must be the server URL, then /mcp/, then mcp_ followed by lowercase hex.
        assertTrue(text, text.matches(Regex(Regex.escape(host.prefs.server + "/mcp/") + "mcp_[0-9a-f]+")))

        val t = Robolectric.buildActivity(AiTokenActivity::class.java, open).setup().get()
        val root = t.window.decorView
        assertEquals(text, root.text(R.id.aiText))
        root.click(R.id.aiPrimary)
        // The primary action copies the text to the clipboard and then opens the provider's site.
        assertEquals(text, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("https://chatgpt.com/", started(t).data.toString())
        root.click(R.id.aiSend)
        sheet().findViewById<View>(R.id.confirmOk).performClick()
        val share = started(t)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Send, once confirmed, opens a chooser whose wrapped intent carries the same text.
        assertEquals(text, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Settings are reached through the header's button.
        root.click(R.id.btnSettings)
        assertEquals(SettingsActivity::class.java.name, started(t).component!!.className)

        val list = m.page.requireView().findViewById<LinearLayout>(R.id.aiList)
        // Waits for one real row with a revoke button; rows without tokRevoke are not counted.
        waitFor { list.childCount == 1 && list.getChildAt(0).findViewById<View>(R.id.tokRevoke) != null }
        assertEquals(Str.of(R.string.ai_token, "ChatGPT"), list.getChildAt(0).text(R.id.tokSub))
        list.getChildAt(0).click(R.id.tokRevoke)
        sheet().findViewById<View>(R.id.confirmOk).performClick()
        // After revoking, the empty view shows and the server lists no tokens.
        waitFor { m.page.requireView().findViewById<View>(R.id.aiEmpty).visibility == View.VISIBLE }
        assertTrue(host.api.aiTokens().isEmpty())
    }

    @Test fun theCanAndRaceCardsOpenTheirScreens() {
        host.signedIn()
        val m = main("can")
        // Each tab's cards in order. null marks a card that opens the invite-code sheet instead of
        // a screen.
        val screens = listOf("can" to listOf(CanDefsActivity::class, CanPublishActivity::class, null),
            "race" to listOf(RaceActivity::class, TracksActivity::class, PublishTrackActivity::class))
        for ((tab, opens) in screens) {
            m.show(tab); idle()
            val cards = m.page.requireView().findViewById<LinearLayout>(R.id.menuCards)
            opens.forEachIndexed { i, screen ->
                val card = cards.getChildAt(i)
                // The first card uses cardButton; the ones after it use the outlined button.
                card.click(if (i == 0) R.id.cardButton else R.id.cardButtonOutlined)
                if (screen != null) assertEquals(screen.java.name, shadowOf(m).nextStartedActivity.component!!.className)
                else assertEquals(Str.of(R.string.common_codigo_de_convite), sheet().findViewById<TextView>(R.id.inputTitle).text.toString())
            }
        }
    }
}
