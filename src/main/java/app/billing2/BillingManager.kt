/*
 * Keeps the app's Play Billing state in one shared instance. It connects a BillingClient, loads
 * owned in-app purchases into a LiveData map keyed by product id, and grants a timed reward that
 * is saved in shared preferences and shown in that map under the key "reward". init must run
 * first, in the application's main process, because it creates the client, preferences and context
 * that the other methods use. Purchases from queries and from the purchase listener both go
 * through processPurchases on background threads, and a state LiveData tracks the load and blocks
 * repeat loads.
 */
package app.billing2

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Calendar
import base.BaseApplication
import common.R
import livedata.LiveDataUtil
import util.ProcessNameProvider

class BillingManager {

    enum class ProductType {
        IAP,
        REWARDED,
        SUBS,
        PEE
    }

    /**
     * Groups the purchases held for one product id; a Purchase covering several products is added
     * to the entry of each one.
     */
    class ProductPurchases(
        private val type: ProductType,
        val product: String,
        val purchases: ArrayList<Purchase> = ArrayList(),
    )

    /**
     * QUERYING blocks a second load until the current one answers, and ERROR_NO_PLAY_SERVICES
     * blocks every later load.
     */
    enum class State {
        NONE,
        QUERYING,
        QUERIED,
        ERROR_RESPONSE_NOT_OK,
        ERROR_NO_PLAY_SERVICES,
    }

    /**
     * Represents the reward in the purchase map: the signature slot carries the expiry time in
     * milliseconds as text, and the state is forced to 1 (purchased), so hasPurchase and
     * hasAnyPurchase count it.
     */
    class RewardPurchase(signature: String?) : Purchase("{}", signature) {
        override fun getPurchaseState(): Int {
            return 1
        }
    }

