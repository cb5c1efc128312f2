/*
 * Gives AdMob-based subclasses an anchored adaptive banner size for the full display width in dp.
 * If any step of the measurement throws, it falls back to the fixed standard banner size.
 */
package ads.adapter

import android.app.Activity
import android.util.DisplayMetrics
import com.google.android.gms.ads.AdSize

/** Base adapter providing an adaptive banner size helper. */
abstract class AdaptiveAdapter(
    placementId: Int,
    bannerResId: Int,
    nativeResId: Int,
    rewardedResId: Int
) : AdAdapter(placementId, bannerResId, nativeResId, rewardedResId) {

    /** Compute an adaptive banner size for the current activity. */
    protected fun getAdaptiveBannerSize(activity: Activity): AdSize {
        return try {
            val display = activity.windowManager.defaultDisplay
            val displayMetrics = DisplayMetrics()
            display.getMetrics(displayMetrics)
            // Pixels are converted to dp and truncated: 1080 px at density 2.75 gives 392.7, so
            // 392 dp.
            val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
        } catch (e: Exception) {
            AdSize.BANNER
        }
    }
}
