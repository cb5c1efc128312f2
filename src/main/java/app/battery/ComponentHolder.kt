package app.battery

import android.content.Intent
import android.provider.Settings

/** The actions that a click on the tile can start, the first being the default. */
object ComponentHolder {
    fun getAll(): List<ClickIntent> = listOf(
        ClickIntent(R.string.click_battery_usage, Intent.ACTION_POWER_USAGE_SUMMARY),
        ClickIntent(R.string.click_battery_saver, Settings.ACTION_BATTERY_SAVER_SETTINGS),
        ClickIntent(R.string.click_settings, Settings.ACTION_SETTINGS),
    )
}
