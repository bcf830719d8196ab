package app.listing

import app.estate.ui.PropertyItem
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/**
 * The end of a favourites sync with the server: the synced items, or the failed result (null when
 * no request was made).
 */
interface SyncListener {
    fun onSuccess(list: List<PropertyItem>)

    fun onError(response: OkHttpCommonManager.Result?)
}
