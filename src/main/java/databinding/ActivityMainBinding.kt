package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.navigation.NavigationView
import net.garnovan.android.batteryquicktile.R

/** The views of layout/activity_main. */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    val drawerLayout: DrawerLayout = root
    val navigationView: NavigationView = root.findViewById(R.id.navigation_view)
    val content = ContentMainBinding(root.findViewById(R.id.content))

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
    }
}

/** The views of layout/content_main. */
class ContentMainBinding(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val tileStatus: TextView = root.findViewById(R.id.tile_status)
    val addTileButton: Button = root.findViewById(R.id.add_tile_button)
    val addTileNote: View = root.findViewById(R.id.add_tile_note)
    val unitTempGroup: MaterialButtonToggleGroup = root.findViewById(R.id.unit_temp_group)
    val unitMeasurementGroup: MaterialButtonToggleGroup = root.findViewById(R.id.unit_measurement_group)
    val checkboxShowVoltage: MaterialCheckBox = root.findViewById(R.id.checkbox_show_voltage)
    val checkboxShowAmpere: MaterialCheckBox = root.findViewById(R.id.checkbox_show_ampere)
    val checkboxShowWattage: MaterialCheckBox = root.findViewById(R.id.checkbox_show_wattage)
    val clickIntentSpinner: Spinner = root.findViewById(R.id.click_intent_spinner)
    val adContainer: ViewGroup = root.findViewById(R.id.ad_container)
}
