/*
 * Fetches the app's startup configuration from the version endpoint and spreads it across the app:
 * a forced-update dialog, an OS end-of-support dialog, review settings, banner lines for each page
 * type, campaign data, PR link tabs and pickup ids. requestVersionInfo starts the request through
 * ApiRequest. On success, parseResponse walks the JSON in a fixed order and writes into
 * TopActivity fields, the IntentManager application object, static SearchConditions fields,
 * SharedPreferences and small text files. On failure, handleError replays the last cached
 * end-of-support block from SharedPreferences so the OS check can still run. Banner and icon
 * images are fetched asynchronously through okHttpManager, and their listeners save them to
 * storage after parseResponse has returned.
 */
package app.search3

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import app.alert.json.JsonHelper
import app.endpoints.ApiUrls
import app.endpoints.EstateType
import app.endpoints.LineNumber
import app.extensions.optStringOrNull
import listeners.ResultCallback
import app.listing2.BannerLines
import app.listing2.CampaignBanner
import app.listing2.ProfileRecord
import app.listing2.ReminderSettings
import app.realestate.core.CrashReporter
import app.search4.AppConfig
import app.search4.SearchConditions
import app.util2.AnalyticsLogger
import app.util2.ApiParamBuilder
import app.util2.AppPrefs
import app.util2.DateUtils
import app.util2.FileUtils
import app.util2.SearchViewHelper
import app.util2.StringUtils
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.DebugFragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Performs one version API call on behalf of a TopActivity. The listener receives true only when
 * the forced-update dialog was shown.
 */
class VersionApiService(private val activity: TopActivity, private val listener: ResultCallback) : ApiRequest(activity) {

    /**
     * Errors surface as a toast and the request is not retried, so a single failure goes straight
     * to handleError.
     */
    init {
        showErrorType = ApiRequest.ShowErrorType.SHOW_TOAST
        setRetry(false, 0)
    }

    /**
     * The same simple class name is used elsewhere in this class as the key for updateUnreadCount
     * and as the trace tag, so renaming the class changes those values too.
     */
    override fun getApiName(): String {
        return VersionApiService::class.java.simpleName
    }

    /**
     * The cached end-of-support check runs before the toast, so a user on an unsupported OS still
     * sees that dialog when the network call fails. listener.onResult is never called on this
     * path.
     */
    override fun handleError(result: OkHttpCommonManager.Result?) {
        loadCachedResponse()
        SearchViewHelper.showToast(
            activity,
            if (AppConfig.isRelease) "アプリ起動に必要な情報が取得できませんでした"
                            else "アプリ起動に必要な情報が取得できませんでした ",
            1)
    }

