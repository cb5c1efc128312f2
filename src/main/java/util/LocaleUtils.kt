package util

import android.content.res.Configuration
import java.util.Locale

object LocaleUtils {
    fun getLocale(configuration: Configuration): Locale = configuration.locales[0]
}
