package ads

import ads.adapter.AdAdapter
import ads.adapter.AdMobAdapter
import ads.adapter.AdWaterfall
import ads.adapter.YandexAdapter
import net.garnovan.android.batteryquicktile.R

/** The app's ads: AdMob, then Yandex. */
class AdManager : AdWaterfall() {
    override fun createProviders(): List<AdAdapter> = listOf(
        AdMobAdapter(0, R.string.admob_banner_id, -1, R.string.admob_rewarded_id),
        YandexAdapter(0, R.string.yandex_banner_id, -1, R.string.yandex_rewarded_id),
    )
}
