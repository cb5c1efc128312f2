package net.garnovan.android.batteryquicktile

import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.BatteryManager
import android.os.Looper
import android.service.quicksettings.TileService
import androidx.lifecycle.LiveData
import app.billing2.BillingManager
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.d_2
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowTileService
import java.lang.reflect.Modifier
import java.util.concurrent.Executor
import java.util.function.Consumer

val app get() = RuntimeEnvironment.getApplication() as MainApplication

/** Runs the main looper until [done], while background threads work; fails after five seconds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** The device's battery: the sticky broadcast and BatteryManager's current and status. */
fun setBattery(level: Int, scale: Int, tenthsC: Int, millivolts: Int, microamperes: Int, charging: Boolean) {
    app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, scale)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
    )
    shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
        setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, microamperes)
        setIntProperty(
            BatteryManager.BATTERY_PROPERTY_STATUS,
            if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING
        )
    }
}

/** Installs an activity that handles each action. */
fun installHandlers(vararg actions: String) = actions.forEach { action ->
    val component = ComponentName("com.android.settings", action)
    shadowOf(app.packageManager).addActivityIfNotPresent(component)
    shadowOf(app.packageManager)
        .addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
}

fun product(id: String, title: String, price: String?) =
    ProductDetails(id, title, "about $title", price?.let { ProductDetails.OneTimePurchaseOfferDetails(it) })

fun purchase(orderId: String, productId: String, state: Int = 1, acknowledged: Boolean = false) =
    Purchase(Purchase.json(orderId, productId, state, acknowledged), null)

/**
 * Empties the billing stand-in and gives the BillingManager singleton, which outlives a test's application, a
 * fresh state; then starts billing as the application does, with [owned] already bought, and waits for the restore.
 */
fun restartBilling(vararg owned: Purchase, setupResponse: Int = 0) {
    d_2.catalogue.clear()
    d_2.owned.clear()
    d_2.owned += owned
    d_2.acknowledged.clear()
    d_2.setupResponse = setupResponse
    d_2.launchResponse = 0
    d_2.purchaseResponse = 1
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
