/*
 * Runs a Quick Settings tile that shows battery level and temperature, plus voltage, current and
 * power if enabled. It redraws on system battery-change broadcasts, on the app-local
 * "conf_changed" broadcast, and whenever the panel starts listening. onCreate loads preferences,
 * strings and icons and calls readUnits before registering receivers, because updateTileState
 * reads the lateinit unit fields that readUnits fills. A click launches the stored action, falling
 * back to the first ComponentHolder entry. Adding or removing the tile stores a flag and
 * broadcasts it.
 */
package net.garnovan.android.batteryquicktile

import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import androidx.core.graphics.drawable.IconCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.battery.BatteryInfo
import app.battery.ComponentHolder

class QuickTileService : TileService() {

    private lateinit var sharedPref: SharedPreferences
    /**
     * Nullable because startIntent treats a missing KeyguardManager as unlocked.
     */
    private var keyguardManager: KeyguardManager? = null

    // units
    private var useMillis: Boolean = false
    private lateinit var unitTemp: String
    /**
     * Assigned in onCreate before readUnits, since it is the fallback for unitTemp and is also
     * passed to BatteryInfo.update.
     */
    private lateinit var unitTempC: String
    private lateinit var unitVoltage: String
    private lateinit var unitAmpere: String
    private lateinit var unitWattage: String

    /**
     * These stay true until readUnits loads the stored preferences.
     */
    private var showVoltage: Boolean = true
    private var showAmpere: Boolean = true
    private var showWattage: Boolean = true

    private lateinit var textNA: String
    private lateinit var iconBat3Bar: Icon
    private lateinit var iconBatCharging: Icon

    private lateinit var batteryProvider: BatteryInfo
    private val separator = " "

    /**
     * configuration and battery change listener
     */
    private val configReceiver = object : BroadcastReceiver() {
        // Both registrations in onCreate deliver here. Only "conf_changed" reloads units; a
        // battery change just redraws the tile with the settings already loaded.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "conf_changed") {
                readUnits()
            }

