/*
 * Hosts an inquiry form in a WebView and records the properties a user inquires about. The
 * companion's create stores the category-to-ID map and first category in shared static fields
 * before building the fragment, and every instance reads them from there. onCreateView encrypts
 * the URL together with those IDs, saves the result, and loads the page. When the page reports
 * HTML through viewSource, parseInquiryHtml can pull property IDs and the inquiry number from
 * hidden inputs. requestPropertyDetails then starts one fetch per ID, and saveHistory tracks the
 * results once none are outstanding. Back presses held while backKeyEnabled is true are replayed
 * by resetKeyState.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import app.extensions.launchDefault
import app.extensions.launchMain
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.listing.ItemResultListener
import app.listing2.AccountProfile
import app.realestate.core.CrashReporter
import app.util2.AdjustTracker
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.BuildEnvironment
import app.util2.CipherHelper
import app.util2.InquiryUtils
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.search3.HistoryFetcher
import app.search4.AppConfig
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import java.util.Date
import java.util.regex.Pattern

/**
 * お問い合わせフォームのWebView
 */
class DataRequestFragment : WebViewFragment() {

    private var rootView: View? = null

    /**
     * When true, back-key presses are recorded in the three fields below instead of being handled,
     * until resetKeyState replays them.
     */
    private var backKeyEnabled: Boolean = false
    private var keyDownPending: Boolean = false
    private var pendingKeyEvent: KeyEvent? = null
    private var backPressPending: Boolean = false
    private var currentKind: EstateCategory? = null
    private var firstPageUrl: String = ""
    private var title: String = ""
    /**
     * Collects the profiles returned by the fetches; requestPropertyDetails replaces it with a new
     * list on each run.
     */
    private var results: MutableList<AccountProfile>? = null
    /**
     * Number of fetches still outstanding; saveHistory acts only when this reaches zero.
     */
    private var pendingRequestCount: Int = 0
    /**
     * Extra category-to-ID entries that the debug add-history action merges after kindCrossIdMap,
     * so its sets replace any entry with the same key.
     */
    var extraIdMap: HashMap<String, Set<String>> = HashMap<String, Set<String>>()

    // 端末の物理／画面の戻るキー
    private val keyEventListener = View.OnKeyListener { v, keyCode, event -> handleKeyEvent(v, keyCode, event) }
    // 戻るキー
    private val backKeyListener = View.OnKeyListener { v, keyCode, event -> handleBackKey(v, keyCode, event) }

    init {
        page = PageScreen.DATA_REQUEST
        // onCreateView loads initialUrl itself.
        shouldLoadOnCreate = false
    }

    /**
     * Runs after each successful fetch, but acts only when no fetches remain and a list exists. It
     * groups profiles by token into insertion-ordered sets of refreshToken and skips profiles with
     * no token. A token whose profiles all lack a refreshToken still gets an empty set: (A,"1"),
     * (A,"2"), (B,"") gives {A:{1,2}, B:{}}.
     */
    private fun saveHistory(additionalId: String) {
        val activity = topActivity
        if (pendingRequestCount == 0 && activity != null && results != null ) {
            val idMap = LinkedHashMap<String, MutableSet<String>>()
            for (profile in results!!) {
                val type = profile.token
                if (type.isNullOrEmpty()) {
                    continue
                }
                var idSet = idMap[type]
                if (idSet == null) {
                    idSet = LinkedHashSet()
                }
                idMap[type] = idSet
                val bid = profile.refreshToken
                if (!bid.isNullOrEmpty()) {
                    idSet.add(bid)
                }
            }
            AdjustTracker.trackDataRequestComplete(activity, additionalId, idMap, results)
            resetKeyState()
        }
    }

    /**
     * Starts one HistoryFetcher per ID in every set and counts each before dispatch. Both
     * callbacks decrement the count, but only onSuccess leads to saveHistory. If the last callback
     * to arrive is a failure, the results are not tracked.
     */
    private fun requestPropertyDetails(
        idMap: Map<String, Set<String>>,
        requestNumber: String,
        additionalId: String,
    ) {
        val activity = topActivity
        if (activity == null) return
        pendingRequestCount = 0
        results = ArrayList()
        for ((type, idSet) in idMap) {
            for (id in idSet) {
                pendingRequestCount++
                val fetcher = HistoryFetcher(activity, object : ItemResultListener {
                    override fun onSuccess(items: List<AccountProfile>?) {
                        pendingRequestCount--
                        if (items != null) results!!.addAll(items)
                        saveHistory(requestNumber)
                    }

                    override fun onFailure() {
                        pendingRequestCount--
                        SearchViewHelper.showToast(activity,"お問い合わせ履歴として保存する処理に失敗しました", Toast.LENGTH_SHORT)
                        resetKeyState()
                    }
                }, true)
                fetcher.requestSingle(type, id, additionalId)
            }
        }
    }

