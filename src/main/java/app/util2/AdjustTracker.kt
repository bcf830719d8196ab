/*
 * Sends Adjust analytics events for real-estate screens: it switches the SDK on or off, starts it,
 * tracks the steps and the completion of a data request (資料請求) form, and tracks list and
 * article-detail views. Each public method builds an AdjustEvent with a fixed event token and
 * passes it through private helpers. The helpers attach partner parameters (Facebook content ids,
 * item_id labels, order and purchase values) and Criteo product data before Adjust.trackEvent is
 * called. The object keeps no state of its own. EventCodeRegistry decides which tokens receive
 * Facebook or item_id parameters, and ApiParamBuilder.trimEstateId normalises estate ids. init
 * hands the config to Adjust.onCreate, which starts the SDK.
 */
package app.util2

import android.net.Uri
import app.endpoints.BuildVariant
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.listing2.AccountProfile
import app.listing2.PropertySummary
import app.search4.AppConfig
import app.search4.EventCodeRegistry
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.adjust.sdk.criteo.AdjustCriteo
import com.adjust.sdk.criteo.CriteoProduct
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.views.DataRequestFragment
import org.json.JSONArray
import java.util.regex.Matcher
import java.util.regex.Pattern

object AdjustTracker {

    // ─────────────────────────────────────────────
    // 内部ヘルパー
    // ─────────────────────────────────────────────

    /** Adjust 注文パラメータを追加 */
    private fun addOrderParameters(event: AdjustEvent, orderId: String, estateIds: String) {
        // Parameters for a single order. estateIds is passed through unchanged as the offer list.
        // The order value is the fixed string "1", whatever the number of offers.
        event.addPartnerParameter("rtb_offers", estateIds)
        event.addPartnerParameter("rtb_order_id", orderId)
        event.addPartnerParameter("rtb_order_value", "1")
    }

    /** Adjust_item_id ラベル追加 */
    private fun addItemIdParameter(event: AdjustEvent, uid: String) {
        // item_id is added only when the token has an entry in EventCodeRegistry.eventNames. For
        // any other token this method leaves the event unchanged.
        val names = EventCodeRegistry.eventNames
        if (names.containsKey(uid)) {
            val itemId = names[uid]
            event.addPartnerParameter("item_id", itemId)
        }
    }

    /**
     * Adjust_Facebook Api ラベル追加（1件）
     */
    private fun addSingleFacebookItem(event: AdjustEvent, uid: String, id: String) {
        // Wraps the one id in a one-element JSONArray. Unlike the multi-id helpers, it does not
        // trim the id, so it is sent exactly as given.
        addFacebookContent(event, uid, JSONArray(listOf(id)))
    }

    /**
     * Adjust_Facebook Api ラベル追加（同一種別の複数ID）
     */
    private fun addFacebookKindItems(
        event: AdjustEvent,
        uid: String,
        type: String,
        ids: Set<String>?
    ) {
        // Each id is normalised with trimEstateId for the given type. A null set yields an empty
        // array, which addFacebookContent still sends as "[]" if the token is registered.
        val list = ids?.map { ApiParamBuilder.trimEstateId(type, it) } ?: emptyList()
        addFacebookContent(event, uid, JSONArray(list))
    }

    /**
     * Adjust_Facebook Api ラベル追加（複数種別）
     */
    private fun addFacebookCrossIdItems(
        event: AdjustEvent,
        uid: String,
        map: Map<String, Set<String>>?
    ) {
        // Flattens every type into one list, trimming each id with its own type key, so ids of
        // different estate kinds share one fb_content_id array. A null map gives "[]". The order
        // of ids follows the iteration order of the map and its sets.
        val list = mutableListOf<String>()
        map?.forEach { (type, ids) ->
            ids.forEach { id ->
                list.add(ApiParamBuilder.trimEstateId(type, id))
            }
        }
        addFacebookContent(event, uid, JSONArray(list))
    }

    /** Adjust_Facebook コンテンツ追加 */
    private fun addFacebookContent(event: AdjustEvent, uid: String, values: JSONArray) {
        // Facebook parameters are attached only for tokens in EventCodeRegistry.codes. The whole
        // JSON array text, such as ["a1","b2"], is sent as one string value.
        if (EventCodeRegistry.codes.contains(uid)) {
            event.addPartnerParameter("fb_content_type", "product")
            event.addPartnerParameter("fb_content_id", values.toString())
            AnalyticsLogger.traceMethodMessage("", " adjustEventSetParamForFacebook: $values")
        }
    }