            updateTileState()
        }
    }

    /**
     * load units
     */
    private fun readUnits() {
        Log.d("+QTS+", "readUnits")
        useMillis = sharedPref.getBoolean("Pref.UnitMeasurementsInMillis", false)

        showVoltage = sharedPref.getBoolean("Pref.ShowVoltage", true)
        showAmpere = sharedPref.getBoolean("Pref.ShowAmpere", true)
        showWattage = sharedPref.getBoolean("Pref.ShowWattage", true)

        // The elvis covers a stored null, so unitTemp is never null.
        unitTemp = sharedPref.getString("Pref.UnitTemp", unitTempC) ?: unitTempC

        // The same flag is passed to batteryProvider.update, so the unit strings chosen here are
        // the ones that update receives with it.
        if (useMillis) {
            // R.string.unit_voltage_mv
            unitVoltage = getString(R.string.unit_voltage_mv)
            unitAmpere = getString(R.string.unit_ampere_ma)
            unitWattage = getString(R.string.unit_wattage_mw)
        } else {
            // R.string.unit_voltage_v
            unitVoltage = getString(R.string.unit_voltage_v)
            unitAmpere = getString(R.string.unit_ampere_a)
            unitWattage = getString(R.string.unit_wattage_w)
        }
    }

    private fun startIntent(intent: Intent) {
        // On a locked device the activity is started directly; otherwise the panel is collapsed
        // while launching.
        if (null != keyguardManager && keyguardManager?.isKeyguardLocked!!) {
            startActivity(intent)
        } else {
            // On API 34 and above, the PendingIntent overload is used, with request code 0 and
            // FLAG_IMMUTABLE.
            if (Build.VERSION.SDK_INT >= 34) {
                val intentPend = PendingIntent.getActivity(
                    applicationContext,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                startActivityAndCollapse(intentPend)
            } else {
                startActivityAndCollapse(intent)
            }
        }
    }

    /**
     * check battery state and update tile accordingly
     */
    private fun updateTileState() {
        Log.d("+QTS+", "update")

        /** Battery info not available **/
        if (!batteryProvider.isAvailable) {
            qsTile.label = textNA
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                qsTile.subtitle = ""
            }
            qsTile.updateTile()
            return
        }

        /** Populate battery properties **/
        batteryProvider.update(useMillis, unitTemp, unitTempC, unitVoltage, unitAmpere, unitWattage)

        // For level text L and temperature text T, the label becomes "L   T", with three spaces
        // between the values.
        val sb = StringBuilder()
        sb.append(batteryProvider.levelText).append(separator)
        sb.append(separator)
        sb.append(separator)
        sb.append(batteryProvider.temperatureText)

        try {
            // From Q onward, the details go into the subtitle and the label keeps only level and
            // temperature. Before Q, the details are appended to the label.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+
                qsTile.label = sb.toString()

                val sb2 = StringBuilder()

                if(showVoltage) {
                    sb2.append(separator).append(batteryProvider.voltageText)
                }

                // Current and power are shown only while charging. A null text for either value is
                // skipped.
                if (batteryProvider.isCharging) {
                    if(showAmpere) {
                        batteryProvider.currentText?.let { v ->
                            sb2.append(separator).append(v)
                        }
                    }
                    if(showWattage) {
                        batteryProvider.powerText?.let { v ->
                            sb2.append(separator).append(v)
                        }
                    }
                }

                // Each part is prefixed with a separator, so trim removes the leading space. With
                // nothing enabled, the subtitle is empty.
                qsTile.subtitle = sb2.toString().trim()
            } else {
                if(showVoltage) {
                    // Two separators put a wider gap before the voltage.
                    sb.append(separator).append(separator).append(batteryProvider.voltageText)
                }

                if (batteryProvider.isCharging) {
                    if(showAmpere) {
                        batteryProvider.currentText?.let { v ->
                            sb.append(separator).append(v)
                        }
                    }
                    if(showWattage) {
                        batteryProvider.powerText?.let { v ->
                            sb.append(separator).append(v)
                        }
                    }
                }
                qsTile.label = sb.toString().trim()
            }

            // set tile icon
            qsTile.icon = if (batteryProvider.isCharging) {
                iconBatCharging
            } else {
                iconBat3Bar
            }

            // set tile state
            qsTile.state = if (batteryProvider.isCharging) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE

            qsTile.updateTile()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    override fun onClick() {
        Log.d("+QTS+", "onClick")

        // getAll() must not be empty, because first() throws outside the try blocks.
        val clickIntent = ComponentHolder.getAll().first()

        // If starting this stored action throws, the catch retries with the first ComponentHolder
        // entry's action. A failure there is printed too.
        val action = sharedPref.getString("Pref.ClickIntentAction", null)
        try {
            val intent = Intent(action)
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context, not from an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startIntent(intent)
        } catch (e: Exception) {
            e.printStackTrace()

            try {
                val intent = Intent(clickIntent.action)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startIntent(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("+QTS+", "onCreate")

        // Preferences are fetched first because readUnits and the tile add/remove handlers all
        // read or write them.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        batteryProvider = BatteryInfo(applicationContext)

        textNA = getString(R.string.n_a)

        unitTempC = getString(R.string.unit_temp_c)

        /* tiles icons */
        iconBat3Bar = IconCompat.createWithResource(applicationContext, R.drawable.ic_battery_std_black_24dp)
            .toIcon(applicationContext)
        iconBatCharging = IconCompat.createWithResource(applicationContext, R.drawable.ic_battery_charging_full_black_24dp)
            .toIcon(applicationContext)

        // Units are loaded before the receivers are registered, so the first broadcast already
        // finds them set.
        readUnits()

        // receiver
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(configReceiver, IntentFilter("conf_changed"))
        // The same receiver object is registered twice: locally for "conf_changed" and with the
        // system for battery changes.
        registerReceiver(configReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("+QTS+", "onDestroy")

        // Both registrations from onCreate are undone here.
        LocalBroadcastManager.getInstance(applicationContext)
            .unregisterReceiver(configReceiver)

        unregisterReceiver(configReceiver)
    }

    override fun onStartListening() {
        super.onStartListening()
        Log.d("+QTS+", "onStartListening")

        // This refreshes the tile each time the panel becomes visible, in addition to the
        // broadcast-driven updates.
        updateTileState()
    }

    override fun onStopListening() {
        super.onStopListening()
        Log.d("+QTS+", "onStopListening")
    }

    override fun onTileAdded() {
        super.onTileAdded()
        Log.d("+QTS+", "onTileAdded")

        // commit writes synchronously, so the stored flag is set before the broadcast below goes
        // out.
        with(sharedPref.edit()) {
            putBoolean("Pref.TileAdded", true)
            commit()
        }

        // The action and the extra key share one string, and the extra carries the new tile state,
        // true here.
        val tileAdded = Intent("Pref.TileAdded")
        tileAdded.putExtra("Pref.TileAdded", true)
        LocalBroadcastManager
            .getInstance(applicationContext)
            .sendBroadcast(tileAdded)
    }

    override fun onTileRemoved() {
        super.onTileRemoved()
        Log.d("+QTS+", "onTileRemoved")

        with(sharedPref.edit()) {
            putBoolean("Pref.TileAdded", false)
            commit()
        }

        // This sends the same action as onTileAdded, with false, so a single listener can follow
        // both changes.
        val tileRemoved = Intent("Pref.TileAdded")
        tileRemoved.putExtra("Pref.TileAdded", false)
        LocalBroadcastManager
            .getInstance(applicationContext)
            .sendBroadcast(tileRemoved)
    }

    companion object
}