    /**
     * A null body returns before anything is touched. The listener is then never called, and every
     * shared field keeps its earlier value.
     */
    override fun parseResponse(obj0: JSONObject?) {
        if (obj0 == null) {
            return
        }
        // Both values are empty strings when their keys are absent. The store URL is inserted as
        // received into the href of the dialog link.
        val minimumUpdateRequiredVersion: String = JsonHelper.getStringOrEmpty(obj0, "android_required")
        val newAppVersionStoreUrl: String = JsonHelper.getStringOrEmpty(obj0, "android_store_url")
        // The app's own version is the literal 3.7.9. When StringUtils reports that it cannot be
        // compared with android_required, a release build returns here and skips every later step,
        // including the listener callback. Other builds post throwUnsupportedVersion to the
        // current looper, so the exception is thrown on a later loop turn while this method
        // carries on.
        if (!StringUtils.isComparableVersion("3.7.9", minimumUpdateRequiredVersion)) {
            if (AppConfig.isRelease) {
                return
            }
            Handler().post { throwUnsupportedVersion("3.7.9") }
        }
        val handled: Boolean
        // When StringUtils.isUpdateRequired returns true, a non-cancelable dialog with a tappable
        // store link is shown and registered with loginSessionManager. handled then tells the
        // listener that this path was taken. Parsing continues below in both cases.
        if (StringUtils.isUpdateRequired("3.7.9", minimumUpdateRequiredVersion)) {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this.activity)
            val textView = TextView(this.activity)
            // LinkMovementMethod is what makes the anchor produced by fromHtml respond to taps.
            // Without it the link is drawn but does nothing.
            textView.setMovementMethod(LinkMovementMethod.getInstance())
            textView.setText(HtmlCompat.fromHtml(
                    "新しいバージョンがリリースされております。<br>" +
                    "アップデートをお願いいたします。<br>" +
                    "<h2><a href=\"" + newAppVersionStoreUrl + "\">バージョンアップ</a></h2>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT))
            textView.setWidth(-1)
            textView.setGravity(Gravity.CENTER_HORIZONTAL)
            alertDialog.setTitle("バージョンアップのお願い").setView(textView).setCancelable(false)
            val dialog: AlertDialog = alertDialog.show()
            this.activity.loginSessionManager.addDialog(dialog)
            handled = true
        } else {
            handled = false
        }
        // The listener is told before the remaining sections run, so anything it triggers cannot
        // yet rely on banners, campaigns or pickup ids from this response.
        this.listener.onResult(handled)
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("version", minimumUpdateRequiredVersion)
        bundle.putString("url", newAppVersionStoreUrl)
        intent.putExtras(bundle)
        // Resets the count kept under this service's name to 0 on every successful parse that
        // reaches this point.
        this.activity.updateUnreadCount(VersionApiService::class.java.simpleName, 0)
        val reviewModuleEnable: String = JsonHelper.getStringOrEmpty(obj0, "android_review_module")
        val reviewFavoritesMaxItems: String = JsonHelper.getStringOrEmpty(obj0, "android_review_favorite_count")
        // The stored review settings are loaded first, and only non-empty server values replace
        // their fields, so an absent key keeps the previous setting. The merged object is saved
        // back in its toString form.
        val appPrefParams: ReminderSettings = FileUtils.loadSearchCondition(this.context)
        if (StringUtils.lengthOf(reviewModuleEnable) > 0) {
            appPrefParams.enabled = reviewModuleEnable
        }
        if (StringUtils.lengthOf(reviewFavoritesMaxItems) > 0) {
            appPrefParams.maxItems = reviewFavoritesMaxItems
        }
        // This step is skipped entirely when context is null.
        this.context?.let { AppPrefs.Companion.setReviewModule(it, appPrefParams.toString()) }
        // Runs the end-of-support check against the live response. It does nothing once the
        // activity's isSearchVisible flag is already set, for example after handleError has run
        // it.
        handleVersionCheck(obj0)
        val myUnsupportedDate: String = JsonHelper.getStringOrEmpty(obj0, "my_unsupported_date")
        // An empty or missing my_unsupported_date falls back to a fixed timestamp literal, so the
        // preference always receives a non-empty value.
        val unsupportedDate: String = if (myUnsupportedDate.isEmpty()) "20180406140000" else myUnsupportedDate
        this.context?.let { AppPrefs.Companion.setMyUnsupportedDate(it, unsupportedDate) }
        // Requires a non-null context whose application object is an IntentManager. Otherwise this
        // cast throws, and none of the later sections run.
        val intentManager = this.context?.applicationContext as IntentManager
        // Each page type reads its own block under "banner". A missing block yields an empty
        // BannerLines, which replaces whatever the IntentManager held before.
        intentManager.topBannerLines = this.parseBanners(obj0, "top_android")
        intentManager.newMansionBannerLines = this.parseBanners(obj0, "newman")
        intentManager.rentBannerLines = this.parseBanners(obj0, "rent")
        intentManager.usedMansionBannerLines = this.parseBanners(obj0, "usedman")
        intentManager.usedHouseBannerLines = this.parseBanners(obj0, "usedhouse")
        intentManager.newHouseBannerLines = this.parseBanners(obj0, "newhouse")
        intentManager.landBannerLines = this.parseBanners(obj0, "land")
        // Parse problems are reported through getErrorMessage rather than thrown. A non-empty
        // message is only traced, and the banner object is still used below.
        val campaignBanner: CampaignBanner = CampaignBanner.parse(obj0)
        if (campaignBanner.getErrorMessage().isNotEmpty()) {
            AnalyticsLogger.instance.traceMethodMessage(
                    VersionApiService::class.java.simpleName,
                    campaignBanner.getErrorMessage())
        }
        // The banner image is fetched only when all four conditions hold. bannerProperty is
        // assigned after this block either way.
        if (campaignBanner.isWithinPeriod &&
               campaignBanner.isVisible &&
               !TextUtils.isEmpty(campaignBanner.banner) &&
               !TextUtils.isEmpty(campaignBanner.campaignId)) {
            val campaignBannerImage: OkHttpCommonManager.RequestParam = OkHttpCommonManager.RequestParam()
            campaignBannerImage.url = campaignBanner.banner
            campaignBannerImage.requestName = "ズバトクバナー画像取得"
            campaignBannerImage.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_PICTURE_WORKER_THREAD
            campaignBannerImage.listener = object : OkHttpCommonManager.BaseListener() {
                override fun onSuccess(result: OkHttpCommonManager.Result?) {
                    super.onSuccess(result)
                    // The image is always saved under the single name CampaignBanner.endKey. The
                    // old file is deleted first, so a failed save leaves no file at all rather
                    // than the previous image.
                    val zubatokuFileName = CampaignBanner.endKey
                    if (FileUtils.fileExists(zubatokuFileName, this@VersionApiService.context)) {
                        FileUtils.deleteFile(zubatokuFileName, this@VersionApiService.context)
                    }
                    try {
                        FileUtils.saveBitmap(this@VersionApiService.context, zubatokuFileName, result?.bitmap)
                    } catch (e: Exception) {
                        AnalyticsLogger.instance.logError(
                                TopActivity::class.java.simpleName,
                                "top image file save strage error.", e)
                    }
                }
            }
            // Uses the context's cache directory, as the other image requests do. A null context
            // leaves it null.
            campaignBannerImage.cacheDir = this.context?.cacheDir?.absolutePath
            okHttpManager.get(campaignBannerImage)
        }
        intentManager.bannerProperty = campaignBanner
        // Each campaign section has its own try with an empty catch, so a malformed section is
        // skipped without affecting the sections after it.
        try {
            if (obj0.has("campaign") && obj0.getJSONObject("campaign").has("newman_visit")) {
                val newmanVisit: JSONObject = obj0.getJSONObject("campaign").getJSONObject(
                    "newman_visit"
                )
                val active: String = if (newmanVisit.has("active")) JsonHelper.getStringOrEmpty(
                        newmanVisit,
                        "active") else ""
                val url: String = if (newmanVisit.has("url")) JsonHelper.getStringOrEmpty(
                        newmanVisit,
                        "url") else ""
                val banner: String = if (newmanVisit.has("banner")) JsonHelper.getStringOrEmpty(
                        newmanVisit,
                        "banner") else ""
                val productId: String = if (newmanVisit.has("product_id")) JsonHelper.getStringOrEmpty(
                        newmanVisit,
                        "product_id") else ""
                val start: String = if (newmanVisit.has("start")) JsonHelper.getStringOrEmpty(
                        newmanVisit,
                        "start") else ""
                val end: String = if (newmanVisit.has("end")) JsonHelper.getStringOrEmpty(
                        newmanVisit,
                        "end") else ""
                // The six fields are joined with commas in a fixed order, and missing ones stay as
                // empty slots. For example, active "true", url "u", no banner, product "p", start
                // "s" and end "e" give "true,u,,p,s,e".
                val newmanVisitText: String = StringBuilder().append(active)
                  .append(",").append(url).append(",")
                  .append(banner).append(",")
                  .append(productId).append(",")
                  .append(start).append(",").append(end)
                  .toString()
                // The file is rewritten only when newman_visit exists. Otherwise the file written
                // on an earlier run is left as it is.
                FileUtils.writeTextFile(
                        this.activity.getApplicationContext(),
                        "campaign_newman_visit.txt",
                        newmanVisitText)
            }
        } catch (e: Exception) {
        }
        try {
            // Entries are scanned in array order. A JSONException on any entry stops the scan and
            // leaves SearchConditions with whatever earlier entries set.
            if (obj0.has("campaign") && obj0.getJSONObject("campaign").has("contract_campaign")) {
                val campaigns: JSONArray = obj0.getJSONObject("campaign").getJSONArray(
                    "contract_campaign"
                )
                if (campaigns.length() > 0) {
                    val count: Int = campaigns.length()
                    var index: Int = 0
                    while (index < count) {
                        val campaign: JSONObject = campaigns.getJSONObject(
                            index
                        )
                        val active: String = if (campaign.has("active")) JsonHelper.getStringOrEmpty(
                                campaign,
                                "active") else ""
                        val start: String = if (campaign.has("start")) JsonHelper.getStringOrEmpty(
                                campaign,
                                "start") else ""
                        val end: String = if (campaign.has("end")) JsonHelper.getStringOrEmpty(
                                campaign,
                                "end") else ""
                        // An entry counts only when active is exactly "true" and compareToRange on
                        // its start and end returns 0. parseDate reads both with the yyyy/MM/dd
                        // HH:mm:ss pattern.
                        if (StringUtils.isEqual(active, "true") &&
                                DateUtils.compareToRange(
                                        parseDate(start),
                                        parseDate(end)) == 0) {
                            // The values go into SearchConditions fields named regionCode,
                            // prefectureCode and stationCode, although they come from the banner,
                            // banner_label and banner_bg keys.
                            val regionCode: String = if (campaign.has("banner")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "banner") else ""
                            val prefectureCode: String = if (campaign.has("banner_label")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "banner_label") else ""
                            val textD: String = if (campaign.has("detail")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "detail") else ""
                            val textE: String = if (campaign.has("detail_label")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "detail_label") else ""
                            val textL: String = if (campaign.has("url")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "url") else ""
                            val stationCode: String = if (campaign.has("banner_bg")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "banner_bg") else ""
                            val textH: String = if (campaign.has("icon")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "icon") else ""
                            SearchConditions.regionCode = regionCode
                            SearchConditions.prefectureCode = prefectureCode
                            SearchConditions.textD = textD
                            SearchConditions.textE = textE
                            SearchConditions.textL = textL
                            SearchConditions.stationCode = stationCode
                            SearchConditions.textH = textH
                            // The file keeps seven fields in the order active, banner, start, end,
                            // detail, url, icon. banner_label, detail_label and banner_bg are held
                            // only in SearchConditions.
                            val campaignInfo: String = active + "," +
                                    regionCode + "," + start + "," + end + "," + textD + "," +
                                    textL + "," + textH
                            FileUtils.writeTextFile(
                                    this.activity.getApplicationContext(),
                                    "campaign_contract.txt",
                                    campaignInfo)
                            // The icon is downloaded only while its URL (textH) is non-empty.
                            // The text fields above are stored either way.
                            if (SearchConditions.textH.length > 0) {
                                val contractIconUrl: OkHttpCommonManager.RequestParam = OkHttpCommonManager.RequestParam()
                                contractIconUrl.url = textH
                                contractIconUrl.requestName = "成約キャンペーンアイコン保存"
                                contractIconUrl.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_PICTURE_WORKER_THREAD
                                contractIconUrl.listener = object : OkHttpCommonManager.BaseListener() {
                                    override fun onSuccess(result: OkHttpCommonManager.Result?) {
                                        super.onSuccess(result)
                                        // Because the file name is fixed, each matching entry
                                        // overwrites the icon saved by the one before it.
                                        val contractFileName: String = "contract_icon.png"
                                        if (FileUtils.fileExists(
                                                    contractFileName,
                                                    this@VersionApiService.context)) {
                                            FileUtils.deleteFile(
                                                    contractFileName,
                                                    this@VersionApiService.context)
                                        }
                                        try {
                                            FileUtils.saveBitmap(
                                                    this@VersionApiService.context, contractFileName,
                                                    result?.bitmap)
                                        } catch (e: Exception) {
                                            AnalyticsLogger.instance.logError(
                                                    TopActivity::class.java.simpleName,
                                                    "top image file save strage error.", e)
                                        }
                                    }
                                }
                                contractIconUrl.cacheDir = this.context?.cacheDir?.absolutePath
                                okHttpManager.get(contractIconUrl)
                            }
                            // リリース版、またはデバッグ設定が無効なら最初に該当したキャンペーンで打ち切る
                            if (AppConfig.isRelease) {
                                break
                            }
                            if (!DebugFragment.helper.isCampaignDebugEnabled()) {
                                break
                            }
                        }
                        // index advances only when no break fires. In debug builds with campaign
                        // debugging enabled, every matching entry is therefore processed, and the
                        // last match wins in SearchConditions and in both files.
                        index++
                    }
                }
            }
        } catch (e: Exception) {
        }
        try {
            // Unlike the contract scan, this loop has no break. When several entries match, the
            // last match in array order supplies the SearchConditions values.
            if (obj0.has("campaign") && obj0.getJSONObject("campaign").has("contract_newman_campaign")) {
                val campaigns: JSONArray = obj0.getJSONObject("campaign").getJSONArray(
                    "contract_newman_campaign"
                )
                if (campaigns.length() > 0) {
                    val count: Int = campaigns.length()
                    var index: Int = 0
                    while (index < count) {
                        val campaign: JSONObject = campaigns.getJSONObject(
                            index
                        )
                        val active: String = if (campaign.has("active")) JsonHelper.getStringOrEmpty(
                                campaign,
                                "active") else ""
                        val start: String = if (campaign.has("start")) JsonHelper.getStringOrEmpty(
                                campaign,
                                "start") else ""
                        val end: String = if (campaign.has("end")) JsonHelper.getStringOrEmpty(
                                campaign,
                                "end") else ""
                        // Here the range check takes DebugFragment's debug date as a third
                        // argument, and it is passed through even when null.
                        if (StringUtils.isEqual(active, "true") &&
                                DateUtils.compareToRange(
                                        parseDate(start),
                                        parseDate(end),
                                        DebugFragment.helper.getDebugDate(this.context)) == 0) {
                            val url: String = if (campaign.has("banner")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "banner") else ""
                            val prefectureCode: String = if (campaign.has("banner_label")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "banner_label") else ""
                            val textH: String = if (campaign.has("icon")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "icon") else ""
                            val textJ: String = if (campaign.has("icon_label")) JsonHelper.getStringOrEmpty(
                                    campaign,
                                    "icon_label") else ""
                            SearchConditions.textI = url
                            SearchConditions.textJ = prefectureCode
                            SearchConditions.textM = textH
                            SearchConditions.textN = textJ
                            // These four keys use optStringOrNull, so an absent key clears the
                            // field to empty instead of keeping an older value.
                            SearchConditions.textK = campaign.optStringOrNull("search_style_banner_url") ?: ""
                            SearchConditions.textF = campaign.optStringOrNull("banner_url") ?: ""
                            SearchConditions.textO = campaign.optStringOrNull("search_style_banner") ?: ""
                            SearchConditions.textQ = campaign.optStringOrNull("search_style_banner_label") ?: ""
                        }
                        // The not-contract block is checked on every entry, whether or not that
                        // entry matched above. Its icon fields are set only when its own active
                        // flag and period pass.
                        val notContract: JSONObject? = campaign.optJSONObject("not_contract_newman_campaign")
                        if (notContract != null) {
                            if (notContract.optStringOrNull("active") == "true") {
                                val notContractStart: String? = notContract.optStringOrNull("start")
                                // An absent start or end becomes a null date handed to
                                // compareToRange. The comparison time is the debug date or, when
                                // there is none, the current time.
                                val startDate: Date? = if (notContractStart != null) parseDate(notContractStart) else null
                                val notContractEnd: String? = notContract.optStringOrNull("end")
                                val endDate: Date? = if (notContractEnd != null) parseDate(notContractEnd) else null
                                val compareDate: Date? = DebugFragment.helper.getDebugDate(this.context)
                                if (DateUtils.compareToRange(startDate, endDate, compareDate ?: Date()) == 0) {
                                    val icon: String = notContract.optStringOrNull("icon") ?: ""
                                    val iconLabel: String = notContract.optStringOrNull("icon_label") ?: ""
                                    SearchConditions.notContractIcon = icon
                                    SearchConditions.notContractIconLabel = iconLabel
                                }
                            }
                        }
                        index++
                    }
                }
            }
            // Runs after the scan in non-release builds with the override enabled, and clears
            // textI. A JSONException earlier in this try skips it.
            if (!AppConfig.isRelease) {
                if (DebugFragment.helper.isNewmanBannerOverrideEnabled()) {
                    SearchConditions.textI = AppConfig.emptyString
                }
            }
        } catch (e: Exception) {
        }
        try {
            if (obj0.has("campaign") && obj0.getJSONObject("campaign").has("distributionPRLink")) {
                val prLink: JSONObject = obj0.getJSONObject("campaign").getJSONObject(
                    "distributionPRLink"
                )
                val active: String = if (prLink.has("active")) JsonHelper.getStringOrEmpty(
                        prLink,
                        "active") else ""
                val start: String = if (prLink.has("start")) JsonHelper.getStringOrEmpty(
                        prLink,
                        "start") else ""
                val end: String = if (prLink.has("end")) JsonHelper.getStringOrEmpty(
                        prLink,
                        "end") else ""
                // Tab values are written only when the PR link block is active and in range.
                // Otherwise the activity fields keep their earlier values.
                if (StringUtils.isEqual(active, "true") &&
                        DateUtils.compareToRange(
                                parseDate(start), parseDate(end)) == 0) {
                    // Each tab reads enable, text and url, and enable becomes true only for the
                    // exact string "true". An exception on one tab ends the whole section through
                    // the outer catch, so the tabs after it keep their old values.
                    if (prLink.has("newHouse")) {
                        val obj: JSONObject = JsonHelper.optJSONObject(prLink, "newHouse") ?: JSONObject()
                        val newHouseTab: Boolean = if (obj.has("enable")) StringUtils.isEqual(
                                obj.getString("enable"), "true") else false
                        // The newHouse enable flag is stored in isLoggedInFlag, while each of the
                        // other tabs uses fields named after that tab.
                        this.activity.isLoggedInFlag = newHouseTab
                        val newHouseName: String = if (obj.has("text")) obj.getString(
                                "text") else ""
                        this.activity.newHousePrLinkText = newHouseName
                        val newHouseUrl: String = if (obj.has("url")) obj.getString(
                                "url") else ""
                        this.activity.newHousePrLinkUrl = newHouseUrl
                    }
                    if (prLink.has("usedHouse")) {
                        val obj: JSONObject = JsonHelper.optJSONObject(prLink, "usedHouse") ?: JSONObject()
                        val usedHouseTab: Boolean = if (obj.has("enable")) StringUtils.isEqual(
                                obj.getString("enable"), "true") else false
                        this.activity.isUsedHousePrLinkEnabled = usedHouseTab
                        val usedHouseName: String = if (obj.has("text")) obj.getString(
                                "text") else ""
                        this.activity.usedHousePrLinkText = usedHouseName
                        val usedHouseUrl: String = if (obj.has("url")) obj.getString(
                                "url") else ""
                        this.activity.usedHousePrLinkUrl = usedHouseUrl
                    }
                    if (prLink.has("usedMansion")) {
                        val obj: JSONObject = JsonHelper.optJSONObject(prLink, "usedMansion") ?: JSONObject()
                        val usedMansionTab: Boolean = if (obj.has("enable")) StringUtils.isEqual(
                                obj.getString("enable"), "true") else false
                        this.activity.isUsedMansionPrLinkEnabled = usedMansionTab
                        val usedMansionName: String = if (obj.has("text")) obj.getString(
                                "text") else ""
                        this.activity.usedMansionPrLinkText = usedMansionName
                        val usedMansionUrl: String = if (obj.has("url")) obj.getString(
                                "url") else ""
                        this.activity.usedMansionPrLinkUrl = usedMansionUrl
                    }
                    if (prLink.has("land")) {
                        val obj: JSONObject = JsonHelper.optJSONObject(prLink, "land") ?: JSONObject()
                        val landTab: Boolean = if (obj.has("enable")) StringUtils.isEqual(
                                obj.getString("enable"), "true") else false
                        this.activity.isLandPrLinkEnabled = landTab
                        val landName: String = if (obj.has("text")) obj.getString(
                                "text") else ""
                        this.activity.landPrLinkText = landName
                        val landUrl: String = if (obj.has("url")) obj.getString(
                                "url") else ""
                        this.activity.landPrLinkUrl = landUrl
                    }
                }
            }
        } catch (e: Exception) {
        }
        val pickupIds: ArrayList<String> = ArrayList()
        try {
            // Any missing level throws JSONException. setContentsId is then skipped and the
            // previous list stays. Only JSONException is caught here.
            val bidArray: JSONArray = obj0.getJSONObject(
                "pickup"
            ).getJSONObject(
                "newman"
            ).getJSONArray(
                "bid"
            )
            // Each bid is trimmed with the new-apartment estate type code before it is stored.
            for (index in 0 until bidArray.length()) {
                val bidValue: String = bidArray.getString(index)
                pickupIds.add(
                    ApiParamBuilder.trimEstateId(
                            EstateType.NEW_APARTMENT.code, bidValue))
            }
            // The list replaces the stored contents ids only after every bid has parsed. An empty
            // bid array stores an empty list.
            intentManager.setContentsId(pickupIds)
        } catch (e: JSONException) {
        }
    }

    /**
     * Builds the version endpoint URL from ApiUrls.APP_VER_URL and starts the request. The result
     * later arrives in parseResponse or handleError.
     */
    fun requestVersionInfo() {
        val param: MutableMap<String, String> = HashMap()
        val url: String = ApiUrls.APP_VER_URL.createRequest().buildUrl()
        param["url"] = url
        createJsonObjectRequest(param, false)
    }

    /**
     * バージョン情報取得。API取得処理中にランタイムエラーがあった場合、バージョンチェックができない。<br></br>
     * その場合にキャッシュされたバージョン情報で判定を行う。<br></br>
     * 取得成功時にSharedPreferenceにキャッシュされるので、キャッシュがある場合は取り出し、<br></br>
     * next関数に渡す。
     */
    private fun loadCachedResponse() {
        val prefs: SharedPreferences = AppPrefs.getPreferences(this.activity)
        val localStore: String = prefs.getString(
                VersionApiService.versionNotifiedKey, "") ?: ""
        if (localStore.isEmpty()) {
            return
        }

        try {
            // The cached object is wrapped back under endOfSupportKey so that handleVersionCheck
            // sees the same shape as a live response. That call then stores the block in the cache
            // again.
            val response: JSONObject = JSONObject()
            response.put(
                    VersionApiService.endOfSupportKey, JSONObject(localStore))
            handleVersionCheck(response)
        } catch (e: Exception) {
            AnalyticsLogger.instance.logError(VersionApiService.TAG,
                    "parse error. json:" + localStore, e)
            // 不正な形でキャッシュされている場合はキャッシュを消す
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.remove(VersionApiService.versionNotifiedKey)
            editor.apply()
        }
    }

    /**
     * バージョンチェックを行い、アップデートダイアログを表示する。<br></br>
     *
     * activity.isSearchVisibleがfalseの場合のみ処理を行い、処理開始時にtrueとする。
     *
     * @param obj
     */
    private fun handleVersionCheck(obj: JSONObject?) {
        // isSearchVisible acts as a run-once guard. It is set before any check, so even an early
        // return below uses up the single run for this activity.
        if (this.activity.isSearchVisible) {
            return
        }

        this.activity.isSearchVisible = true

        val prefs: SharedPreferences = AppPrefs.getPreferences(
                this.activity)
        val editor: SharedPreferences.Editor = prefs.edit()
        // A null root returns without touching the cache.
        if (obj == null) {
            AnalyticsLogger.instance.logDebug(VersionApiService.TAG, "root is null")
            return
        }
        if (!obj.has(VersionApiService.endOfSupportKey)) {
            AnalyticsLogger.instance.logDebug(VersionApiService.TAG,
                    "element not found:" + VersionApiService.endOfSupportKey)
            // A response without the key clears the cache, so a later handleError has nothing to
            // replay.
            editor.remove(VersionApiService.versionNotifiedKey)
            editor.apply()
            return
        }

        // ダイアログ表示が必要な場合
        val endOfSupport: JSONObject? = JsonHelper.optJSONObject(
                obj, VersionApiService.endOfSupportKey)
        val newSupportVersionLowerLimit: String = JsonHelper.getStringOrEmpty(
                endOfSupport, "new_support_version_lower_limit")
        val dialogTitle: String = JsonHelper.getStringOrEmpty(
                endOfSupport, "dialog_title")
        val dialogMessage: String = JsonHelper.getStringOrEmpty(
                endOfSupport, "dialog_message")
        // The comparison is made against the device OS version string, not the app version.
        val myVersion: String = Build.VERSION.RELEASE
        if (!AppConfig.isRelease) {
            AnalyticsLogger.instance.logDebug(VersionApiService.TAG,
                    "myVersion:" + myVersion + " newSupportVersionLowerLimit:"
                            + newSupportVersionLowerLimit + " isVersionFormat:"
                            + Regex(
                            "^[0-9]+(\\.[0-9]+)*$").matches(newSupportVersionLowerLimit))
        }

        if (newSupportVersionLowerLimit.isEmpty()) {
            AnalyticsLogger.instance.logDebug(VersionApiService.TAG,
                    "check fail:newSupportVersionLowerLimit is empty")
            return
        }
        // Both strings must be groups of digits separated by dots. "13" and "8.1.0" pass, while
        // "8.1.0_r1" fails and the check stops without caching.
        if (!Regex(
                        "^[0-9]+(\\.[0-9]+)*$").matches(newSupportVersionLowerLimit)) {
            AnalyticsLogger.instance.logDebug(VersionApiService.TAG,
                    "check fail:newSupportVersionLowerLimit invalid string")
            return
        }
        if (!Regex(
                        "^[0-9]+(\\.[0-9]+)*$").matches(myVersion)) {
            AnalyticsLogger.instance.logDebug(VersionApiService.TAG,
                    "check fail:Build.VERSION.RELEASE invalid format")
            return
        }
        if (dialogMessage.isEmpty()) {
            AnalyticsLogger.instance.logDebug(VersionApiService.TAG,
                    "check fail:dialogMessage is empty")
            return
        }

        // The block is cached only after every validation passes and before the comparison. The
        // cache therefore holds the last usable block even when no dialog is shown.
        editor.putString(VersionApiService.versionNotifiedKey,
                endOfSupport.toString())
        editor.apply()

        // For example, limit "8.0" against OS "7.1.1" compares 8 with 7, returns 1, and the dialog
        // appears. Limit "8" against OS "8.0" returns 0, and nothing is shown.
        if (compareVersions(newSupportVersionLowerLimit, myVersion) > 0) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this.activity)
            builder.setMessage(dialogMessage)
            if (dialogTitle.length > 0) {
                builder.setTitle(dialogTitle)
            }
            builder.setCancelable(false)
            // With setCancelable(false), this single button is the only way to close the dialog.
            builder.setPositiveButton("閉じる", { dialog, which ->
                this.dismissDialog(dialog, which)
            })

            val dialog: AlertDialog = builder.show()
            this.activity.loginSessionManager.addDialog(dialog)
        }
    }

    /**
     * OSのバージョンを比較する。<br></br>
     *
     * @param orgVal1
     * @param orgVal2
     * @return v1 > v2で1 <br></br>
     * v1 == v2で0 <br></br>
     * v1 < v2で-1
     */
    private fun compareVersions(orgVal1: String?, orgVal2: String?): Int {
        // Null or empty counts as lowest: "1" vs "" gives 1, "" vs "1" gives -1, and both empty
        // gives 0.
        if (orgVal1 == null || orgVal1.length == 0 || orgVal2 == null || orgVal2.length == 0) {
            return if (orgVal1 != null && orgVal1.length > 0) {
                1
            } else if (orgVal2 != null && orgVal2.length > 0) {
                -1
            } else {
                0
            }
        }

        // dropLastWhile removes trailing empty pieces, so "8." splits to ["8"].
        val val1: Array<String> = Regex("\\.").split(orgVal1, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        val val2: Array<String> = Regex("\\.").split(orgVal2, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        val length: Int
        if (val1.size > val2.size) {
            length = val1.size
        } else {
            length = val2.size
        }
        // Missing positions count as 0, and pieces are compared as numbers: "8.0" vs "8" gives 0,
        // "10" vs "9" gives 1, and "1.2" vs "1.10" gives -1.
        for (i in 0..length - 1) {
            val i1: Int = if (val1.size > i) parseIntOrZero(val1[i]) else 0
            val i2: Int = if (val2.size > i) parseIntOrZero(val2[i]) else 0
            if (i1 > i2) {
                return 1
            } else if (i1 < i2) {
                return -1
            }
        }
        return 0
    }

    /**
     * 文字列をInt型にparseする<br></br>
     * parse できなかった場合は 0を返す。
     *
     * @param str parseしたい文字列
     * @return Integer
     */
    private fun parseIntOrZero(str: String): Int {
        // Callers in this class pass only regex-checked digits, so only values beyond the Int
        // range, such as "99999999999", end in the 0 fallback.
        try {
            return Integer.parseInt(str)
        } catch (e: Exception) {
            AnalyticsLogger.instance.logDebug(TAG, "parse error str:[" + str + "] return 0")
        }

        return 0
    }

    /**
     * バナー表示に必要な情報をパースする<br></br>
     *
     * @param json                      JSONオブジェクト
     * @param type                      ページタイプ。top_android / newman / rent / usedman / usedhouse / newhouse / land
     * @return バナー表示に必要な情報。<br></br>
     * ただし、パースに失敗した場合 およびバナー表示をしない（show=false）に 場合は空のBannerLinesを返す。
     */
    private fun parseBanners(json: JSONObject, type: String): BannerLines {
        // A JSONException from either line stops the loop, but ret still carries any line filled
        // before it. For example, LINE1 items survive a missing data2.
        val ret: BannerLines = BannerLines()
        try {
            if (json.has("banner") && json.getJSONObject(
                            "banner").has(type)) {
                val pageTypeObj: JSONObject = json.getJSONObject(
                        "banner").getJSONObject(type)
                // The show value is stored through the line's title setter and then read back.
                // Only the exact string "true" makes that line load its items.
                for (lineNumber: LineNumber in LineNumber.values()) {
                    val isShow: String
                    when (lineNumber) {
                        LineNumber.LINE1 ->                         // show
                        {
                            ret.setLine1Title(JsonHelper.getStringOrEmpty(pageTypeObj, "show"))
                            isShow = ret.getLine1Title()
                        }

                        LineNumber.LINE2 ->                         // show2
                        {
                            ret.setLine2Title(JsonHelper.getStringOrEmpty(pageTypeObj, "show2"))
                            isShow = ret.getLine2Title()
                        }
                    }

                    if (StringUtils.isEqual(isShow, "true")) {
                        fillBannerItems(ret, pageTypeObj, type, lineNumber)
                    }
                }
            }
        } catch (ignore: JSONException) {
        }

        return ret
    }

    /**
     * バージョン番号に使用不可な値がセットされていた場合に例外を発行する
     */
    private fun throwUnsupportedVersion(currentVersion: String) {
        // When run from the posted Runnable, this exception escapes to the looper rather than to
        // any caller's try.
        throw Exception(currentVersion + "はバージョン番号に使用できません")
    }

    /**
     * バナーの各アイテムについてをセットする<br></br>
     *
     * @param result    バナー情報を格納するBannerLines
     * @param obj       ページ種別ごとのバナーJSON
     * @param type      ページ種別
     * @param lineType  ライン種別
     */
    @Throws(JSONException::class)
    private fun fillBannerItems(result: BannerLines, obj: JSONObject, type: String, lineType: LineNumber) {
        // LINE2 uses interval2 and data2, and LINE1 uses interval and data. A missing data array
        // throws JSONException, so neither interval nor items are set for that line.
        val interval: String = if (lineType
                        === LineNumber.LINE2) JsonHelper.getStringOrEmpty(obj,
                "interval2")
        else JsonHelper.getStringOrEmpty(obj,
                "interval")

        val dataArray: JSONArray = if (lineType
                        === LineNumber.LINE2) obj.getJSONArray("data2") else obj.getJSONArray("data")
        val bannerItems: ArrayList<ProfileRecord> = ArrayList()
        val dataArrayLen: Int = dataArray.length()
        for (idx in 0..dataArrayLen - 1) {
            val dataObj: JSONObject = dataArray.getJSONObject(idx)
            val imgUrl: String = JsonHelper.getStringOrEmpty(dataObj, "image")
            // Entries without an image are skipped and never appear in the items list.
            if (StringUtils.lengthOf(imgUrl) == 0) {
                continue
            }
            // The number is the entry's array position plus one, counted before skipping, so names
            // can have gaps. For example, type "rent" on LINE2 at index 0 gives "rent2_1.png", and
            // LINE1 at index 2 gives "rent3.png".
            val fileName: String = type + (if (lineType == LineNumber.LINE2) "2_" else "") + (idx + 1) + ".png"

            // 画像の取得
            val bannerImage: OkHttpCommonManager.RequestParam = OkHttpCommonManager.RequestParam()
            bannerImage.url = imgUrl
            bannerImage.requestName = "バナー画像取得"
            bannerImage.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_PICTURE_WORKER_THREAD
            // The listener runs after this method returns. The item built below names the file
            // before the file has been written.
            bannerImage.listener = object : OkHttpCommonManager.BaseListener() {
                override fun onSuccess(result: OkHttpCommonManager.Result?) {
                    super.onSuccess(result)
                    if (FileUtils.fileExists(fileName, this@VersionApiService.context)) {
                        FileUtils.deleteFile(fileName, this@VersionApiService.context)
                    }
                    try {
                        FileUtils.saveBitmap(this@VersionApiService.context, fileName,
                                result?.bitmap)
                    } catch (e: Exception) {
                        // Save failures here are also sent to CrashReporter, unlike the campaign
                        // image saves.
                        CrashReporter.recordException(e)
                        AnalyticsLogger.instance.logError(
                                TopActivity::class.java.simpleName,
                                "banner file[" + fileName + "] save storage error.", e)
                    }
                }
            }
            bannerImage.cacheDir = this.context?.cacheDir?.absolutePath
            okHttpManager.get(bannerImage)
            val url: String = JsonHelper.getStringOrEmpty(dataObj, "url")
            val areaCodeList: ArrayList<String> = ArrayList()
            // area が無い、または "00" を含む場合は "00" のみとする
            if (dataObj.has("area")) {
                val areaArray: JSONArray = dataObj.getJSONArray("area")
                val areaArrayLen: Int = areaArray.length()
                for (areaIdx in 0..areaArrayLen - 1) {
                    val areaCodeValue: String = areaArray.getString(areaIdx)
                    // For example, ["13","14"] gives ["13","14"], while ["13","00"] gives ["00"],
                    // and entries after "00" are not read.
                    if (StringUtils.isEqual(areaCodeValue, "00")) {
                        areaCodeList.clear()
                        break
                    }
                    areaCodeList.add(areaCodeValue)
                }
            }

            if (areaCodeList.size == 0) {
                areaCodeList.add("00")
            }

            val item: ProfileRecord = ProfileRecord()
            item.firstName = fileName // file name
            item.lastName = imgUrl // image url
            // The link, label, start and end strings go unchanged into email, zip, city and
            // country.
            item.email = url
            item.tags = areaCodeList
            item.zip = JsonHelper.getStringOrEmpty(dataObj, "label")
            item.city = JsonHelper.getStringOrEmpty(dataObj, "start")
            item.country = JsonHelper.getStringOrEmpty(dataObj, "end")
            bannerItems.add(item)
        }

        // setInterval and setItems run only after every entry has parsed, so a JSONException
        // partway through the array leaves this line unset.
        result.setInterval(lineType, interval)
        result.setItems(lineType, bannerItems)
    }

    /**
     * Called from the end-of-support dialog's button. A null dialog is ignored.
     */
    private fun dismissDialog(dialog: DialogInterface?, id: Int) {
        if (dialog == null) {
            return
        }

        dialog.dismiss()
    }

    companion object {
        /**
         * Tag used for the log calls in this class.
         */
        private val TAG: String = VersionApiService::class.java.simpleName

        /**
         * SharedPreferencesにキャッシュするためのkey。<br></br>
         */
        private final val versionNotifiedKey: String =
                "KEY_VERSION_API_SERVICE_NOTIFIED_END_OF_SUPPORT_VERSION"

        /**
         * Names the end-of-support block both in live responses and in the wrapper rebuilt from
         * the cache, so both paths are read by the same code.
         */
        private final val endOfSupportKey: String = "android_end_of_support"

        /**
         * Shared by every campaign period check, so the pattern must match the server's start and
         * end strings exactly.
         */
        private fun parseDate(dateStr: String): Date? {
            return DateUtils.parseDate(dateStr,
                    "yyyy/MM/dd HH:mm:ss")
        }
    }
}
