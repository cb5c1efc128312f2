package store

import android.app.Activity

/** The store that the app is sold in. */
interface AppStore {
    enum class StoreKind { PLAY_STORE }

    val kind: StoreKind

    fun openAppPage(activity: Activity, appId: String)
}
