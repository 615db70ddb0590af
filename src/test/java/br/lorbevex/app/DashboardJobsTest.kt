/*
 * Drives the Dashboard screens through Robolectric against the in-process backend that BackendRule
 * starts for each test. seed() builds accounts, vehicles and trips through Api calls, and
 * host.prefs sets which cards exist. The test then reads the grid, editor rows and action sheets
 * back through the view helpers. Clicks post work that finishes on another thread, so each check
 * first idles the main looper through waitFor until the screen has settled. Card edits are saved
 * to Prefs at once; the main grid only picks them up after a pause and resume.
 */
package br.lorbevex.app

import android.app.Activity
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.textfield.TextInputEditText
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
import org.robolectric.shadows.ShadowDialog

/** The Dashboard tab: the cards from the backend stand-in's stored trips, customizing the grid, the card editor. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    /**
     * A fresh backend per test means every test starts with no accounts or trips.
     */
    @get:Rule val host = BackendRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L

    private fun tiles(a: Activity) = a.findViewById<GridLayout>(R.id.tiles).children.toList()
    /**
     * A hidden view gives null, which keeps hidden apart from empty; the !! calls in grid demand
     * visible labels and values.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    /** label → value of every tile, once none is loading. */
    private fun grid(a: Activity): Map<String, String> {
        // A tile still loading shows blank text, a U+2007 character or "…". The loop idles until
        // no tile does.
        waitFor { tiles(a).none { text(it, R.id.tileValue)!!.let { t -> t.isBlank() || '\u2007' in t || t == "…" } } }
        // Tiles with duplicate labels would collapse into one map entry.
        return tiles(a).associate { text(it, R.id.tileLabel)!! to text(it, R.id.tileValue)!! }
    }
    private fun state(a: Activity, label: String) = text(tiles(a).first { text(it, R.id.tileLabel) == label }, R.id.tileState)
    /**
     * This is the lowercase period text that a period card appends to its label after " · ".
     */
    private fun days(n: Int) = DashCards.periodLabel(n).lowercase(Str.locale)

    /**
     * The list also holds views that are not cards; only those with a cardName are card rows.
     */
    private fun rows(a: Activity) = a.findViewById<LinearLayout>(R.id.dashList).children.filter { it.findViewById<View>(R.id.cardName) != null }.toList()
    private fun row(a: Activity, name: String) = rows(a).first { text(it, R.id.cardName) == name }
    /**
     * The latest dialog is the action sheet that a long click opens.
     */
    private fun sheetLabels() = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.actList).children.map { text(it, R.id.actLabel) }.toList()
    private fun sheetPick(label: String) {
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.actList).children.first { text(it, R.id.actLabel) == label }.performClick()
        // Idling once lets the picked action's posted work run.
        waitFor { true }
    }
    private fun confirm() { ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmOk).performClick(); waitFor { true } }

    /** Ana owns the Gol (Bia drives it) and drives Bia's Uno; two trips on the Gol, one of them 20 days old. */
    private fun seed(): Api {
        // Api calls act as whichever account last logged in on the device, so this sequence
        // alternates between Bia and Ana.
        val api = host.signedIn("bia@example.com")
        val uno = api.invite(api.createVehicle("Uno", null, null).id)
        host.signedIn()
        val gol = api.createVehicle("Gol", null, null).id
        val golCode = api.invite(gol)
        // Ana joins the Uno and so drives Bia's car.
        api.join(uno)
        // Bia must be logged in to join the Gol with Ana's code, and then Ana is restored for the
        // app.
        api.login("bia@example.com", "segredo123"); api.join(golCode)
        api.login("ana@example.com", "segredo123")
        // Times are relative to now, so the first trip falls inside 7 days, and the 20-day-old one
        // falls inside 30 days but outside 7 and 15.
        val now = System.currentTimeMillis()
        // org.json's put with a null value removes the key, so the samples of the old trip carry
        // no spd.
        fun s(t: Long, rpm: Double, spd: Double?) = JSONObject().put("t", t).put("spd", spd).put("pids", JSONObject().put("rpm", rpm))
        val t1 = api.startTrip(gol, "elm327")
        // Three samples two minutes apart give 120 s on the road, plus one stored code.
        api.sendSamples(t1, listOf(s(now - 600_000, 2000.0, 40.0), s(now - 540_000, 3000.0, 50.0), s(now - 480_000, 4500.0, 60.0)),
            listOf("P0301" to "stored"))
        api.endTrip(t1)
        val t2 = api.startTrip(gol, "elm327")
        // Sixty seconds on the road and one pending code.
        api.sendSamples(t2, listOf(s(now - 20 * day, 6000.0, null), s(now - 20 * day + 60_000, 1000.0, null)), listOf("P0420" to "pending"))
        api.endTrip(t2)
        // The AI token is never used, so the card reads 0 of 1 connected.
        api.createAiToken("Claude")
        return api
    }

    @Test fun dashboardShowsTheStandInFiguresAndFollowsThePeriod() {
        seed()
        // "Nada" names an unknown variable, so it never has a reading. "Razão" keeps its own
        // 15-day period.
        host.prefs.dashCards = DashCards.defaults() + listOf(
            DashCard("m1", CardKind.MAX, "Pico", "rpm"),
            DashCard("m2", CardKind.COUNT, "Giro alto", "rpm", op = "gt", limit = 2500.0),
            DashCard("m3", CardKind.AVG, "Razão", "rpm / (spd - 40)", decimals = 1, days = 15),
            DashCard("m4", CardKind.MIN, "Nada", "nada"),
            DashCard("m5", CardKind.AVG, "GPS", "gps_speed / 1.609", decimals = 1),
        )
        // One session waits in the device queue, and its count must show on its tile.
        val q = QueueDb.get(app).run { add(newSession("gol", "elm327"), "{}"); pendingCount() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Str.of(R.string.common_parado), main.findViewById<TextView>(R.id.statusChip).text.toString())

        val d30 = days(30)
        // Time on the road is 120 + 60 = 180 s. Pico's 6000 comes from the 20-day-old trip. Giro
        // alto counts 3000, 4500 and 6000 as above 2500.
        assertEquals(mapOf(
            Str.of(R.string.common_veiculos) to "2", Str.of(R.string.dash_cards_compartilhados) to "1",
            "${Str.of(R.string.common_viagens)} · $d30" to "2", "${Str.of(R.string.dash_cards_tempo_na_estrada)} · $d30" to Ui.duration(180),
            // The trouble codes are a 30-day total whatever the dashboard's period.
            "${Str.of(R.string.dash_cards_alertas)} · $d30" to "2", "${Str.of(R.string.dash_cards_leituras_registradas)} · $d30" to "5",
            Str.of(R.string.common_na_fila_do_aparelho) to q.toString(), Str.of(R.string.dash_cards_ias_conectadas) to "0/1",
            "Pico · $d30" to "6,000 rpm", "Giro alto · $d30" to "3",
            // Samples at spd 40 divide by zero and count as no reading: (300 + 225) / 2.
            "Razão · ${days(15)}" to "262.5", "Nada · $d30" to "--", "GPS · $d30" to "31.1",
        ), grid(main))
        assertEquals(Str.plural(R.plurals.dashboard_owned, 1, 1), state(main, Str.of(R.string.common_veiculos)))
        assertEquals(Str.plural(R.plurals.dashboard_drivers_with_you, 1, 1), state(main, Str.of(R.string.dash_cards_compartilhados)))
        assertEquals(Str.of(R.string.dashboard_revisar_no_log), state(main, "${Str.of(R.string.dash_cards_alertas)} · $d30"))
        assertEquals(Str.of(R.string.dashboard_nenhuma_conectou_ainda), state(main, Str.of(R.string.dash_cards_ias_conectadas)))
        assertEquals(Str.of(R.string.dashboard_sem_leituras_no_periodo), state(main, "Nada · $d30"))

        val period = main.findViewById<Spinner>(R.id.dashPeriod)
        // The listener is called directly with the index of n in PERIODS, standing in for a user
        // selection.
        fun pick(n: Int) = period.onItemSelectedListener!!.onItemSelected(period, null, DashCards.PERIODS.indexOf(n), 0)
        // Seven days drop the old trip: the peak becomes 4500, the count becomes 2 (3000 and
        // 4500), and Razão and the alerts keep their own periods.
        pick(7)
        assertEquals(7, host.prefs.dashPeriod)
        val g7 = grid(main)
        assertEquals("4,500 rpm", g7["Pico · ${days(7)}"])
        assertEquals("2", g7["Giro alto · ${days(7)}"])
        assertEquals("262.5", g7["Razão · ${days(15)}"])
        assertEquals("2", g7["${Str.of(R.string.dash_cards_alertas)} · $d30"])
        // Period 0 brings the 20-day-old trip back into the peak.
        pick(0)
        assertEquals("6,000 rpm", grid(main)["Pico · ${days(0)}"])
    }

    @Test fun customizeShowsHidesMovesEditsDeletesAndResetsAndTheGridFollows() {
        host.signedIn()
        // The 8 default cards plus Pico give the 9 editor rows.
        host.prefs.dashCards = DashCards.defaults() + DashCard("m1", CardKind.MAX, "Pico", "rpm")
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctl.get()
        main.findViewById<View>(R.id.dashCustomize).performClick()
        val ed = Robolectric.buildActivity(DashboardEditorActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val vehicles = Str.of(R.string.common_veiculos); val shared = Str.of(R.string.dash_cards_compartilhados)
        assertEquals(9, rows(ed).size)

        // A tap toggles a card's visibility and saves it straight away.
        row(ed, vehicles).performClick()
        assertEquals(Str.of(R.string.dashboard_editor_oculto), text(row(ed, vehicles), R.id.cardSub))
        assertFalse(host.prefs.dashCards[0].shown)

        // Built-in cards offer no delete in their sheet.
        row(ed, shared).performLongClick()
        assertFalse(Str.of(R.string.common_apagar) in sheetLabels())
        // Moving down swaps shared with the trips card below it; built-in cards are recognised by
        // their expr keys.
        sheetPick(Str.of(R.string.dashboard_editor_descer))
        assertEquals(listOf("vehicles", "trips", "shared"), host.prefs.dashCards.take(3).map { it.expr })

        row(ed, "Pico").performLongClick()
        // Delete only asks first; the row stays until the confirmation.
        sheetPick(Str.of(R.string.common_apagar))
        assertEquals(9, rows(ed).size)
        confirm()
        assertEquals(8, rows(ed).size)
        assertTrue(host.prefs.dashCards.none { it.id == "m1" })

        row(ed, Str.of(R.string.common_viagens)).performLongClick()
        sheetPick(Str.of(R.string.common_editar))
        val form = Robolectric.buildActivity(DashCardActivity::class.java, shadowOf(ed).nextStartedActivity).setup().get()
        // A built-in card's kind cannot be changed, so the kind box is hidden.
        assertEquals(View.GONE, form.findViewById<View>(R.id.cardKindBox).visibility)
        form.findViewById<TextInputEditText>(R.id.cardTitle).setText("Rodadas")
        form.findViewById<View>(R.id.cardSave).performClick()
        assertTrue(form.isFinishing)
        // A new editor showing the new name proves that the rename was saved to Prefs.
        Robolectric.buildActivity(DashboardEditorActivity::class.java).setup().get().let { assertTrue(rows(it).any { r -> text(r, R.id.cardName) == "Rodadas" }) }

        // The grid reloads only on resume. It shows 7 tiles: 8 cards minus the hidden vehicles
        // card. Trips is now first and keeps its period suffix.
        ctl.pause().resume()
        val labels = grid(main).keys.toList()
        assertEquals(7, labels.size)
        assertEquals(listOf("Rodadas · ${days(30)}", shared), labels.take(2))

        // Reset also needs confirming, and it restores every card to visible.
        ed.findViewById<View>(R.id.dashReset).performClick()
        confirm()
        assertEquals(DashCards.defaults(), host.prefs.dashCards)
        assertTrue(rows(ed).all { text(it, R.id.cardSub) == Str.of(R.string.dashboard_editor_visivel_no_inicio) })
        ctl.pause().resume()
        assertEquals(8, tiles(main).size)
    }

    @Test fun cardEditorChecksTheFormulaAndSavesAPickedSignal() {
        host.signedIn()
        val ed = Robolectric.buildActivity(DashboardEditorActivity::class.java).setup().get()
        // The add button opens an empty card form.
        ed.findViewById<View>(R.id.dashAdd).performClick()
        val form = Robolectric.buildActivity(DashCardActivity::class.java, shadowOf(ed).nextStartedActivity).setup().get()
        val before = host.prefs.dashCards
        val expr = form.findViewById<TextInputEditText>(R.id.cardExpr)
        val error = form.findViewById<TextView>(R.id.cardError)
        // COUNT shows the operator and limit fields.
        form.findViewById<Spinner>(R.id.cardKind).setSelection(3) // COUNT
        form.findViewById<Spinner>(R.id.cardOp).setSelection(1)   // gt

        // A formula error shows in cardError and blocks the save.
        expr.setText("rpm +")
        form.findViewById<View>(R.id.cardSave).performClick()
        assertEquals(Str.of(R.string.expr_a_conta_termina_antes_da), error.text.toString())
        // A valid formula is still refused while COUNT has no limit; the form stays open and Prefs
        // is unchanged.
        expr.setText("rpm")
        form.findViewById<View>(R.id.cardSave).performClick()
        assertEquals(Str.of(R.string.dash_card_escreva_o_valor_limite_da), error.text.toString())
        assertFalse(form.isFinishing)
        assertEquals(before, host.prefs.dashCards)

        // "Escolher sinal": an extra PID with a hex letter, found by its key.
        form.findViewById<View>(R.id.cardPick).performClick()
        // The pick screen returns its choice as an activity result, which is delivered by hand
        // below.
        val asked = shadowOf(form).nextStartedActivityForResult.intent
        val pick = Robolectric.buildActivity(PickActivity::class.java, asked).setup().get()
        pick.findViewById<TextInputEditText>(R.id.pickSearch).setText("PID_0A")
        val list = pick.findViewById<ListView>(R.id.pickList)
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        assertTrue(pick.isFinishing)
        shadowOf(form).receiveResult(asked, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        // The picked key fills the formula field.
        assertEquals(extraKey(0x0A), expr.text.toString())

        form.findViewById<TextInputEditText>(R.id.cardLimit).setText("300")
        form.findViewById<TextInputEditText>(R.id.cardUnit).setText("kPa")
        form.findViewById<TextInputEditText>(R.id.cardDecimals).setText("1")
        // The period list has one entry before the PERIODS values, so 90 days sits at its index +
        // 1.
        form.findViewById<Spinner>(R.id.cardPeriod).setSelection(1 + DashCards.PERIODS.indexOf(90))
        form.findViewById<Spinner>(R.id.cardStyle).setSelection(1) // WIDE
        form.findViewById<View>(R.id.cardSave).performClick()
        assertTrue(form.isFinishing)
        val saved = host.prefs.dashCards.last()
        // With no title typed, the title is the formula's text. The arguments run: id, kind,
        // title, expr, unit, decimals, op, limit, days, style.
        assertEquals(DashCard(saved.id, CardKind.COUNT, extraKey(0x0A), extraKey(0x0A), "kPa", 1, "gt", 300.0, 90, CardStyle.WIDE), saved)
        assertEquals(before.size + 1, host.prefs.dashCards.size)
    }

    @Test fun exprKeepsPrecedenceAndTreatsUnknownNamesAndDivisionByZeroAsNoValue() {
        val v = mapOf("rpm" to 3000.0, "spd" to 40.0)
        assertEquals(14.0, Expr.parse("2 + 3 * 4").eval(v)!!, 0.0)
        assertEquals(20.0, Expr.parse("(2 + 3) * 4").eval(v)!!, 0.0)
        // Subtraction groups from the left: (10 - 2) - 3.
        assertEquals(5.0, Expr.parse("10 - 2 - 3").eval(v)!!, 0.0)
        assertEquals(-6000.0, Expr.parse("-rpm * 2").eval(v)!!, 0.0)
        assertEquals(300.0, Expr.parse("rpm / (spd - 30)").eval(v)!!, 0.0)
        assertNull(Expr.parse("rpm / (spd - 40)").eval(v))
        // An unknown lowercase name still parses, then evaluates to null.
        assertNull(Expr.parse("rpm + nada").eval(v))
        fun err(src: String) = runCatching { Expr.parse(src) }.exceptionOrNull() as Expr.ParseError
        assertEquals(Str.of(R.string.expr_nao_entendi_use_nomes_de, "RPM"), err("RPM").message)
        assertEquals(Str.of(R.string.expr_falta_fechar_um_parentese), err("(rpm + 1").message)
        // A name left after a complete formula is reported by its text.
        assertEquals(Str.of(R.string.expr_sobrou_no_fim_da_conta, "speed"), err("rpm speed").message)
        // "rpm+" × 31 is 124 characters, over the 120 limit.
        assertEquals(Str.of(R.string.expr_escreva_um_sinal_ou_uma, 120), err("rpm+".repeat(31)).message)
    }
}
