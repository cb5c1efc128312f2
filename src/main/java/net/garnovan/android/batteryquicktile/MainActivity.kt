/*
 * Runs the settings screen for the battery quick tile. It reads default SharedPreferences into
 * toggle groups, checkboxes and a spinner. Each change is saved with commit, and most changes then
 * send a local "conf_changed" broadcast. A local "Pref.TileAdded" broadcast updates the tile
 * status, and on API 33+ a button asks the system to add the tile. onCreate registers the receiver
 * and onDestroy unregisters it; onCreate also sets up the drawer menu and ads, which are gated on
 * purchases when the store is the Play Store.
 */
package net.garnovan.android.batteryquicktile

import android.app.StatusBarManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import androidx.core.view.GravityCompat

import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import app.battery.ClickIntent
import app.battery.ComponentHolder

import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView

import ads.AdManager

import databinding.ActivityMainBinding

import base.BaseActivity

import app.billing.PurchaseDialog

import app.billing2.BillingManager

import store.AppStore

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class MainActivity : BaseActivity() {

    /**
     * Inflated first in onCreate, because updateTileState and every view setup after it read
     * binding.content.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Default preferences of the application context, set before the first read of
     * "Pref.TileAdded" in onCreate.
     */
    private lateinit var sharedPref: SharedPreferences
    private var destroyedSignal: MutableLiveData<Boolean>? = null

    /**
     * Filled in onCreate with only the options whose action an installed activity can handle; its
     * index order is the spinner's position order.
     */
    private val clickIntentOptions = mutableListOf<ClickIntent>()
    /**
     * The same instance is handed to the purchase dialog, used by initAds and given the ad
     * container in onDestroy.
     */
    private val adManager = AdManager()
    /**
     * The call is made only on API 33 and up. runCatching swallows any exception, and both result
     * callbacks are ignored, so the status shown here changes only through tileAddedReceiver or
     * the startup read.
     */
    private fun requestAddQuickTile() {
        if (Build.VERSION.SDK_INT >= 33) {
            runCatching {
                getSystemService(StatusBarManager::class.java).requestAddTileService(
                        ComponentName(this, QuickTileService::class.java),
                        getString(R.string.app_name),
                        Icon.createWithResource(this, R.drawable.ic_bullseye_black),
                        {
                            /* ignore */
                        },
                        {
                            /* ignore */
                        }
                )
            }
        }
    }

    /**
     * Both the action and the boolean extra are named "Pref.TileAdded"; a missing extra counts as
     * not added.
     */
    private val tileAddedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "Pref.TileAdded") {
                val added = intent.getBooleanExtra("Pref.TileAdded", false)
                updateTileState(added)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // Startup state comes from preferences; later changes arrive through tileAddedReceiver.
        updateTileState(sharedPref.getBoolean("Pref.TileAdded", false))

        binding.content.run {

            /**
             * Units
             */
            val tempC = getString(R.string.temp_celsius)
            // Any stored value other than tempC selects Fahrenheit; none selects Celsius, as on the tile.
            unitTempGroup.check(
                    if (sharedPref.getString("Pref.UnitTemp", tempC) == tempC) R.id.btn_unit_celsius else R.id.btn_unit_fahrenheit
            )
            // Attached after the initial check so that restoring the saved unit does not trigger a
            // save and a broadcast.
            unitTempGroup.addOnButtonCheckedListener { group, checkedId, isChecked ->
                onTempUnitChanged(
                        tempC,
                        group,
                        checkedId,
                        isChecked
                )
            }

            // A missing key reads as false, which selects the micro button.
            unitMeasurementGroup.check(
                    if (sharedPref.getBoolean(
                                    "Pref.UnitMeasurementsInMillis",
                                    false
                            )
                    ) R.id.btn_unit_milli else R.id.btn_unit_micro
            )
            unitMeasurementGroup.addOnButtonCheckedListener { group, checkedId, isChecked ->
                onMeasureUnitChanged(
                        group,
                        checkedId,
                        isChecked
                )
            }

            /**
             * Details Visibility
             */
            bindCheckBox(checkboxShowVoltage, "Pref.ShowVoltage")
            // All three checkboxes default to checked when their key is absent.
            bindCheckBox(checkboxShowAmpere, "Pref.ShowAmpere")
            bindCheckBox(checkboxShowWattage, "Pref.ShowWattage")

            /**
             * Click action settings
             */
            ComponentHolder.getAll().forEach { option ->
                val intent = Intent(option.action)
                if (intent.resolveActivity(packageManager) != null) {
                    clickIntentOptions += option
                }
            }

            // The labels are mapped in the same order as clickIntentOptions, so a spinner position
            // indexes that list directly.
            clickIntentSpinner.adapter = ArrayAdapter(
                    this@MainActivity,
                    android.R.layout.simple_spinner_item,
                    clickIntentOptions.map {
                        getString(it.resId)
                    }
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            clickIntentSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(view: AdapterView<*>?) {
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val action = clickIntentOptions[position].action
                    // Written synchronously, but unlike the other settings no conf_changed
                    // broadcast follows.
                    sharedPref.edit().putString("Pref.ClickIntentAction", action).commit()
                }
            }
            val notificationClickIntentAction = sharedPref.getString("Pref.ClickIntentAction", null)
            // Either a null stored action or an action no longer among the options gives
            // indexOfFirst -1, which falls back to position 0.
            clickIntentSpinner.setSelection(
                    clickIntentOptions.indexOfFirst {
                        it.action == notificationClickIntentAction
                    }.takeIf { it >= 0 } ?: 0
            )


            // Below API 33 the add-tile button gets no click listener and its note is hidden.
            if (Build.VERSION.SDK_INT >= 33) {
                addTileButton.setOnClickListener(::onAddTileClick)
            } else {
                addTileNote.visibility = View.GONE
            }
        }

        // Registered with the application context's LocalBroadcastManager; onDestroy must
        // unregister the same receiver object.
        LocalBroadcastManager.getInstance(applicationContext)
                .registerReceiver(
                        tileAddedReceiver,
                        IntentFilter("Pref.TileAdded")
                )

        setupToolbarNavigation()
        setupNavigation()
        initAds()
    }


    private fun onAddTileClick(v: View) {
        requestAddQuickTile()
    }

    /**
     * group and isChecked are not used; the saved string comes only from checkedId.
     */
    private fun onTempUnitChanged(
            celsius: String,
            group: MaterialButtonToggleGroup,
            checkedId: Int,
            isChecked: Boolean
    ) {
        // For example, btn_unit_fahrenheit, or any id other than btn_unit_celsius, saves the
        // temp_fahrenheit string.
        val unit = when (checkedId) {
            R.id.btn_unit_celsius -> celsius
            else -> getString(R.string.temp_fahrenheit)
        }

        saveTempUnit(unit)
    }

    private fun onMeasureUnitChanged(
            group: MaterialButtonToggleGroup,
            checkedId: Int,
            isChecked: Boolean
    ) {
        // Any id other than btn_unit_milli saves false, meaning micro units.
        val inMillis = when (checkedId) {
            R.id.btn_unit_milli -> true
            else -> false
        }

        saveMeasurementsInMillis(inMillis)
    }

    private fun saveMeasurementsInMillis(inMillis: Boolean) {
        // commit returns after the write, so the new value is stored before conf_changed goes out.
        sharedPref.edit()
                .putBoolean("Pref.UnitMeasurementsInMillis", inMillis)
                .commit()

        notifyConfigChanged()
    }

    private fun saveTempUnit(unit: String) {
        sharedPref.edit()
                .putString("Pref.UnitTemp", unit)
                .commit()

        notifyConfigChanged()
    }

    /**
     * The broadcast carries only the action, with no extras.
     */
    private fun notifyConfigChanged() {
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
                Intent("conf_changed")
        )
    }

    private fun showInfoDialog() {
        // Opens with the app name, the product_ids array, two null arguments, true and the shared
        // adManager.
        PurchaseDialog.Factory.newInstance(
                getString(R.string.app_name),
                R.array.product_ids,
                null, null, true, adManager
        )
                .show(supportFragmentManager, PurchaseDialog::class.java.name)
    }

    private fun initAds() {
        // Used by both the Play Store observer and the loadAd predicate to check for purchases.
        val purchaseHelper = BillingManager.getInstance()
        var initialized = false
        // Can run many times, once per purchase update. The flag keeps adManager.showAd to a
        // single call, while loadAd runs every time.
        val adLoaderProvider = {
            if (!initialized) {
                initialized = true
                adManager.showAd(this)
            }

            adManager.loadAd(
                    this, binding.content.adContainer,
                    {
                        // This predicate passed to loadAd is true while no purchase exists.
                        !purchaseHelper.hasAnyPurchase()
                    }
            )
        }

        // For the Play Store, ads wait on purchase data; for any other store kind, the loader runs
        // once right away.
        when(getAppProvider().getStore().kind){
            AppStore.StoreKind.PLAY_STORE -> {
                val purchaseLiveData = purchaseHelper.getPurchasesLiveData()
                // The observer is bound to this activity's lifecycle and runs on each purchases
                // update.
                purchaseLiveData.observe(this) {
                    if(purchaseHelper.hasAnyPurchase()){
                        // With a purchase the container is hidden and the loader does not run for
                        // that update.
                        binding.content.adContainer.visibility = View.GONE
                    }else{
                        adLoaderProvider.invoke()
                    }
                }
            }
            else -> adLoaderProvider.invoke()
        }
    }

    private fun bindCheckBox(
            view: MaterialCheckBox,
            key: String
    ) {
        // A missing key shows the box checked.
        view.isChecked = sharedPref.getBoolean(key, true)
        view.setOnCheckedChangeListener { buttonView, isChecked ->
            onCheckboxChanged(key, buttonView, isChecked)
        }
    }

    private fun onCheckboxChanged(
            key: String,
            buttonView: CompoundButton,
            isChecked: Boolean
    ) {
        // The key is passed in by bindCheckBox, so one handler serves all three checkboxes.
        sharedPref.edit()
                .putBoolean(key, isChecked)
                .commit()

        notifyConfigChanged()
    }

    private fun setupNavigation(){
        val navigationView = binding.navigationView
        // API 33+ uses the PackageInfoFlags overload and older versions the int-flag overload; a
        // null versionName shows as empty text.
        val versionName = (if (Build.VERSION.SDK_INT >= 33) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        }else{
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }).versionName ?: ""

        // Assumes the drawer has a header at index 0 containing nav_version_label.
        navigationView.getHeaderView(0)
                .findViewById<MaterialTextView>(R.id.nav_version_label)
                .run {
                    text = versionName
                }

        navigationView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // Casts the application to MainApplication to reach its purchaseHelper.
                R.id.menu_buy_recurrent_donation -> {
                    (application as MainApplication)
                            .purchaseHelper
                            .show(this)
                }
                R.id.menu_send_feedback -> {
                    sendFeedback(getString(R.string.email_subject), getString(R.string.app_name))
                }
                R.id.menu_share -> {
                    // The share text is the text_share string, a space, then the app name.
                    shareApp(
                            "${
                                getString(R.string.text_share)
                            } ${navigationView.resources.getString(R.string.app_name)}"
                    )
                }
                R.id.menu_privacy_policy -> {
                    openPrivacyPolicy()
                }
                R.id.menu_terms -> {
                    openTermsOfService()
                }
                R.id.menu_info -> showInfoDialog()
                // Unknown items are handled without closing the drawer
                else -> return@setNavigationItemSelectedListener true
            }
            // Reached only for known items, which close the drawer and report the item as handled.
            binding.drawerLayout.closeDrawers()
            true
        }
    }

    private fun setupToolbarNavigation(){
        binding.content.toolbar
                .setNavigationOnClickListener {
                    onNavigationIconClick(it)
                }
    }

    /**
     * Opens the drawer from the start edge, left in left-to-right layouts.
     */
    private fun onNavigationIconClick(v: View){
        val drawerLayout = binding.drawerLayout
        drawerLayout.openDrawer(GravityCompat.START)
    }

    /**
     * Called on the main thread from onCreate and from the local receiver.
     */
    private fun updateTileState(added: Boolean) {
        binding.content.tileStatus.setText(
            if(added) R.string.tile_added else R.string.tile_not_added
        )
        // When added, the button shows add_tile but is disabled; otherwise it shows add and is
        // enabled.
        binding.content.addTileButton.setText(
            getString(
                if (added) R.string.add_tile else R.string.add
            )
        )
        binding.content.addTileButton.isEnabled = !added
    }

    /**
     * binding is still read after super.onDestroy; it is set because onCreate ran first.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made in onCreate, so the activity is not called after it is
        // gone.
        LocalBroadcastManager.getInstance(applicationContext)
                .unregisterReceiver(tileAddedReceiver)
        destroyedSignal?.postValue(true)

        adManager.attachContainer(binding.content.adContainer)
    }
}