    /**
     * 戻るが選択された場合の処理
     */
    private fun handleBackKey(v: View, i: Int, keyEvent: KeyEvent): Boolean {
        // Always consumes the event. With no activity it does nothing. A back key while
        // backKeyEnabled is true is only marked pending. Anything else goes straight to
        // onBackPressed.
        val activity = topActivity
        if (activity == null) {
            return true
        } else if (backKeyEnabled && i == KeyEvent.KEYCODE_BACK) {
            backPressPending = true
            return true
        } else {
            activity.onBackPressed()
            return true
        }
    }

    /**
     * 端末の戻るキーの押下を保留する
     */
    private fun handleKeyEvent(v: View, i: Int, keyEvent: KeyEvent): Boolean {
        // Returning false lets the activity handle every key normally unless the back key arrives
        // while backKeyEnabled is true; in that case the event is kept for later replay.
        if (backKeyEnabled && i == KeyEvent.KEYCODE_BACK) {
            pendingKeyEvent = keyEvent
            keyDownPending = true
            return true
        } else {
            return false
        }
    }

    /**
     * 問い合わせ履歴追加ボタン(デバッグのみ)
     */
    private fun onAddHistoryClick(v: View) {
        // Debug-only path. It merges both ID maps, picks a random number from 0 to 9999, leaves
        // the other ID empty, and then clears the fourth menu item.
        SearchViewHelper.showToast(context, "アプリでチェックされた物件をお問い合わせ履歴に追加します.\n問い合わせ番号など不明な値はランダムで設定します", Toast.LENGTH_LONG)
        val idMap: HashMap<String, Set<String>> = HashMap<String, Set<String>>()
        idMap.putAll(kindCrossIdMap)
        idMap.putAll(extraIdMap)
        val additionalId = ""
        val requestNumber = (Math.random() * 10000.0).toInt().toString()
        requestPropertyDetails(idMap, additionalId, requestNumber)

        topActivity?.setMenuItemFour(null, null, null, null)
        topActivity?.invalidateOptionsMenu()
    }

