package me.quavovia.app.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Google Play subscriptions. start() connects once and loads the three subscription products;
 * a completed purchase waits in [pendingPurchase] until the caller has had it verified by the
 * backend and calls consumePending().
 */
object PlayBillingService {
    private const val TAG = "PlayBilling"

    private val SUBSCRIPTION_IDS = listOf(
        "quavovia_plus_monthly",
        "quavovia_pro_monthly",
        "quavovia_pro_connect_monthly",
    )

    @Volatile
    private var client: BillingClient? = null

    private val _products = MutableStateFlow<List<ProductDetails>>(emptyList())
    val products: StateFlow<List<ProductDetails>> = _products.asStateFlow()

    private val _pendingPurchase = MutableStateFlow<Purchase?>(null)
    val pendingPurchase: StateFlow<Purchase?> = _pendingPurchase.asStateFlow()

    private val purchasesListener = PurchasesUpdatedListener { result, purchases ->
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A PENDING purchase (e.g. cash payment) is not published until Play reports it paid.
                val paid = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                if (paid != null) _pendingPurchase.value = paid
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> Log.i(TAG, "Kauf abgebrochen")
            else -> Log.w(TAG, "Kauf fehlgeschlagen (${result.responseCode}): ${result.debugMessage}")
        }
    }

    /** Safe to call on every Activity start: connects only once. */
    @Synchronized
    fun start(context: Context) {
        if (client != null) return
        // The application context, so the client does not keep an Activity alive.
        val c = BillingClient.newBuilder(context.applicationContext)
            .setListener(purchasesListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        client = c
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProducts(c)
                } else {
                    Log.w(TAG, "Billing-Setup fehlgeschlagen: ${billingResult.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {
                // The next start() connects anew.
                synchronized(this@PlayBillingService) { if (client === c) client = null }
            }
        })
    }

    private fun queryProducts(c: BillingClient) {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(SUBSCRIPTION_IDS.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            })
            .build()
        c.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                _products.value = details
            } else {
                Log.w(TAG, "Produkte nicht geladen: ${result.debugMessage}")
            }
        }
    }

    /**
     * Opens Play's purchase sheet for [productId]. [billingPeriod] ("monthly" or "yearly") names
     * the base plan; without such a plan the product's first offer is used.
     */
    fun launchPurchase(activity: Activity, productId: String, billingPeriod: String) {
        val c = client ?: return
        val details = _products.value.firstOrNull { it.productId == productId } ?: return
        val offers = details.subscriptionOfferDetails.orEmpty()
        val offer = offers.firstOrNull { it.basePlanId == billingPeriod } ?: offers.firstOrNull() ?: return
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(offer.offerToken)
                    .build()
            ))
            .build()
        val result = c.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Kauf nicht gestartet: ${result.debugMessage}")
        }
    }

    /** Called once the pending purchase has been handled. */
    fun consumePending() {
        _pendingPurchase.value = null
    }
}
