/*
 * Reads battery state from the sticky battery-changed broadcast and from BatteryManager, and turns
 * level, temperature, voltage, current and power into display strings. Each call to update
 * refreshes the read-only properties, which keep the last results until the next call. Voltage,
 * current and power all go through the shared formatter fmt_va, so useMillis switches their scale
 * together.
 */
package app.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import kotlin.math.roundToInt

class BatteryInfo(private val context: Context) {

    // 時々エラーになる bctrl を他の手段と併用
    private val bctrl = try {
        context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
    } catch (ignored: Exception) {
        null
    }

    /**
     * Set once at construction; when false, update returns at once and every text stays at its
     * previous value.
     */
    var isAvailable = (bctrl != null)
        private set
    var isCharging = false
        private set
    var levelText = ""
        private set
    var temperatureText = ""
        private set
    var voltageText = ""
        private set
    var currentText: String? = null
        private set
    var powerText: String? = null
        private set

    /**
     * When useMillis is false the value is divided by 1000, turning milli-units into whole units, e.g.
     * 3800 mV becomes 3.8.
     */
    private fun fmt_va(useMillis: Boolean, value: Float, unit: String): String {
        return if (useMillis)
            context.getString(R.string.fmt_watt, value, unit)
        else
            context.getString(R.string.fmt_temper, value / 1000, unit)
    }

    fun update(
        useMillis: Boolean,
        unitTemp: String,
        unitTempC: String,
        unitVoltage: String,
        unitAmpere: String,
        unitWattage: String
    ) {
        if (bctrl == null) return

        //region Intent/SystemService から取得できる値
        val intent = try {
            // A null receiver registers nothing and just returns the last sticky battery intent,
            // or null, which ends the update.
            context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
        } catch (e: Exception) {
            null
        } ?: return
        //endregion

        //region 残量・状態（普遍的 / Universal ）
        val level = try {
            val intLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val intScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Example: level 1 on scale 3 gives 33.33, which rounds to 33; a missing extra or a
            // zero scale gives 0.
            if (intLevel == -1 || intScale <= 0) 0 else ((intLevel * 100.0f) / intScale).roundToInt()
        } catch (e: Exception) {
            0
        }

        levelText = context.getString(R.string.fmt_percent, level)
        //endregion

        //region 温度（ Intent 部分だけは C ）
        val temperatureC = try {
            // The extra is in tenths of a degree Celsius, so 312 becomes 31.2, or 88.16 when
            // converted to Fahrenheit below.
            intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f
        } catch (e: Exception) {
            0.0f
        }

        val temperature = when(unitTemp){
            unitTempC -> temperatureC
            else -> temperatureC * 9.0f / 5.0f + 32.0f
        }
        temperatureText = context.getString(R.string.fmt_temper, temperature, unitTemp)
        //endregion

        //region 電圧
        val voltageIn = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
        voltageText =
            if (voltageIn == 0) "" else fmt_va(useMillis, voltageIn.toFloat(), unitVoltage)
        //endregion

        //region 電流・電力の算出（ Intent / Manager ）
        var currentMN = 0.0f

        var current: String? = null
        try {
            // CURRENT_NOW is in microamperes, so dividing by 1000 gives milliamps; -500000 becomes
            // -500 mA, which counts as not charging.
            currentMN = bctrl.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)/1000.0f
            if (voltageIn != 0) {
                // Volts times milliamps gives milliwatts: 3800 mV and 500 mA give 1900, shown as
                // 1.9 when useMillis is false.
                powerText = fmt_va(useMillis, voltageIn / 1000.0f * currentMN, unitWattage)
            }
            isCharging = currentMN > 0
            current = fmt_va(useMillis, currentMN, unitAmpere)

        } catch (e: Exception) {
            /* NOP */
        }
        // Stays null whenever reading the current property fails.
        currentText = current

        // From Android O on, the reported status replaces the sign-based guess made above.
        isCharging = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chState = bctrl.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
            chState == BatteryManager.BATTERY_STATUS_CHARGING
        }
        else{ // 既に充電中と判定済みならそのまま
            (isCharging || intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
        }
        //endregion
    }
}