    /** Adjust purchase パラメータ追加 */
    private fun addPurchaseParameters(event: AdjustEvent, orderId: String, productIds: Set<String>) {
        // Every product id is trimmed as a rental id, whatever its kind. Prices and quantities are
        // parallel lists holding "1" per id, so two ids give [1, 1] for both lists.
        val productIdsStr = productIds.map { ApiParamBuilder.trimEstateId(EstateCategory.RENTAL.type, it) }
        val productPricesStr = productIds.map { "1" }
        val productQuantityStr = productIds.map { "1" }

        // List.toString renders Kotlin's bracket form, such as [x, y] with a space after the
        // comma. That form, not JSON, is what the partner receives.
        event.addPartnerParameter("productids", productIdsStr.toString())
        event.addPartnerParameter("productPrice", productPricesStr.toString())
        event.addPartnerParameter("productQuantity", productQuantityStr.toString())
        event.addPartnerParameter("transactionId", orderId)
        event.addPartnerParameter("nc", "")
        event.addPartnerParameter("currency", "JPY")
        // Revenue is the product count as text, such as "3" for three ids. It matches the numeric
        // revenue that trackPurchase sets.
        event.addPartnerParameter("setRevenue", productIds.size.toString())
    }

    /** Adjust_Purchase トラッキング */
    private fun trackPurchase(
        productIds: Set<String>,
        orderId: String,
        estateIds: String,
        event: AdjustEvent
    ) {
        // Revenue in JPY equals the number of product ids, so an empty set records 0.0. Order
        // parameters, then purchase parameters, are added to the same event.
        event.setRevenue(productIds.size.toDouble(), "JPY")
        addOrderParameters(event, orderId, estateIds)
        addPurchaseParameters(event, orderId, productIds)
    }

    /**
     * addCriteoCartParameters
     *
     * 確認前にはカート情報(InjectCart)、確認時にはオーダー情報(InjectTransactionConfirmed)を、
     * AdjustEventを渡しCriteoへ送信する。
     */
    private fun addCriteoCartParameters(
        event: AdjustEvent,
        orderId: String,
        productIds: Set<String>?,
        isOrderConfirmed: Boolean
    ) {
        // Each id becomes a Criteo product with price 1 and quantity 1 after rental trimming. Null
        // ids give an empty product list, which is still injected.
        val products = productIds?.map {
            val productId = ApiParamBuilder.trimEstateId(EstateCategory.RENTAL.type, it)
            CriteoProduct(1f, 1, productId)
        } ?: emptyList()
        // The partner id is injected before the cart or transaction data on every call, so it is
        // present whichever branch runs.
        AdjustCriteo.injectPartnerIdIntoCriteoEvents("YOUR_CRITEO_PARTNER_ID")
        if (!isOrderConfirmed) {
            AdjustCriteo.injectCartIntoEvent(event, products)
        } else {
            // On confirmation the order id becomes the Criteo transaction id. The last argument is
            // passed as an empty string.
            AdjustCriteo.injectTransactionConfirmedIntoEvent(event, products, orderId, "")
        }
    }

    /** Criteo商品詳細 */
    private fun trackViewProduct(uid: String, detailsId: String) {
        // Only this one token sends a Criteo view-product event. Any other uid returns without
        // tracking anything.
        if (uid == "8q93nh") {
            val event = AdjustEvent(uid)

            AdjustCriteo.injectPartnerIdIntoCriteoEvents("YOUR_CRITEO_PARTNER_ID")

            // detailsId is passed untrimmed here, unlike the ids in the cart helper.
            AdjustCriteo.injectViewProductIntoEvent(event, detailsId)

            Adjust.trackEvent(event)
        }
    }

    // ─────────────────────────────────────────────
    // 公開 API
    // ─────────────────────────────────────────────

    /** Adjust ステータス設定 */
    fun setTrackingEnabled(isEnable: Boolean) {
        // Offline mode is set to the inverse of the enabled flag. Passing false therefore switches
        // the SDK off and stops sending, and passing true reverses both settings.
        Adjust.setOfflineMode(!isEnable)
        Adjust.setEnabled(isEnable)
    }

