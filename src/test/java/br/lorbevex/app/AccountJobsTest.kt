package br.lorbevex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import stubs.backend.Backend
import stubs.backend.User

/** The account jobs from the start, through the screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule val host = BackendRule()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun <T : Activity> open(cls: Class<T>, i: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, i).setup().get()

    /** The next activity [a] starts, once its async work has posted back. */
    private fun started(a: Activity): Intent {
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    private fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** An account made earlier, logged out on this device. */
    private fun account(email: String) = host.signedIn(email).also { host.prefs.token = null }

    /** Lets the stand-in mail an address again at once (it keeps a minute between two mails). */
    private fun mailAgain() {
        val users = Backend::class.java.getDeclaredField("users").apply { isAccessible = true }
        (users.get(host.backend) as Map<*, *>).values.forEach { (it as User).mailedAt = 0 }
    }

    private fun wrong(code: String) = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")

    private fun login(a: AuthActivity, email: String, pass: String) {
        a.type(R.id.email, email); a.type(R.id.password, pass); a.click(R.id.submit)
    }

    private fun dialogMessage(): String {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test fun logInFromTheSlidesOpensTheMainScreen() {
        account("ana@example.com")
        val start = open(OnboardingActivity::class.java)
        start.click(R.id.btnAccess)
        val auth = open(AuthActivity::class.java, shadowOf(start).nextStartedActivity)
        login(auth, " ana@example.com ", "segredo123")
        val next = started(auth)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(auth.isFinishing)
        assertNotNull(host.prefs.token)
        val main = open(MainActivity::class.java, next)
        waitFor { main.text(R.id.greetingSub) == "ana" }
    }

    @Test fun loginShowsWhyBadInputOrAWrongPasswordFails() {
        account("ana@example.com")
        val a = open(AuthActivity::class.java)
        login(a, "", "segredo123")
        assertEquals(Str.of(R.string.common_digite_um_e_mail_valido), a.text(R.id.message))
        login(a, "ana@example", "segredo123")
        assertEquals(Str.of(R.string.common_digite_um_e_mail_valido), a.text(R.id.message))
        login(a, "ana@example.com", "")
        assertEquals(Str.of(R.string.auth_digite_a_senha), a.text(R.id.message))
        login(a, "ana@example.com", "segredo")
        assertEquals(Str.of(R.string.ui_e_mail_ou_senha_incorretos), dialogMessage())
        // invalid_credentials is a 401 that keeps the user on the login screen
        assertTrue(a.findViewById<View>(R.id.submit).isEnabled)
        assertNull(shadowOf(a).nextStartedActivity)
        assertNull(host.prefs.token)
    }

    @Test fun anotherAccountDropsThePreviousAccountsQueueAndState() {
        account("bia@example.com"); account("ana@example.com")
        val queue = QueueDb.get(app)
        fun enter(email: String) {
            val a = open(AuthActivity::class.java)
            login(a, email, "segredo123"); started(a)
        }
        enter("ana@example.com")
        queue.add(queue.newSession("v1", "elm"), "{}")
        host.prefs.vehicleId = "v1"
        enter("ANA@example.com")
        assertEquals(1, queue.pendingCount())
        assertEquals("v1", host.prefs.vehicleId)
        enter("bia@example.com")
        assertEquals(0, queue.pendingCount())
        assertEquals("", host.prefs.vehicleId)
    }

    @Test fun signUpVerifiesTheMailedCodeAndGoesOnToTheWizard() {
        val auth = open(AuthActivity::class.java)
        auth.type(R.id.email, "ana@example.com")
        auth.click(R.id.toggle)
        val up = open(SignUpActivity::class.java, shadowOf(auth).nextStartedActivity)
        assertEquals("ana@example.com", up.text(R.id.email))
        up.type(R.id.name, "Ana"); up.type(R.id.password, "segredo123"); up.type(R.id.confirm, "segredo123")
        up.findViewById<CheckBox>(R.id.acceptTerms).isChecked = true
        up.click(R.id.submit)
        val toVerify = started(up)
        assertEquals(VerifyEmailActivity::class.java.name, toVerify.component!!.className)
        assertEquals(WizardActivity::class.java.name, toVerify.getStringExtra(VerifyEmailActivity.EXTRA_NEXT))
        assertFalse(host.prefs.wizardDone)
        val v = open(VerifyEmailActivity::class.java, toVerify)
        // the sign-up mailed the code a moment ago: the first-open resend is asked to wait, which reads as sent
        waitFor { v.text(R.id.verifyMessage) == Str.of(R.string.verify_email_enviamos_um_codigo_ao_seu) }
        v.type(R.id.code, host.mailedCode("ana@example.com"))
        v.click(R.id.btnVerify)
        val toWizard = started(v)
        assertEquals(WizardActivity::class.java.name, toWizard.component!!.className)
        assertEquals("Ana", host.api.me().name)
        assertFalse(host.api.me().needsEmailCode)
    }

    @Test fun signUpRefusesBadInputAndATakenEmail() {
        account("ana@example.com")
        val up = open(SignUpActivity::class.java)
        fun submit(email: String, pass: String, confirm: String, terms: Boolean) {
            up.type(R.id.email, email); up.type(R.id.password, pass); up.type(R.id.confirm, confirm)
            up.findViewById<CheckBox>(R.id.acceptTerms).isChecked = terms
            up.click(R.id.submit)
        }
        submit("ana", "segredo123", "segredo123", true)
        assertEquals(Str.of(R.string.common_digite_um_e_mail_valido), up.text(R.id.message))
        submit("ana@example.com", "curta", "curta", true)
        assertEquals(Str.of(R.string.common_a_senha_precisa_ter_pelo, 8), up.text(R.id.message))
        submit("ana@example.com", "segredo123", "segredo124", true)
        assertEquals(Str.of(R.string.common_as_senhas_nao_sao_iguais), up.text(R.id.message))
        submit("ana@example.com", "segredo123", "segredo123", false)
        assertEquals(Str.of(R.string.sign_up_marque_que_voce_leu_e), up.text(R.id.message))
        submit("ana@example.com", "segredo123", "segredo123", true)
        waitFor { up.text(R.id.message) == Str.of(R.string.ui_este_e_mail_ja_esta) }
        assertTrue(up.findViewById<View>(R.id.submit).isEnabled)
    }

    @Test fun anUnverifiedAccountIsSentToVerifyWhereResendWrongCodeAndLogOutWork() {
        host.api.register("ana@example.com", "segredo123", "Ana")
        host.prefs.wizardDone = false
        val start = open(OnboardingActivity::class.java)
        val wizard = open(WizardActivity::class.java, shadowOf(start).nextStartedActivity)
        val toVerify = started(wizard)
        assertEquals(VerifyEmailActivity::class.java.name, toVerify.component!!.className)
        assertEquals(WizardActivity::class.java.name, toVerify.getStringExtra(VerifyEmailActivity.EXTRA_NEXT))
        val v = open(VerifyEmailActivity::class.java, toVerify)
        val msg = v.findViewById<TextView>(R.id.verifyMessage)
        waitFor { msg.text.toString() == Str.of(R.string.verify_email_enviamos_um_codigo_ao_seu) }

        v.type(R.id.code, "123")
        v.click(R.id.btnVerify)
        assertEquals(Str.of(R.string.common_digite_os_6_digitos_do), msg.text.toString())
        val code = host.mailedCode("ana@example.com")
        v.type(R.id.code, wrong(code))
        v.click(R.id.btnVerify)
        assertEquals(Str.of(R.string.common_aguarde), msg.text.toString())
        assertEquals(v.getColor(R.color.obd_ok), msg.currentTextColor)
        waitFor { msg.text.toString() == Str.of(R.string.ui_codigo_incorreto_ou_vencido_confira) }
        assertEquals(v.getColor(R.color.obd_error), msg.currentTextColor)

        v.click(R.id.btnResend)
        waitFor { msg.text.toString() == Str.of(R.string.ui_aguarde_1_minuto_para_pedir) }
        mailAgain()
        v.click(R.id.btnResend)
        waitFor { msg.text.toString() == Str.of(R.string.verify_email_codigo_reenviado_confira_seu_e) }
        assertEquals(2, host.backend.mails.count { it.first == "ana@example.com" })

        v.click(R.id.btnVerifyLogout)
        val out = started(v)
        assertEquals(OnboardingActivity::class.java.name, out.component!!.className)
        assertNull(host.prefs.token)
    }

    @Test fun forgotAndResetPasswordThenOnlyTheNewOneLogsIn() {
        account("ana@example.com")
        mailAgain()
        val auth = open(AuthActivity::class.java)
        auth.type(R.id.email, "ana@example.com")
        auth.click(R.id.forgot)
        val forgot = open(ForgotPasswordActivity::class.java, shadowOf(auth).nextStartedActivity)
        forgot.click(R.id.submit)
        val r = open(ResetPasswordActivity::class.java, started(forgot))
        val code = host.mailedCode("ana@example.com")
        r.type(R.id.code, code); r.type(R.id.password, "novasenha1"); r.type(R.id.confirm, "novasenha2")
        r.click(R.id.submit)
        assertEquals(Str.of(R.string.common_as_senhas_nao_sao_iguais), r.text(R.id.message))
        r.type(R.id.code, wrong(code)); r.type(R.id.confirm, "novasenha1")
        r.click(R.id.submit)
        waitFor { r.text(R.id.message) == Str.of(R.string.ui_codigo_incorreto_ou_vencido_confira) }
        r.type(R.id.code, code)
        r.click(R.id.submit)
        waitFor { r.findViewById<View>(R.id.resetDoneBody).visibility == View.VISIBLE }
        assertEquals(View.GONE, r.findViewById<View>(R.id.resetFormBody).visibility)

        r.click(R.id.toEnter)
        val back = open(AuthActivity::class.java, shadowOf(r).nextStartedActivity)
        assertEquals("ana@example.com", back.text(R.id.email))
        login(back, "ana@example.com", "segredo123")
        assertEquals(Str.of(R.string.ui_e_mail_ou_senha_incorretos), dialogMessage())
        login(back, "ana@example.com", "novasenha1")
        assertEquals(MainActivity::class.java.name, started(back).component!!.className)
    }

    @Test fun legalLinksOpenTheDocumentsAndAReadCopyStaysOffline() {
        val up = open(SignUpActivity::class.java)
        val links = up.findViewById<TextView>(R.id.legalLinks)
        val docs = (links.text as Spanned).getSpans(0, links.text.length, ClickableSpan::class.java).map {
            it.onClick(links)
            shadowOf(up).nextStartedActivity
        }
        assertEquals(setOf("privacy", "terms"), docs.map { it.getStringExtra(LegalActivity.EXTRA_DOC) }.toSet())
        val terms = docs.first { it.getStringExtra(LegalActivity.EXTRA_DOC) == "terms" }
        val legal = open(LegalActivity::class.java, terms)
        waitFor { legal.text(R.id.legalTitle) == "Terms of Use" }
        legal.click(R.id.langEs)
        waitFor { legal.text(R.id.legalTitle) == "Términos de Uso" }

        host.backend.down = true
        val offline = open(LegalActivity::class.java, terms)
        assertEquals("Terms of Use", offline.text(R.id.legalTitle))
        offline.click(R.id.langPt)
        val message = offline.findViewById<TextView>(R.id.legalMessage)
        waitFor { message.visibility == View.VISIBLE }
        assertEquals(Str.of(R.string.legal_nao_deu_para_carregar_o), message.text.toString())
        offline.click(R.id.langEs)
        assertEquals("Términos de Uso", offline.text(R.id.legalTitle))
        assertEquals(View.GONE, message.visibility)
    }

    @Test fun anInviteLinkIsOfferedOnTheMainScreenAfterLogin() {
        val bia = host.signedIn("bia@example.com")
        val gol = bia.createVehicle("Gol da Bia", null, null)
        val code = bia.invite(gol.id)
        host.prefs.token = null
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.service.example/join?code=${code.lowercase()}"))
        assertEquals(JoinLinkActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val join = Robolectric.buildActivity(JoinLinkActivity::class.java, link).create().get()
        assertEquals(code, host.prefs.pendingInvite)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(join).nextStartedActivity.component!!.className)

        host.signedIn("ana@example.com")
        val start = open(OnboardingActivity::class.java)
        val main = open(MainActivity::class.java, shadowOf(start).nextStartedActivity)
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals(code, sheet.findViewById<TextView>(R.id.inputField).text.toString())
        assertNull(host.prefs.pendingInvite)
        sheet.findViewById<View>(R.id.inputOk).performClick()
        val next = started(main)
        assertEquals("vehicles", next.getStringExtra("tab"))
        assertEquals(gol.id, host.prefs.vehicleId)

        val bad = Robolectric.buildActivity(JoinLinkActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://api.service.example/join?code=x"))).create().get()
        assertEquals(Str.of(R.string.join_link_link_de_convite_invalido), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(bad).nextStartedActivity)
    }

    @Test fun aTokenTheServerNoLongerKnowsEndsTheSession() {
        host.signedIn()
        host.prefs.token = "stale"
        val start = open(OnboardingActivity::class.java)
        val main = open(MainActivity::class.java, shadowOf(start).nextStartedActivity)
        val out = started(main)
        assertEquals(OnboardingActivity::class.java.name, out.component!!.className)
        val task = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(task, out.flags and task)
        assertNull(host.prefs.token)
        assertTrue(main.isFinishing)
    }
}
