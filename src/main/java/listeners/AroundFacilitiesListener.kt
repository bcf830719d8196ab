package listeners

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** Result of the AroundFacilities request: the parsed entity (null when the answer had none) or the failure. */
interface AroundFacilitiesListener<T> {
    fun onAroundFacilitiesLoaded(result: T?)

    fun onAroundFacilitiesError(result: OkHttpCommonManager.Result?)
}
