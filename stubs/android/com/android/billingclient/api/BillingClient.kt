// Stand-in for Google Play Billing Library 7 (com.android.billingclient:billing), NOT the real library.
// Play's billing service is not rebuilt here: the stand-in connects at once, lists exactly the
// products asked for (each with the subscription base plans "monthly" and "yearly") and answers
// every purchase flow unpaid, as USER_CANCELED. Callbacks run synchronously on the calling thread.
// Only tests call BillingStandIn.reportPurchaseForTest: nothing in the app can make a purchase succeed.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object ProductType {
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchases: PendingPurchasesParams? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(params: PendingPurchasesParams): Builder = apply { pendingPurchases = params }

        fun build(): BillingClient {
            // The real builder refuses both omissions too.
            val l = requireNotNull(listener) { "Please provide a valid listener for purchases updates." }
            requireNotNull(pendingPurchases) { "Pending purchases for one-time products must be supported." }
            return BillingClient(l).also { BillingStandIn.listeners.add(l) }
        }
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productList.map { p ->
            val offers = listOf("monthly", "yearly").map { ProductDetails.SubscriptionOfferDetails(it, "${p.productId}:$it") }
            ProductDetails(p.productId, offers.takeIf { p.productType == ProductType.SUBS })
        }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details)
    }

    /** The flow "opens" and the user leaves it without paying. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Where the real library answers DEVELOPER_ERROR, the stand-in fails loudly.
        val p = params.productDetailsParamsList.singleOrNull()
        require(p?.productDetails?.subscriptionOfferDetails.orEmpty().any { it.offerToken == p?.offerToken }) {
            "One product with one of its subscription offer tokens expected"
        }
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Kauf abgebrochen"), null)
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts(): Builder = this
        fun build(): PendingPurchasesParams = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

/** Test hook, called only by tests: the one way a purchase can succeed. */
object BillingStandIn {
    internal val listeners = CopyOnWriteArrayList<PurchasesUpdatedListener>()

    /** Delivers a PURCHASED purchase of [productId] to the listeners of every client built so far. */
    fun reportPurchaseForTest(productId: String, purchaseToken: String) {
        val purchase = Purchase(listOf(productId), purchaseToken, Purchase.PurchaseState.PURCHASED)
        listeners.forEach { it.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), listOf(purchase)) }
    }
}
