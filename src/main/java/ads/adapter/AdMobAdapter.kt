/*
 * Wraps Google Mobile Ads and the User Messaging Platform behind the AdAdapter contract, and
 * checks consent before every banner or rewarded load. requestConsent either answers at once from
 * a stored grant or refreshes consent info, loads a form when one is available and shows it when
 * the status calls for it; the outcome comes back as a Boolean callback. On consent, banner
 * loading puts an adaptive AdView into the caller's container, while rewarded loading hands the
 * loaded RewardedAd back as Any? for a later showRewarded call. requestConsent must assign
 * consentInformation before any companion handler reads it.
 */
package ads.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/** Adapter implementation for Google AdMob. */
class AdMobAdapter(
    placementId: Int,
    bannerResId: Int,
    nativeResId: Int,
    rewardedResId: Int
) : AdaptiveAdapter(placementId, bannerResId, nativeResId, rewardedResId) {

    /**
     * Reassigned on each request that gets past the stored-grant check; the companion handlers
     * read its status, so they may only run from that request's callbacks.
     */
    private lateinit var consentInformation: ConsentInformation
    private lateinit var consentForm: ConsentForm
    /**
     * Becomes true only when a loaded form finds a status other than 2, or when a dismissed form
     * leaves status 3; while false, every load repeats the full consent round trip, even when no
     * form was available last time.
     */
    private var consentGranted: Boolean = false

    override fun getNetworkName(): String = "admob"

    override fun initialize(activity: Activity, callback: (Boolean) -> Unit) {
        // There is no failure path: true is reported once the SDK's initialization listener fires.
        MobileAds.initialize(activity) { callback.invoke(true) }
    }

    override fun loadBanner(
        activity: Activity,
        container: ViewGroup?,
        canShowAds: () -> Boolean,
        callback: (Boolean) -> Unit
    ) {
        // A false consent result skips AdView creation entirely, so the container is not touched.
        requestConsent(activity) { hasConsent ->
            if (hasConsent) {
                loadBannerAd(activity, container, canShowAds, callback)
            } else {
                callback.invoke(false)
            }
        }
    }

    /**
     * Relies on loadBannerAd having cleared the container before adding the AdView, so index 0
     * holds it; any other view at index 0 is left in place.
     */
    override fun destroyBanner(container: ViewGroup?) {
        (container?.getChildAt(0) as? AdView)?.let { it.destroy(); container.removeView(it) }
    }

    override fun loadRewarded(activity: Activity, callback: (Boolean, Any?) -> Unit) {
        // ConsentCallback continues to loadRewardedAd on consent and otherwise reports (false,
        // null).
        requestConsent(activity, ConsentCallback(callback, this, activity))
    }

    /** Pass the earned AdMob reward to the callback. */
    private fun onRewardEarned(onRewarded: (AdRewardedItem) -> Unit, item: RewardItem) {
        // Only the amount is forwarded; the reward's name is always an empty string here.
        onRewarded.invoke(AdRewardedItem("", item.amount))
    }

    override fun showRewarded(
        activity: Activity,
        ad: Any?,
        onRewarded: (AdRewardedItem) -> Unit,
        onResult: (Boolean) -> Unit
    ) {
        // A null or non-RewardedAd argument makes the cast throw, and that is caught and reported
        // as false.
        try {
            val rewardedAd = ad as RewardedAd
            rewardedAd.show(activity) { item ->
                onRewardEarned(onRewarded, item)
            }
            // true only means show was called without throwing; the reward arrives later through
            // onRewarded, if at all.
            onResult.invoke(true)
        } catch (e: Exception) {
            onResult.invoke(false)
        }
    }

    /**
     * onAdShown runs when the ad appears full screen.
     */
    private fun loadRewardedAd(activity: Activity, callback: (Boolean, Any?) -> Unit, onAdShown: () -> Unit) {
        // -1 marks an absent resource, in which case the callback gets (false, null) and no
        // request is made.
        val rewardedAdUnitId = if (getRewardedResId() != -1) activity.getString(getRewardedResId()) else null
        if (rewardedAdUnitId != null) {
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(
                activity,
                rewardedAdUnitId,
                adRequest,
                AdMobRewardedLoadCallback(callback, onAdShown)
            )
        } else {
            callback.invoke(false, null)
        }
    }

    private class AdMobRewardedLoadCallback(
        private val callback: (Boolean, Any?) -> Unit,
        private val onAdShown: () -> Unit
    ) : RewardedAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedAd) {
            // The full-screen callback is attached before the ad is handed out, so the show event
            // reaches onAdShown; on the ConsentCallback path that is NoOpAction.
            ad.fullScreenContentCallback = AdMobFullScreenCallback(onAdShown)
            callback.invoke(true, ad)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            callback.invoke(false, null)
        }

        private class AdMobFullScreenCallback(
            private val onAdShown: () -> Unit
        ) : FullScreenContentCallback() {
            /**
             * Dismissal and show failure are not reported to anyone.
             */
            override fun onAdDismissedFullScreenContent() {}

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {}

            override fun onAdShowedFullScreenContent() {
                onAdShown.invoke()
            }
        }
    }

    private class ConsentCallback(
        private val callback: (Boolean, Any?) -> Unit,
        private val adapter: AdMobAdapter,
        private val activity: Activity
    ) : (Boolean) -> Unit {
        /**
         * Implementing the function type lets an instance be passed straight to requestConsent as
         * its Boolean callback.
         */
        override fun invoke(value: Boolean) {
            onConsentResult(value)
        }

        /** Proceeds to load the rewarded ad only when consent is granted. */
        private fun onConsentResult(hasConsent: Boolean) {
            if (!hasConsent) {
                callback.invoke(false, null)
                return
            }
            adapter.loadRewardedAd(activity, callback, NoOpAction)
        }

        object NoOpAction : () -> Unit {
            override fun invoke() {}
        }
    }

    /** Reuse the stored consent decision instead of presenting the form again. */
    private fun requestConsent(activity: Activity, callback: (Boolean) -> Unit) {
        // A stored grant skips the UMP round trip, and the callback runs synchronously on the
        // caller's thread.
        if (consentGranted) {
            callback.invoke(true)
            return
        }
        val testDeviceId = "C0FB0D6F200B401BBDFFC750C8A930A8"
        ConsentDebugSettings.Builder(activity)
            .setDebugGeography(1)
            .addTestDeviceHashedId(testDeviceId)
            .build()
        val consentParams = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        // Success continues in onConsentUpdated and failure in onConsentFailed; both end by
        // invoking the callback.
        consentInformation.requestConsentInfoUpdate(
            activity,
            consentParams,
            { onConsentUpdated(this, activity, callback) },
            { onConsentFailed(callback, it) }
        )
    }

    private fun loadBannerAd(activity: Activity, container: ViewGroup?, canShowAds: () -> Boolean, callback: (Boolean) -> Unit) {
        // Same -1 convention as for the rewarded id; without an id the callback gets false at
        // once.
        val admobBannerId = if (getBannerResId() != -1) activity.getString(getBannerResId()) else null
        if (admobBannerId != null) {
            val adView = AdView(activity).apply {
                adUnitId = admobBannerId
                adSize = getAdaptiveBannerSize(activity)
            }
            // Clearing first leaves the new AdView at index 0, which destroyBanner depends on.
            container?.removeAllViews()
            container?.addView(adView)
            // The listener is set before loadAd, so the load result cannot arrive unheard.
            adView.adListener = AdMobBannerListener(canShowAds, container, callback)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } else {
            callback.invoke(false)
        }
    }

    private class AdMobBannerListener(
        private val canShowAds: () -> Boolean,
        private val container: ViewGroup?,
        private val callback: (Boolean) -> Unit
    ) : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()
            // canShowAds is checked when the load finishes, not when it was requested; when it
            // returns false the AdView stays in the container but visibility is left unchanged.
            val canShow = canShowAds.invoke()
            if (canShow) {
                container?.visibility = View.VISIBLE
            }
            callback.invoke(canShow)
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            callback.invoke(false)
        }
    }

    /**
     * The form loads asynchronously; success continues in onConsentFormLoaded and an error in
     * onConsentFormError.
     */
    private fun loadConsentForm(activity: Activity, callback: (Boolean) -> Unit) {
        UserMessagingPlatform.loadConsentForm(
            activity,
            {
                onConsentFormLoaded(this, activity, callback, it)
            },
            {
                onConsentFormError(callback, it)
            }
        )
    }

    companion object {
        private fun onConsentUpdated(adapter: AdMobAdapter, activity: Activity, callback: (Boolean) -> Unit) {
            // With no form available the callback gets true, but consentGranted stays false.
            if (adapter.consentInformation.isConsentFormAvailable) {
                adapter.loadConsentForm(activity, callback)
            } else {
                callback.invoke(true)
            }
        }

        private fun onConsentFailed(callback: (Boolean) -> Unit, error: FormError?) {
            // An error while updating consent info still reports true, so the load goes ahead.
            callback.invoke(true)
        }

        private fun onConsentFormLoaded(
            adapter: AdMobAdapter,
            activity: Activity,
            callback: (Boolean) -> Unit,
            form: ConsentForm
        ) {
            adapter.consentForm = form
            // The form is shown only for status 2; any other status counts as granted and is
            // stored.
            if (adapter.consentInformation.consentStatus == 2) {
                adapter.consentForm.show(activity) { error ->
                    onConsentFormDismissed(adapter, callback, activity, error)
                }
            } else {
                adapter.consentGranted = true
                callback.invoke(true)
            }
        }

        private fun onConsentFormDismissed(
            adapter: AdMobAdapter,
            callback: (Boolean) -> Unit,
            activity: Activity,
            error: FormError?
        ) {
            // After dismissal only status 3 counts as consent; otherwise the callback gets false
            // and the next load asks again.
            val hasConsent = adapter.consentInformation.consentStatus == 3
            if (hasConsent) {
                adapter.consentGranted = true
            }
            callback.invoke(hasConsent)
            // After reporting, another form is loaded, and both its outcomes are discarded.
            UserMessagingPlatform.loadConsentForm(
                activity,
                { nextForm -> ignoreFormLoaded(nextForm) },
                { nextError -> ignoreFormError(nextError) }
            )
        }

        private fun onConsentFormError(callback: (Boolean) -> Unit, error: FormError?) {
            // As with onConsentFailed, a form load error reports true.
            callback.invoke(true)
        }

        private fun ignoreFormLoaded(form: ConsentForm) {}

        private fun ignoreFormError(error: FormError?) {}
    }
}
