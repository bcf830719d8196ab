package listeners

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** Result of the RentRoute request: the parsed entity (null when the answer had none) or the failure. */
interface RentRouteListener<T> {
    fun onRentRouteLoaded(result: T?)

    fun onRentRouteError(result: OkHttpCommonManager.Result?)
}
