package util

import android.app.Application
import android.os.Build
import java.io.File

object ProcessNameProvider {
    fun getProcessName(): String =
        if (Build.VERSION.SDK_INT >= 28) Application.getProcessName()
        else File("/proc/self/cmdline").readText().trim('\u0000')
}