    /**
     * Null until init succeeds in the main process; once set, later init calls return at once, and
     * while it is null getErrorMessage yields an empty string.
     */
    private var context: Context? = null
    private lateinit var billingClient: BillingClient
    private var prefs: SharedPreferences? = null
    /**
     * The map is created empty and then changed in place; observers learn of changes through
     * LiveDataUtil.notifyChanged, not through a new value.
     */
    private val purchasesLiveData = MutableLiveData<HashMap<String, ProductPurchases>>().apply {
        setValue(
            HashMap()
        )
    }
    private val stateLiveData: MutableLiveData<State>
    private var playServicesAvailable = false
    /**
     * The thread now sleeping until the reward expires, kept so that a newer grant can interrupt
     * it.
     */
    private var rewardThread: Thread? = null
    /**
     * Overwritten by every init call that passes the already-initialized check, even when init
     * then stops for a non-main process.
     */
    private var iabEnabled = true
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, list ->
        onPurchasesUpdated(billingResult, list)
    }

    init {
        stateLiveData = MutableLiveData()
        stateLiveData.value = State.NONE
    }

    /**
     * Interrupting the old thread makes its sleep throw, and expireRewardAfter swallows that, so
     * the replaced timer ends without removing the reward and only the newest timer clears it.
     */
    private fun scheduleRewardExpiry(rewardUntil: Long) {
        try {
            rewardThread?.interrupt()
            val t = Thread(Runnable {
                expireRewardAfter(rewardUntil)
            })
            t.start()
            rewardThread = t
        } catch (_: Exception) {
        }
    }

    /**
     * Acts only when billing is enabled and the response code is 0 (OK); other results leave the
     * map alone and send no notification. Purchased items are acknowledged if needed and stored
     * once per product, matched by order id, while unspecified or pending ones are removed by
     * order id. Purchases missing from the list stay in the map. Example: order A covering
     * products x and y is added to both the x and y entries, and repeating the same list adds
     * nothing.
     */
    private fun processPurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        Log.d("SubInv", "+++ PBL, withIabSubscription: $iabEnabled, processPurchases: " + billingResult.getResponseCode())

        if (iabEnabled && billingResult.getResponseCode() == 0) {
            if (purchases != null) {
                for (purchase in purchases) {
                    Log.d("SubInv", "+++ PBL, processPurchases, purchase state [" + purchase.getOrderId() + "]=" + purchase.getPurchaseState())

                    when (purchase.getPurchaseState()) {
                        // purchased
                        1 -> {
                            // The acknowledgement runs asynchronously and its result is only
                            // logged, so the purchase is stored whether it succeeds or not.
                            if (!purchase.isAcknowledged()) {
                                val ackParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                billingClient.acknowledgePurchase(ackParams.build()) {
                                    onAcknowledged(it)
                                }
                            }

                            for (sku in purchase.getProducts()) {
                                var pp : ProductPurchases? = purchasesLiveData.value?.get(sku)
                                if (pp != null) {
                                    // Order id decides duplicates, so a purchase delivered by both
                                    // a query and the listener is stored once.
                                    var found = false
                                    if (pp.purchases.isNotEmpty()) {
                                        for (p in pp.purchases) {
                                            if (p.getOrderId() == purchase.getOrderId()) {
                                                found = true
                                                break
                                            }
                                        }
                                    }
                                    if (!found) {
                                        pp.purchases.add(purchase)
                                    }
                                } else {
                                    pp = ProductPurchases(ProductType.IAP, sku)
                                    pp.purchases.add(purchase)
                                    purchasesLiveData.value?.put(sku, pp)
                                }
                            }
                        }

                        // unspecified or pending: drop the purchase from its products
                        0, 2 -> {
                            for (sku in purchase.getProducts()) {
                                val pp = purchasesLiveData.value?.get(sku)
                                if (pp != null && pp.purchases.isNotEmpty()) {
                                    for (p in pp.purchases) {
                                        if (p.getOrderId() == purchase.getOrderId()) {
                                            // Breaking right after the remove stops the loop from
                                            // continuing over the changed list, and only the first
                                            // match is removed.
                                            pp.purchases.remove(p)
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Sent even when the purchase list is null, as long as the response was OK.
            LiveDataUtil.notifyChanged(purchasesLiveData)
        }
    }

    /**
     * Hands the listener's result to processPurchases on a new thread instead of doing the map
     * work on the listener's thread.
     */
    private fun onPurchasesUpdated(br: BillingResult, items: List<Purchase>?) {
        val t = Thread {
            processPurchases(br, items)
        }
        t.start()
    }

    /**
     * LiveData.setValue may only be called on the main thread, so other threads use postValue. An
     * equal state is skipped to avoid a needless notification.
     */
    private fun setState(b: State) {
        if (stateLiveData.value != b) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                stateLiveData.postValue(b)
            } else {
                stateLiveData.value = b
            }
        }
    }

    /**
     * Does nothing when billing is disabled, a load is running, or Play services were found
     * missing. Otherwise it sets QUERYING, and the query callback later sets QUERIED or
     * ERROR_RESPONSE_NOT_OK.
     */
    fun loadIabPurchases() {
        if (!iabEnabled) {
            Log.d("SubInv", "+++ PBL, loadIabPurchases, don't support IAB, return")
            return
        }
        if (stateLiveData.value == State.QUERYING) {
            Log.d("SubInv", "+++ PBL, loadIabPurchases, querying, return")
            return
        }
        if (stateLiveData.value == State.ERROR_NO_PLAY_SERVICES) {
            Log.d("SubInv", "+++ PBL, loadIabPurchases, no play services, return")
            return
        }

        setState(State.QUERYING)
        Log.d("SubInv", "+++ PBL, loadIabPurchases, run")
        val t = Thread(Runnable {
            // wait for the billing client while Play services are available
            while (true) {
                if (billingClient.isReady()) {
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build()) { br, purchases ->
                        val success = br.getResponseCode() == 0
                        if (success) {
                            processPurchases(br, purchases)
                        }
                        Log.d(
                            "SubInv",
                            "+++ PBL, loadIabPurchases, set=" + if (success) State.QUERIED else State.ERROR_RESPONSE_NOT_OK
                        )
                        // The state changes only when the async query answers, so QUERYING lasts
                        // until then.
                        setState(if (success) State.QUERIED else State.ERROR_RESPONSE_NOT_OK)
                    }
                    return@Runnable
                }
                // Without Play services the loop ends after one failed readiness check, and the
                // state becomes ERROR_NO_PLAY_SERVICES.
                if (!playServicesAvailable) break
                try {
                    Thread.sleep(5000)
                } catch (_: Exception) {
                }
            }
            Log.d("SubInv", "+++ PBL, loadIabPurchases, set=no play services")
            setState(State.ERROR_NO_PLAY_SERVICES)
        })
        t.start()
    }

    /**
     * Fetches details for in-app product ids on a background thread and delivers the result on the
     * caller's thread through a Handler, so the caller must own a Looper or the !! throws. The
     * returned LiveData is a cancel flag: setting it to true stops any callback from being posted.
     * Example: with billing disabled, onError gets the -2 (feature not supported) message at once
     * and no thread starts. If the client never becomes ready and Play services are missing,
     * onError gets the code 2 (service unavailable) message.
     */
    fun queryProductDetails(
        products: List<String>,
        onQueried: (List<ProductDetails>) -> Unit,
        onError: (String) -> Unit,
    ): MutableLiveData<Boolean> {
        val cancelLiveData = MutableLiveData<Boolean>()
        val handler = Handler(Looper.myLooper()!!)
        val t = Thread(Runnable {
            while (true) {
                // A cancelled request skips the query and goes to the wait step below, which
                // either sleeps again or returns without posting anything.
                if (cancelLiveData.value != true) {
                    if (billingClient.isReady()) {
                        val params = QueryProductDetailsParams.newBuilder()
                        val prodList = ArrayList<QueryProductDetailsParams.Product>()
                        for (product in products) {
                            val item = QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(product)
                                .setProductType("inapp")
                            prodList.add(item.build())
                        }
                        params.setProductList(
                            prodList.toList()
                        )
                        val queryProductDetailsParams = params.build()
                        billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                        ) { billingResult: BillingResult, productDetailsList: List<ProductDetails> ->
                            if (cancelLiveData.value != true) {
                                handler.post {
                                    if (billingResult.getResponseCode() == 0) {
                                        onQueried.invoke(productDetailsList)
                                    } else {
                                        onError.invoke(getErrorMessage(billingResult.getResponseCode()))
                                    }
                                }
                            }
                        }
                        return@Runnable
                    }
                }
                try {
                    if (playServicesAvailable) {
                        Thread.sleep(5000)
                        continue
                    }
                    if (cancelLiveData.value != true) {
                        handler.post {
                            onError.invoke(getErrorMessage(2))
                        }
                    }
                    return@Runnable
                } catch (_: Exception) {
                }
            }
        })
        if (iabEnabled) {
            t.start()
        } else {
            onError.invoke(getErrorMessage(-2))
        }
        return cancelLiveData
    }

    fun getPurchasesLiveData(): MutableLiveData<HashMap<String, ProductPurchases>> {
        return purchasesLiveData
    }

    /**
     * Replaces the reward entry with one RewardPurchase that carries the expiry time, then
     * restarts the expiry timer. Notifying is optional because restoreRewardState sends its own
     * notification afterwards.
     */
    private fun grantReward(rewardUntil: Long, updateLiveData: Boolean = false) {
        val productPurchases = ProductPurchases(ProductType.REWARDED, "reward")
        productPurchases.purchases.add(RewardPurchase(rewardUntil.toString()))
        purchasesLiveData.value?.put(productPurchases.product, productPurchases)
        if (updateLiveData) LiveDataUtil.notifyChanged(purchasesLiveData)

        scheduleRewardExpiry(rewardUntil)
    }

    /**
     * Sleeps for the time left, then removes the reward entry and notifies observers; a time
     * already past removes it at once. Example: an expiry 60000 ms ahead sleeps 60000 ms. An
     * interrupt during the sleep skips the removal.
     */
    private fun expireRewardAfter(rewardUntil: Long) {
        try {
            val current = Calendar.getInstance().timeInMillis
            val expiresAfter = rewardUntil - current
            if (expiresAfter > 0) {
                Thread.sleep(expiresAfter)
            }
            purchasesLiveData.value?.remove("reward")
            LiveDataUtil.notifyChanged(purchasesLiveData)
        } catch (_: Exception) {
        }
    }

    /**
     * Adds ms to the stored expiry if that expiry is at or after today's local midnight; otherwise
     * it counts from that midnight. The result is saved and granted. Example: 10:00 today plus one
     * hour gives 11:00, and an expiry from yesterday plus one hour gives 01:00 today. With nothing
     * stored, getRewardUntil returns now, so the result is now plus ms.
     */
    fun extendReward(ms: Long) {
        val todayStart = Calendar.getInstance()
        todayStart.set(Calendar.HOUR_OF_DAY, 0)
        todayStart.set(Calendar.MINUTE, 0)
        todayStart.set(Calendar.SECOND, 0)
        todayStart.set(Calendar.MILLISECOND, 0)
        val rewardEarlier = getRewardUntil()
        val rewardUntil = if (rewardEarlier >= todayStart.timeInMillis) {
            rewardEarlier + ms
        } else {
            todayStart.timeInMillis + ms
        }
        prefs?.edit()?.let {
            it.putLong("Pref.RewardUntil", rewardUntil)
            it.apply()
        }
        grantReward(rewardUntil, true)
    }

    /**
     * Falls back to the current time when nothing is stored or when preferences are not set up
     * yet.
     */
    fun getRewardUntil(): Long {
        val rewardUntil = Calendar.getInstance().timeInMillis
        return prefs?.getLong("Pref.RewardUntil", rewardUntil) ?: rewardUntil
    }

    /**
     * True when any stored purchase in state 1 lists productId among its products.
     */
    fun hasPurchase(productId: String): Boolean {
        var found = false
        val map = purchasesLiveData.value
        if (map != null) {
            for (pp in map.values) {
                if (pp.purchases.isNotEmpty()) {
                    for (purchase in pp.purchases) {
                        if (purchase.getPurchaseState() == 1) {
                            for (product in purchase.getProducts()) {
                                if (product == productId) {
                                    found = true
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        return found
    }

    /**
     * True when any stored purchase is in state 1, which includes a reward that has not yet
     * expired.
     */
    fun hasAnyPurchase(): Boolean {
        var found = false
        val map = purchasesLiveData.value
        if (map != null) {
            for (pp in map.values) {
                if (pp.purchases.isNotEmpty()) {
                    for (purchase in pp.purchases) {
                        if (purchase.getPurchaseState() == 1) {
                            found = true
                            break
                        }
                    }
                }
            }
        }
        return found
    }

    /**
     * Opens the Play purchase screen for one product, adding the offer token only when one is
     * given. A response code of 0 calls onLaunched; any other code, or -2 when billing is
     * disabled, sends the mapped message to onError. The purchase result itself comes later
     * through the purchases listener.
     */
    fun launchPurchaseFlow(
        activity: Activity,
        productDetails: ProductDetails,
        offerToken: String?,
        onLaunched: () -> Unit,
        onError: (String) -> Unit,
    ) {
        var launchResponseCode = 0
        if (iabEnabled) {
            val productDetailsParamsList = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
            if (offerToken != null) {
                productDetailsParamsList.setOfferToken(offerToken)
            }
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(productDetailsParamsList.build())
                )
                .build()
            val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode()
            if (responseCode == 0) {
                onLaunched.invoke()
            } else {
                launchResponseCode = responseCode
            }
        } else {
            launchResponseCode = -2
        }
        if (launchResponseCode != 0) {
            onError.invoke(getErrorMessage(launchResponseCode))
        }
    }

    private fun onAcknowledged(it: BillingResult) {
        Log.d("SubInv", "+++ PBL, acknowledge result code: " + it.getResponseCode())
    }

    /**
     * Maps a Play Billing response code to a localized string; codes not listed, such as 5 or 6,
     * map to billing_error. Returns an empty string when context is null or the lookup throws.
     */
    private fun getErrorMessage(i: Int): String {
        var ret = ""
        try {
            // billing response code to message
            val resId = when (i) {
                -3 -> R.string.billing_service_timeout
                -2 -> R.string.billing_feature_not_supported
                -1 -> R.string.billing_service_disconnected
                0 -> R.string.billing_ok
                1 -> R.string.billing_user_canceled
                2 -> R.string.billing_service_unavailable
                3 -> R.string.billing_unavailable
                4 -> R.string.billing_item_unavailable
                7 -> R.string.billing_item_already_owned
                8 -> R.string.billing_item_not_owned
                12 -> R.string.billing_network_error
                else -> R.string.billing_error
            }
            ret = context?.getString(resId) ?: ""
        } catch (_: Exception) {
        }
        return ret
    }

    /**
     * Only the main process of a BaseApplication gets a context, preferences and a client. Other
     * processes return with context still null, so a later call can still initialize.
     */
    fun init(context: Context, checkReward: Boolean, iabEnabled: Boolean) {
        if (this.context != null) return

        this.iabEnabled = iabEnabled

        val pn = ProcessNameProvider.getProcessName()
        if (context !is BaseApplication || context.getMainProcessName() != pn) {
            Log.d("SubInv", "+++ PBL, init, ignored process=$pn")
            return
        }

        Log.d("SubInv", "+++ PBL, init, process=$pn")
        this.context = context
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        playServicesAvailable = isPlayServicesAvailable(context)
        if (checkReward) {
            restoreRewardState()
        }
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        if (iabEnabled) {
            // The callback ignores the setup result, so a failed setup still starts a load, and
            // that load waits for the client while Play services are present.
            connect(Handler(Looper.myLooper()!!)) { _, _ ->
                loadIabPurchases()
            }
        }
    }

    /**
     * After setup finishes, it reports the result. If the client is still not ready and the code
     * can be retried, it connects again ten seconds later on the given handler, and repeats for as
     * long as such codes come back.
     */
    private fun connect(
        handler: Handler,
        onConnected: (Boolean, String) -> Unit,
    ) {
        if (!iabEnabled) return

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                onConnected.invoke(
                    billingResult.getResponseCode() == 0,
                    getErrorMessage(billingResult.getResponseCode())
                )

                if (!billingClient.isReady()) {
                    // retry on disconnected, error, service unavailable and billing unavailable
                    when (billingResult.getResponseCode()) {
                        -1, 6, 2, 3 -> {
                            handler.postDelayed({
                                connect(handler, onConnected)
                            }, 10000)
                        }
                    }
                }
            }
        })
    }

    /**
     * Treats Play services as present even when an update is needed or the service is disabled, so
     * the load loops keep waiting for the client on such devices instead of failing at once.
     */
    private fun isPlayServicesAvailable(context: Context): Boolean {
        // success, service updating, update required or service disabled
        return when (GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context)) {
            0, 18, 2, 3 -> true
            else -> false
        }
    }

    /**
     * A stored expiry still in the future grants the reward again and restarts its timer;
     * otherwise any reward entry is removed. Observers are notified in both cases.
     */
    private fun restoreRewardState() {
        val currentTimeMillis = Calendar.getInstance().timeInMillis
        val timestampFromPrefs = prefs?.getLong("Pref.RewardUntil", currentTimeMillis) ?: currentTimeMillis
        if (timestampFromPrefs > currentTimeMillis) {
            grantReward(timestampFromPrefs)
        } else {
            purchasesLiveData.value?.remove("reward")
        }
        LiveDataUtil.notifyChanged(purchasesLiveData)
    }

    companion object {
        /**
         * Created eagerly when the class loads; all callers share this single instance and its
         * state.
         */
        private val INSTANCE = BillingManager()
        fun getInstance(): BillingManager {
            return INSTANCE
        }
    }
}
