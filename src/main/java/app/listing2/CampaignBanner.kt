/*
 * Turns a campaign JSON object into a banner whose strings, target sets and date range live in one
 * keyed map, with visibility and readiness flags kept beside it. The companion parse reads the
 * nested zubatoku object into local variables, then copies them into the map through a local store
 * step. That step runs on success and again after each caught parse error, so a partly read
 * payload still yields a usable object. Instance properties read the map back with casts that fall
 * back to an empty string or set.
 */
package app.listing2

import app.alert.json.JsonHelper
import app.search4.AppConfig
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException
import java.util.Date

class CampaignBanner {
    private var visible: Boolean = false
    private var ready: Boolean = false
    private var parsed: Boolean = false
    /**
     * Keyed by the companion constants. Until parse stores into it, every string property reads as
     * empty.
     */
    private var values: MutableMap<String, Any?> = HashMap()

    private var errorMessage:String = ""

    val keyword: String get() = values[keywordKey] as? String ?: ""
    val message:String get() = values[messageKey] as? String ?: ""
    val url:String get() = values[urlKey] as? String ?: ""
    val banner: String get() = values[bannerKey] as? String ?: ""
    val campaignId: String get() = values[campaignIdKey] as? String ?: ""

    val cities: MutableSet<String> get() = getStringSet(cityKey)
    val lines: MutableSet<String> get() = getStringSet(lineKey)
    val prefectures: MutableSet<String> get() = getStringSet(prefectureKey)
    val stations: MutableSet<String> get() = getStringSet(stationKey)

    val isVisible: Boolean get() = visible
    val isReady: Boolean get() = ready

    /**
     * Copies the strings out of the stored set and drops any element that is not a string. A
     * non-empty copy is returned detached, so adding to it leaves the banner unchanged. An empty
     * result is also written back under the key, so later additions through the returned set stay
     * in the map. Example: a stored set {"A"} returns a separate copy {"A"}, while a missing key
     * stores and returns the same empty set.
     */
    private fun getStringSet(key: String): MutableSet<String> {
        val stored = values[key]
        var ret: MutableSet<String> = HashSet()
        if (stored is Set<*>) {
            for (element in stored) {
                if (element is String) {
                    ret.add(element)
                }
            }
        }
        if (ret.isEmpty()) {
            // retを新しく作り直すことで、ステータスが変更されても大丈夫か?
            ret = HashSet()
            values[key] = ret
        }
        return ret
    }

    /**
     * False until parse has found the campaign object. After that it is true only when
     * DateUtils.compareDateRange returns 0 for the stored start and end, either of which may be
     * null.
     */
    val isWithinPeriod: Boolean
        get() {
            if (!parsed) return false
            return DateUtils.compareDateRange(values[startKey] as Date?, values[endKey] as Date?) == 0
        }

    fun getErrorMessage(): String = errorMessage

