/*
 * Drives the CAN tab's screens under Robolectric against the backend that BackendRule provides. It
 * covers the definitions hub (CanDefsActivity) for finding, installing, updating, reporting,
 * sharing and removing definitions, the step-by-step CanPublishActivity, and StreamService
 * capturing frames from an Elm327Adapter and decoding them with the active definition. The UI
 * helpers find list rows by title, open a row's action sheet through the latest dialog and read
 * outcomes from toasts, using waitFor for background work to land. Tests log in again before
 * acting as another account, because the session follows the last sign-in. The last test checks
 * CanSignals parsing and decoding directly.
 */
package br.lorbevex.app

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Base64
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.devices.Elm327Adapter

/** The CAN tab's jobs: the definitions hub, publishing, and capture with decoding through StreamService. */
@RunWith(RobolectricTestRunner::class)
class CanJobsTest {
    /**
     * Supplies the backend, the shared Prefs, host.api and signedIn, which returns an Api signed
     * in as the given or a default account.
     */
    @get:Rule val host = BackendRule()

    /** The stand-in car's frames: 0x0C9 rpm·4 (BE), throttle, load; 0x1F5 speed·100; 0x4C1 coolant+40, volts·10. */
    private val def = """{"format":1,"signals":[
        {"key":"rpm","label":"RPM","can_id":201,"start_bit":7,"length":16,"byte_order":"motorola","factor":0.25,"unit":"rpm"},
        {"key":"throttle","can_id":201,"start_bit":16,"length":8,"byte_order":"intel","factor":0.39215686},
        {"key":"load","can_id":201,"start_bit":31,"length":8,"byte_order":"motorola","factor":0.39215686},
        {"key":"speed","can_id":501,"start_bit":7,"length":16,"byte_order":"motorola","factor":0.01,"unit":"km/h"},
        {"key":"coolant","can_id":1217,"start_bit":0,"length":8,"byte_order":"intel","factor":1,"offset":-40},
        {"key":"battery","can_id":1217,"start_bit":8,"length":8,"byte_order":"intel","factor":0.1}]}"""
    /**
     * Decoded values are published under the signal key with a can_ prefix, e.g. can_rpm; the list
     * keeps the definition's order, which the overlay check compares against.
     */
    private val keys = listOf("rpm", "throttle", "load", "speed", "coolant", "battery").map { "can_$it" }
    private val golTitle = "Painel Gol"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Volatile because the clock thread in the capture test reads it from another thread; tearDown
     * sets it false to end that thread.
     */
    @Volatile private var ticking = true

    @After fun tearDown() { ticking = false }

    private fun listing(title: String, visibility: String = "public") = SignalListing(title, null, "VW", "Gol", null, null, null, visibility)

    /**
     * Rows are matched by their rowTitle text; null means the row isn't listed yet, which callers
     * wait on.
     */
    private fun row(a: Activity, title: String): View? = a.findViewById<LinearLayout>(R.id.defList).children
        .firstOrNull { it.findViewById<TextView>(R.id.rowTitle)?.text?.toString() == title }

    /**
     * A missing row yields the text "null", which matches none of the prefixes callers wait for.
     */
    private fun sub(a: Activity, title: String) = row(a, title)?.findViewById<TextView>(R.id.rowSub)?.text.toString()

    /**
     * Sheets, forms and confirmations are all read through the latest dialog, so each helper acts
     * on whichever one opened last.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Waits for the row because the hub loads its list in the background, then opens the row's
     * action sheet and returns its labels.
     */
    private fun tap(a: Activity, title: String): List<String> {
        waitFor { row(a, title) != null }
        row(a, title)!!.performClick()
        return actions().map { it.findViewById<TextView>(R.id.actLabel).text.toString() }.toList()
    }

    private fun actions() = dialog().findViewById<LinearLayout>(R.id.actList).children

    /**
     * The label must match exactly; a sheet without it makes first throw NoSuchElementException.
     */
    private fun act(label: String) { actions().first { it.findViewById<TextView>(R.id.actLabel).text == label }.performClick(); waitFor { true } }