    /**
     * 保留していた戻る操作を実行し、キーの状態を戻す
     */
    private fun resetKeyState() {
        val activity = topActivity ?: return
        val event = pendingKeyEvent
        // Cleared before replaying, so the replayed back press is not captured again by the
        // listeners above.
        backKeyEnabled = false
        try {
            if (backPressPending) {
                activity.onBackPressed()
            }
            if (keyDownPending && event != null) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, event)
            }
        } catch (npe: NullPointerException) {
            // 無視する
        }
        // The pending flags are cleared even when replay throws. If there is no activity, the
        // early return leaves them untouched.
        keyDownPending = false
        backPressPending = false
        pendingKeyEvent = null
    }

    override fun onResume() {
        super.onResume()
        topActivity?.resetMenuItems()
        topActivity?.setRefreshListener(null)
        topActivity?.setKeyListener(keyEventListener)
        val context = getContext()?.applicationContext
        if (context is IntentManager) {
            // Stamps the current time on the application context, but only when that context is an
            // IntentManager.
            context.endDate = Date()
        }
    }

    override fun onStart() {
        // page and pageId are set before super.onStart so that they are in place when it runs.
        page = PageScreen.DATA_REQUEST
        pageId = firstKind
        super.onStart()

        topActivity?.setKeyListener(keyEventListener)
        topActivity?.navigationDrawer?.showBackArrow(backKeyListener)
        // The title is changed only for the rental category: the onlineTitle passed to create if
        // it is non-empty, otherwise the string resource.
        if (this.pageId == EstateCategory.RENTAL.type) {
            if (title != "") {
                topActivity?.title = title
            } else {
                topActivity?.title = resources.getString(R.string.title_data_request_rent)
            }
        }

        if (!AppConfig.isRelease()) {
            topActivity?.setMenuItemFour("履歴追加(賃貸は1件ずつのみ)", null, { v ->
                this.onAddHistoryClick(v)
            }, null)
        }
    }

    /**
     * お問い合わせ完了画面のHTMLから物件IDと問い合わせ番号を取り出し、履歴として保存する
     */
    fun parseInquiryHtml(html: String) {
        val idMap = HashMap<String, Set<String>>()
        var idString: String? = null
        var requestNumber: String = ""
        // Each pattern uses find once, so only the first matching input per field is read. '.'
        // does not match line breaks, so the name and value must sit on one line. Values are
        // comma-separated; "101,102," becomes 101 and 102, and the HashSet merges IDs repeated
        // across the three fields.
        var inquiryIds = Pattern.compile("<input.* name=\"inquiry_bid\".* value=\"([^\"]*)\".*>", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE).matcher(html)
        var inquiryAdIds = Pattern.compile("<input.* name=\"inquiry_adid\".* value=\"([^\"]*)\".*>", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE).matcher(html)
        var newmanAdIds = Pattern.compile("<input.* name=\"inquiry_newman_bid\".* value=\"([^\"]*)\".*>", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE).matcher(html)
        val inputIds = HashSet<String>()
        if (inquiryIds.find()) {
            idString = inquiryIds.group(1)
            if (idString != null && idString.length > 0) {
                inputIds.addAll(listOf(*idString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
            }
        }
        if (inquiryAdIds.find()) {
            idString = inquiryAdIds.group(1)
            if (idString != null && idString.length > 0) {
                inputIds.addAll(listOf(*idString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
            }
        }
        if (newmanAdIds.find()) {
            idString = newmanAdIds.group(1)
            if (idString != null && idString.length > 0) {
                inputIds.addAll(listOf(*idString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
            }
        }
        if (ConditionJsonParser.isNullOrEmptySet(inputIds)) {
            SearchViewHelper.showToast(context, "物件ID取得に失敗したため、お問い合わせ履歴として保存する処理に失敗しました", Toast.LENGTH_SHORT)
            return
        }

        val requestPattern = Pattern.compile("<input.*name=\"inquiry_id\".*value=\"([^\"]*)\".*>", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
        val matcher = requestPattern.matcher(html)
        if (matcher.find()) {
            requestNumber = matcher.group(1) ?: ""
        }

        // Stops if isNotInHistory returns false for this number. The explanatory toast appears
        // only in non-release builds.
        if (!dataManager!!.mapPinStore.isNotInHistory(requestNumber)) {
            if (!AppConfig.isRelease()) {
                SearchViewHelper.showToast(context, "お問い合わせ番号が登録済みであるため、お問い合わせ履歴として保存する処理を停止しました", Toast.LENGTH_SHORT)
            }

            return
        }

        // All found IDs go under a single type code. Rental wins if present, then new apartment,
        // otherwise used apartment. For example, keys {new apartment, land} select the
        // new-apartment code.
        if (kindCrossIdMap.containsKey(EstateCategory.RENTAL.type)) {
            idMap[EstateType.RENTAL.code] = inputIds
        } else if (kindCrossIdMap.containsKey(EstateCategory.NEW_APARTMENT.type)) {
            idMap[EstateType.NEW_APARTMENT.code] = inputIds
        } else {
            idMap[EstateType.USED_APARTMENT.code] = inputIds
        }

        var additionalId = ""
        // This pattern is stricter than the others: it needs exactly one space between the name
        // and value attributes.
        val additionalIdPattern = Pattern.compile("name=\"request_id\" value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
        val additionalMatcher = additionalIdPattern.matcher(html)
        if (additionalMatcher.find()) {
            additionalId = additionalMatcher.group(1)
        }

        SearchViewHelper.showToast(context, "物件情報はお問い合わせ履歴として保存されます", Toast.LENGTH_SHORT)
        requestPropertyDetails(idMap, additionalId, requestNumber)
        // Removes the stored inquiry entry for the category that onCreateView last set in
        // currentKind.
        context?.let { AppPrefs.clearKey(it, AppPrefs.getInquiryKey(currentKind)) }
    }


    /**
     * Collects IDs only from the used-apartment, used-house, new-house and land categories, and
     * requests them all under the used-apartment code. Rental and new-apartment IDs are ignored.
     * Nothing is requested when no IDs remain.
     */
    fun submitKindCrossIds(kindCrossIdMap: Map<String, Set<String>>) {
        val activity = topActivity ?: return
        val idSet = HashSet<String>()
        for (entry in kindCrossIdMap.entries) {
            val kind = entry.key
            if (StringUtils.equalsCode(kind, EstateCategory.USED_APARTMENT.type)
                    || StringUtils.equalsCode(kind, EstateCategory.USED_HOUSE.type)
                    || StringUtils.equalsCode(kind, EstateCategory.NEW_HOUSE.type)
                    || StringUtils.equalsCode(kind, EstateCategory.LAND.type)) {
                idSet.addAll(entry.value)
            }
        }
        if (ConditionJsonParser.isNullOrEmptySet(idSet)) {
            return
        }
        HistoryFetcher(activity, HistoryResultCallback(), false).request(EstateType.USED_APARTMENT.code, idSet, "", true)
    }

    /**
     * Passes fetched items to tracking. A null list and failures are ignored.
     */
    private class HistoryResultCallback : ItemResultListener {

        override fun onSuccess(items: List<AccountProfile>?) {
            if (items == null) return
            AdjustTracker.trackListItems(items)
        }

        override fun onFailure() {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view when there is no hosting activity.
        val topActivity: TopActivity = this.topActivity ?: return null
        page = PageScreen.DATA_REQUEST
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.webview_main, container, false)
        webView = rootView?.findViewById(R.id.commonWebView)
        setupWebView()
        val ua = webView!!.settings.userAgentString
        // 問い合わせ対象の種別とIDを暗号化して保存する
        launchDefault {
            try {
                // Builds the URL followed by one "kind,id" line per ID. For URL U and
                // {"1":{"a","b"}} the text is "U\n1,a\n1,b". currentKind ends up as the category
                // of the last key iterated. The text is encrypted on a background dispatcher, then
                // saved and flagged on the main thread. Any exception is logged and reported
                // rather than thrown.
                var query = initialUrl
                for ((kind, ids) in kindCrossIdMap) {
                    currentKind = EstateCategory.fromType(kind)
                    for (id in ids) {
                        query = query + "\n" + kind + "," + id
                    }
                }
                val encrypted = CipherHelper.encrypt(query)
                launchMain {
                    AppPrefs.saveInquiryUrl(topActivity, currentKind, encrypted)
                    InquiryUtils.setInquiryFlag(currentKind, intentManager, false)
                }
            } catch (e: Exception) {
                AnalyticsLogger.logError(DataRequestFragment.tag, e.message, e)
                CrashReporter.recordException(e)
            }
        }
        // Wide viewport and overview mode are enabled only for user agents that
        // StringUtils.needsWideViewPort accepts.
        if (StringUtils.needsWideViewPort(ua)) {
            webView!!.settings.useWideViewPort = true
            webView!!.settings.loadWithOverviewMode = true
        }
        AnalyticsLogger.traceMethodMessage(DataRequestFragment::class.java.simpleName, "url=" + initialUrl)
        // When BuildEnvironment.isEnabled is false, the page is not loaded and a debug warning is
        // shown with the URL instead.
        if (BuildEnvironment.isEnabled()) {
            webView?.loadUrl(initialUrl)
        } else {
            InquiryUtils.showDebugWarning(rootView, webView, initialUrl)
        }
        return rootView
    }

    override fun notifyPageStarted(view: WebView, url: String) {
    }

    override fun injectSourceScript(view: WebView, url: String) {
        super.injectSourceScript(view, url)

        // Keeps only the first URL that passes through here.
        if (firstPageUrl.isEmpty()) {
            firstPageUrl = url
        }
    }

    /**
     * Called from page JavaScript with the current HTML. Pending back presses are replayed unless
     * intentManager reports a saved bookmark.
     */
    @JavascriptInterface
    override fun viewSource(html: String, url: String) {
        AdjustTracker.trackDataRequestStep(html, kindCrossIdMap, topActivity, this)
        if(!intentManager!!.isBookmarkSaved) {
            resetKeyState()
        }
        super.viewSource(html, url)
    }

    fun onCompleteStep() {
    }

    fun sendConfirmation() {
        // Reports the confirmation screen, tagged with the first category from create.
        AnalyticsLogger.sendScreenView(context, PageScreen.DATA_REQUEST_CONFIREM, firstKind)
    }

    fun onInputStep() {
    }

    companion object {

        /**
         * These fields are static and shared by every instance. Each call to create overwrites
         * them, so all fragments see the most recent map.
         */
        private val kindCrossIdMap = HashMap<String, Set<String>>()
        private var firstKind: String = ""

        private val simpleName: String = DataRequestFragment::class.java.simpleName

        fun create(map: Map<String, Set<String>>, url: String, onlineTitle: String = ""): DataRequestFragment {
            kindCrossIdMap.clear()
            kindCrossIdMap.putAll(map)
            // Takes the first key in the map's iteration order, or "" when the map is empty.
            firstKind = if (!ConditionJsonParser.isNullOrEmptyMap(map) && !map.isEmpty()) {
                ArrayList(map.keys)[0]
            } else {
                ""
            }
            val fragment = DataRequestFragment()
            fragment.initialUrl = url
            fragment.title = onlineTitle
            return fragment
        }

        /**
         * The class's simple name, used as the logging tag in onCreateView.
         */
        val tag: String
            get() = simpleName
    }
}
