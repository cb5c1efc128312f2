// Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here: only the members that
// YandexAdapter calls. A blank banner loads for any ad unit (banner/), a rewarded ad loads and, shown, grants its
// reward (rewarded/).
package com.yandex.mobile.ads.common

import android.content.Context

object MobileAds {
    fun initialize(context: Context, onInitialized: () -> Unit) = onInitialized()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdRequestConfiguration private constructor(val adUnitId: String, val age: String?) {
    class Builder(private val adUnitId: String) {
        private var age: String? = null
        fun setAge(age: String) = apply { this.age = age }
        fun build() = AdRequestConfiguration(adUnitId, age)
    }
}

class AdError(val description: String)

class AdRequestError(val code: Int, val description: String)

class ImpressionData(val rawData: String)
