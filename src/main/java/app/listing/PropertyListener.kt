package app.listing

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** Receives a property's assembled report, or the failure of its first request. */
interface PropertyListener<T> {
    fun onReportLoaded(reportValueObject: T?)

    fun onError(result: OkHttpCommonManager.Result)
}
