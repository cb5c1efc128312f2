package net.garnovan.android.batteryquicktile

import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.service.quicksettings.TileService
import androidx.lifecycle.LiveData
import app.billing2.BillingManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowTileService
import java.lang.reflect.Modifier
import java.util.concurrent.Executor
import java.util.function.Consumer

fun product(id: String, title: String, price: String?) =
    ProductDetails(id, title, "about $title", price?.let { ProductDetails.OneTimePurchaseOfferDetails(it) })

fun purchase(orderId: String, productId: String, state: Int = 1, acknowledged: Boolean = false) =
    Purchase(Purchase.json(orderId, productId, state, acknowledged), null)

/**
 * Empties the billing stand-in and gives the BillingManager singleton, which outlives a test's application, a
 * fresh state; then starts billing as the application does, with [owned] already bought, and waits for the restore.
 */
fun restartBilling(vararg owned: Purchase, setupResponse: Int = 0) {
    BillingClient.catalogue.clear()
    BillingClient.owned.clear()
    BillingClient.owned += owned
    BillingClient.acknowledged.clear()
    BillingClient.setupResponse = setupResponse
    BillingClient.launchResponse = 0
    BillingClient.purchaseResponse = 1
    val manager = BillingManager.getInstance()
    val fresh = BillingManager()
    BillingManager::class.java.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && it.name != "purchasesUpdatedListener" }
        .forEach {
            it.isAccessible = true
            (it.get(manager) as? Thread)?.interrupt()
            it.set(manager, it.get(fresh))
        }
    app.setup()
    idleUntil { billingState() != BillingManager.State.QUERYING }
}

/** How far BillingManager got in restoring the purchases. */
fun billingState() = BillingManager::class.java.getDeclaredField("stateLiveData")
    .run { isAccessible = true; (get(BillingManager.getInstance()) as LiveData<*>).value }

/** Records what the tile collapses into, which Robolectric leaves to the system server from API 34. */
@Implements(TileService::class)
class CollapsingTileShadow : ShadowTileService() {
    @Implementation(minSdk = 34)
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        collapsed = pendingIntent
    }

    companion object {
        var collapsed: PendingIntent? = null
    }
}

/** Records the tile that the app asks the system to add. */
@Implements(StatusBarManager::class)
class TileRequestShadow : ShadowStatusBarManager() {
    @Implementation(minSdk = 33)
    protected fun requestAddTileService(
        component: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>
    ) {
        requested = component
    }

    companion object {
        var requested: ComponentName? = null
    }
}
