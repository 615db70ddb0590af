/*
 * Robolectric tests of the vehicle screens against the BackendRule backend: the first-use wizard,
 * the Vehicles tab, the vehicle form, sharing, the trips list and shift settings. Each test signs
 * in through host, seeds data through the API helper, opens a screen with open(), and drives its
 * views and sheets. It then checks the screen, the backend data and host.prefs. Calling
 * host.signedIn with another address switches the session, so fixtures made under a second account
 * are created before the test's own sign-in. The last test checks GearSpec and Tire arithmetic
 * without any screen.
 */
package br.lorbevex.app

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.MaterialAutoCompleteTextView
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
import org.robolectric.shadows.ShadowToast
import kotlin.math.PI

/** Vehicles jobs: the first-use wizard, the Vehicles tab, the vehicle form, sharing, trips and shift settings. */
@RunWith(RobolectricTestRunner::class)
class VehicleJobsTest {
    @get:Rule val host = BackendRule()

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun Activity.click(id: Int) { v<View>(id).performClick() }
    /**
     * Returns the most recently shown dialog, so after each tap that opens a sheet this is the new
     * sheet.
     */
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()
    private fun Dialog.click(id: Int) { findViewById<View>(id).performClick() }
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.t(id: Int) = findViewById<TextView>(id)?.text?.toString()
    private fun ViewGroup.kids() = (0 until childCount).map { getChildAt(it) }
    /** Waits for the next screen [a] starts, and returns its intent. */
    private fun next(a: Activity): Intent {
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }
    /**
     * Uses the intent's toString as the failure message, so a wrong target shows the whole intent
     * with its extras.
     */
    private fun Intent.isFor(c: Class<*>) = assertEquals(toString(), c.name, component?.className)
    private fun sample(t: Long) = JSONObject().put("t", t).put("pids", JSONObject().put("rpm", 900))
    /**
     * Intent(i) copies the caller's intent before setClass, so callers pass only extras. setup()
     * takes the activity through create, start and resume before it is returned.
     */
    private inline fun <reified A : Activity> open(i: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, Intent(i ?: Intent()).setClass(RuntimeEnvironment.getApplication(), A::class.java)).setup().get()
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private fun visible(a: Activity, id: Int) = a.v<View>(id).visibility == View.VISIBLE
    private fun str(id: Int, vararg args: Any) = Str.of(id, *args)
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /** Waits until the form has loaded the vehicle it edits. */
    private fun loaded(f: Activity) = waitFor { f.v<View>(R.id.save).isEnabled }
    /**
     * Clicks Next n times in a row without waiting between clicks.
     */
    private fun Activity.nextTimes(n: Int) = repeat(n) { click(R.id.btnNext) }
    private fun Activity.finished() = waitFor { isFinishing }

    /** An invite to [name]'s vehicle from another account, and the vehicle it made. */
    private fun othersVehicle(name: String, plate: String? = null): Pair<Vehicle, String> {
        // Signs in as a second account to own the vehicle. Callers sign in again afterwards to act
        // as their own account, and can join with the returned code.
        val owner = host.signedIn("dono@example.com")
        val v = owner.createVehicle(name, null, plate, "Fiat", "Uno", 2010)
        return v to owner.invite(v.id)
    }

