/*
 * Replays saved inquiries and handles the inquiry flags for each estate category.
 * sendInquiryRequests reads one encrypted preference per category and decrypts each one that is
 * not blank. It passes the text to handleInquiryLinks, which picks an API type from the prefix of
 * the first line, gathers IDs from its query string and hands them to OverCheckApiService. The
 * flag getter and setter map each EstateCategory to a fixed boolean property of IntentManager.
 * showDebugWarning fills a debug text view for inquiry URLs, but only when
 * BuildEnvironment.isEnabled() is false.
 */
package app.util2

import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import app.endpoints.ApiUrls
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.PrefKey
import app.realestate.core.CrashReporter
import app.search3.OverCheckApiService
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.DataRequestFragment

object InquiryUtils {
    private val TAG = InquiryUtils::class.java.simpleName
    /**
     * These are substrings that mark a URL as an inquiry page for showDebugWarning. Including
     * "about:blank" lets a blank page show the warning too.
     */
    private val inquiryPaths = listOf(
        "/inquiry/",
        "/inquiry/reserve/",
        "about:blank"
    )

    private fun handleInquiryLinks(
        activity: TopActivity,
        string: String,
        estateKind: EstateCategory
    ) {
        // 例：correct value
        //     http://production/inquiry/?bid=1535642177186&bid=9876099
        //     http://production/inquiry/?bid[]=1535642177186&bid[]=9876099
        //     http://production/inquiry/?ad_id[]=00000000&property_id[]=1263371&bid[]=45479262&bid[]=35358867
        try {
            // Only the first line is parsed and any later lines are ignored. Splitting an empty
            // string still gives one element, so urls[0] exists.
            val urls = string.split("\n")
            val oldApiUrlForApartment = ApiUrls.RENT_INQUIRY_WEB_URL.toString()
            val oldApiUrlForHouse = ApiUrls.NEW_INQUIRY_WEB_URL.toString()
            // A URL that matches neither stored prefix falls through to USED_API.
            val apiType = when {
                urls[0].startsWith(oldApiUrlForHouse) -> {
                    ApiType.NEW_API
                }

                urls[0].startsWith(oldApiUrlForApartment) -> {
                    ApiType.RENTAL_API
                }

                else -> {
                    ApiType.USED_API
                }
            }
            // クエリキーの"[]"を取り除く
            val uri = Uri.parse(urls[0].replace("[]", ""))
            // After the replace, "bid[]=1&bid[]=2" parses as the single key bid with two values,
            // and getQueryParameters returns both.
            val keys = uri.queryParameterNames
            // A new service is created for each call, bound to the category the preference
            // belonged to.
            val apiService = OverCheckApiService(activity, estateKind)
            val adIds = mutableListOf<String>()
            val propertyIds = mutableListOf<String>()
            when (apiType) {
                ApiType.NEW_API -> {
                    // bid={物件ID}&bid={物件ID}形式なので値を格納する
                    for (key in keys) {
                        // Matching uses startsWith, so every key beginning with "bid" adds all of
                        // its values.
                        if (key.startsWith("bid")) {
                            adIds.addAll(uri.getQueryParameters(key))
                        }
                    }
                    apiService.requestNewApi(adIds)
                }

                ApiType.RENTAL_API -> {
                    // ad_id[]={建物ID}&property_id[]={部屋ID}&bid[]=45479262&bid[]=35358867
                    // 形式なので値を格納する
                    for (key in keys) {
                        if (key.startsWith("ad_id")) {
                            val params = uri.getQueryParameters(key)
                            if (params.isNotEmpty()) {
                                adIds.addAll(params)
                            }
                            continue
                        }
                        if (key.startsWith("property_id")) {
                            val params = uri.getQueryParameters(key)
                            if (params.isNotEmpty()) {
                                propertyIds.addAll(params)
                            }
                        }
                    }
                    // Both lists are passed as collected. Nothing here pairs each ad_id with a
                    // property_id or checks that the two lists have the same length.
                    apiService.requestRentalApi(adIds, propertyIds)
                }

                ApiType.USED_API -> {
                    // req{数字}={物件ID} 形式なので値を格納する
                    for (key in keys) {
                        if (key.startsWith("req")) {
                            // Each req key adds only its first value, and orEmpty turns a null
                            // into an empty string. For example, "req1=100&req2=200" adds "100"
                            // and "200".
                            adIds.add(uri.getQueryParameter(key).orEmpty())
                        }
                    }
                    apiService.requestUsedApi(adIds)
                }

                else -> {}
            }
        } catch (e: Exception) {
            // The exception goes up to sendInquiryRequests, which logs and reports it and then
            // continues with the next category.
            throw e
        }
    }

