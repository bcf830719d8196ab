package app.area

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * 最後に受けたレスポンスのエリア状態。OkHttpのスレッドから更新される
 */
class AreaStateHolder {
    private val status = MutableLiveData<AreaType>()

    fun setArea(areaType: AreaType) {
        if (status.value != areaType) status.postValue(areaType)
    }

    fun getNetworkStatus(): LiveData<AreaType> = status
}
