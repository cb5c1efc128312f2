package net.garnovan.android.batteryquicktile

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import app.billing.PurchaseDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TileRequestShadow::class])
class MainActivityTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val options = listOf(Intent.ACTION_POWER_USAGE_SUMMARY, Settings.ACTION_BATTERY_SAVER_SETTINGS, Settings.ACTION_SETTINGS)

    @Before
    fun device() {
        setBattery(45, 50, 315, 3800, 500000, true)
        restartBilling()
    }

    private fun start(handled: List<String> = options): MainActivity {
        installHandlers(*handled.toTypedArray())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.drawer() = findViewById<DrawerLayout>(R.id.drawer_layout)

    /** Lets the drawer's slide end: Robolectric draws no frames, which would drive it. */
    private fun MainActivity.settle() {
        shadowOf(mainLooper).idleFor(Duration.ofSeconds(1))
        drawer().computeScroll()
        shadowOf(mainLooper).idle()
    }

    /** Picks a drawer item as a person would, with the drawer open. */
    private fun MainActivity.pick(itemId: Int) {
        drawer().openDrawer(Gravity.START, false)
        findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(itemId, 0)
        settle()
    }

    @Test
    fun theUnitTogglesAndCheckboxesStoreTheirSettingsAndTheTileRedraws() {
        val tile = Robolectric.buildService(QuickTileService::class.java).create().get().apply { onStartListening() }.qsTile
        val activity = start()
        assertEquals(R.id.btn_unit_celsius, activity.findViewById<MaterialButtonToggleGroup>(R.id.unit_temp_group).checkedButtonId)
        assertEquals(R.id.btn_unit_micro, activity.findViewById<MaterialButtonToggleGroup>(R.id.unit_measurement_group).checkedButtonId)

        activity.findViewById<Button>(R.id.btn_unit_fahrenheit).performClick()
        activity.findViewById<Button>(R.id.btn_unit_milli).performClick()
        activity.findViewById<CheckBox>(R.id.checkbox_show_ampere).performClick()
        idleUntil { true }
        assertEquals("°F", prefs.getString("Pref.UnitTemp", null))
        assertTrue(prefs.getBoolean("Pref.UnitMeasurementsInMillis", false))
        assertFalse(prefs.getBoolean("Pref.ShowAmpere", true))
        assertEquals("90%   88.7°F", tile.label)
        assertEquals("3800mV 1900mW", tile.subtitle)

        activity.findViewById<Button>(R.id.btn_unit_celsius).performClick()
        idleUntil { true }
        assertEquals("90%   31.5°C", tile.label)
    }

    @Test
    fun theSpinnerSelectsTheStoredActionAndStoresTheChoice() {
        prefs.edit().putString("Pref.ClickIntentAction", Settings.ACTION_SETTINGS).commit()
        val spinner = start().findViewById<Spinner>(R.id.click_intent_spinner)
        assertEquals(listOf("Battery usage", "Battery saver", "Settings"), List(spinner.count) { spinner.getItemAtPosition(it) })
        assertEquals(2, spinner.selectedItemPosition)
        spinner.setSelection(1)
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, prefs.getString("Pref.ClickIntentAction", null))
    }

    @Test
    fun theSpinnerDropsActionsThatNothingHandlesAndFallsBackToTheFirst() {
        prefs.edit().putString("Pref.ClickIntentAction", options[0]).commit()
        val spinner = start(options.drop(1)).findViewById<Spinner>(R.id.click_intent_spinner)
        assertEquals(listOf("Battery saver", "Settings"), List(spinner.count) { spinner.getItemAtPosition(it) })
        assertEquals(0, spinner.selectedItemPosition)
        assertEquals(options[1], prefs.getString("Pref.ClickIntentAction", null))
    }

    @Test
    fun theTileStatusFollowsTheStoredStateAndItsBroadcast() {
        prefs.edit().putBoolean("Pref.TileAdded", true).commit()
        val activity = start()
        val button = activity.findViewById<Button>(R.id.add_tile_button)
        assertEquals("The tile is in Quick Settings", activity.findViewById<TextView>(R.id.tile_status).text)
        assertFalse(button.isEnabled)

        Robolectric.buildService(QuickTileService::class.java).create().get().onTileRemoved()
        idleUntil { button.isEnabled }
        assertEquals("The tile is not in Quick Settings", activity.findViewById<TextView>(R.id.tile_status).text)
        button.performClick()
        assertEquals(ComponentName(app, QuickTileService::class.java), TileRequestShadow.requested)
    }

    @Test
    fun theNavigationIconOpensTheDrawerWhoseHeaderShowsTheVersion() {
        val activity = start()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        activity.settle()
        assertTrue(activity.drawer().isDrawerOpen(Gravity.START))
        assertEquals("1.0", activity.findViewById<TextView>(R.id.nav_version_label).text)
    }

    @Test
    fun theDrawerItemsStartTheirIntentsAndCloseTheDrawer() {
        val activity = start()
        activity.pick(R.id.menu_send_feedback)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("Battery Tile: Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertFalse(activity.drawer().isDrawerOpen(Gravity.START))

        activity.pick(R.id.menu_share)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Show the battery in Quick Settings with Battery Tile", share.getStringExtra(Intent.EXTRA_TEXT))

        activity.pick(R.id.menu_privacy_policy)
        assertEquals(Uri.parse("https://example.com/privacy"), shadowOf(activity).nextStartedActivity.data)
        activity.pick(R.id.menu_terms)
        assertEquals(Uri.parse("https://example.com/terms"), shadowOf(activity).nextStartedActivity.data)
        assertFalse(activity.drawer().isDrawerOpen(Gravity.START))
    }

    @Test
    fun infoAndDonationOpenThePurchaseDialogOnTheProducts() {
        val activity = start()
        activity.pick(R.id.menu_info)
        val info = activity.supportFragmentManager.fragments.filterIsInstance<PurchaseDialog>().single()
        assertEquals(R.array.product_ids, info.requireArguments().getInt(PurchaseDialog.KEY_SKU_ARRAY_RES_ID))
        assertEquals("Battery Tile", info.requireView().findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(info.requireView().findViewById<android.view.View>(R.id.reward_promotion).isShown)
        assertFalse(activity.drawer().isDrawerOpen(Gravity.START))
        info.dismiss()

        activity.pick(R.id.menu_buy_recurrent_donation)
        val donation = activity.supportFragmentManager.fragments.filterIsInstance<PurchaseDialog>().single()
        assertEquals(R.array.product_ids, donation.requireArguments().getInt(PurchaseDialog.KEY_SKU_ARRAY_RES_ID))
        assertFalse(donation.requireView().findViewById<android.view.View>(R.id.reward_promotion).isShown)
        assertFalse(activity.drawer().isDrawerOpen(Gravity.START))
    }

    @Test
    fun anUnknownDrawerItemLeavesTheDrawerOpen() {
        val activity = start()
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.add(0, 4242, 0, "other")
        activity.pick(4242)
        assertTrue(activity.drawer().isDrawerOpen(Gravity.START))
    }
}
