package listeners

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** Result of the SchoolDistrict request: the parsed entity (null when the answer had none) or the failure. */
interface SchoolDistrictListener<T> {
    fun onSchoolDistrictLoaded(result: T?)

    fun onSchoolDistrictError(result: OkHttpCommonManager.Result?)
}
