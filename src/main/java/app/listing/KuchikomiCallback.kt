package app.listing

import app.listing2.Catalog
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** Result of one review request: the parsed reviews, or the failure. */
interface KuchikomiCallback {
    fun onSuccess(kuchikomiValueObject: Catalog)

    fun onError(result: OkHttpCommonManager.Result)
}
