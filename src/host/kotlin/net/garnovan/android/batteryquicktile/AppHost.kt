package net.garnovan.android.batteryquicktile

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.battery.ComponentHolder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.navigation.NavigationView
import android.widget.Spinner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): runs the app in Robolectric as its host. The device's part is played from the command
 * line's battery values (Device.kt); the system's part creates the tile service and the activity as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    private fun arg(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    @Test
    fun start() {
        // the device: its battery and the system's activities for the tile's click actions; the store's catalogue
        setBattery(
            arg("level", "80").toInt(), arg("scale", "100").toInt(), arg("temp", "315").toInt(),
            arg("voltage", "3800").toInt(), arg("current", "500000").toInt(), arg("charging", "true").toBoolean()
        )
        installHandlers(*ComponentHolder.getAll().map { it.action }.toTypedArray())
        app.resources.getStringArray(R.array.product_ids).forEachIndexed { i, id ->
            BillingClient.catalogue += ProductDetails(id, "Donation ${i + 1}", "Thanks for the app", ProductDetails.OneTimePurchaseOfferDetails("${i * 2 + 1}.99 €"))
        }

        // the tile, as the system runs it
        val service = Robolectric.buildService(QuickTileService::class.java).create().get()
        service.onTileAdded()
        service.onStartListening()
        val tile = service.qsTile
        println("tile: label=\"${tile.label}\" subtitle=\"${tile.subtitle}\" state=${if (tile.state == 2) "active" else "inactive"}")

        // the settings screen
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        fun checked(group: Int) = text(activity.findViewById<MaterialButtonToggleGroup>(group).checkedButtonId)
        println("settings: tile status=\"${text(R.id.tile_status)}\" button=\"${text(R.id.add_tile_button)}\"")
        println("settings: temperature=${checked(R.id.unit_temp_group)} units=${checked(R.id.unit_measurement_group)}")
        listOf(R.id.checkbox_show_voltage, R.id.checkbox_show_ampere, R.id.checkbox_show_wattage).forEach {
            println("settings: ${text(it)}=${activity.findViewById<MaterialCheckBox>(it).isChecked}")
        }
        val spinner = activity.findViewById<Spinner>(R.id.click_intent_spinner)
        println("settings: click options=${List(spinner.count) { spinner.getItemAtPosition(it) }} selected=${spinner.selectedItem}")
        println("settings: ad container shown=${activity.findViewById<ViewGroup>(R.id.ad_container).isShown}")

        // the drawer's info item: the purchase dialog
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.menu_info, 0)
        idleUntil { activity.supportFragmentManager.fragments.any { it is DialogFragment } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().first()
        val rows = dialog.requireView().findViewById<ViewGroup>(R.id.purchase_history)
        idleUntil { rows.childCount > 0 }
        println("purchase dialog: reward button=\"${dialog.requireView().findViewById<Button>(R.id.reward_button).text}\"")
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            val price = row.findViewById<Button>(R.id.productPrice)
            println("purchase dialog: ${row.findViewById<TextView>(R.id.productTitle).text} | ${row.findViewById<TextView>(R.id.productDescription).text} | ${price.text}${if (price.isEnabled) "" else " (disabled)"}")
        }
    }
}
