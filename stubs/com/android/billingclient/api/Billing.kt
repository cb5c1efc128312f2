// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves: a billing service
// that is not rebuilt here. It carries only the members that BillingManager and PurchaseDialog call, under the
// short names that they use. It answers unpaid: the catalogue is empty, no purchase is owned and a launched
// purchase ends as cancelled, unless a test or the start's host part fills [d_2.catalogue] or [d_2.owned] or sets
// [d_2.purchaseResponse].
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** BillingResult: [b] is the response code (0 OK, 1 user cancelled, 3 billing unavailable, 7 already owned...). */
class h_2(private val responseCode: Int) {
    fun b(): Int = responseCode
}

/**
 * A purchase, read from its JSON: "orderId" ([a]), "productIds" ([c]), "purchaseState" ([d]: 0 unspecified,
 * 1 purchased, 2 pending), "purchaseToken" ([e]) and "acknowledged" ([g]).
 */
open class Purchase(json: String, val signature: String?) {
    private val data = JSONObject(json)

    fun a(): String = data.optString("orderId")
    fun c(): List<String> = data.optJSONArray("productIds")?.let { ids -> List(ids.length()) { ids.getString(it) } } ?: listOf()
    open fun d(): Int = data.optInt("purchaseState")
    fun e(): String = data.optString("purchaseToken")
    fun g(): Boolean = data.optBoolean("acknowledged")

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

/** PurchasesUpdatedListener. */
fun interface p_2 {
    fun a(billingResult: h_2, purchases: List<Purchase>?)
}

/** BillingClientStateListener. */
interface f_2 {
    fun onBillingSetupFinished(billingResult: h_2)
    fun onBillingServiceDisconnected()
}

/** AcknowledgePurchaseParams: built with `b()`, its token set with `b(token)`. */
class a_2 private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun b(purchaseToken: String) = apply { token = purchaseToken }
        fun a() = a_2(token)
    }

    companion object {
        fun b() = Builder()
    }
}

/** QueryPurchasesParams: built with `a()`, its product type set with `b(type)`. */
class s_2 private constructor(val productType: String) {
    class Builder {
        private var type = ""
        fun b(productType: String) = apply { type = productType }
        fun a() = s_2(type)
    }

    companion object {
        fun a() = Builder()
    }
}

/** QueryProductDetailsParams: built with `a()`, its products ([b_2]) set with `b(list)`. */
class q_2 private constructor(val products: List<b_2>) {
    /** One product to query: `b(productId)`, `c(productType)`. */
    class b_2 private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun b(productId: String) = apply { id = productId }
            fun c(productType: String) = apply { type = productType }
            fun a() = b_2(id, type)
        }

        companion object {
            fun a() = Builder()
        }
    }

    class Builder {
        private var list = listOf<b_2>()
        fun b(products: List<b_2>) = apply { list = products }
        fun a() = q_2(list)
    }

    companion object {
        fun a() = Builder()
    }
}

/** BillingFlowParams: built with `a()`, its products ([b_2]) set with `b(list)`. */
class g_2 private constructor(val products: List<b_2>) {
    /** One product to buy: `c(productDetails)`, `b(offerToken)`. */
    class b_2 private constructor(val productDetails: ProductDetails?, val offerToken: String?) {
        class Builder {
            private var details: ProductDetails? = null
            private var token: String? = null
            fun c(productDetails: ProductDetails) = apply { details = productDetails }
            fun b(offerToken: String) = apply { token = offerToken }
            fun a() = b_2(details, token)
        }

        companion object {
            fun a() = Builder()
        }
    }

    class Builder {
        private var list = listOf<b_2>()
        fun b(products: List<b_2>) = apply { list = products }
        fun a() = g_2(list)
    }

    companion object {
        fun a() = Builder()
    }
}

/**
 * BillingClient: built with `e(context).d(listener).b().a()`; [i] connects, [c] tells it is ready, [f] queries
 * the catalogue, [h] the owned purchases, [d] launches a purchase and [a] acknowledges one.
 */
class d_2 private constructor(private val listener: p_2?) {
    private var ready = false

    class Builder {
        private var listener: p_2? = null
        fun d(purchasesUpdatedListener: p_2) = apply { listener = purchasesUpdatedListener }

        /** Pending purchases are always enabled here. */
        fun b() = this
        fun a() = d_2(listener)
    }

    fun i(stateListener: f_2) {
        ready = setupResponse == 0
        stateListener.onBillingSetupFinished(h_2(setupResponse))
    }

    fun c(): Boolean = ready

    fun f(params: q_2, listener: (h_2, List<ProductDetails>) -> Unit) {
        val ids = params.products.map { it.productId }
        listener(h_2(0), catalogue.filter { it.productId in ids })
    }

    fun h(params: s_2, listener: (h_2, List<Purchase>) -> Unit) {
        listener(h_2(0), owned.toList())
    }

    fun a(params: a_2, listener: (h_2) -> Unit) {
        acknowledged += params.purchaseToken
        listener(h_2(0))
    }

    /** Buys the products when [purchaseResponse] is 0 and reports the flow's end to the listener. */
    fun d(activity: Activity, params: g_2): h_2 {
        if (launchResponse != 0) return h_2(launchResponse)
        val bought = if (purchaseResponse != 0) null else params.products.mapNotNull { it.productDetails }.map {
            Purchase(Purchase.json("order-${owned.size + 1}", it.productId, 1, false), null)
        }
        bought?.let { owned += it }
        listener?.a(h_2(purchaseResponse), bought)
        return h_2(0)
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

        fun e(context: Context) = Builder()
    }
}