    companion object {
        /**
         * These names serve both as the JSON field names that parse reads and as keys of values.
         */
        val campaignKey: String = "campaign"
        val zubatokuKey: String = "zubatoku"
        val activeKey: String = "active"
        val bannerActiveKey: String = "banner_active"
        val androidKey: String = "android"
        val keywordKey: String = "keyword"
        val startKey: String = "start"
        val endKey: String = "end"
        val messageKey: String = "message"
        val urlKey: String = "url"
        val bannerKey: String = "banner"
        val campaignIdKey: String = "campaign_id"
        val bannerImageFileName: String = "zubatoku_banner_image.png"

        private val targetKey = "target"
        private val prefectureKey = "prefecture"
        private val cityKey = "city"
        private val stationKey = "station"
        private val lineKey = "line"

        /**
         * Adds the value at elementName to ret when it is a non-empty string, or each non-empty
         * entry when it is an array. A missing key is only logged, and any other value type adds
         * nothing. Example: ["x", ""] adds only "x".
         */
        fun addNonEmptyStrings(target:JSONObject, elementName:String, ret:MutableSet<String>) {
            val prefix = "zubatoku target element \"${elementName}\" "
            if (!target.has(elementName)) {
                AnalyticsLogger.logDebug(CampaignBanner::class.java.simpleName, "$prefix is not exists.")
                return
            }
            val v = target.get(elementName)
            if (v is String) {
                if (v.isNotEmpty()) {
                    ret.add(v)
                }
            }
            else if (v is JSONArray) {
                for (i in 0 until v.length()) {
                    val t:String = v.getString(i)
                    if (t.isNotEmpty()) {
                        ret.add(t)
                    }
                }
            }
        }

        /**
         * Catches JSON and date-parse errors rather than letting them reach the caller. A missing
         * campaign object returns a banner with parsed, ready and visible all false and only
         * errorMessage set.
         */
        fun parse(jsonObject: JSONObject): CampaignBanner {
            val ret: CampaignBanner = CampaignBanner()

            val jsonCampaign: JSONObject
            try {
                jsonCampaign = jsonObject.getJSONObject(CampaignBanner.campaignKey)
            } catch (ex: JSONException) {
                ret.errorMessage = "parse err:" + ex.localizedMessage
                return ret
            }
            ret.parsed = true

            var visible = false
            var ready = false
            var activeAndroid = false
            var bannerActive = false
            var campaignId = ""
            var banner = ""
            var keyword = ""
            var message = ""
            var startDate: Date? = null
            var endDate: Date? = null
            var url = ""

            val targetPrefectures: MutableSet<String> = HashSet()
            val targetCities: MutableSet<String> = HashSet()
            val targetStations: MutableSet<String> = HashSet()
            val targetLines: MutableSet<String> = HashSet()

            // Rebuilds the map from the local values as they stand when it is called. The four
            // target sets go in by reference, so they are the same objects parse filled.
            fun store(url:String) {
                ret.values = HashMap()
                ret.values[keywordKey] = keyword
                ret.values[startKey] = startDate
                ret.values[endKey] = endDate
                ret.values[messageKey] = message
                ret.values[urlKey] = url
                ret.values[bannerKey] = banner
                ret.values[campaignIdKey] = campaignId
                ret.values[prefectureKey] = targetPrefectures
                ret.values[cityKey] = targetCities
                ret.values[stationKey] = targetStations
                ret.values[lineKey] = targetLines
            }

            try {
                val jsonZubatoku: JSONObject = jsonCampaign.getJSONObject(CampaignBanner.zubatokuKey)

                // 最初にどちらかactiveかをチェック
                activeAndroid = jsonZubatoku.getJSONObject(activeKey).getBoolean(androidKey)
                // This is read after the active flag. If banner_active is missing, the
                // JSONException leaves bannerActive false while activeAndroid may already be true.
                // Then ready becomes true, but keyword, message and url stay empty because their
                // reads come later.
                bannerActive = jsonZubatoku.getJSONObject(bannerActiveKey).getBoolean(androidKey)

                // Dates and targets are read when either flag is on. A ParseException from either
                // date skips every later read, including the targets, banner, campaign id,
                // keyword, message and url.
                if (activeAndroid || bannerActive) {
                    // zubatokuがactiveの場合のみ
                    endDate =
                        DateUtils.parseDate(JsonHelper.getStringOrEmpty(jsonZubatoku, endKey), "yyyy/MM/dd HH:mm:ss")
                    startDate =
                        DateUtils.parseDate(JsonHelper.getStringOrEmpty(jsonZubatoku, startKey), "yyyy/MM/dd HH:mm:ss")

                    // targetがあれば各要素を集める
                    val hasTarget = jsonZubatoku.has(targetKey)
                    AnalyticsLogger.logDebug(CampaignBanner::class.java.simpleName, "zubatoku has \"${targetKey}\" element? [${hasTarget}]")
                    if (hasTarget) {
                        val target: JSONObject = jsonZubatoku.getJSONObject(targetKey)
                        AnalyticsLogger.logDebug(CampaignBanner::class.java.simpleName, "zubatoku \"${targetKey}\" = ${target}")
                        addNonEmptyStrings(target, prefectureKey, targetPrefectures)
                        addNonEmptyStrings(target, cityKey, targetCities)
                        addNonEmptyStrings(target, stationKey, targetStations)
                        addNonEmptyStrings(target, lineKey, targetLines)
                    }
                }

                if (bannerActive) {
                    banner =
                        JsonHelper.getStringOrEmpty(
                            jsonZubatoku,
                            CampaignBanner.bannerKey
                        )
                    campaignId =
                        JsonHelper.getStringOrEmpty(
                            jsonZubatoku,
                            CampaignBanner.campaignIdKey
                        )
                }
                if (activeAndroid) {
                    keyword =
                        JsonHelper.getStringOrEmpty(
                            jsonZubatoku,
                            CampaignBanner.keywordKey
                        )
                    message =
                        JsonHelper.getStringOrEmpty(
                            jsonZubatoku,
                            CampaignBanner.messageKey
                        )
                    url =
                        JsonHelper.getStringOrEmpty(
                            jsonZubatoku,
                            CampaignBanner.urlKey
                        )
                }

                // ready follows the active flag alone. visible copies banner_active only when
                // AppConfig.isRelease is true and otherwise stays false. Example: with both flags
                // true in a non-release build, ready is true, visible is false, and all five
                // strings are filled.
                ready = activeAndroid
                if (AppConfig.isRelease) {
                    visible = bannerActive
                }
                store(url)
            }
            catch (ex: JSONException) {
                ret.errorMessage = "zubatoku:parse err:" + ex.localizedMessage
                ready = activeAndroid
                if (AppConfig.isRelease) {
                    visible = bannerActive
                }
                store(url)
            }
            catch (ex: ParseException) {
                ret.errorMessage = "zubatoku:date parse err:" + ex.localizedMessage
                ready = activeAndroid
                if (AppConfig.isRelease) {
                    visible = bannerActive
                }
                store(url)
            }

            ret.ready = ready
            ret.visible = visible

            return ret
        }
    }

}
