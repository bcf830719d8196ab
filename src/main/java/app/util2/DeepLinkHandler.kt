/*
 * Routes an incoming deep-link Intent by its URI host in one when. The top host hands its query
 * parameters to the listener, while webview and the known kind hosts with a /detail path replace
 * the current fragment. Every other case goes through showError to the error screen.
 * showScreenForPage maps a page parameter to a tab screen, and resolvePrefecture finds the
 * prefecture to search.
 */
package app.util2

import android.content.Context
import android.content.Intent
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.listing.DeepLinkListener
import app.telvavia.DeeplinkErrorFragment
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.views.BookmarkTabFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.HistoryTabFragment
import jp.co.weltalin.android.realestate.views.WebViewFragment2
import savecondition.SaveConditionsV2Fragment

/**
 * Opens the screen a yjrealestate:// link names: top (stays on the top screen, its query goes to
 * the listener), webview?url= (the page in the app's web view) and &lt;kind&gt;/detail?bid= (that
 * property's detail). Anything else shows the deep-link error screen.
 */
object DeepLinkHandler {
    /**
     * Kind hosts that may carry a detail link, each with the EstateType whose code goes to the
     * detail or error screen; any other host gives null.
     */
    private val detailHosts = mapOf(
        "newmansion" to EstateType.NEW_APARTMENT,
        "newhouse" to EstateType.NEW_HOUSE,
        "usedmansion" to EstateType.USED_APARTMENT,
        "usedhouse" to EstateType.USED_HOUSE,
        "land" to EstateType.LAND,
        "rent" to EstateType.RENTAL
    )

    fun handleDeepLink(intent: Intent, activity: TopActivity, listener: DeepLinkListener) {
        val uri = intent.data ?: return
        val host = uri.host ?: ""
        // Looked up before the when because the error branch also uses it, so a known kind host
        // with a wrong path still passes its kind.
        val detailType = detailHosts[host]
        when {
            host == "top" -> {
                val params = HashMap<String, String>()
                for (name in uri.queryParameterNames) {
                    // A parameter without a value is kept as an empty string, e.g. top?page gives
                    // {page=""}.
                    params[name] = uri.getQueryParameter(name) ?: ""
                }
                if (params.isNotEmpty()) {
                    listener.onQueryParams(params)
                }
            }
            host == "webview" -> {
                val url = uri.getQueryParameter("url")
                // A missing url and an empty url both show the error screen, with neither kind nor
                // bid.
                if (url.isNullOrEmpty()) {
                    showError(activity, null, null)
                } else {
                    FragmentNavigator.replaceFragment(activity, WebViewFragment2.newInstance(webViewUrl = url), null, true)
                }
            }
            // The path must be exactly /detail: rent/detail?bid=123 opens the RENTAL detail, while
            // rent/list reaches the error branch with RENTAL's code.
            detailType != null && uri.path == "/detail" -> {
                val bid = uri.getQueryParameter("bid")
                if (bid.isNullOrEmpty()) {
                    showError(activity, detailType.code, null)
                } else {
                    FragmentNavigator.replaceFragment(activity, EstateDetailFragment4.newInstance(bid, bid, detailType.code, ""), null, true)
                }
            }
            else -> showError(activity, detailType?.code, uri.getQueryParameter("bid"))
        }
    }

    /**
     * The "page" parameter names the screen (a PageScreen name) among the tab screens; any other
     * value stays on the top screen.
     */
    fun showScreenForPage(activity: TopActivity, uriQueryParams: HashMap<String, String>) {
        // A missing page parameter also reaches else, so nothing is navigated.
        val fragment = when (uriQueryParams["page"]) {
            PageScreen.BOOKMARK_LIST.name -> BookmarkTabFragment.create()
            PageScreen.HISTORY_LIST.name -> HistoryTabFragment.create()
            PageScreen.SAVE_CONDITION.name -> SaveConditionsV2Fragment.newInstance()
            else -> return
        }
        FragmentNavigator.replaceFragment(activity, fragment, null, true)
    }

    /**
     * The prefecture being searched, else the one chosen last (stored as "code,name"), else null:
     * none chosen yet.
     */
    fun resolvePrefecture(context: Context?, dataManager: DatabaseManager?): Prefecture? {
        // Null when the context is null or when its application object is not an IntentManager.
        val app = context?.applicationContext as? IntentManager ?: return null
        val current = app.prefecture
        // A current prefecture with a null or empty code counts as none, so the stored pair is
        // tried next.
        if (current != null && !current.code.isNullOrEmpty()) {
            return current
        }
        val (lastCode, lastName) = FileUtils.loadPrefPair(app)
        if (lastCode.isNotEmpty()) {
            return Prefecture(lastCode, lastName)
        }
        return null
    }

    private fun showError(activity: TopActivity, kind: String?, bid: String?) {
        val fragment = DeeplinkErrorFragment.create()
        // Kind and bid are set only when present, so either or both can be absent on the error
        // screen.
        if (kind != null) {
            fragment.setKind(kind)
        }
        if (!bid.isNullOrEmpty()) {
            fragment.addBid(bid)
        }
        FragmentNavigator.replaceFragment(activity, fragment, null, true)
    }
}