    fun sendInquiryRequests(topActivity: TopActivity) {
        // 各物件種別ごとに取得する
        val encryptedInquiries = listOf(
            Pair(
                EstateCategory.NEW_APARTMENT,
                AppPrefs.getKeyValue(topActivity, PrefKey.NEW_MANSION_INQUIRY)
            ),
            Pair(
                EstateCategory.USED_APARTMENT,
                AppPrefs.getKeyValue(topActivity, PrefKey.USED_MANSION_INQUIRY)
            ),
            Pair(
                EstateCategory.RENTAL,
                AppPrefs.getKeyValue(topActivity, PrefKey.RENT_INQUIRY)
            ),
            Pair(
                EstateCategory.NEW_HOUSE,
                AppPrefs.getKeyValue(topActivity, PrefKey.NEW_HOUSE_INQUIRY)
            ),
            Pair(
                EstateCategory.USED_HOUSE,
                AppPrefs.getKeyValue(topActivity, PrefKey.USED_HOUSE_INQUIRY)
            ),
            Pair(
                EstateCategory.LAND,
                AppPrefs.getKeyValue(topActivity, PrefKey.LAND_INQUIRY)
            )
        )

        // Blank preferences are skipped. A decryption or parsing failure in one category is logged
        // and reported, and the other categories still run.
        encryptedInquiries.filter { it.second.isNotBlank() }.forEach {
            try {
                // 復号化して読み込む
                val url = CipherHelper.decrypt(it.second)
                handleInquiryLinks(topActivity, url, it.first)
            } catch (e: Exception) {
                AnalyticsLogger.logError(DataRequestFragment.tag, e.message, e)
                CrashReporter.recordException(e)
            }
        }
    }

    /**
     * Returns null when there is no IntentManager, or when the category is null or not one of the
     * six mapped. Otherwise it returns the value of the mapped property.
     */
    fun getInquiryFlag(estateKind: EstateCategory?, intentManager: IntentManager?): Boolean? {
        if (intentManager == null) {
            return null
        }
        return when (estateKind) {
            EstateCategory.NEW_APARTMENT -> intentManager.isFavoriteInsert
            EstateCategory.USED_APARTMENT -> intentManager.isNetwork
            EstateCategory.RENTAL -> intentManager.isAdLabel
            EstateCategory.NEW_HOUSE -> intentManager.isAdEnable
            EstateCategory.USED_HOUSE -> intentManager.isUpdate
            EstateCategory.LAND -> intentManager.isEnableTracking
            else -> null
        }
    }

    /**
     * This must keep the same mapping as getInquiryFlag. A null manager or an unmapped category
     * leaves every flag unchanged.
     */
    fun setInquiryFlag(estateKind: EstateCategory?, intentManager: IntentManager?, value: Boolean) {
        when (estateKind) {
            EstateCategory.NEW_APARTMENT -> intentManager?.isFavoriteInsert = value
            EstateCategory.USED_APARTMENT -> intentManager?.isNetwork = value
            EstateCategory.RENTAL -> intentManager?.isAdLabel = value
            EstateCategory.NEW_HOUSE -> intentManager?.isAdEnable = value
            EstateCategory.USED_HOUSE -> intentManager?.isUpdate = value
            EstateCategory.LAND -> intentManager?.isEnableTracking = value
            else -> {}
        }
    }

    fun showDebugWarning(view: View?, webView: WebView?, reqUrl: String) {
        // When BuildEnvironment.isEnabled() is true the function returns at once, so the warning
        // only appears otherwise.
        if (BuildEnvironment.isEnabled()) {
            return
        }
        if (inquiryPaths.none { reqUrl.contains(it) }) {
            return
        }
        if (view == null) {
            return
        }
        if (webView == null) {
            return
        }
        // Any other matching URL is loaded into the web view before the warning is shown, while
        // about:blank is not loaded again.
        if (!reqUrl.startsWith("about:blank")) {
            webView.loadUrl(reqUrl)
        }
        val debugInfoTextView = view.findViewById<TextView>(R.id.webview_debug_info)
        val words = ArrayList<String?>(
            arrayListOf(
                "ここからは" + BuildEnvironment.getBuildType().name + "環境。問い合わせ禁止。",
                "This is " + BuildEnvironment.getBuildType().name + " environment. Inquiries are prohibited.",
                "アプリ名：jp.co.example.android.realestate"
            )
        )
        when {
            // Reservation URLs also contain "/inquiry/", so this narrower case is checked first.
            // Every other URL, including about:blank, is labelled as the document-request server.
            reqUrl.contains("/inquiry/reserve/") -> {
                words.add("見学予約APIサーバ：$reqUrl")
            }

            else -> {
                words.add("資料請求APIサーバ：$reqUrl")
            }
        }
        // The three fixed lines and the server line are shown one per line.
        debugInfoTextView.text = words.joinToString("\n")
        debugInfoTextView.visibility = View.VISIBLE
    }
}