    /** Adjust オフライン */
    fun goOffline() {
        // Only sets offline mode. The enabled state set by setTrackingEnabled is left as it is.
        Adjust.setOfflineMode(true)
    }

    /**
     * 資料請求ステップトラッキング
     *
     * @param html html source
     * @param kindCrossIdMap 種別ごとの物件ID
     * @param activity top activity
     * @param fragment data request fragment
     */
    fun trackDataRequestStep(
        html: String,
        kindCrossIdMap: Map<String, Set<String>>,
        activity: TopActivity?,
        fragment: DataRequestFragment?
    ) {
        // code starts at the fallback token. If no pattern below matches, code keeps that value
        // and the when falls to its else branch, which tracks a bare event with it.
        var match = false
        var code = "ojgjpf"
        var p: Pattern
        var m: Matcher

        // Marker comments are checked first, in the order registration, confirm, complete, and the
        // first one found wins. A page holding both the registration and the confirm markers
        // therefore counts as registration.
        p = Pattern.compile("<!-- app-registration -->", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
        m = p.matcher(html)
        if (m.find()) {
            code = "qkmjwl"
            match = true
        }
        if (!match) {
            p = Pattern.compile("<!-- app-confirm -->", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
            m = p.matcher(html)
            if (m.find()) {
                code = "jmt7c7"
                match = true
            }
        }
        if (!match) {
            p = Pattern.compile("<!-- app-complete -->", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
            m = p.matcher(html)
            if (m.find()) {
                code = "7szyrq"
                match = true
            }
        }
        if (!match) {
            // Next the active item of a step list is tried. Without DOTALL the dot does not cross
            // line breaks, so the li and the span must sit on one line. Group 1 is the span text
            // up to </span></li> and may not contain a double quote.
            p = Pattern.compile("<li.* class=\"itemFlow t-active\">.*<span.*class=\"p-flexCont\".*>([^\"]*)</span></li>", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
            m = p.matcher(html)
            if (m.find()) {
                val g1 = m.group(1) ?: ""
                // The step label decides the token. For example, a span reading "2.内容確認" maps to
                // the confirm token. Text that matches none of the three leaves match false, so
                // the later patterns still run.
                if (g1.contains("1.連絡先の入力")) {
                    code = "qkmjwl"
                    match = true
                } else if (g1.contains("2.内容確認")) {
                    code = "jmt7c7"
                    match = true
                } else if (g1.contains("3.完了")) {
                    code = "7szyrq"
                    match = true
                }
            }
        }
        if (!match) {
            // A second step-list layout marks the current li. Its labels differ from the previous
            // layout, for example 内容の確認 instead of 内容確認.
            p = Pattern.compile("<li class=\"current\">([^\"]*)</li>", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
            m = p.matcher(html)
            if (m.find()) {
                val g1 = m.group(1) ?: ""
                if (g1.contains("連絡先の入力")) {
                    code = "qkmjwl"
                    match = true
                } else if (g1.contains("内容の確認")) {
                    code = "jmt7c7"
                    match = true
                } else if (g1.contains("完了")) {
                    code = "7szyrq"
                    match = true
                }
            } else {
                // ステップ表示がない場合は見出しから判定する
                p = Pattern.compile("<h1 class=\"titleHeader_(.*)</h1>", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
                m = p.matcher(html)
                if (m.find()) {
                    val g1 = m.group(1) ?: ""
                    // The heading check is reached only when no current li exists at all. If one
                    // exists but its text is unknown, the heading is never checked. Group 1 runs
                    // from the class suffix to the last </h1> on the line, so titleHeader_confirm
                    // maps to the confirm token. input is tested before confirm, and confirm
                    // before done.
                    if (g1.contains("input")) {
                        code = "qkmjwl"
                        match = true
                    } else if (g1.contains("confirm")) {
                        code = "jmt7c7"
                        match = true
                    } else if (g1.contains("done")) {
                        code = "7szyrq"
                        match = true
                    }
                }
            }
        }

        if (!match) {
            // Failure is only logged at debug level. code still holds the fallback token, and
            // tracking continues below.
            AnalyticsLogger.logDebug("資料請求タグ解析失敗", "資料請求タグ解析失敗")
        }

        // Each step token leads to its own branch. The complete branch sends no Adjust event here;
        // within this object, trackDataRequestComplete is the method that tracks that token.
        when (code) {
            "qkmjwl" -> {
                // Facebook, Criteo cart and item_id parameters are added only when the map has a
                // rental entry. Without one, the event is still tracked with no parameters. When
                // they are added, the Facebook list includes ids of every kind in the map, not
                // only rental ids.
                val event = AdjustEvent("qkmjwl")
                val rentCategoriesIds = kindCrossIdMap[EstateCategory.RENTAL.type]
                if (rentCategoriesIds != null) {
                    addFacebookCrossIdItems(event, "qkmjwl", kindCrossIdMap)
                    addCriteoCartParameters(event, "", rentCategoriesIds, false)
                    addItemIdParameter(event, "qkmjwl")
                }
                Adjust.trackEvent(event)

                // The fragment is told about the input step after the event is sent. With a null
                // fragment nothing further happens.
                fragment?.onInputStep()

                // 賃貸以外も追加
                if (listOf(
                        EstateCategory.USED_APARTMENT.type,
                        EstateCategory.USED_HOUSE.type,
                        EstateCategory.NEW_HOUSE.type,
                        EstateCategory.LAND.type,
                        EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.type
                    ).any { kindCrossIdMap.containsKey(it) }) {
                    // Non-rental ids are handed to the fragment only if at least one of these five
                    // kinds is a key. A map holding only rental ids skips this call.
                    fragment?.submitKindCrossIds(kindCrossIdMap)
                }
            }
            "jmt7c7" -> {
                val event = AdjustEvent("jmt7c7")
                val rentCategoriesIds = kindCrossIdMap[EstateCategory.RENTAL.type]
                if (rentCategoriesIds != null) {
                    // On the confirm step, only the Criteo cart and item_id parameters are added,
                    // with an empty order id and no Facebook content.
                    addCriteoCartParameters(event, "", rentCategoriesIds, false)
                    addItemIdParameter(event, "jmt7c7")
                }
                Adjust.trackEvent(event)

                fragment?.sendConfirmation()
            }
            "7szyrq" -> {
                // The complete step first hands the raw HTML to the fragment, then sets the
                // application flag, then reports completion. The flag is set only when the
                // activity's application is an IntentManager.
                fragment?.parseInquiryHtml(html)

                (activity?.application as? IntentManager)?.isBookmarkSaved = true
                fragment?.onCompleteStep()
            }
            else -> {
                // Reached only when nothing matched, so code is still the initial fallback token.
                Adjust.trackEvent(AdjustEvent(code))
            }
        }
    }

    // ─────────────────────────────────────────────
    // 初期化
    // ─────────────────────────────────────────────

    fun init(intentManager: IntentManager) {
        // Builds that AppConfig reports as release use the production environment, and all others
        // use sandbox. The log level below comes from a separate check,
        // BuildEnvironment.getBuildType.
        val environment = if (AppConfig.isRelease()) {
            AdjustConfig.ENVIRONMENT_PRODUCTION
        } else {
            AdjustConfig.ENVIRONMENT_SANDBOX
        }
        // intentManager serves as the Android context for the config.
        val config = AdjustConfig(intentManager, "YOUR_ADJUST_APP_TOKEN", environment)

        when (BuildEnvironment.getBuildType()) {
            BuildVariant.RELEASE -> {
                config.setLogLevel(LogLevel.WARN)
            }
            else -> {
                config.setLogLevel(LogLevel.VERBOSE)
            }
        }

        // Set a listener for deeplink responses.
        config.setOnDeeplinkResponseListener { uri -> onDeeplinkResponse(uri) }

        // The deeplink listener is attached to the config before the config is handed to
        // Adjust.onCreate, which starts the SDK with it.
        Adjust.onCreate(config)
    }

    // 受信したディープリンクをログに出す
    private fun onDeeplinkResponse(uri: Uri?): Boolean {
        AnalyticsLogger.traceMethodMessage("DeepLink test", ">>> launchReceivedDeeplink Action:$uri")
        // Returning true lets Adjust go on and open the received deeplink itself. This method only
        // adds a log line before that.
        return true
    }

    // ─────────────────────────────────────────────
    // 資料請求完了トラッキング
    // ─────────────────────────────────────────────

    /**
     * 資料請求完了トラッキング
     */
    fun trackDataRequestComplete(
        activity: TopActivity?,
        transactionId: String,
        kindCrossIdMap: Map<String, Set<String>>,
        complateValue: List<AccountProfile>?
    ) {
        // 指定種別でフラグ付きの項目の物件IDを集める
        val applyPair = { value: List<AccountProfile>?, type: String ->
            val productIds = HashSet<String>()
            value?.forEach { v ->
                val propertyID = v.refreshToken
                // refreshToken is used as the property id and token as the kind. Only verified
                // entries of the requested kind with a non-empty id are kept, and the HashSet
                // drops duplicates.
                val estateKind = v.token
                if (v.isVerified && estateKind == type) {
                    if (!propertyID.isNullOrEmpty()) {
                        productIds.add(propertyID)
                    }
                }
            }
            productIds
        }

        /** Adjust_成功画面 */ val event = AdjustEvent("7szyrq")
        // As in the input step, the success event gets parameters only when rental ids exist. Its
        // EventCodeRegistry lookups use the token ojgjpf, so whether parameters are added depends
        // on that token's entries.
        val rentalIds = kindCrossIdMap[EstateCategory.RENTAL.type]
        if (rentalIds != null) {
            addFacebookCrossIdItems(event, "ojgjpf", kindCrossIdMap)
            addCriteoCartParameters(event, transactionId, rentalIds, true)
            addItemIdParameter(event, "ojgjpf")
        }
        Adjust.trackEvent(event)

        // Each kind key in the map produces its own events and logs. A key that fromCode does not
        // map to a handled category only writes a trace message.
        for ((key, value) in kindCrossIdMap) {
            when (EstateCategory.fromCode(key)) {
                EstateCategory.RENTAL -> {
                    // Error messages from all profiles are joined with commas, so ["x", null, "y"]
                    // gives "x,y" and a null list gives "". trackPurchase sends this string as
                    // rtb_offers.
                    val errorValue = complateValue?.mapNotNull { it.errorMessage }?.joinToString(",") ?: ""

                    /** Adjust_rent_reqctlg_completion */ val eventReqctlg = AdjustEvent("ojgjpf")
                    trackPurchase(value, transactionId, errorValue, eventReqctlg)
                    eventReqctlg.addCallbackParameter("event", "rent_reqctlg_completion")
                    Adjust.trackEvent(eventReqctlg)

                    /** Adjust_rent_reqctlg_completion_criteo */ val eventCriteo = AdjustEvent("x82zfm")
                    // The Criteo variant repeats the same purchase data and also receives Criteo
                    // transaction data carrying the transaction id.
                    trackPurchase(value, transactionId, errorValue, eventCriteo)
                    addCriteoCartParameters(eventCriteo, transactionId, value, true)
                    eventCriteo.addCallbackParameter("event", "rent_reqctlg_completion_criteo")
                    Adjust.trackEvent(eventCriteo)

                    // Page and screen logs use the raw key here. The other branches pass an
                    // EstateType code to the page log instead.
                    AnalyticsLogger.sendPageLog(activity, PageScreen.DATA_REQUEST_COMPLATE, key)
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.DATA_REQUEST_COMPLATE, "datareq", "comp", value.size.toString(), key)
                }

                EstateCategory.NEW_APARTMENT -> {
                    val event = AdjustEvent("sfvjzj")
                    // New apartments get only a revenue equal to the id count, with no Facebook or
                    // item_id parameters.
                    event.setRevenue(value.size.toDouble(), "JPY")
                    Adjust.trackEvent(event)

                    AnalyticsLogger.sendPageLog(activity, PageScreen.DATA_REQUEST_COMPLATE, EstateType.NEW_APARTMENT.code)
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.DATA_REQUEST_COMPLATE, "datareq", "comp", value.size.toString(), key)
                }

                EstateCategory.USED_APARTMENT -> {
                    val type = EstateCategory.USED_APARTMENT.type
                    val event_o4zq8e = AdjustEvent("o4zq8e")
                    event_o4zq8e.setRevenue(value.size.toDouble(), "JPY")
                    // The first event lists every id of this kind from the map. Revenue is the
                    // count of those ids, so 3 ids give 3.0.
                    addFacebookKindItems(event_o4zq8e, "o4zq8e", type, kindCrossIdMap[type])
                    addItemIdParameter(event_o4zq8e, "o4zq8e")
                    Adjust.trackEvent(event_o4zq8e)

                    // A second event is sent only for verified profiles of this kind, counted
                    // after duplicates are removed. With no such profiles it is skipped.
                    val productIds = applyPair(complateValue, type)
                    if (productIds.isNotEmpty()) {
                        val event_jzcpkm = AdjustEvent("jzcpkm")
                        event_jzcpkm.setRevenue(productIds.size.toDouble(), "JPY")
                        addFacebookKindItems(event_jzcpkm, "jzcpkm", type, productIds)
                        addItemIdParameter(event_jzcpkm, "jzcpkm")
                        Adjust.trackEvent(event_jzcpkm)
                    }

                    AnalyticsLogger.sendPageLog(activity, PageScreen.DATA_REQUEST_COMPLATE, EstateType.USED_APARTMENT.code)
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.DATA_REQUEST_COMPLATE, "datareq", "comp", value.size.toString(), key)
                }

                EstateCategory.NEW_HOUSE -> {
                    val type = EstateCategory.NEW_HOUSE.type
                    val event_24rdt8 = AdjustEvent("24rdt8")
                    event_24rdt8.setRevenue(value.size.toDouble(), "JPY")
                    addFacebookKindItems(event_24rdt8, "24rdt8", type, kindCrossIdMap[type])
                    addItemIdParameter(event_24rdt8, "24rdt8")
                    Adjust.trackEvent(event_24rdt8)

                    // This is the same verified-profile follow-up as for used apartments, using
                    // its own token.
                    val productIds = applyPair(complateValue, type)
                    if (productIds.isNotEmpty()) {
                        val event_kzzk7j = AdjustEvent("kzzk7j")
                        event_kzzk7j.setRevenue(productIds.size.toDouble(), "JPY")
                        addFacebookKindItems(event_kzzk7j, "kzzk7j", type, productIds)
                        addItemIdParameter(event_kzzk7j, "kzzk7j")
                        Adjust.trackEvent(event_kzzk7j)
                    }

                    AnalyticsLogger.sendPageLog(activity, PageScreen.DATA_REQUEST_COMPLATE, EstateType.NEW_HOUSE.code)
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.DATA_REQUEST_COMPLATE, "datareq", "comp", value.size.toString(), key)
                }

                EstateCategory.USED_HOUSE -> {
                    val type = EstateCategory.USED_HOUSE.type
                    val event_6wipmr = AdjustEvent("6wipmr")
                    event_6wipmr.setRevenue(value.size.toDouble(), "JPY")
                    addFacebookKindItems(event_6wipmr, "6wipmr", type, kindCrossIdMap[type])
                    addItemIdParameter(event_6wipmr, "6wipmr")
                    Adjust.trackEvent(event_6wipmr)

                    // This is the same verified-profile follow-up, for used houses.
                    val productIds = applyPair(complateValue, type)
                    if (productIds.isNotEmpty()) {
                        val event_xcqt1q = AdjustEvent("xcqt1q")
                        event_xcqt1q.setRevenue(productIds.size.toDouble(), "JPY")
                        addFacebookKindItems(event_xcqt1q, "xcqt1q", type, productIds)
                        addItemIdParameter(event_xcqt1q, "xcqt1q")
                        Adjust.trackEvent(event_xcqt1q)
                    }

                    AnalyticsLogger.sendPageLog(activity, PageScreen.DATA_REQUEST_COMPLATE, EstateType.USED_HOUSE.code)
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.DATA_REQUEST_COMPLATE, "datareq", "comp", value.size.toString(), key)
                }

                EstateCategory.LAND, EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND -> {
                    /** Adjust_土地の資料請求 */ val event_rtgwnz = AdjustEvent("rtgwnz")
                    // Revenue counts only the ids under the key being iterated, while the Facebook
                    // list merges both land kinds. A map holding both keys runs this branch twice
                    // and sends two events.
                    event_rtgwnz.setRevenue(value.size.toDouble(), "JPY")

                    // 土地と建築条件付き土地のIDをまとめる
                    val type = EstateCategory.LAND.type
                    // type is the LAND type, so ids of the special-land kind are trimmed as land
                    // ids too.
                    var idSet: MutableSet<String> = HashSet()
                    for (category in listOf(EstateCategory.LAND.type, EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.type)) {
                        val ids = kindCrossIdMap[category]
                        if (ids != null) {
                            idSet.addAll(ids)
                        }
                    }
                    // When neither land kind has ids, the Facebook parameters are skipped, but
                    // item_id and the event are still sent.
                    if (idSet.isNotEmpty()) {
                        addFacebookKindItems(event_rtgwnz, "rtgwnz", type, idSet)
                    }
                    addItemIdParameter(event_rtgwnz, "rtgwnz")
                    Adjust.trackEvent(event_rtgwnz)

                    AnalyticsLogger.sendPageLog(activity, PageScreen.DATA_REQUEST_COMPLATE, EstateType.LAND.code)
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.DATA_REQUEST_COMPLATE, "datareq", "comp", value.size.toString(), key)
                }

                else -> {
                    AnalyticsLogger.traceMethodMessage(AnalyticsLogger::class.java.simpleName, "### Kind is null ###")
                }
            }
        }
    }

