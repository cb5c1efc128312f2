package base

import android.app.Application
import androidx.fragment.app.FragmentActivity
import app.billing.PurchaseDialog
import common.R
import store.AppStore

abstract class BaseApplication : Application() {

    /** Opens the purchase dialog on the app's products. */
    inner class PurchaseHelper {
        fun show(activity: FragmentActivity) {
            PurchaseDialog.newInstance(getString(R.string.app_name), R.array.product_ids)
                .show(activity.supportFragmentManager, PurchaseDialog::class.java.name)
        }
    }

    val purchaseHelper = PurchaseHelper()

    abstract fun getStore(): AppStore

    abstract fun getAppId(): String

    /** Runs once the application is created. */
    abstract fun setup()

    fun getMainProcessName(): String = packageName

    override fun onCreate() {
        super.onCreate()
        setup()
    }
}
