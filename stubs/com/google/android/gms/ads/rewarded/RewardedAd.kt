// Stand-in for the rewarded ads of the Google Mobile Ads SDK (AdMob), an ad service that is not rebuilt here: only
// the members that AdMobAdapter calls. An ad loads for any ad unit and, shown, grants the reward of its unit.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class RewardedAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, onUserEarnedReward: (RewardItem) -> Unit) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        onUserEarnedReward(RewardItem(REWARD_DAYS, "day"))
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        /** The reward that the ad units grant. */
        const val REWARD_DAYS = 1

        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            callback.onAdLoaded(RewardedAd(adUnitId))
        }
    }
}
