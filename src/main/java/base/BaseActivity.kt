package base

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import common.R

/** An activity of the app, with the drawer's actions that leave it. */
open class BaseActivity : AppCompatActivity() {

    fun getAppProvider(): BaseApplication = application as BaseApplication

    fun sendFeedback(subject: String, appName: String) {
        startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)))
                .putExtra(Intent.EXTRA_SUBJECT, "$appName: $subject")
        )
    }

    fun shareApp(text: String) {
        startActivity(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
    }

    fun openPrivacyPolicy() = openUrl(R.string.url_privacy_policy)

    fun openTermsOfService() = openUrl(R.string.url_terms)

    private fun openUrl(resId: Int) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(resId))))
    }
}
