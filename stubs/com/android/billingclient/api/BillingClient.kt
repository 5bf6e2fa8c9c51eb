// Plain stand-in for Google Play billing (com.android.billingclient.api): Google Play is not here.
// The connection succeeds and products are found, but it answers unpaid: a billing flow ends with
// USER_CANCELED and no subscription is owned, unless a test's own call to approveNextPurchase() came first.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener) {
    private var approveNextFlow = false
    private val ownedSubscriptions
        get() = context.getSharedPreferences("billing-stand-in", Context.MODE_PRIVATE)

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(context, listener!!)
    }

    object ProductType {
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    /**
     * Reports OK synchronously, whereas the library connects to the Play service and reports
     * asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * Empty here, whereas the library's endConnection closes the service connection.
     */
    fun endConnection() {}

    /**
     * Always answers OK, with one result per requested id and a random offer token, whereas the
     * library asks Google Play and may return errors.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productList.map { product ->
            ProductDetails(product.productId, listOf(ProductDetails.SubscriptionOfferDetails(UUID.randomUUID().toString())))
        }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!approveNextFlow) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            return BillingResult(BillingResponseCode.OK)
        }
        approveNextFlow = false
        val productId = params.productDetailsParamsList.first().productDetails.productId
        val purchase = Purchase(context.packageName, listOf(productId), UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED)
        val owned = ownedSubscriptions.getStringSet(ProductType.SUBS, emptySet())!! + "$productId ${purchase.purchaseToken}"
        ownedSubscriptions.edit().putStringSet(ProductType.SUBS, owned).apply()
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Reads purchases from the app's own preferences, so they outlive the client within a test,
     * whereas the library asks Google Play.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val purchases = ownedSubscriptions.getStringSet(params.productType, emptySet())!!.map {
            val (productId, token) = it.split(" ")
            Purchase(context.packageName, listOf(productId), token, Purchase.PurchaseState.PURCHASED)
        }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases)
    }

    /** For a test's own use only: the next billing flow ends in a purchase. */
    fun approveNextPurchase() {
        approveNextFlow = true
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    kotlin.coroutines.suspendCoroutine { continuation ->
        queryPurchasesAsync(params) { billingResult, purchases ->
            continuation.resumeWith(Result.success(PurchasesResult(billingResult, purchases)))
        }
    }
