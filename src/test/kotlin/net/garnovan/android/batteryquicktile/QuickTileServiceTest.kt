/*
 * Drives QuickTileService through Robolectric and checks the Quick Settings tile it draws from a
 * faked battery reading and from the stored settings. Each test builds a fresh service and makes
 * it start listening, optionally after changing prefs, the SDK level or system services first.
 * Changes made after that only reach the tile through a battery broadcast or a "conf_changed"
 * local broadcast, after the looper is idled. The click tests read the started intent from
 * CollapsingTileShadow or from the shadow application. The add/remove test checks both the stored
 * flag and the local broadcasts.
 */
package net.garnovan.android.batteryquicktile

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import android.service.quicksettings.Tile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers

/**
 * CollapsingTileShadow is needed so that a click's collapse intent can be read back on API 34 and
 * up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CollapsingTileShadow::class])
class QuickTileServiceTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Every test starts from this charging reading; tests that need another reading call
     * setBattery again.
     */
    @Before
    fun charging() = setBattery(45, 50, 315, 3800, 500000, true)

    /**
     * The service must be listening before qsTile carries any label, subtitle or state.
     */
    private fun listeningTile() = Robolectric.buildService(QuickTileService::class.java).create().get()
        .apply { onStartListening() }

    @Test
    fun showsLevelTemperatureAndWhileChargingVoltageCurrentAndPower() {
        val tile = listeningTile().qsTile
        // 45 of a scale of 50 gives 90%, and 315 tenths of a degree gives 31.5°C.
        assertEquals("90%   31.5°C", tile.label)
        // 3800 mV gives 3.8V and 500000 µA gives 0.5A, so the power is 3.8 × 0.5 = 1.9W.
        assertEquals("3.8V 0.5A 1.9W", tile.subtitle)
        assertEquals(Tile.STATE_ACTIVE, tile.state)
        assertEquals(R.drawable.ic_battery_charging_full_black_24dp, tile.icon.resId)
    }

    @Test
    fun notChargingLeavesCurrentAndPowerOut() {
        // A negative current with charging set to false leaves only the voltage in the subtitle.
        setBattery(45, 50, 315, 3800, -200000, false)
        val tile = listeningTile().qsTile
        assertEquals("3.8V", tile.subtitle)
        assertEquals(Tile.STATE_INACTIVE, tile.state)
        assertEquals(R.drawable.ic_battery_std_black_24dp, tile.icon.resId)
    }

    @Test
    fun beforeOreoUnpluggingEndsChargingToo() {
        // N_MR1 is API 25, which is below Oreo.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        val tile = listeningTile().qsTile
        assertEquals(Tile.STATE_ACTIVE, tile.state)
        setBattery(45, 50, 315, 3800, -200000, false)
        idleUntil { true }
        // Once unplugged at this level, the label also carries the voltage.
        assertEquals("90%   31.5°C  3.8V", tile.label)
        assertEquals(Tile.STATE_INACTIVE, tile.state)
    }

    @Test
    fun fahrenheitAndMilliUnitsFollowTheStoredSettings() {
        prefs.edit().putString("Pref.UnitTemp", "°F").putBoolean("Pref.UnitMeasurementsInMillis", true).commit()
        val tile = listeningTile().qsTile
        // 31.5°C × 9/5 + 32 = 88.7°F.
        assertEquals("90%   88.7°F", tile.label)
        assertEquals("3800mV 500mA 1900mW", tile.subtitle)
    }

    @Test
    fun hiddenDetailsAreLeftOut() {
        prefs.edit().putBoolean("Pref.ShowVoltage", false).putBoolean("Pref.ShowWattage", false).commit()
        assertEquals("0.5A", listeningTile().qsTile.subtitle)
    }

    @Test
    fun withoutBatteryManagerTheLabelReadsNA() {
        // With no battery service, the label falls back to N/A and the subtitle is empty.
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.BATTERY_SERVICE)
        val tile = listeningTile().qsTile
        assertEquals("N/A", tile.label)
        assertEquals("", tile.subtitle)
    }

    @Test
    fun confChangedRereadsTheSettings() {
        val tile = listeningTile().qsTile
        prefs.edit().putString("Pref.UnitTemp", "°F").commit()
        // The service picks up the new unit only on this broadcast, and delivery needs the idle
        // that follows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("conf_changed"))
        idleUntil { true }
        assertEquals("90%   88.7°F", tile.label)
    }

    @Test
    fun aBatteryBroadcastRedrawsWithTheSettingsRead() {
        val tile = listeningTile().qsTile
        prefs.edit().putString("Pref.UnitTemp", "°F").commit()
        setBattery(20, 100, 250, 3700, 100000, true)
        idleUntil { true }
        // The label stays in °C because the unit changed after listening began and no
        // "conf_changed" followed. 20 of 100 gives 20%, and 3.7 × 0.1 = 0.37 rounds to 0.4W.
        assertEquals("20%   25.0°C", tile.label)
        assertEquals("3.7V 0.1A 0.4W", tile.subtitle)
    }

    @Test
    fun aClickStartsTheStoredActionAndCollapsesThePanel() {
        prefs.edit().putString("Pref.ClickIntentAction", Settings.ACTION_BATTERY_SAVER_SETTINGS).commit()
        listeningTile().onClick()
        val intent = shadowOf(CollapsingTileShadow.collapsed).savedIntent
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, intent.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags)
    }

    @Test
    fun whileLockedAClickStartsTheActivityOrElseTheFirstOption() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // With activity checking on, only actions that have a handler resolve.
        shadowOf(app).checkActivities(true)
        installHandlers(Settings.ACTION_SETTINGS, Intent.ACTION_POWER_USAGE_SUMMARY)
        val service = listeningTile()
        prefs.edit().putString("Pref.ClickIntentAction", Settings.ACTION_SETTINGS).commit()
        service.onClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // An action with no handler falls back to the power-usage summary.
        prefs.edit().putString("Pref.ClickIntentAction", "no.such.ACTION").commit()
        service.onClick()
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun addingAndRemovingTheTileIsStoredAndBroadcast() {
        val told = mutableListOf<Boolean>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                told += intent.getBooleanExtra("Pref.TileAdded", false)
            }
        }, IntentFilter("Pref.TileAdded"))
        val service = listeningTile()
        service.onTileAdded()
        // Local broadcasts arrive through the looper, so the test waits until each one has been
        // recorded.
        idleUntil { told.size == 1 }
        assertEquals(true, prefs.getBoolean("Pref.TileAdded", false))
        service.onTileRemoved()
        idleUntil { told.size == 2 }
        assertEquals(false, prefs.getBoolean("Pref.TileAdded", true))
        assertEquals(listOf(true, false), told)
    }
}
