package config

import android.app.Activity
import android.content.Intent
import android.net.Uri
import store.AppStore

/** The Play Store. */
class DefaultAppConfig : AppStore {
    override val kind = AppStore.StoreKind.PLAY_STORE

    override fun openAppPage(activity: Activity, appId: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId")))
    }
}
