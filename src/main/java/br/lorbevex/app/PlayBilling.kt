/*
 * Wraps a Play Billing client around one subscription product, whose details are fetched once and
 * cached. start connects, or reuses a ready connection, then queries the details; price, ready and
 * buy all read that cache, so buy only works after start has reported true. Purchase updates from
 * the store listener and from restore take the same path: the purchased entries plus a pending
 * flag go to onPurchases. Failures become localized messages through describe and go to onProblem,
 * and close ends the connection.
 */
package br.lorbevex.app

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Assinatura mensal da versão Play Store. O app pergunta o preço, mostra, e só
 * pede a compra com um id de conta ofuscado.
 */
class PlayBilling(
    context: Context,
    private val onPurchases: (List<Purchase>, pending: Boolean) -> Unit,
    private val onProblem: (String) -> Unit,
) {
    /**
     * Null until a details query succeeds, and reset to null when one fails, so ready turns false
     * and buy reports the subscription as unavailable.
     */
    private var details: ProductDetails? = null

    private val client: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases ->
            when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // The purchase list can be null even with OK, so orEmpty keeps the filters
                    // from failing.
                    val list = purchases.orEmpty()
                    onPurchases(list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED },
                        list.any { it.purchaseState == Purchase.PurchaseState.PENDING })
                }
                // A cancelled purchase is silent: neither callback fires.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                }
                // An already owned item is re-read through restore, so it reaches onPurchases just
                // like a new purchase.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restore()
                else -> onProblem(describe(result.responseCode))
            }
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /**
     * done(false) means setup failed; done(true) comes only from query once details are found.
     */
    fun start(done: (ready: Boolean) -> Unit) {
        if (client.isReady) {
            query(done)
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) query(done) else done(false)
            }
            // A dropped connection is not retried here; a later start sees isReady false and
            // reconnects.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun query(done: (Boolean) -> Unit) {
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.SUBS).build()
            )
        ).build()
        // Only one product is requested, so the first match is taken; an empty result leaves
        // details null and gives done(false).
        client.queryProductDetailsAsync(params) { result, found ->
            details = if (result.responseCode == BillingClient.BillingResponseCode.OK) found.firstOrNull() else null
            done(details != null)
        }
    }

    /**
     * Uses the last pricing phase of the first offer: with a free trial followed by the monthly
     * charge, the charge is shown.
     */
    val price: String?
        get() = details?.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice

    val ready: Boolean get() = details != null

    fun buy(activity: Activity, accountId: String) {
        val product = details
        val offer = product?.subscriptionOfferDetails?.firstOrNull()
        if (product == null || offer == null) {
            onProblem(Str.of(R.string.play_billing_a_assinatura_nao_esta_disponivel))
            return
        }
        val flow = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(accountId)
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product).setOfferToken(offer.offerToken).build()
                )
            ).build()
        val result = client.launchBillingFlow(activity, flow)
        // Only a failed launch is reported here; the purchase outcome arrives through the client
        // listener.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) onProblem(describe(result.responseCode))
    }

    fun restore() {
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                onPurchases(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED },
                    purchases.any { it.purchaseState == Purchase.PurchaseState.PENDING })
            } else {
                onProblem(describe(result.responseCode))
            }
        }
    }

    fun close() {
        // runCatching swallows any exception thrown while ending the connection.
        runCatching { client.endConnection() }
    }

    /**
     * Several response codes share a message; any code not listed gets the generic failure text.
     */
    private fun describe(code: Int): String = when (code) {
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
            Str.of(R.string.play_billing_a_compra_nao_esta_disponivel)
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
        BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
            Str.of(R.string.play_billing_esta_assinatura_ainda_nao_esta)
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingClient.BillingResponseCode.NETWORK_ERROR ->
            Str.of(R.string.play_billing_a_google_play_nao_respondeu)
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
            Str.of(R.string.play_billing_a_compra_nao_esta_disponivel)
        else -> Str.of(R.string.play_billing_nao_deu_para_concluir_a)
    }

    companion object {
        /**
         * The id is queried as a subscription product.
         */
        const val PRODUCT_ID = "lorbevex_mensal"
    }
}
