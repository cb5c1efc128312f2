// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves: a billing service
// that is not rebuilt here. It carries only the members that BillingManager and PurchaseDialog call. It answers
// unpaid: the catalogue is empty, no purchase is owned and a launched purchase ends as cancelled, unless a test or
// the start's host part fills [BillingClient.catalogue] or [BillingClient.owned] or sets
// [BillingClient.purchaseResponse].
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The result of a billing call: its response code (0 OK, 1 user cancelled, 3 billing unavailable, 7 already owned...). */
class BillingResult(private val responseCode: Int) {
    fun getResponseCode(): Int = responseCode
}

/**
 * A purchase, read from its JSON: "orderId", "productIds", "purchaseState" (0 unspecified, 1 purchased, 2 pending),
 * "purchaseToken" and "acknowledged".
 */
open class Purchase(json: String, val signature: String?) {
    private val data = JSONObject(json)

    fun getOrderId(): String = data.optString("orderId")
    fun getProducts(): List<String> = data.optJSONArray("productIds")?.let { ids -> List(ids.length()) { ids.getString(it) } } ?: listOf()
    open fun getPurchaseState(): Int = data.optInt("purchaseState")
    fun getPurchaseToken(): String = data.optString("purchaseToken")
    fun isAcknowledged(): Boolean = data.optBoolean("acknowledged")

    companion object {
        /** The JSON of a purchase of [productId]. */
        fun json(orderId: String, productId: String, state: Int, acknowledged: Boolean): String =
            JSONObject().put("orderId", orderId).put("productIds", JSONArray().put(productId))
                .put("purchaseState", state).put("purchaseToken", "token-$orderId")
                .put("acknowledged", acknowledged).toString()
    }
}

/** A product of the catalogue; only one-time products carry [oneTimePurchaseOfferDetails]. */
class ProductDetails(
    val productId: String,
    val title: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val products: List<Product>) {
    /** One product to query. */
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<Product>()
        fun setProductList(products: List<Product>) = apply { list = products }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val products: List<ProductDetailsParams>) {
    /** One product to buy. */
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?, val offerToken: String?) {
        class Builder {
            private var details: ProductDetails? = null
            private var token: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun setOfferToken(offerToken: String) = apply { token = offerToken }
            fun build() = ProductDetailsParams(details, token)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(products: List<ProductDetailsParams>) = apply { list = products }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

/** The connection to the store: it tells the catalogue and the owned purchases, launches and acknowledges purchases. */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private var ready = false

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(purchasesUpdatedListener: PurchasesUpdatedListener) = apply { listener = purchasesUpdatedListener }

        /** Pending purchases are always enabled here. */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        ready = setupResponse == 0
        stateListener.onBillingSetupFinished(BillingResult(setupResponse))
    }

    fun isReady(): Boolean = ready

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: (BillingResult, List<ProductDetails>) -> Unit) {
        val ids = params.products.map { it.productId }
        listener(BillingResult(0), catalogue.filter { it.productId in ids })
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: (BillingResult, List<Purchase>) -> Unit) {
        listener(BillingResult(0), owned.toList())
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: (BillingResult) -> Unit) {
        acknowledged += params.purchaseToken
        listener(BillingResult(0))
    }

    /** Buys the products when [purchaseResponse] is 0 and reports the flow's end to the listener. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (launchResponse != 0) return BillingResult(launchResponse)
        val bought = if (purchaseResponse != 0) null else params.products.mapNotNull { it.productDetails }.map {
            Purchase(Purchase.json("order-${owned.size + 1}", it.productId, 1, false), null)
        }
        bought?.let { owned += it }
        listener?.onPurchasesUpdated(BillingResult(purchaseResponse), bought)
        return BillingResult(0)
    }

    companion object {
        /** The products the store sells. */
        val catalogue = mutableListOf<ProductDetails>()

        /** The purchases the account holds. */
        val owned = mutableListOf<Purchase>()

        /** The tokens of the purchases acknowledged. */
        val acknowledged = mutableListOf<String>()

        /** What connecting answers; the client is ready only when it is 0. */
        var setupResponse = 0

        /** What launching a purchase flow answers. */
        var launchResponse = 0

        /** How a launched purchase flow ends: 1 (cancelled by the user) unless set; 0 buys. */
        var purchaseResponse = 1

        fun newBuilder(context: Context) = Builder()
    }
}
