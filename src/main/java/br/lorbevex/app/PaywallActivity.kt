/*
 * Shows the Pro subscription screen: it starts Play billing, loads the account id and subscription
 * from the server on each resume, and redraws price, status, buttons and message through render
 * whenever any of these change. Purchases that billing reports are verified with the server, and
 * the last verified subscription replaces the one shown. render reads sub, canBuy and
 * billing.price, so it may only run once billing is assigned. Billing callbacks are posted to the
 * UI thread before they touch fields or views.
 */
package br.lorbevex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.google.android.material.button.MaterialButton
import java.text.DateFormat
import java.util.Date

/** Tela da assinatura Pro pela Google Play. */
class PaywallActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private lateinit var billing: PlayBilling
    /**
     * Stays null until the first server answer arrives; while null, render shows the loading state
     * and keeps subscribe disabled.
     */
    private var sub: Subscription? = null
    /**
     * Null until the fetch in onResume succeeds; the subscribe button refuses to buy without it.
     */
    private var accountId: String? = null
    /**
     * Set from the result of billing.start and false until then, so buying stays disabled while
     * billing connects.
     */
    private var canBuy = false

    private lateinit var price: TextView
    private lateinit var state: TextView
    private lateinit var stateIcon: ImageView
    private lateinit var benefit: TextView
    private lateinit var message: TextView
    private lateinit var subscribe: MaterialButton
    private lateinit var manage: MaterialButton
    private lateinit var restore: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Returning here leaves the views and billing uninitialized, which is why onDestroy checks
        // billing before closing it.
        if (prefs.token == null) { Ui.sessionExpired(this); return }
        setContentView(R.layout.activity_paywall)
        api = Api(prefs)

        price = findViewById(R.id.payPrice)
        state = findViewById(R.id.payState)
        stateIcon = findViewById(R.id.payStateIcon)
        benefit = findViewById(R.id.payBenefitRetention)
        message = findViewById(R.id.payMessage)
        subscribe = findViewById(R.id.btnSubscribe)
        manage = findViewById(R.id.btnManage)
        restore = findViewById(R.id.btnRestore)

        Chrome.bindSub(this, Str.of(R.string.common_assinatura), "profile")
        findViewById<View>(R.id.btnLinkDevice)
            .setOnClickListener { startActivity(Intent(this, DevicesActivity::class.java)) }

        benefit.text = Str.of(R.string.paywall_historico_de_dias_das_suas, 60, 15)

        // Billing answers on its own thread: the results reach the views on the UI thread.
        billing = PlayBilling(this, { l, p -> runOnUiThread { onPurchases(l, p) } }) { runOnUiThread { say(it) } }

        subscribe.setOnClickListener {
            // A conta precisa ja estar carregada: a id dela entra na compra.
            val acc = accountId
            // Tapping before the account loads only shows a notice and starts no purchase.
            if (acc == null) say(Str.of(R.string.paywall_carregando_sua_conta_tente_de))
            else billing.buy(this, acc)
        }
        restore.setOnClickListener {
            // The searching notice is shown first; any later say call replaces it.
            say(Str.of(R.string.paywall_procurando_a_sua_assinatura_na))
            billing.restore()
        }
        manage.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?sku=lorbevex_mensal&package=$packageName"),
                )
            )
        }

        // The first render runs with sub null and canBuy false, so it shows loading with subscribe
        // disabled.
        render()
        billing.start { ok ->
            runOnUiThread { canBuy = ok; render() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes made elsewhere show up when the user returns to this
        // screen.
        async(
            this,
            {
                // The id is fetched before the subscription; if either call fails, the error text
                // is shown and accountId and sub keep their old values.
                val id = api.me().id
                id to api.subscription()
            },
            { m -> say(Ui.friendly(m)) },
        ) { (id, s) ->
            accountId = id
            sub = s
            render()
        }
    }

    override fun onDestroy() {
        if (::billing.isInitialized) billing.close()
        super.onDestroy()
    }

    private fun say(text: String?) {
        // Null or blank hides the message view, so say(null) clears it.
        message.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        message.text = text ?: ""
    }

    private fun onPurchases(list: List<Purchase>, pending: Boolean) {
        // An empty list means nothing to verify; the pending flag picks between the
        // pending-payment and not-found notices.
        if (list.isEmpty()) {
            say(
                if (pending) Str.of(R.string.paywall_pagamento_pendente_o_plano_liga)
                else Str.of(R.string.paywall_nenhuma_assinatura_encontrada_nesta_cont)
            )
            return
        }
        say(Str.of(R.string.paywall_confirmando_a_assinatura))
        async(
            this,
            { list.map { api.verifyPurchase(it.purchaseToken) }.last() },
            { m -> say(Ui.friendly(m)) },
        ) { s ->
            sub = s
            render()
            // When the verified subscription is not entitled, the confirming notice is cleared
            // rather than replaced.
            say(if (s.entitled) Str.of(R.string.paywall_pronto_a_assinatura_esta_ativa) else null)
        }
    }

    private fun render() {
        val s = sub
        // Shows a dash until billing supplies a price.
        price.text = billing.price ?: "—"

        // Icone e texto para cada estado da assinatura.
        val stamp = { t: Long ->
            DateFormat.getDateInstance(DateFormat.SHORT, Str.locale).format(Date(t))
        }
        // The branches are checked top-down and the first match wins. A pro subscription with
        // status "expired" skips the first pro branch and lands on the plain pro one. An entitled,
        // auto-renewing subscription in "grace" matches the renewal branch before the grace
        // branch. A null expiresAt formats as the epoch date.
        val (icon, text) = when {
            s == null ->
                R.drawable.ic_dot to Str.of(R.string.common_carregando)

            s.pro && s.status in listOf("active", "grace") ->
                R.drawable.ic_check_circle to
                    Str.of(R.string.paywall_voce_tem_pro_pelo_dispositivo, stamp(s.expiresAt ?: 0L))

            s.pro ->
                R.drawable.ic_check_circle to Str.of(R.string.paywall_pro_ativo_dispositivo_obd_log)

            s.entitled && s.autoRenewing ->
                R.drawable.ic_check_circle to Str.of(R.string.paywall_pro_ativo_renova_em, stamp(s.expiresAt ?: 0L))

            s.entitled && s.status == "grace" ->
                R.drawable.ic_warning to
                    Str.of(R.string.paywall_pagamento_recusado_atualize_a_forma, stamp(s.expiresAt ?: 0L))

            s.entitled ->
                R.drawable.ic_warning to
                    Str.of(R.string.paywall_assinatura_cancelada_o_pro_vale, stamp(s.expiresAt ?: 0L))

            s.status == "on_hold" ->
                R.drawable.ic_warning to Str.of(R.string.paywall_pagamento_pendente_atualize_a_forma)

            s.status == "paused" ->
                R.drawable.ic_warning to Str.of(R.string.paywall_assinatura_pausada_na_google_play)

            s.status == "expired" || s.status == "canceled" ->
                R.drawable.ic_warning to
                    Str.of(
                        R.string.paywall_o_pro_venceu_em_voce,
                        stamp(s.expiresAt ?: 0L),
                    )

            else ->
                R.drawable.ic_dot to Str.of(R.string.paywall_plano_gratis)
        }
        stateIcon.setImageResource(icon)
        state.text = text

        // Gerenciar SO existe quando ha o que gerenciar.
        val hasSub = s != null && s.status in listOf("active", "canceled", "grace", "on_hold", "paused")
        // A canceled subscription that is still entitled gives mayAct true, which shows manage and
        // hides subscribe. An "expired" status fails hasSub, so subscribe stays visible.
        val mayAct = hasSub && (s!!.entitled || s.status in listOf("on_hold", "paused"))
        manage.visibility = if (mayAct) View.VISIBLE else View.GONE
        subscribe.visibility = if (mayAct || s?.pro == true) View.GONE else View.VISIBLE
        // Restore stays visible unless the subscription is entitled, including while sub is still
        // loading.
        restore.visibility = if (s?.entitled == true) View.GONE else View.VISIBLE

        val p = billing.price
        subscribe.text =
            if (p == null) Str.of(R.string.paywall_assinar) else Str.of(R.string.paywall_assinar_por_ao_mes, p)

        // Only an explicit false counts; a null sub does not mark billing unavailable.
        val indisponivel = s?.billingAvailable == false
        // Buying needs billing ready, the server not reporting billing unavailable, and a loaded
        // subscription.
        subscribe.isEnabled = canBuy && !indisponivel && s != null
        when {
            indisponivel ->
                say(Str.of(R.string.paywall_a_assinatura_esta_indisponivel_no))
            !canBuy && !mayAct ->
                say(Str.of(R.string.paywall_a_assinatura_so_esta_disponivel))
            // Only the two availability notices this method sets are cleared, by comparing their
            // text, so errors and purchase results stay on screen.
            message.text.toString() == Str.of(R.string.paywall_a_assinatura_so_esta_disponivel)
                || message.text.toString() == Str.of(R.string.paywall_a_assinatura_esta_indisponivel_no) ->
                say(null)
        }
    }
}
