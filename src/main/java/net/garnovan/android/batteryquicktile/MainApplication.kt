/*
 * Gives BaseApplication this app's store config and id, and in setup initializes the shared
 * BillingManager with two true flags.
 */
package net.garnovan.android.batteryquicktile

import base.BaseApplication
import app.billing2.BillingManager
import config.DefaultAppConfig
import store.AppStore

class MainApplication : BaseApplication() {

    override fun getStore(): AppStore = DefaultAppConfig()

    override fun getAppId(): String = "net.garnovan.android.batteryquicktile"

    override fun setup() {
        BillingManager.getInstance().init(this, true, true)
    }
}
