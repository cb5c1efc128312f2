// Stand-in for Google's consent SDK (User Messaging Platform), which AdMobAdapter calls under these short names;
// a sign-in-like service that is not rebuilt here. No consent is required and no consent form exists.
package p1

import android.app.Activity
import android.content.Context

/** ConsentDebugSettings, built with [a_3]. */
class a_2 private constructor() {
    class a_3(context: Context) {
        fun c(debugGeography: Int) = this
        fun a(hashedDeviceId: String) = this
        fun b() = a_2()
    }
}

/** ConsentForm. */
class b_2 {
    fun show(activity: Activity, onDismissed: (e_2?) -> Unit) = onDismissed(null)
}

/** ConsentInformation: status 1 is "not required". */
class c_2 {
    val isConsentFormAvailable = false
    val consentStatus = 1

    fun requestConsentInfoUpdate(activity: Activity, params: d_2, onUpdated: () -> Unit, onFailed: (e_2?) -> Unit) = onUpdated()
}

/** ConsentRequestParameters, built with [a_2]. */
class d_2 private constructor(val tagForUnderAgeOfConsent: Boolean) {
    class a_2 {
        private var underAge = false
        fun b(tagForUnderAgeOfConsent: Boolean) = apply { underAge = tagForUnderAgeOfConsent }
        fun a() = d_2(underAge)
    }
}

/** FormError. */
class e_2(val message: String)

/** UserMessagingPlatform: [a] gives the consent information, [b] loads the consent form. */
object f_2 {
    fun a(context: Context) = c_2()
    fun b(context: Context, onLoaded: (b_2) -> Unit, onFailed: (e_2?) -> Unit) = onFailed(e_2("no consent form"))
}