    // ─────────────────────────────────────────────
    // リスト項目イベント
    // ─────────────────────────────────────────────

    /**
     * リスト項目のイベントトラッキング
     *
     * @param listItem list items
     */
    fun trackListItems(listItem: List<AccountProfile>) {
        // categoryIds collects every eligible item by kind, while labelIds collects only verified
        // items. A verified item is therefore counted in both maps.
        val categoryIds: MutableMap<String?, HashSet<String>> = HashMap()
        val labelIds: MutableMap<String?, HashSet<String>> = HashMap()
        for (target in listItem) {
            val labelDate = target.refreshToken ?: ""
            // Items without a kind are dropped. Items with neither permissions nor a refreshToken
            // are dropped as well.
            val type = target.token ?: continue
            if (target.permissions.isEmpty() && labelDate.isEmpty()) {
                continue
            }
            // 情報を分ける
            val dataMap: MutableList<MutableMap<String?, HashSet<String>>>
            if (target.isVerified) {
                dataMap = mutableListOf(categoryIds, labelIds)
            } else {
                dataMap = mutableListOf(categoryIds)
            }
            for (map in dataMap) {
                if (!map.containsKey(type)) {
                    map[type] = HashSet()
                }

                // Permissions take priority. When present, all of them are added and refreshToken
                // is ignored; otherwise the single refreshToken is added. For example, permissions
                // [a, b] with token t adds only a and b.
                if (target.permissions.isNotEmpty()) {
                    map[type]?.addAll(target.permissions)
                } else {
                    map[type]?.add(labelDate)
                }
            }
        }
        for ((key, value) in categoryIds) {
            val kind: String?
            val eventCode: String?
            val category = EstateCategory.fromCode(key)
            // Land and special-land keys share one token and are trimmed with EstateType.LAND.code
            // rather than a category type. Other kinds, rental included, send nothing.
            when (category) {
                EstateCategory.USED_APARTMENT -> {                    kind = EstateCategory.USED_APARTMENT.type
                    eventCode = "jwlcwv"
                }
                EstateCategory.NEW_HOUSE -> {                    kind = EstateCategory.NEW_HOUSE.type
                    eventCode = "jvv3rc"
                }
                EstateCategory.USED_HOUSE -> {                    kind = EstateCategory.USED_HOUSE.type
                    eventCode = "hnw24o"
                }
                EstateCategory.LAND, EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND -> {                    kind = EstateType.LAND.code
                    eventCode = "3rw8nq"
                }
                else -> {
                    kind = null
                    eventCode = null
                }
            }
            // One event is sent per kind present, so a list mixing two kinds yields two events.
            if (kind != null && eventCode != null) {
                val event = AdjustEvent(eventCode)
                addFacebookKindItems(event, eventCode, kind, value)
                addItemIdParameter(event, eventCode)
                Adjust.trackEvent(event)
            }
        }
        // The verified pass covers only three kinds. Land and all other keys fall through without
        // an event.
        for ((key, value) in labelIds) {
            var kind: String? = null
            var eventCode: String? = null
            val category = EstateCategory.fromCode(key)
            when (category) {
                EstateCategory.USED_APARTMENT -> {                    kind = EstateCategory.USED_APARTMENT.type
                    eventCode = "62bg39"
                }
                EstateCategory.NEW_HOUSE -> {                    kind = EstateCategory.NEW_HOUSE.type
                    eventCode = "otx8mu"
                }
                EstateCategory.USED_HOUSE -> {                    kind = EstateCategory.USED_HOUSE.type
                    eventCode = "ofs96o"
                }
                else -> {}
            }
            if (kind != null && eventCode != null) {
                val event = AdjustEvent(eventCode)
                addFacebookKindItems(event, eventCode, kind, value)
                addItemIdParameter(event, eventCode)
                Adjust.trackEvent(event)
            }
        }
    }

