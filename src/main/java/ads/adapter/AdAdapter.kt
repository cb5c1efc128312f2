package ads.adapter

import android.app.Activity
import android.view.ViewGroup

/** Base class for ad network adapters. Subclass to add new ad SDKs. */
abstract class AdAdapter(
    private val placementId: Int,
    private val bannerResId: Int,
    private val nativeResId: Int,
    private val rewardedResId: Int,
) {
    /** @return identifier string for the ad network (e.g. "admob", "yandex") */
    abstract fun getNetworkName(): String

    /** Perform SDK initialization */
    abstract fun initialize(activity: Activity, callback: (Boolean) -> Unit)

    /** Load and display banner ad */
    abstract fun loadBanner(
        activity: Activity,
        container: ViewGroup?,
        canShowAds: () -> Boolean,
        callback: (Boolean) -> Unit
    )

    /** @return resource id for banner ad unit id string */
    protected fun getBannerResId(): Int = bannerResId

    /** @return resource id for rewarded ad unit id string */
    protected fun getRewardedResId(): Int = rewardedResId

    /** Clean up banner ad resources */
    abstract fun destroyBanner(container: ViewGroup?)

    /** Load a rewarded ad */
    abstract fun loadRewarded(activity: Activity, callback: (Boolean, Any?) -> Unit)

    /** Show a loaded rewarded ad */
    abstract fun showRewarded(
        activity: Activity,
        rewardedAd: Any?,
        onReward: (AdRewardedItem) -> Unit,
        onResult: (Boolean) -> Unit
    )

    /**
     * Subclasses treat a resource id of -1 as "no ad unit configured" and report false through the
     * callback instead of loading.
     */
    companion object
}
