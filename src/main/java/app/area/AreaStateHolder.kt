/*
 * Holds the area status as LiveData and posts only when it differs from the last posted status.
 */
package app.area

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * 最後に受けたレスポンスのエリア状態。OkHttpのスレッドから更新される
 */
class AreaStateHolder {
    private val status = MutableLiveData<AreaType>()
    private var lastPosted: AreaType? = null

    fun setArea(areaType: AreaType) {
        synchronized(this) {
            if (lastPosted != areaType) {
                // Compared with lastPosted rather than status.value, because postValue sets the
                // value later on the main thread.
                lastPosted = areaType
                status.postValue(areaType)
            }
        }
    }

    fun getNetworkStatus(): LiveData<AreaType> = status
}