    // ─────────────────────────────────────────────
    // 詳細トラッキング
    // ─────────────────────────────────────────────

    /**
     * 詳細トラッキング
     *
     * @param articleKind estate type
     * @param fragmentType fragment type
     * @param detailsId estate id
     * @param dynamicValue property summary
     */
    fun trackArticleDetail(articleKind: ArticleKind, fragmentType: PageScreen, detailsId: String, dynamicValue: PropertySummary?) {
        // A non-empty type name from AnalyticsLogger serves as the event token and gates
        // everything below. An empty one sends nothing.
        val typeName = AnalyticsLogger.getTypeNameForKind(articleKind, fragmentType)

        if (typeName.isNotEmpty()) {
            val category = EstateCategory.fromCode(articleKind.code)
            val event = AdjustEvent(typeName)
            // Only rental details get the callback, Facebook id and item_id parameters. Other
            // kinds send the bare event.
            if (category == EstateCategory.RENTAL) {
                event.addCallbackParameter("event", "rent_detail_top")
                if (detailsId.isNotEmpty()) {
                    addSingleFacebookItem(event, typeName, detailsId)
                }
                addItemIdParameter(event, typeName)
            }
            Adjust.trackEvent(event)

            // Criteo 商品ビュー（賃貸のみ）
            if (category == EstateCategory.RENTAL) {
                // trackViewProduct sends a separate Criteo event only when this type name equals
                // its single token.
                trackViewProduct(typeName, detailsId)
            }

            // Detail and merged-detail screens of the five sale kinds send an extra product event.
            if (fragmentType == PageScreen.ESTATE_DETAIL || fragmentType == PageScreen.ESTATE_DETAIL_NAYOSE) {
                if (category == EstateCategory.USED_APARTMENT || category == EstateCategory.NEW_HOUSE ||
                    category == EstateCategory.USED_HOUSE || category == EstateCategory.LAND ||
                    category == EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND) {
                    // A null kind code returns early, which also skips the featured event below.
                    val kind = articleKind.code ?: return
                    var productIds = HashSet<String>()
                    val tags = dynamicValue?.tags
                    // Tags from the summary are used first. Otherwise the detail id is used with a
                    // "b" prefix, so 123 becomes b123. With neither, the method returns.
                    if (!tags.isNullOrEmpty()) {
                        productIds.addAll(tags)
                    } else if (detailsId.isNotEmpty()) {
                        productIds.add("b$detailsId")
                    }
                    if (productIds.isEmpty()) {
                        return
                    }

                    val code = when (category) {
                        EstateCategory.USED_APARTMENT -> "cok36b"
                        EstateCategory.NEW_HOUSE -> "mg3dat"
                        EstateCategory.USED_HOUSE -> "14gjb5"
                        EstateCategory.LAND, EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND -> "7l89ec"
                        else   -> null
                    }
                    if (code != null) {
                        val event = AdjustEvent(code)
                        // Ids are trimmed with the article kind code as the type.
                        addFacebookKindItems(event, code, kind, productIds)
                        addItemIdParameter(event, code)
                        Adjust.trackEvent(event)
                    }

                    // Featured summaries send one more event with the same ids, for three kinds
                    // only. The land kinds get none.
                    if (dynamicValue != null && dynamicValue.featured) {
                        val code = when (category) {
                            EstateCategory.USED_APARTMENT -> "2eukwn"
                            EstateCategory.NEW_HOUSE -> "h5t7rk"
                            EstateCategory.USED_HOUSE -> "5o3waq"
                            else   -> null
                        }
                        if (code != null) {
                            val event = AdjustEvent(code)
                            addFacebookKindItems(event, code, kind, productIds)
                            addItemIdParameter(event, code)
                            Adjust.trackEvent(event)
                        }
                    }
                }
            }
        }
    }
}
