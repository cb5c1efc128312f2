/*
 * Wraps the Yandex Mobile Ads SDK behind the AdAdapter contract, with no consent step before
 * loading. loadBanner hides the container, sizes a sticky banner from the container or screen
 * width, and only when the load succeeds and canShowAds still allows it does YandexBannerListener
 * move the view into the container and reveal it. Rewarded loads share one lazily created loader.
 * The loaded RewardedAd comes back as Any? for showRewarded, which attaches a reward listener and
 * then shows it. rewardedAdLoader is the only mutable state.
 */
package ads.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

/** Adapter implementation for Yandex Mobile Ads SDK. */
class YandexAdapter(
    placementId: Int,
    bannerResId: Int,
    nativeResId: Int,
    rewardedResId: Int
) : AdAdapter(placementId, bannerResId, nativeResId, rewardedResId) {
    /**
     * Created on the first load that has a valid id and reused after that; it holds one load
     * listener at a time, and each loadRewarded replaces it.
     */
    private var rewardedAdLoader: RewardedAdLoader? = null

    override fun getNetworkName(): String = "yandex"

    override fun initialize(activity: Activity, callback: (Boolean) -> Unit) {
        // Initializes with the application context and always reports true once the SDK calls
        // back.
        MobileAds.initialize(activity.applicationContext) { callback.invoke(true) }
    }

    /** Load a Yandex banner ad if the id is provided. */
    override fun loadBanner(
        activity: Activity,
        container: ViewGroup?,
        canShowAds: () -> Boolean,
        callback: (Boolean) -> Unit
    ) {
        // Hidden up front so that a failed or disallowed load leaves nothing visible; only
        // YandexBannerListener reveals it again.
        container?.visibility = View.GONE
        val adUnitId = if (getBannerResId() != -1) activity.getString(getBannerResId()) else null
        if (adUnitId != null) {
            val bannerAdView = BannerAdView(activity)
            bannerAdView.setAdUnitId(adUnitId)
            // Banner width in dp: the container's width once laid out, else the screen width.
            val adWidth = try {
                val displayMetrics = activity.resources.displayMetrics
                // A container not yet laid out has width 0, so the screen width is used: 1080 px
                // at density 3 gives 360 dp.
                val width = container?.width?.takeIf { it > 0 } ?: displayMetrics.widthPixels
                (width / displayMetrics.density).toInt()
            } catch (e: Exception) {
                // If reading the metrics throws, the banner falls back to a width of 300 dp.
                300
            }
            bannerAdView.setAdSize(BannerAdSize.stickySize(activity, adWidth))
            bannerAdView.setBannerAdEventListener(
                YandexBannerListener(canShowAds, callback, container, bannerAdView)
            )
            // The banner is not in the container yet; onAdLoaded adds it.
            bannerAdView.loadAd(AdRequest.Builder().build())
        } else {
            callback.invoke(false)
        }
    }

    /**
     * Only finds a banner after a successful, allowed load, since onAdLoaded clears the container
     * and adds the banner as its only child; otherwise nothing happens.
     */
    override fun destroyBanner(container: ViewGroup?) {
        (container?.getChildAt(0) as? BannerAdView)?.let { it.destroy(); container.removeView(it) }
    }

    /** Load a Yandex rewarded ad. */
    override fun loadRewarded(activity: Activity, callback: (Boolean, Any?) -> Unit) {
        // -1 marks an absent resource, in which case the callback gets (false, null) and the
        // loader is never created.
        val adUnitId = if (getRewardedResId() != -1) activity.getString(getRewardedResId()) else null
        if (adUnitId != null) {
            if (rewardedAdLoader == null) {
                rewardedAdLoader = RewardedAdLoader(activity)
            }
            // Each load reports to its own caller.
            rewardedAdLoader?.setAdLoadListener(YandexRewardedLoadListener(callback))
            val configuration = AdRequestConfiguration.Builder(adUnitId).setAge("18").build()
            rewardedAdLoader?.loadAd(configuration)
        } else {
            callback.invoke(false, null)
        }
    }

    /** Show a rewarded ad if available. */
    override fun showRewarded(
        activity: Activity,
        ad: Any?,
        onRewarded: (AdRewardedItem) -> Unit,
        onResult: (Boolean) -> Unit
    ) {
        try {
            // A null or wrong-typed ad makes the cast throw, which is reported as false.
            val rewardedAd = ad as RewardedAd
            // The reward listener must be attached before show, or the reward event would have no
            // receiver.
            rewardedAd.setAdEventListener(YandexRewardListener(onRewarded))
            rewardedAd.show(activity)
            // true means show returned without throwing, not that the user earned the reward.
            onResult.invoke(true)
        } catch (e: Exception) {
            onResult.invoke(false)
        }
    }
    /** Convenience base class to reduce empty overrides when only some callbacks are needed. */
    private abstract class EmptyRewardedAdListener : RewardedAdEventListener {
        override fun onAdShown() {}
        override fun onAdFailedToShow(adError: AdError) {}
        override fun onAdDismissed() {}
        override fun onAdClicked() {}
        override fun onAdImpression(impressionData: ImpressionData?) {}
    }

    private class YandexBannerListener(
        private val canShowAds: () -> Boolean,
        private val onResult: (Boolean) -> Unit,
        private val container: ViewGroup?,
        private val bannerAdView: BannerAdView,
    ) : BannerAdEventListener {
        override fun onAdLoaded() {
            // If ads are not allowed when the load finishes, the callback gets false and the
            // container stays hidden.
            val shouldShow = canShowAds.invoke()
            if (!shouldShow) {
                onResult.invoke(false)
                return
            }
            // The caller hears true before the view is attached and made visible.
            onResult.invoke(true)
            container?.let {
                it.removeAllViews()
                it.addView(bannerAdView)
                it.visibility = View.VISIBLE
            }
        }

        /**
         * A failed load leaves the container hidden, as loadBanner left it.
         */
        override fun onAdFailedToLoad(error: AdRequestError) { onResult.invoke(false) }
        override fun onAdClicked() {}
        override fun onLeftApplication() {}
        override fun onReturnedToApplication() {}
        override fun onImpression(impressionData: ImpressionData?) {}
    }

    private class YandexRewardedLoadListener(
        private val callback: (Boolean, Any?) -> Unit
    ) : RewardedAdLoadListener {
        override fun onAdFailedToLoad(error: AdRequestError) {
            callback.invoke(false, null)
        }
        /**
         * The ad is passed on as Any?, and showRewarded casts it back.
         */
        override fun onAdLoaded(ad: RewardedAd) {
            callback.invoke(true, ad)
        }
    }

    private class YandexRewardListener(
        private val onRewarded: (AdRewardedItem) -> Unit
    ) : EmptyRewardedAdListener() {
        override fun onRewarded(reward: Reward) {
            // Only the amount is forwarded; the name is always an empty string.
            onRewarded.invoke(AdRewardedItem("", reward.amount))
        }
    }
}
