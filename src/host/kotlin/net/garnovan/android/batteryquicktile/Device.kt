package net.garnovan.android.batteryquicktile

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The device's part, played for the start (AppHost) and the tests alike.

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