    private fun press(id: Int) = dialog().findViewById<View>(id).performClick()

    private fun confirm() = press(R.id.confirmOk)

    private fun input(text: String) {
        dialog().findViewById<EditText>(R.id.inputField).setText(text)
        press(R.id.inputOk)
    }

    /**
     * Resetting first keeps a toast from an earlier step from being taken for this one.
     */
    private fun toast(block: () -> Unit): String {
        ShadowToast.reset()
        block()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Expected texts come from the same string resources the app uses, so the checks don't depend
     * on wording.
     */
    private fun s(id: Int, vararg a: Any?) = Str.of(id, *a)

    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); waitFor { true } }

    @Test fun userFindsInstallsUsesUpdatesReportsAndRemoves() {
        val owner = host.signedIn("dono@example.com")
        val id = owner.publishSignalDef(listing(golTitle), def, emptyList(), null)
        // The server takes factors up to 1e12, the app only up to 1e9.
        val big = owner.publishSignalDef(listing("Fator enorme"), def.replace("0.25", "1e10"), emptyList(), null)
        val api = host.signedIn("ana@example.com")
        val prefs = host.prefs

        // Opens the main screen on the CAN tab; its first menu card starts the hub, which is then
        // built from the intent main started.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("tab", "can")).setup().get()
        main.findViewById<LinearLayout>(R.id.menuCards).getChildAt(0).findViewById<View>(R.id.cardButton).performClick()
        val ctl = Robolectric.buildActivity(CanDefsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val a = ctl.get()
        waitFor { row(a, golTitle) != null && row(a, "Fator enorme") != null }

        val search = a.findViewById<EditText>(R.id.search)
        val empty = a.findViewById<TextView>(R.id.defEmpty)
        // A search with no match shows the empty text naming the query.
        search.setText("zzz"); click(a, R.id.btnSearch)
        waitFor { empty.visibility == View.VISIBLE }
        assertEquals(s(R.string.common_nada_encontrado_para, "zzz"), empty.text.toString())
        search.setText(""); click(a, R.id.btnSearch)
        waitFor { row(a, golTitle) != null }

        // The filter sheet: only the installed group, none yet.
        click(a, R.id.btnFilters)
        // Ticking only the installed chip empties the list, since nothing is installed yet;
        // clearing and applying afterwards restores the full list.
        dialog().findViewById<ChipGroup>(R.id.filterGroup).children.map { it as Chip }.first { it.text == s(R.string.common_instaladas) }.isChecked = true
        press(R.id.filterApply)
        assertEquals(s(R.string.can_defs_nenhuma_definicao_instalada_veja_as), empty.text.toString())
        click(a, R.id.btnFilters)
        press(R.id.filterClear)
        press(R.id.filterApply)

        // A definition the app can't read is rolled back on the server and not stored.
        tap(a, "Fator enorme")
        assertEquals(s(R.string.can_defs_esta_definicao_foge_do_formato), toast { act(s(R.string.can_defs_instalar_a_versao, 1)) })
        // After the failed install nothing is stored locally and the server lists no installation
        // for this user.
        assertNull(prefs.canDef(big))
        assertTrue(api.installedSignalDefs().isEmpty())

        tap(a, golTitle)
        assertEquals(s(R.string.can_defs_versao_instalada_toque_nela_em, 1), toast { act(s(R.string.can_defs_instalar_a_versao, 1)) })
        assertNotNull(prefs.canDef(id))
        waitFor { sub(a, golTitle).startsWith(s(R.string.can_defs_versao, 1)) }
        tap(a, golTitle)
        act(s(R.string.common_visualizar))
        // The viewer lists each signal as label, unit and hex id: can_id 201 shows as 0xC9, and
        // throttle, which has no label, shows its key.
        assertTrue(dialog().findViewById<TextView>(R.id.dvSignals).text.startsWith("RPM (rpm) · ID 0xC9\nthrottle · ID 0xC9"))
        press(R.id.dvClose)

        tap(a, golTitle)
        assertEquals(s(R.string.can_defs_em_uso_na_aba_log), toast { act(s(R.string.can_defs_usar_na_captura)) })
        // Using the definition in capture makes it the active one in Prefs, and the hub names it.
        assertEquals(id, prefs.activeCanDef)
        assertEquals(s(R.string.can_defs_em_uso_na_captura, golTitle), a.findViewById<TextView>(R.id.activeInfo).text.toString())

        // The owner publishes version 2: the row offers the update.
        host.api.login("dono@example.com", "segredo123")
        owner.addSignalDefVersion(id, def.replace("\"offset\":-40", "\"offset\":-41"), emptyList(), null)
        host.api.login("ana@example.com", "segredo123")
        // Pausing and resuming reloads the hub's list, which then marks the definition in use with
        // version 2 on offer.
        ctl.pause().resume()
        waitFor { sub(a, golTitle).startsWith(s(R.string.common_em_uso)) && s(R.string.can_defs_nova_versao, 2) in sub(a, golTitle) }
        tap(a, golTitle)
        assertEquals(s(R.string.can_defs_versao_instalada_toque_nela_em, 2), toast { act(s(R.string.can_defs_atualizar_para_a_versao, 2)) })
        assertEquals(2, prefs.canDefVersion(id))

        tap(a, golTitle)
        act(s(R.string.common_denunciar))
        assertEquals(s(R.string.input_form_denuncia_enviada_obrigado), toast { input("sinal errado") })

        tap(a, golTitle)
        act(s(R.string.common_remover_do_aparelho))
        confirm()
        // Removal clears the local copy and the in-use mark; the active choice becomes the empty
        // string and the server forgets the installation.
        waitFor { prefs.canDef(id) == null && !sub(a, golTitle).startsWith(s(R.string.common_em_uso)) }
        assertEquals("", prefs.activeCanDef)
        assertTrue(api.installedSignalDefs().isEmpty())
    }

    @Test fun ownerInvitesManagesAccessVisibilityStatusAndDeletes() {
        val owner = host.signedIn("dono@example.com")
        val privateTitle = "Privada Gol"; val publicTitle = "Pública Gol"
        val priv = owner.publishSignalDef(listing(privateTitle, "private"), def, emptyList(), null)
        val pub = owner.publishSignalDef(listing(publicTitle), def, emptyList(), null)
        // Built without an intent, the hub opens for whoever last signed in, here the owner.
        val ctl = Robolectric.buildActivity(CanDefsActivity::class.java).setup()
        val a = ctl.get()

        // A public definition has no invite code: the sheet doesn't offer it and the server says not_private.
        assertFalse(s(R.string.common_gerar_codigo_de_convite) in tap(a, publicTitle))
        press(R.id.actCancel)
        // The server refuses the invite anyway, and Ui.friendly turns that error into the
        // only-private-definitions text.
        val e = runCatching { owner.signalDefInvite(pub) }.exceptionOrNull() as ApiException
        assertEquals(s(R.string.ui_so_definicoes_privadas_tem_convite), Ui.friendly(e))

        tap(a, privateTitle)
        act(s(R.string.common_gerar_codigo_de_convite))
        // The invite code shows in an AlertDialog whose neutral button copies it to the clipboard,
        // where the test reads it back.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals(s(R.string.common_codigo_copiado), toast { (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick() })
        val code = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

        // Another user joins by the code through the hub's button.
        host.signedIn("motorista@example.com")
        val b = Robolectric.buildActivity(CanDefsActivity::class.java).setup().get()
        waitFor { row(b, publicTitle) != null }
        // Before joining, the second user can't see the private definition.
        assertNull(row(b, privateTitle))
        click(b, R.id.btnJoin)
        assertEquals(s(R.string.input_form_agora_voce_tem_acesso_a, privateTitle), toast { input(code) })
        waitFor { row(b, privateTitle) != null }

        host.api.login("dono@example.com", "segredo123")
        // Back as the owner, reloading the hub lets the access list include the new member.
        ctl.pause().resume()
        tap(a, privateTitle)
        act(s(R.string.can_defs_quem_tem_acesso))
        waitFor { dialog().findViewById<TextView>(R.id.actTitle)?.text == s(R.string.can_defs_quem_tem_acesso_toque_para) }
        // The member entry carries the name "motorista"; removing it needs a confirmation, and
        // afterwards the server lists nobody with access.
        act(s(R.string.can_defs_remover, "motorista"))
        assertEquals(s(R.string.can_defs_acesso_removido), toast { confirm() })
        assertTrue(owner.signalDefAccess(priv).isEmpty())

        tap(a, privateTitle)
        act(s(R.string.can_defs_tornar_publica)); confirm()
        waitFor { sub(a, privateTitle).startsWith(s(R.string.common_publica)) }
        tap(a, privateTitle)
        act(s(R.string.common_despublicar)); confirm()
        waitFor { sub(a, privateTitle).endsWith(s(R.string.can_defs_despublicada)) }
        // Once unpublished, the definition drops out of the server's listing but stays in the
        // owner's hub with a marker.
        assertTrue(owner.signalDefs().none { it.id == priv })
        tap(a, privateTitle)
        act(s(R.string.can_defs_publicar_de_novo)); confirm()
        waitFor { !sub(a, privateTitle).endsWith(s(R.string.can_defs_despublicada)) }

        tap(a, privateTitle)
        act(s(R.string.can_defs_publicar_nova_versao))
        // The new-version action starts CanPublishActivity with the definition id as an extra.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(CanPublishActivity::class.java.name, next.component!!.className)
        assertEquals(priv, next.getStringExtra(CanPublishActivity.EXTRA_DEF_ID))

        tap(a, privateTitle)
        act(s(R.string.common_excluir)); confirm()
        waitFor { row(a, privateTitle) == null && row(a, publicTitle) != null }
    }

    @Test fun publishChecksTheFileThenPublishesAndVersions() {
        val api = host.signedIn()
        val hub = Robolectric.buildActivity(CanDefsActivity::class.java).setup().get()
        click(hub, R.id.btnPublish)
        val p = Robolectric.buildActivity(CanPublishActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        fun field(id: Int) = p.findViewById<EditText>(id)
        val result = p.findViewById<TextView>(R.id.result)
        val next = p.findViewById<View>(R.id.btnNext)

        field(R.id.fTitle).setText(golTitle); field(R.id.fMake).setText("VW")
        // A start year above the end year stops the first step with an error on the end-year
        // field.
        field(R.id.fYearFrom).setText("2016"); field(R.id.fYearTo).setText("2010")
        click(p, R.id.btnNext)
        assertEquals(s(R.string.can_publish_o_ano_inicial_e_maior), field(R.id.fYearTo).error.toString())
        field(R.id.fYearTo).setText("2018")
        click(p, R.id.btnNext)
        // Private visibility is picked on the second step; the summary later shows the code-only
        // text for it.
        p.findViewById<MaterialButtonToggleGroup>(R.id.visibilityGroup).check(R.id.btnPrivate)
        click(p, R.id.btnNext)
        assertEquals(s(R.string.can_publish_etapa_de, 3, 4, s(R.string.can_publish_sinais).uppercase()), p.findViewById<TextView>(R.id.pStepLabel).text.toString())

        // "Conferir" shows what is wrong, and the last step stays locked.
        field(R.id.fSource).setText(def.replace("\"factor\":1,", "\"factor\":0,"))
        click(p, R.id.btnCheck)
        waitFor { result.visibility == View.VISIBLE }
        assertTrue(result.text.toString(), result.text.startsWith("signals[4].factor: "))
        click(p, R.id.btnNext)
        // After a failed check the next button ends up disabled.
        assertFalse(next.isEnabled)
        click(p, R.id.btnPrev)

        // The file picker fills the text.
        click(p, R.id.btnPickFile)
        // The picker is answered by registering a stream for the content uri and delivering that
        // uri as the activity result, which the screen reads into the source field.
        val pick = shadowOf(p).nextStartedActivityForResult
        val uri = Uri.parse("content://docs/painel.json")
        shadowOf(p.contentResolver).registerInputStream(uri, def.byteInputStream())
        shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { field(R.id.fSource).text.toString() == def }
        click(p, R.id.btnCheck)
        // The success text counts the six signals through the plural resource.
        val valid = s(R.string.can_publish_definicao_valida, Str.plural(R.plurals.count_signals, 6, 6))
        waitFor { result.text.toString() == valid }
        click(p, R.id.btnNext)
        // The summary joins the title, the make with the year range, and the visibility text.
        assertEquals("Painel Gol\nVW · 2016 a 2018\n" + s(R.string.can_publish_privada_so_com_codigo_de), p.findViewById<TextView>(R.id.pSummary).text.toString())
        assertTrue(next.isEnabled)
        assertEquals(s(R.string.can_publish_definicao_publicada), toast { next.performClick() })
        val mine = api.mySignalDefs().single()
        assertEquals(listOf(golTitle, "private"), listOf(mine.title, mine.visibility))

        // A new version: the same text is recognised as unchanged; a changed one goes up as version 2.
        val v = Robolectric.buildActivity(CanPublishActivity::class.java, Intent(app, CanPublishActivity::class.java)
            .putExtra(CanPublishActivity.EXTRA_DEF_ID, mine.id).putExtra(CanPublishActivity.EXTRA_TITLE, mine.title)).setup().get()
        val vResult = v.findViewById<TextView>(R.id.result)
        // The first pass resubmits the published text and expects no upload; the second changes
        // speed's factor from 0.01 to 0.1 and expects version 2.
        for ((text, ok) in listOf(def to false, def.replace("0.01", "0.1") to true)) {
            v.findViewById<EditText>(R.id.fSource).setText(text)
            click(v, R.id.btnCheck)
            waitFor { vResult.text.toString() == valid }
            click(v, R.id.btnNext)
            if (ok) assertEquals(s(R.string.can_publish_versao_publicada, 2), toast { click(v, R.id.btnNext) })
            else {
                // The unchanged text reaches the publish click, which answers with the
                // nothing-changed text and doesn't upload.
                click(v, R.id.btnNext)
                waitFor { vResult.text.toString() == s(R.string.can_publish_nada_mudou_em_relacao_a) }
                click(v, R.id.btnPrev)
            }
        }
        assertEquals(2, api.mySignalDefs().single().latestVersion)
    }

    /**
     * The can_wifi source with host set to the adapter's port makes the service read frames from
     * it; gps is off.
     */
    private fun startCapture(vehicle: String, port: Int) = Robolectric.buildService(StreamService::class.java,
        Intent(app, StreamService::class.java).putExtra("vehicle_id", vehicle).putExtra("source", "can_wifi")
            .putExtra("host", "127.0.0.1:$port").putExtra("gps", false)).create().startCommand(0, 1).get()

    private fun stop(s: StreamService) {
        s.onStartCommand(Intent(app, StreamService::class.java).setAction(StreamService.ACTION_STOP), 0, 2)
        // Waits up to 20 s for the service to stop itself after the stop action.
        waitFor(20_000) { shadowOf(s).isStoppedBySelf }
    }

    @Test fun captureDecodesSignalsAndBatchesRawFramesForUpload() {
        val api = host.signedIn()
        val prefs = host.prefs
        val vehicle = api.createVehicle("Gol", null, null).id
        // A definition mixing standard and extended ids can't be captured.
        prefs.saveCanDef("mista", def.replace("\"can_id\":1217,", "\"can_id\":1217,\"extended\":true,"), 1, "Mista")
        prefs.activeCanDef = "mista"
        val adapter = Elm327Adapter(0).start()
        // Robolectric's clock stands still unless advanced, so this daemon thread moves it 10 ms
        // per 10 ms of real time to let the service's timed work run, until tearDown clears
        // ticking.
        thread(isDaemon = true) { while (ticking) { Thread.sleep(10); ShadowSystemClock.advanceBy(Duration.ofMillis(10)) } }
        val mixed = startCapture(vehicle, adapter.port)
        waitFor { shadowOf(mixed).isStoppedBySelf }
        assertEquals(s(R.string.stream_service_a_definicao_mistura_ids_de), StreamState.error)

        val id = api.publishSignalDef(listing(golTitle), def, emptyList(), null)
        api.installSignalDef(id, golTitle)
        prefs.activeCanDef = id
        // Raw frames are kept for upload alongside the decoded values.
        prefs.canRaw = true
        // With the backend down the session can't be sent, so it stays in the local queue.
        host.backend.down = true
        val s = startCapture(vehicle, adapter.port)
        waitFor(15_000) { StreamState.extra.keys.containsAll(keys) }
        val x = StreamState.extra
        // The decoded values are checked within tolerances against relations the adapter's
        // simulated engine keeps, and coolant against the engine's current value.
        assertEquals(800 + 32 * x.getValue("can_speed"), x.getValue("can_rpm"), 60.0)
        assertEquals(20 + 0.8 * x.getValue("can_throttle"), x.getValue("can_load"), 0.8)
        assertEquals(adapter.engine.now().coolant, x.getValue("can_coolant"), 5.0)
        assertEquals(14.1, x.getValue("can_battery"), 0.35)
        // The decoded signals show in live data, with their labels and units, and can be picked for overlays.
        val data = Robolectric.buildActivity(LogDataActivity::class.java).setup().get().findViewById<LinearLayout>(R.id.dataList)
        // Each live-data row maps its first text (label or key) to its second (the value).
        val shown = data.children.filterIsInstance<LinearLayout>().associate { "${(it.getChildAt(0) as TextView).text}" to "${(it.getChildAt(1) as TextView).text}" }
        // RPM shows its unit, while battery, which has none, shows a bare value with one decimal.
        assertTrue("$shown", shown.getValue("RPM").endsWith(" rpm") && shown.getValue("battery").matches(Regex("\\d+\\.\\d")))
        val sources = OverlaySources.canSources(OverlaySources.activeCanDefinition(prefs))
        // Overlay sources follow the definition's keys in order, and the first already reads a
        // value.
        assertEquals(keys, sources.map { it.key })
        assertNotNull(OverlaySources.read(sources[0], null).value)
        stop(s)

        // The backend was down: the raw frames wait in the queue, packed per record (u32 ms, u32 id, u8 dlc, data).
        val q = QueueDb.get(app)
        // Takes the first raw batch of the next queued work item and base64-decodes it.
        val buf = ByteBuffer.wrap(Base64.getDecoder().decode(q.canBatches(q.nextWork()!!.id, 20).first().b64))
        val ids = HashSet<Int>()
        // Each record is walked field by field: 4 bytes of ms, 4 of id, 1 of length (which must be
        // 8), then that many data bytes.
        while (buf.hasRemaining()) { buf.int; ids += buf.int; val n = buf.get().toInt(); assertEquals(8, n); buf.position(buf.position() + n) }
        assertEquals(Elm327Adapter.CAN_IDS.toSet(), ids)

        // With the backend back, the next capture sends the waiting session first.
        host.backend.down = false
        // t marks the start of the second capture, so an extraAt later than t proves new values
        // arrived.
        val t = System.currentTimeMillis()
        val again = startCapture(vehicle, adapter.port)
        // Waits for fresh values and for an ended trip, which shows the queued session was sent.
        waitFor(15_000) { StreamState.extraAt > t && api.trips(vehicle).any { it.endedAt != null } }
        stop(again)
        adapter.close()
        assertNull(StreamState.error)
        assertNull(q.nextWork())
        val trips = api.trips(vehicle)
        // Two trips have ended: the queued first capture and this one.
        assertEquals(2, trips.count { it.endedAt != null })
        assertTrue(trips.all { trip -> api.tripSamples(trip.id).first.any { it.pids.keys.containsAll(keys) } })
    }

    @Test fun canSignalsRules() {
        // Builds one signal's JSON; more is inserted inside the object before its closing brace.
        fun sig(key: String, id: Int, start: Int, len: Int, order: String, more: String = "", factor: String = "1") =
            """{"key":"$key","can_id":$id,"start_bit":$start,"length":$len,"byte_order":"$order","factor":$factor$more}"""
        // A 4-bit intel mux field at bit 0; each use appends the value and the closing brace.
        val mux = ""","mux":{"start_bit":0,"length":4,"byte_order":"intel","value":"""
        fun parse(vararg s: String) = CanSignals.parse("""{"format":1,"signals":[${s.joinToString(",")}]}""")
        val d = parse(
            sig("a", 1, 4, 8, "intel"),                               // bits 11..4, across two bytes
            sig("b", 1, 3, 8, "motorola"),                            // bits 3..0, then 15..12
            sig("c", 1, 16, 8, "intel", ""","signed":true""", factor = "0.5"),
            sig("e", 1, 24, 8, "intel", ""","signed":true"""),
            sig("w", 2, 0, 64, "intel", ""","signed":true"""),
            sig("m", 3, 8, 8, "intel", "${mux}3}"),
            sig("n", 3, 8, 8, "intel", "${mux}19}"),
        )
        // The decoder takes an id, an extended flag and the data bytes, and returns the decoded
        // values for that id's signals.
        val decode = CanSignals.decoder(d)
        // Byte 2 is 0x80, which is -128 signed, and times 0.5 gives -64 for c; byte 3 is 0x7F,
        // giving 127 for e.
        val one = decode(1, false, byteArrayOf(0xA3.toByte(), 0xC5.toByte(), 0x80.toByte(), 0x7F))
        assertEquals(mapOf("can_a" to 0x5A.toDouble(), "can_b" to 0x3C.toDouble(), "can_c" to -64.0, "can_e" to 127.0), one)
        // Eight 0xFF bytes read as one signed 64-bit value give -1.
        assertEquals(-1.0, decode(2, false, ByteArray(8) { -1 }).getValue("can_w"), 0.0)
        // The mux nibble of 0x13 is 3, so m decodes byte 1, 0x2A = 42; n's value 19 can't fit in 4
        // bits and never matches.
        assertEquals(mapOf("can_m" to 42.0), decode(3, false, byteArrayOf(0x13, 0x2A)))
        // A mux nibble of 4 matches neither signal, so nothing is decoded.
        assertTrue(decode(3, false, byteArrayOf(0x14, 0x2A)).isEmpty())
        // With a single byte the mux matches, but m's byte is missing, so nothing comes back.
        assertTrue(decode(3, false, byteArrayOf(0x03)).isEmpty())

        val a = sig("a", 1, 0, 8, "intel")
        // The cases are a repeated key, signals running past bit 63 in either byte order, a
        // negative mux value, and a 4-bit mux at bit 62 that can't fit; each must be rejected with
        // a message starting with the given path.
        for ((signals, path) in listOf(
            "$a,$a" to "signals[1].key: ",
            sig("a", 1, 60, 8, "intel") to "signals[0]: ",
            sig("a", 1, 63, 9, "motorola") to "signals[0]: ",
            sig("a", 1, 8, 8, "intel", "$mux-1}") to "signals[0].mux.value: ",
            sig("a", 1, 8, 8, "intel", "${mux}1}".replace("\"start_bit\":0", "\"start_bit\":62")) to "signals[0].mux: ",
        )) {
            try {
                parse(signals); fail(path)
            } catch (e: IllegalArgumentException) {
                assertTrue(e.message, e.message!!.startsWith(path))
            }
        }
    }
}
