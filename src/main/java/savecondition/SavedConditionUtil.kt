package savecondition

import app.listing2.SearchCondition
import app.util2.SearchViewHelper
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import core.model.ValueState
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager

/**
 * This stays false after the app restarts until the condition is saved again in this session.
 */
fun SearchCondition.isSavedCondition(): Boolean {
    return SaveConditionContentV2ViewModel.savedKeys.contains(this.keyword)
}

/** The key a saved condition is stored and checked under (its save name, kept in keyword). */
val SearchCondition.uniqueKey: String? get() = keyword.ifEmpty { null }

/** The saved name, or where the search looks when it has none. */
val SearchCondition.title: String?
    get() = stationName?.takeIf { it.isNotBlank() } ?: SearchViewHelper.describeCondition(this, true).ifEmpty { null }

/** The kind of the saved condition's listings. */
val SearchCondition.description: String? get() = articleKind.name

/** The alert switch of a saved condition: on while its push setting is on. */
fun SearchCondition.buildCheckedState(db: DatabaseManager?): ValueState<Boolean> =
    ValueState(EstatePushManager.isPushConditionEnabled(db, keyword), true)

/** True while the active network can reach the internet. */
fun Context.isNetworkAvailable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    return cm.activeNetwork?.let(cm::getNetworkCapabilities)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