    @Test fun wizardChecksFieldsOnTheirStepThenCreatesTheVehicleAndOpensTheApp() {
        // Another account's vehicle holds plate ABC1D23, the same plate the wizard finally submits
        // below.
        othersVehicle("Frota", "ABC1D23")
        // wizardDone is cleared after signing in, so the wizard runs its steps instead of passing
        // straight on.
        val api = host.signedIn(); host.prefs.wizardDone = false
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.bluetooth)
        val w = open<WizardActivity>()
        val make = w.v<AutoCompleteTextView>(R.id.makeInput)
        // The make list is filled asynchronously; the adapter is null until it arrives.
        waitFor { make.adapter != null }
        assertTrue((0 until make.adapter.count).any { make.adapter.getItem(it) == "Chevrolet" })
        w.click(R.id.btnNext)
        assertEquals(str(R.string.wizard_de_um_apelido_ao_veiculo), w.text(R.id.message))
        // The bad year and the short plate pass this step. They are reported only when the last
        // step is passed: first the year, then, once fixed, the plate, each time back on step 1.
        w.type(R.id.nickName, "Onix"); w.type(R.id.yearInput, "1850"); w.type(R.id.wizardPlate, "AB12")
        w.click(R.id.btnNext)
        // Choosing the tuned injection makes the stored profile "tuned_generic".
        w.v<RadioGroup>(R.id.injectionGroup).check(R.id.radioTuned)
        // Programmable injection needs the adapter: it can't be left for later from here either.
        assertFalse(visible(w, R.id.btnSkip))
        w.click(R.id.btnNext)
        assertFalse(visible(w, R.id.btnSkip))
        w.v<MaterialButtonToggleGroup>(R.id.linkGroup).check(R.id.btnLinkWifi)
        w.click(R.id.btnNext)
        // The Wi-Fi step's message shows this host and port as an example before any host is
        // typed.
        assertTrue(w.text(R.id.message).contains("192.168.4.1:23"))
        w.type(R.id.wifiHost, "127.0.0.1:35000")
        w.click(R.id.btnNext)
        assertTrue(visible(w, R.id.step1))
        assertEquals(str(R.string.vehicle_fields_ano_invalido_use_quatro_digitos), w.text(R.id.message))
        w.type(R.id.yearInput, "2012"); w.type(R.id.makeInput, "Chevrolet"); w.type(R.id.modelInput, "Onix LT")
        // Three Next clicks go from step 1 past the injection and link steps to the end again.
        w.nextTimes(3)
        // The plate error appears asynchronously, so the wait covers both the step change and the
        // message.
        waitFor { visible(w, R.id.step1) && w.text(R.id.message).isNotEmpty() }
        assertEquals(str(R.string.common_placa_invalida_use_o_formato), w.text(R.id.message))
        // Lower-case input is accepted; the vehicle is stored with ABC1D23.
        w.type(R.id.wizardPlate, "abc1d23")
        w.nextTimes(3)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        sheet().click(R.id.confirmOk)
        next(w).isFor(MainActivity::class.java)
        val v = api.vehicles().single()
        assertEquals(listOf("Onix", "tuned_generic", "Chevrolet", "Onix LT", 2012, "ABC1D23"),
            listOf(v.name, v.profile, v.make, v.model, v.year, v.plate))
        // The wizard stores its choices in prefs: done flag, the new vehicle as current, the Wi-Fi
        // ECU source and the host typed on its step.
        host.prefs.let { assertEquals(listOf(true, v.id, "ecu_wifi", "127.0.0.1:35000"), listOf(it.wizardDone, it.vehicleId, it.source, it.ecuHost)) }
    }

    @Test fun wizardSkipsOrJoinsBySharedCode() {
        val (frota, code) = othersVehicle("Frota")
        val api = host.signedIn().also { host.prefs.wizardDone = false }
        val w = open<WizardActivity>()
        // Skipping creates one vehicle with the default name and still marks the wizard done.
        w.click(R.id.btnSkip)
        next(w).isFor(MainActivity::class.java)
        assertEquals(str(R.string.wizard_meu_veiculo), api.vehicles().single().name)
        assertTrue(host.prefs.wizardDone)

        host.prefs.wizardDone = false
        val j = open<WizardActivity>()
        j.click(R.id.joinCode)
        val s = sheet()
        enter(s, "ABC")
        // A code that is too short is rejected at once, without a backend call.
        assertEquals(str(R.string.input_form_digite_o_codigo_completo), s.text(R.id.inputError))
        enter(s, "ZZZZZZZZ")
        // inputOk is disabled while the code is checked, so its return to enabled marks the
        // backend's answer.
        waitFor { s.findViewById<View>(R.id.inputOk).isEnabled }
        assertEquals(str(R.string.input_form_codigo_invalido_expirado_ou_ja), s.text(R.id.inputError))
        enter(s, code)
        val main = next(j)
        main.isFor(MainActivity::class.java)
        assertEquals("vehicles", main.getStringExtra("tab"))
        assertEquals(str(R.string.input_form_voce_entrou_em, "Frota"), toast())
        // Joining makes the joined vehicle the current one in prefs.
        assertEquals(frota.id, host.prefs.vehicleId)
    }

    @Test fun vehiclesTabListsSortsAndOpensEachAction() {
        val (frota, code) = othersVehicle("Frota")
        val api = host.signedIn()
        api.join(code)
        val gol = api.createVehicle("Gol", null, null, "VW", "Gol", 2012)
        api.createVehicle("Alfa", null, null, "Audi", "A3", 2015)
        val trip = api.startTrip(gol.id, "celular")
        // A sample on an open trip makes Gol the only vehicle with a trip in progress.
        api.sendSamples(trip, listOf(sample(System.currentTimeMillis())), emptyList())
        val main = open<MainActivity>(Intent().putExtra("tab", "vehicles"))
        val list = main.v<ViewGroup>(R.id.vehicleList)
        fun titles() = list.kids().mapNotNull { it.t(R.id.rowTitle) }
        fun row(name: String) = list.kids().first { it.t(R.id.rowTitle) == name }
        waitFor { titles().size == 3 }
        assertEquals(listOf("Gol", "Alfa", "Frota"), titles())
        // The trip indicator is shown only on the row of the vehicle with the open trip.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf("Gol", "Alfa").map { row(it).findViewById<View>(R.id.tripState).visibility })
        val chips = main.v<ViewGroup>(R.id.sortGroup)
        chips.kids().first { (it as TextView).text == str(R.string.common_marca) }.performClick()
        // Sorting by make orders Audi, Fiat, VW, so Alfa, then Frota, whose othersVehicle make is
        // Fiat, then Gol.
        assertEquals(listOf("Alfa", "Frota", "Gol"), titles())

        row("Gol").performClick()
        sheet().click(R.id.actLive)
        // The live action passes the open trip's id to the trip view.
        next(main).let { it.isFor(TripViewActivity::class.java); assertEquals(trip, it.getStringExtra("trip_id")) }
        for ((act, screen) in listOf(R.id.actTrips to VehicleTripsActivity::class.java,
            R.id.actEdit to VehicleFormActivity::class.java, R.id.actShare to ShareVehicleActivity::class.java)) {
            // The row is tapped on each pass to get a fresh sheet; Alfa has no open trip, so its
            // live action is hidden.
            row("Alfa").performClick()
            assertFalse(sheet().findViewById<View>(R.id.actLive).visibility == View.VISIBLE)
            sheet().click(act)
            next(main).isFor(screen)
        }
        main.click(R.id.btnNewVehicle)
        next(main).isFor(VehicleFormActivity::class.java)

        row("Frota").performClick()
        val s = sheet()
        // On a vehicle joined from another account, edit and share are hidden and only leave is
        // offered.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.actEdit, R.id.actShare, R.id.actLeave).map { s.findViewById<View>(it).visibility })
        s.click(R.id.actLeave)
        sheet().click(R.id.confirmOk)
        waitFor { titles() == listOf("Alfa", "Gol") }
        assertEquals(str(R.string.vehicles_voce_saiu_de, "Frota"), toast())
        assertTrue(api.vehicles().none { it.id == frota.id })
    }

    private fun pickGears(a: Activity, ratios: List<String>) {
        val count = a.v<MaterialAutoCompleteTextView>(R.id.gearCount)
        // setText with filter false avoids filtering the dropdown, and a programmatic setText
        // fires no item click. So the listener is called by hand with the list position, the gear
        // count minus GearFields.MIN_GEARS.
        count.setText(ratios.size.toString(), false)
        count.onItemClickListener.onItemClick(null, null, ratios.size - GearFields.MIN_GEARS, 0)
        val box = a.v<ViewGroup>(R.id.gearRatios)
        // Fills the ratio fields in order, one per row built for the chosen count.
        ratios.forEachIndexed { i, r -> box.getChildAt(i).findViewById<EditText>(R.id.ratioInput).setText(r) }
    }
    private fun tire(a: Activity, box: Int, w: String, h: String, r: String) {
        val t = a.v<View>(box)
        t.findViewById<EditText>(R.id.tireWidth).setText(w); t.findViewById<EditText>(R.id.tireAspect).setText(h)
        t.findViewById<EditText>(R.id.tireRim).setText(r)
    }

    @Test fun formCreatesAfterThePlateCheckWithGearsAndTyres() {
        val api = host.signedIn()
        api.createVehicle("Gol", null, "GOL1A23")
        val f = open<VehicleFormActivity>()
        f.click(R.id.save)
        assertEquals(str(R.string.vehicle_form_informe_um_apelido), f.text(R.id.message))
        // "gol-1a23" matches the existing plate GOL1A23, so saving reports access to Gol instead
        // of creating a vehicle.
        f.type(R.id.vehicleName, "Uno"); f.type(R.id.plate, "gol-1a23")
        f.click(R.id.save)
        // The plate check runs asynchronously; save is enabled again when it ends.
        loaded(f)
        assertEquals(str(R.string.vehicle_actions_voce_ja_tem_acesso_a, "Gol"), f.text(R.id.message))
        f.type(R.id.plate, "UNO1234")
        // "3,8" uses a decimal comma; the error names gear 2 against gear 1.
        pickGears(f, listOf("3,8", "3.75", "1.4"))
        f.click(R.id.save)
        assertEquals(str(R.string.gear_spec_a_a_marcha_precisa_ter, 2, 1), f.text(R.id.message))
        pickGears(f, listOf("3.8", "2.1", "1.4"))
        // The comma form is read as 4.1, as the stored spec shows.
        f.type(R.id.finalDrive, "4,1")
        tire(f, R.id.tireOriginal, "205", "55", "")
        f.click(R.id.save)
        // A tyre with an empty rim is incomplete, and the message names the original tyre.
        assertEquals(str(R.string.tire_inputs_incompleto, str(R.string.gear_fields_original)), f.text(R.id.message))
        tire(f, R.id.tireOriginal, "205", "55", "16")
        // Turning off the same-tyre switch is what lets a different current tyre be entered.
        f.v<MaterialSwitch>(R.id.sameTire).isChecked = false
        tire(f, R.id.tireCurrent, "215", "55", "16")
        // The rim is 16 × 0.0254 = 0.4064 m, and the sidewalls are 2 × 0.215 × 0.55 = 0.2365 and 2
        // × 0.205 × 0.55 = 0.2255. The factor is about 1.0174, so the delta text shows about 1.74
        // %.
        val factor = (0.4064 + 0.2365) / (0.4064 + 0.2255)
        assertEquals(String.format(Str.locale, str(R.string.gear_fields_a_velocidade_real_e_cerca), (factor - 1) * 100),
            f.text(R.id.tireDelta))
        f.click(R.id.save)
        f.finished()
        val uno = api.vehicles().single { it.name == "Uno" }
        val spec = GearSpec.fromJson(uno.drivetrain!!)!!
        // The new vehicle becomes the current one in prefs, and both tyres are stored in the
        // drivetrain JSON.
        assertEquals(listOf("UNO1234", uno.id, listOf(3.8, 2.1, 1.4), 4.1, Tire(205, 55, 16), Tire(215, 55, 16)),
            listOf(uno.plate, host.prefs.vehicleId, spec.ratios, spec.finalDrive, spec.original, spec.current))
    }

    @Test fun formEditsDataAndDrivetrainAndOpensShiftSettings() {
        val api = host.signedIn()
        val gol = api.createVehicle("Gol", null, "GOL1A23", "VW", "Gol", 2012)
        api.setDrivetrain(gol.id, GearSpec(listOf(3.5, 2.0, 1.3), 4.0, Tire(185, 60, 15)))
        val edit = Intent().putExtra(VehicleFormActivity.EXTRA_ID, gol.id)
        val f = open<VehicleFormActivity>(edit)
        loaded(f)
        // The final drive 4.0 is shown as "4" and the gear count as "3".
        assertEquals(listOf("Gol", "GOL1A23", "VW", "2012", "3", "4"),
            listOf(R.id.vehicleName, R.id.plate, R.id.makeInput, R.id.yearInput, R.id.gearCount, R.id.finalDrive).map { f.text(it) })
        // The join button is hidden when the form edits an existing vehicle.
        assertFalse(visible(f, R.id.btnJoin))
        // Clearing the final drive saves it as null, while the ratios stay as they were.
        f.type(R.id.vehicleName, "Gol G5"); f.type(R.id.yearInput, "2013"); f.type(R.id.finalDrive, "")
        f.click(R.id.save)
        f.finished()
        assertEquals(str(R.string.vehicle_form_dados_salvos), toast())
        api.vehicles().single().let { v ->
            val spec = GearSpec.fromJson(v.drivetrain!!)!!
            assertEquals(listOf("Gol G5", 2013, listOf(3.5, 2.0, 1.3), null), listOf(v.name, v.year, spec.ratios, spec.finalDrive))
        }

        // Shift-light settings open from the vehicle's form and save on the vehicle.
        val h = open<VehicleFormActivity>(edit)
        loaded(h)
        h.click(R.id.btnShift)
        val s = open<ShiftConfigActivity>(next(h))
        // The shift screen shows the vehicle's gears and tyres as its source.
        assertEquals(str(R.string.shift_config_cambio_e_pneus_do_veiculo), s.text(R.id.shiftGears))
        // "6500, 6800" is split into two limits; the saved launch rpm is 0 and beep keeps true.
        s.type(R.id.shiftRpm, "6500, 6800"); s.type(R.id.shiftLaunch, "300")
        s.click(R.id.shiftSave)
        s.finished()
        assertEquals(str(R.string.shift_config_ajustes_salvos_no_veiculo), toast())
        val cfg = ShiftCfg.fromJson(api.vehicles().single().shift!!)
        assertEquals(listOf(listOf(6500, 6800), 0, true), listOf(cfg.limits, cfg.launchRpm, cfg.beep))
        val again = open<ShiftConfigActivity>(Intent().putExtra("vehicle_id", gol.id))
        // Reopening shows the limits joined with ", ".
        assertEquals("6500, 6800", again.text(R.id.shiftRpm))
        again.click(R.id.shiftGears)
        // The gears link opens the vehicle form with the same vehicle_id.
        next(again).let { it.isFor(VehicleFormActivity::class.java); assertEquals(gol.id, it.getStringExtra("vehicle_id")) }
    }

    @Test fun formMergesIntoTheSamePlateAndDeleteNeedsNoOtherMembers() {
        val (frota, code) = othersVehicle("Frota", "ABC1D23")
        val api = host.signedIn()
        val meu = api.createVehicle("Meu", null, "ABC1D23")
        // Meu has one ended trip, so the merge reports one moved trip.
        api.endTrip(api.startTrip(meu.id, "celular"))
        api.join(code)
        val f = open<VehicleFormActivity>(Intent().putExtra("vehicle_id", meu.id))
        loaded(f)
        // Joining Frota, which has Meu's plate, makes the form offer a merge into it.
        assertEquals(str(R.string.vehicle_form_juntar_com, "Frota"), f.text(R.id.mergeBtn))
        f.click(R.id.mergeBtn)
        sheet().click(R.id.confirmOk)
        f.finished()
        assertEquals(Str.plural(R.plurals.vehicle_form_trips_merged, 1, 1), toast())
        // After merging, the current vehicle in prefs is Frota, and Frota holds Meu's trip.
        assertEquals(frota.id, host.prefs.vehicleId)
        assertEquals(1, api.trips(frota.id).size)

        val gol = api.createVehicle("Gol", null, null)
        val invite = api.invite(gol.id)
        host.signedIn("motorista@example.com").join(invite)
        // Under the second account the joined member is marked as you, which gives its user id for
        // removal later.
        val member = api.members(gol.id).single { it.you }
        // Logs back into the first account before the form is opened.
        api.login("ana@example.com", "segredo123")
        val d = open<VehicleFormActivity>(Intent().putExtra("vehicle_id", gol.id))
        loaded(d)
        // No other vehicle shares Gol's plate (it has none), so no merge is offered.
        assertFalse(visible(d, R.id.mergeBtn))
        d.click(R.id.btnDelete)
        sheet().click(R.id.confirmOk)
        waitFor { d.text(R.id.message).isNotEmpty() }
        // Deletion is refused while another member remains.
        assertEquals(str(R.string.vehicle_form_remova_as_outras_pessoas_com), d.text(R.id.message))
        api.removeMember(gol.id, member.userId)
        // The same delete and confirm steps succeed once the other member is gone.
        d.click(R.id.btnDelete)
        sheet().click(R.id.confirmOk)
        d.finished()
        assertEquals(str(R.string.vehicle_form_veiculo_excluido), toast())
        assertTrue(api.vehicles().none { it.id == gol.id })
    }

    @Test fun ownerSharesByCodeOrMailAndRemovesAMember() {
        val api = host.signedIn()
        val gol = api.createVehicle("Gol", null, null)
        val code0 = api.invite(gol.id)
        // A second account joins with the code, then the owner logs back in.
        host.signedIn("motorista@example.com").join(code0)
        api.login("ana@example.com", "segredo123")
        val s = open<ShareVehicleActivity>(Intent().putExtra("vehicle_id", gol.id))
        val members = s.v<ViewGroup>(R.id.memberList)
        // Two rows: the owner first, whose remove button is hidden, and the joined driver second.
        waitFor { members.childCount == 2 }
        val driver = members.getChildAt(1)
        assertEquals(str(R.string.share_vehicle_motorista), driver.t(R.id.memberRole))
        assertEquals(View.GONE, members.getChildAt(0).findViewById<View>(R.id.memberRemove).visibility)

        s.click(R.id.codeGenerate)
        waitFor { visible(s, R.id.codeCard) }
        val code = s.text(R.id.codeText)
        s.click(R.id.codeCopy)
        // The copy button places exactly the shown code on the system clipboard.
        assertEquals(code, s.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        s.click(R.id.codeShare)
        // Share starts a chooser; its EXTRA_INTENT is the send intent, whose text contains the
        // code.
        assertTrue(next(s).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))

        s.type(R.id.inviteEmail, "ruim@")
        s.click(R.id.inviteSend)
        // An incomplete address is rejected on the screen with no backend call.
        assertEquals(str(R.string.common_digite_um_e_mail_valido), s.text(R.id.inviteEmailMsg))
        s.type(R.id.inviteEmail, "bia@example.com")
        s.click(R.id.inviteSend)
        // The field is cleared after a successful send, so its emptiness marks completion; the
        // backend's last mail goes to that address.
        waitFor { s.text(R.id.inviteEmail).isEmpty() }
        assertEquals("bia@example.com", host.backend.mails.last().first)

        driver.findViewById<View>(R.id.memberRemove).performClick()
        sheet().click(R.id.confirmOk)
        waitFor { members.childCount == 1 }
        // Only the signed-in owner remains a member.
        assertEquals(listOf(true), api.members(gol.id).map { it.you })
    }

    @Test fun vehicleTripsShowTilesAndOpenATrip() {
        val api = host.signedIn()
        val gol = api.createVehicle("Gol", null, "GOL1A23", "VW", "Gol", 2012)
        // One trip is ended with no samples; the other stays open with one sample 90 s ahead of
        // now, and is named "Casa".
        api.endTrip(api.startTrip(gol.id, "celular"))
        val open = api.startTrip(gol.id, "celular")
        api.sendSamples(open, listOf(sample(System.currentTimeMillis() + 90_000)), emptyList())
        api.renameTrip(open, "Casa")
        val t = open<VehicleTripsActivity>(Intent().putExtra("vehicle_id", gol.id).putExtra("vehicle_name", "Gol"))
        val list = t.v<ViewGroup>(R.id.tripList)
        waitFor { t.text(R.id.tripsSub).isNotEmpty() }
        fun tile(id: Int) = t.v<View>(id).t(R.id.statValue)
        // Two trips, 90 s in all from the open one and 0 from the empty one, give 90 / 2 = 45 s on
        // average.
        assertEquals(listOf("2", Ui.duration(90), Ui.duration(45)), listOf(tile(R.id.tileCount), tile(R.id.tileTime), tile(R.id.tileAvg)))
        val filter = t.v<ViewGroup>(R.id.tripsFilter)
        assertEquals(str(R.string.vehicle_trips_7_dias), (filter.getChildAt(0) as TextView).text.toString())
        filter.getChildAt(0).performClick()
        // Both trips are recent, so the 7-day filter still counts 2.
        assertEquals("2", tile(R.id.tileCount))
        val first = list.kids().first { it.t(R.id.tripTitle) == "Casa" }
        assertTrue(first.t(R.id.tripInfo)!!.contains(str(R.string.vehicle_trips_em_andamento)))
        first.performClick()
        next(t).let {
            it.isFor(TripViewActivity::class.java)
            // The open trip is passed with its name and live set to true.
            assertEquals(listOf(open, "Casa", true), listOf(it.getStringExtra("trip_id"), it.getStringExtra("name"), it.getBooleanExtra("live", false)))
        }
    }

    /** Types [text] into the prompt sheet [d] and sends it. */
    private fun enter(d: Dialog, text: String) {
        d.findViewById<EditText>(R.id.inputField).setText(text)
        d.click(R.id.inputOk)
    }
    /** Picks [label] in the open action sheet. */
    private fun action(label: String) {
        // first throws when no row has the label, which fails the test on a missing action.
        sheet().findViewById<ViewGroup>(R.id.actList).kids().first { it.t(R.id.actLabel) == label }.performClick()
    }

    /** The other prompt kinds are run from their screens by CanJobsTest, LogJobsTest, MainJobsTest and RaceJobsTest. */
    @Test fun tripNamePromptRenamesFromTheTripScreen() {
        val api = host.signedIn()
        val gol = api.createVehicle("Gol", null, null)
        val trip = api.startTrip(gol.id, "celular").also { api.endTrip(it) }
        val tv = open<TripViewActivity>(Intent().putExtra("trip_id", trip).putExtra("vehicle_id", gol.id).putExtra("vehicle_name", "Gol"))
        tv.click(R.id.btnRename)
        action(str(R.string.trip_view_renomear_viagem))
        enter(sheet(), "Casa")
        waitFor { api.trips(gol.id).single().name == "Casa" }
    }

    @Test fun gearSpecTyreCircumferenceAndSpeedFactor() {
        val orig = Tire(205, 55, 16)
        // Circumference is π times the diameter: rim 16 × 0.0254 m plus two sidewalls of 0.205 ×
        // 0.55 m, π × 0.6319 ≈ 1.985 m.
        assertEquals(PI * (16 * 0.0254 + 2 * 0.205 * 0.55), orig.circumferenceM, 1e-9)
        val spec = GearSpec(listOf(3.5, 2.0), 4.1, orig, Tire(215, 55, 16))
        // The speed factor is the current tyre's diameter over the original's, both with the same
        // 0.4064 m rim.
        assertEquals((0.4064 + 0.2365) / (0.4064 + 0.2255), spec.speedFactor!!, 1e-9)
        // 4.1 × 1000 / (1.985 × 60) ≈ 34.4.
        assertEquals(4.1 * 1000 / (orig.circumferenceM * 60), spec.theoretical!!, 1e-9)
        // Without a current tyre there is no speed factor.
        assertNull(GearSpec(listOf(3.5, 2.0), 4.1, orig).speedFactor)
        // 0.3 is accepted and 0.29 rejected as a ratio; 7 is accepted and 7.01 rejected as a final
        // drive. So the bounds lie between those pairs, and a decimal comma is read.
        assertEquals(listOf(null, 0.3, null, 7.0), listOf(GearSpec.parseRatio("0,29"), GearSpec.parseRatio("0,3"),
            GearSpec.parseFinal("7.01"), GearSpec.parseFinal("7")))
    }
}
