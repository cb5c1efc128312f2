package livedata

import android.os.Looper
import androidx.lifecycle.MutableLiveData

object LiveDataUtil {
    /** Emits the current value again, so observers see a change made inside it. */
    fun <T> notifyChanged(liveData: MutableLiveData<T>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.value = liveData.value
        } else {
            liveData.postValue(liveData.value)
        }
    }
}
