package listeners

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** Result of the AreaScore request: the parsed entity (null when the answer had none) or the failure. */
interface AreaScoreListener<T> {
    fun onAreaScoreLoaded(result: T?)

    fun onAreaScoreError(result: OkHttpCommonManager.Result?)
}
