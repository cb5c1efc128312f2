// Stand-in for Google's consent SDK (User Messaging Platform), which AdMobAdapter calls; a sign-in-like service that
// is not rebuilt here. No consent is required and no consent form exists.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class ConsentDebugSettings private constructor() {
    class Builder(context: Context) {
        fun setDebugGeography(debugGeography: Int) = this
        fun addTestDeviceHashedId(hashedDeviceId: String) = this
        fun build() = ConsentDebugSettings()
    }
}

class ConsentForm {
    fun show(activity: Activity, onDismissed: (FormError?) -> Unit) = onDismissed(null)
}

/** The consent status: 1 is "not required". */
class ConsentInformation {
    val isConsentFormAvailable = false
    val consentStatus = 1

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onUpdated: () -> Unit,
        onFailed: (FormError?) -> Unit,
    ) = onUpdated()
}

class ConsentRequestParameters private constructor(val tagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var underAge = false
        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean) = apply { underAge = tagForUnderAgeOfConsent }
        fun build() = ConsentRequestParameters(underAge)
    }
}

class FormError(val message: String)

object UserMessagingPlatform {
    fun getConsentInformation(context: Context) = ConsentInformation()
    fun loadConsentForm(context: Context, onLoaded: (ConsentForm) -> Unit, onFailed: (FormError?) -> Unit) =
        onFailed(FormError("no consent form"))
}
