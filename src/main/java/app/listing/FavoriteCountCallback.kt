package app.listing

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** How many users hold a property as a favourite (FavoriteCountApiServices), or the failed request. */
interface FavoriteCountCallback {
    fun onCountLoaded(count: String)
    fun onError(result: OkHttpCommonManager.Result?)
}
