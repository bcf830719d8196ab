/*
 * Requests a property count for one search condition and reports it through a ResultCallback, then
 * may store a saved condition. A caller either passes a condition to requestCount, or hands a
 * saved condition to restoreCondition, which parses it and calls requestCount. The condition is
 * kept in a field and reused by buildRequestParams and parseResponse. requestCount may answer
 * onSuccess(null) with no network call when a date check fails; otherwise the base ApiRequest
 * sends the request and later calls parseResponse or handleError. setNotifyEnabled must come
 * before requestCount for its date check and the later insert to take effect.
 */
package app.search3

import android.content.Context
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.listing.ResultCallback
import app.listing2.SearchCondition
import app.realestate.core.CrashReporter
import app.alert.json.PropertyJsonParser
import app.alert.json.RentalParser
import app.alert.json.TransitJsonParser
import app.search.SearchCondition as SavedSearchCondition
import app.util2.ApiParamBuilder
import app.util2.DateUtils
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import java.text.ParseException
import java.util.Calendar
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

class SavedConditionCountService(
    context: Context,
    private val dbManager: DatabaseManager,
    listener: ResultCallback<Int?>
) : ApiRequest(context) {
    private val countListener: ResultCallback<Int?> = listener
    private var condition: SearchCondition? = null
    private var savedCondition: SavedSearchCondition? = null
    override fun getApiName(): String = SavedConditionCountService::class.java.getSimpleName()

    /**
     * A null body returns without calling the listener. Otherwise the parser is chosen from the
     * ApiType of the stored condition's article kind, and the listener gets the count before any
     * database write.
     */
    override fun parseResponse(json: JSONObject?) {
        if (json == null) {
            return
        }

        var totalCount: Int? = 0

        val code = if (condition == null) null else condition!!.articleKind?.code

        val gtype = ApiType.Companion.fromKind(code)

        // 検索対象カテゴリ
        val types = HashSet<String?>()
        // The kind words in types are used only by the header-summing branch. A cross-buy search
        // counts both new houses with special land and used houses, and findByType must find the
        // code or the !! throws.
        val crossBuySearch: Boolean = condition?.otherCriteria?.isCrossBuySearch == true
        if (crossBuySearch) {
            types.addAll(EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.kindWords)
            types.addAll(EstateCategory.USED_HOUSE.kindWords)
        } else if (EstateCategory.NEW_HOUSE.type == code) {
            types.addAll(EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.kindWords)
        } else {
            types.addAll(EstateCategory.Companion.findByType(code)!!.kindWords)
        }

        when (gtype) {
            ApiType.NEW_API -> {
                totalCount = TransitJsonParser.parseTotalResults(json,
                    ApiType.NEW_API)
            }
            ApiType.RENTAL_API -> {
                totalCount = RentalParser.parseSearchResult(json).priority
            }
            else -> {

                // 検索対象カテゴリの件数を合算する
                val result = PropertyJsonParser.parseSearchResult(json)
                // Only headers whose key is in types are added, each value converted with
                // StringUtils.mToI. For example, headers {A: "3", B: "5", C: "2"} with types {A,
                // C} give 0 + 3 + 2 = 5.
                for (kd in result.headers.keys) {
                    val `val` = result.headers[kd]
                    if (types.contains(kd)) {
                        if (totalCount != null) {
                            totalCount += StringUtils.mToI(`val`)
                        } else {
                            totalCount = null
                        }
                    }
                }
            }
        }

        countListener.onSuccess(totalCount)

        // Runs only when restoreCondition set a saved condition and notifications are enabled, and
        // always after the listener has the count.
        if (savedCondition != null && this.notifyEnabled) {
            dbManager.searchConditionStore.insert(savedCondition)
        }
    }

    /**
     * Needs a stored condition with a non-null article kind code, else the !! throws. Base count
     * parameters go in first, then condition parameters, then extraParams, so an extra key
     * replaces any earlier value of the same key.
     */
    fun buildRequestParams(extraParams: MutableMap<String, String>): MutableMap<String, String> {
        val code = condition!!.articleKind.code!!
        val gtype = ApiType.Companion.fromKind(code)
        val params = HashMap<String, String>()
        ApiParamBuilder.putCountApiParams(params, gtype, "bk")
        addRequestParams(params, gtype)
        if (extraParams.size > 0) {
            params.putAll(extraParams)
        }
        return params
    }

    /**
     * Adds ag_flg=1 only for used apartments, land, new houses and used houses; any other code
     * gets no ag_flg.
     */
    private fun addRequestParams(params: MutableMap<String, String>, gtype: ApiType?) {
        val endDate = condition?.endDate;
        ApiParamBuilder.putInfoOpenDate(gtype, endDate, params, true);

        val code = condition!!.articleKind.code
        if (code != null) {
            if (StringUtils.isEqual(code, EstateCategory.USED_APARTMENT.type)) {
                params.put("ag_flg", "1")
            } else if (StringUtils.isEqual(code, EstateCategory.LAND.type)) {
                params.put("ag_flg", "1")
            } else if (StringUtils.isEqual(code, EstateCategory.NEW_HOUSE.type)) {
                params.put("ag_flg", "1")
            } else if (StringUtils.isEqual(code, EstateCategory.USED_HOUSE.type)) {
                params.put("ag_flg", "1")
            }
        }

        val crossBuySearch: Boolean = condition?.otherCriteria?.isCrossBuySearch ?: false
        ApiParamBuilder.putValueObjectParams(condition!!, params, crossBuySearch)
    }

    // checkRecent: 終了日が20日以上前のものはリクエストを送らない
    fun requestCount(searchCondition: SearchCondition?, checkRecent: Boolean) {
        // Only the first condition is kept. Later calls still use searchCondition for the date
        // checks and extra params, while request parameters come from the stored one.
        if (condition == null) {
            condition = searchCondition
        }

        if (this.notifyEnabled) {
            try {
                // Both dates are reduced to yyyyMMdd, so the comparison is by day only.
                val now = DateUtils.parseDate(DateUtils.formatNow("yyyyMMdd"), "yyyyMMdd")
                val saved =
                    DateUtils.parseDate(DateUtils.formatDate(searchCondition?.endDate,
                        "yyyyMMdd 00:00:00"),
                        "yyyyMMdd")
                // The request is skipped with onSuccess(null). A parse failure is only logged, and the
                // request still goes ahead.
                if (DateUtils.compareDates(now, saved) < 0) {
                    countListener.onSuccess(null)
                    return
                }
            } catch (e: ParseException) {
                CrashReporter.recordException(e)
            }
        }
        if (checkRecent) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -20)
            if (calendar.getTime().compareTo(searchCondition?.endDate) > 0) {
                // now - 20 > endDate
                // つまり「20日以上前のものは送らない」
                countListener.onSuccess(null)
                return
            }
        }
        // Without an article kind no request is made and the listener is not called.
        if (searchCondition?.articleKind == null) {
            return
        }

        if ((searchCondition!!.isNewOnly)) {
            val extra = HashMap<String, String>(searchCondition.extraParams)
            createJsonObjectRequest(buildRequestParams(extra))
        } else {
            createJsonObjectRequest(buildRequestParams(HashMap<String, String>()))
        }
    }

    fun restoreCondition(savedCondition: SavedSearchCondition) {
        this.savedCondition = savedCondition
        try {
            // A missing JSON string becomes empty, which JSONObject rejects with a JSONException.
            // The listener then gets onFailure and no request is made.
            val json = savedCondition.conditionJson ?: ""
            condition = ConditionJsonParser.parseConditionsObject(JSONObject(json))
            condition!!.endDate =
                DateUtils.addToDate(DateUtils.parseTimestamp(savedCondition.mapType), 5, 1)
            condition!!.startDate = DateUtils.parseTimestamp(savedCondition.lineName)
        } catch (e: JSONException) {
            countListener.onFailure()
            CrashReporter.recordException(e)
            return
        }

        // checkRecent is true here, so the 20-day rule applies to end dates derived from mapType.
        requestCount(condition, true)
    }

    private var notifyEnabled: Boolean = false

    // エラーはトーストで表示し、リトライしない
    fun setNotifyEnabled(enabled: Boolean) {
        // The toast and no-retry settings are applied whether enabled is true or false.
        setShowErrorTypeOf(ApiRequest.ShowErrorType.SHOW_TOAST)
        setRetry(false, 0)
        this.notifyEnabled = enabled
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        // Errors call onFailure only.
        countListener.onFailure()
    }
}
