/*
 * Moves a property-search condition between three forms: the live fields of the IntentManager
 * reached through the application context, a SearchCondition value object, and a JSONObject with
 * keys such as articleKind, lstCities, otherCriteria and isMapSearch. buildCurrentSearchJson and
 * buildSearchConditionJson write that JSON. applyJsonToManager reads it straight into the manager,
 * while parseConditionsJson and parseConditionsObject read it into a SearchCondition that
 * applyConditions or applyPresetCondition can later push into the manager. Each of these three
 * manager writers calls initNewSession before its setters, so any field the input omits stays at
 * what initNewSession leaves. Compact comma-and-space string forms of city and line-station lists
 * sit alongside a few small collection and cast helpers.
 */
package app.util2

import android.content.Context
import android.text.TextUtils
import app.alert.json.JsonHelper
import app.camera.MarkerHelper
import app.endpoints.EstateType
import app.endpoints.SearchKindType
import app.extensions.hasNonNullValue
import app.extensions.optInteger
import app.listing2.OazaValueObject
import app.listing2.SearchCondition
import app.listing2.SessionHistory
import app.listing2.localizeConditionLabels
import app.mapbox.util.createPoint
import app.mapbox.util.getLatitude
import app.mapbox.util.getLongitude
import app.search4.Symbol
import app.search5.PresetConditionManager
import com.mapbox.geojson.Point
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime
import jp.co.weltalin.android.realestate.managers.entity.Line
import jp.co.weltalin.android.realestate.managers.entity.LineCompany
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.managers.entity.SearchKind
import jp.co.weltalin.android.realestate.managers.entity.Station
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Has no fields besides instance. The methods read their arguments and, for the manager-facing
 * ones, the IntentManager behind the passed Context.
 */
object ConditionJsonParser {

    /**
     * Returns the object itself, so ConditionJsonParser.instance.x() and ConditionJsonParser.x()
     * reach the same singleton.
     */
    val instance: ConditionJsonParser get() = this

    /**
     * Builds the SearchCondition for a cross search map payload, and sessionHistory is the only
     * field it fills. History gets the estateType of each enabled kind entry, sessions come from
     * MarkerHelper.parseFilterItems over the condition array, name keeps the whole JSON text and
     * count takes totalResultAvailable. It is called only from parseConditionsObject, which then
     * sets conditionNote, searchKind and conditionStrings on the result.
     */
    private fun buildConditionsFromJson(json: JSONObject): SearchCondition {
        val conditions = SearchCondition()
        val sessionHistory = SessionHistory()

        // kind（種別フィルター）の取得
        // kind filter extraction
        val kindArray = JsonHelper.toArray(json, "kind", 0)
        // A missing or empty kind array leaves history as SessionHistory created it. For kind
        // [{isEnable:true, estateType:X}, {isEnable:false, estateType:Y}], only X is added, and
        // entries are added in array order.
        if (kindArray != null && kindArray.length() > 0) {
            for (i in 0 until kindArray.length()) {
                val kindObj = kindArray.getJSONObject(i)
                // getBoolean and getString throw JSONException when an entry lacks isEnable or
                // estateType. The exception leaves this method; when the call came through
                // parseConditionsJson, it is caught there and turned into an empty
                // SearchCondition.
                if (kindObj.getBoolean("isEnable")) {
                    sessionHistory.history.add(kindObj.getString("estateType"))
                }
            }
        }

        // condition（絞り込み条件）の取得
        // condition filter extraction
        val conditionArray = JsonHelper.toArray(json, "condition", 0)
        if (conditionArray != null) {
            // Without a condition array, sessions keeps the value SessionHistory was constructed
            // with instead of being replaced.
            sessionHistory.sessions    = MarkerHelper.parseFilterItems(conditionArray)
        }

        // 自身のJSONを name として保持
        // Store self JSON as name
        sessionHistory.name = json.toString()
        conditions.sessionHistory = sessionHistory

        // totalResultAvailable（総件数）を SessionHistory.count にセット
        // Set totalResultAvailable to SessionHistory.count
        if (json.hasNonNullValue("totalResultAvailable")) {
            // count is overwritten only when json.hasNonNullValue passes for the key. A value that
            // is present but not numeric makes getInt throw JSONException.
            sessionHistory.count = json.getInt("totalResultAvailable")
        }

        return conditions
    }

    /**
     * Build JSONObject from current search settings
     *
     * @param context    アプリのコンテキスト / App context
     * @param isBackup   false: 表示JSON（検索種別がSEARCH_MAPの時はPrefecture空に差し替え）/
     *                   true: バックアップJSON（prefectureの値を保持）/
     *                   false: display JSON (blanks pref when search kind is SEARCH_MAP) /
     *                   true: backup JSON (keeps actual pref value)
     */
    fun buildCurrentSearchJson(context: Context, isBackup: Boolean = false): JSONObject {
        // The cast throws ClassCastException unless the application object is an IntentManager.
        // Every manager-facing method here relies on that same cast.
        val lApplicationMgr = context.applicationContext as IntentManager
        val articleKind = lApplicationMgr.articleKind
        val searchKind = lApplicationMgr.searchKind
        // 表示JSONで検索種別がSEARCH_MAPの場合は空のPrefectureを使用
        // For the display JSON, use an empty Prefecture when the search kind is SEARCH_MAP
        val prefecture = if (!isBackup) {
            // Example: with isBackup=false and the manager's search kind code equal to
            // SEARCH_MAP's code, a fresh Prefecture() goes out, carrying its default code and name
            // instead of the stored ones. With isBackup=true, or any other search kind, the stored
            // prefecture is used.
            val currentSearchKind = lApplicationMgr.searchKind
            if (currentSearchKind?.code == SearchKindType.SEARCH_MAP.code) Prefecture()
            else lApplicationMgr.prefecture
        } else {
            lApplicationMgr.prefecture
        }
        val saleOnlyFlg = lApplicationMgr.isSearchActive
        val lstCity = lApplicationMgr.cities
        val lstArea = lApplicationMgr.areaList
        val lstLine = lApplicationMgr.lineStations
        val commutingTime = lApplicationMgr.commutingTime
        val sortMode = lApplicationMgr.searchMode
        val lstChkConditions = lApplicationMgr.selectedCodes
        val otherCriteria = lApplicationMgr.otherCriteria
        val contentsIds = lApplicationMgr.pickupIdSearch
        val isCrossMapSearch = lApplicationMgr.isCriteriaChanged
        val lastCenterGeoPoint = lApplicationMgr.location
        val lastZoomLevel = lApplicationMgr.radius
        val searchByViewedMapLatLon = lApplicationMgr.visibleBounds
        // A null search title is sent as an empty string, because buildSearchParamsJson takes a
        // non-null String for the near-address field.
        val searchByMapNearAddress = lApplicationMgr.searchTitle ?: ""
        val keyword = lApplicationMgr.keyword

        // Each getter here pairs with a setter used by applyJsonToManager. isSearchActive goes to
        // areaStationSelectMap, getAreaList to lstOazas, isCriteriaChanged to isMapSearch,
        // radius to zoomLevel, visibleBounds to searchByViewedMapLatLon, and getSearchTitle
        // to searchByMapNearAddress.
        return buildSearchParamsJson(
            articleKind,
            searchKind,
            prefecture,
            saleOnlyFlg,
            lstCity,
            lstArea,
            lstLine,
            commutingTime,
            sortMode,
            lstChkConditions,
            otherCriteria,
            contentsIds,
            isCrossMapSearch,
            lastCenterGeoPoint,
            lastZoomLevel,
            searchByViewedMapLatLon,
            searchByMapNearAddress,
            keyword
        )
    }

    /**
     * Lays out the search JSON from individual values, one key per argument. This is the layout
     * applyJsonToManager and parseConditionsObject read back. A null argument never drops a
     * section: a null kind, prefecture or commuting time still yields an object under its key, and
     * a null list yields an empty array. Inside those objects, JSONObject.put removes a null code
     * or name rather than storing it, so a null argArticleKind produces "articleKind":{}.
     */
    fun buildSearchParamsJson(
        argArticleKind: ArticleKind?,
        argSearchKind: SearchKind?,
        argPrefecture: Prefecture?,
        isAreaStationSelectMap: Boolean,
        argLstCities: List<Cities>?,
        argLstOazas: List<OazaValueObject>?,
        argLstLineStations: List<LineStations>?,
        argCommutingTime: CommutingTime?,
        argSort: String?,
        argLstConditions: List<String>?,
        argOtherCriteria: OtherCriteria?,
        argContentsId: List<String>?,
        isMapSearch: Boolean,
        argLastCenterGeoPoint: Point?,
        argLastZoomLevel: Double?,
        argSearchByViewedMapLatLon: Map<String, String>,
        argSearchByMapNearAddress: String,
        keyword: String
    ): JSONObject {
        val json = JSONObject()

        /*** ▼ 種別　検索取得パラメーター　*/
        /*** ▼ category search parameters　*/

        // 種別 category
        val jArticleKind = JSONObject()                                       // 種別
        jArticleKind.put("Code", argArticleKind?.code)                            // 種別コード
        jArticleKind.put("Name", argArticleKind?.name)                            // 種別名
        json.put("articleKind", jArticleKind)

        // 検索種別 search kind
        val jSearchKind = JSONObject()
        jSearchKind.put("Code", argSearchKind?.code)
        json.put("searchKind", jSearchKind)

        // 都道府県 prefecture
        val jPrefecture = JSONObject()                                            // 都道府県
        jPrefecture.put("Code", argPrefecture?.code)                                    // 都道府県コード
        jPrefecture.put("Name", argPrefecture?.name)                                    // 都道府県
        json.put("prefecture", jPrefecture)

        // エリア・駅選択マップ area/station select map
        json.put("areaStationSelectMap", isAreaStationSelectMap)

        // One object per city, each with Code and Name. PointLat and PointLon are added only when
        // the city has a point; this is the pair both readers test with has before calling
        // createPoint.
        var jCity: JSONObject
        val jCities = JSONArray()                                             // 市区町村
        if (argLstCities != null) {
            for (city in argLstCities) {
                jCity = JSONObject()
                jCity.put("Code", city.code)
                jCity.put("Name", city.name)

                val point = city.point
                if (point != null) {
                    // Coordinates pass through StringUtils.formatCoordinate. Both readers call
                    // getDouble on them, which accepts a number or a numeric string, so the
                    // formatted value has to stay parseable as a double.
                    jCity.put("PointLat", StringUtils.formatCoordinate(point.getLatitude()))
                    jCity.put("PointLon", StringUtils.formatCoordinate(point.getLongitude()))
                }
                jCities.put(jCity)
            }
        }
        // A null city list still writes "lstCities":[], and both readers turn an empty array into
        // an empty city list.
        json.put("lstCities", jCities)

        var jOaza: JSONObject
        // Oaza entries carry both GovernmentCode and RawGovernmentCode. Each reader pulls them by
        // name, and parseConditionsObject stores the resulting list in SearchCondition.railLines.
        val jOazas = JSONArray()                                             // 大字
        if (argLstOazas != null) {
            for (area in argLstOazas) {
                jOaza = JSONObject()
                jOaza.put("GovernmentCode", area.governmentCode)
                jOaza.put("RawGovernmentCode", area.rawGovernmentCode)
                jOaza.put("Name", area.name)
                jOazas.put(jOaza)
            }
        }
        json.put("lstOazas", jOazas)

        var jLine: JSONObject
        // Each line-station entry always gets all three nested objects (company, line and
        // station), even when a part is null and its object is empty. parseConditionsObject calls
        // getJSONObject on each of the three without checking, so an entry missing any of them
        // makes it throw; applyJsonToManager checks each one with has.
        val jLines = JSONArray()                                             // 路線駅
        if (argLstLineStations != null) {
            for (linestation in argLstLineStations) {
                jLine = JSONObject()
                val jCompany = JSONObject()
                val jLine2 = JSONObject()
                val jStation = JSONObject()

                jCompany.put("Code", linestation.lineCompany?.code)
                jCompany.put("Name", linestation.lineCompany?.name)

                jLine2.put("Code", linestation.line?.code)
                jLine2.put("Name", linestation.line?.name)

                jStation.put("Code", linestation.station?.code)
                jStation.put("Name", linestation.station?.name)

                val point = linestation.station?.point
                if (point != null) {
                    jStation.put("PointLat", StringUtils.formatCoordinate(point.getLatitude()))
                    jStation.put("PointLon", StringUtils.formatCoordinate(point.getLongitude()))
                }

                jLine.put("company", jCompany)
                jLine.put("line", jLine2)
                jLine.put("station", jStation)

                jLines.put(jLine)
            }
        }
        json.put("lstLineStations", jLines)

        /*** ▼ 詳細検索情報　*/
        /*** ▼ detailed search info　*/

        val jCommutingTime = JSONObject()                                                   // 通勤時間　commuting time
        // Commuting time is always written as an object; a null argument leaves it as {}, because
        // each null field is removed by put. applyJsonToManager then skips every field, and
        // parseConditionsObject fills each one through JsonHelper.getStringOrEmpty.
        jCommutingTime.put("stName", argCommutingTime?.stName)                         // 駅名　station name
        jCommutingTime.put("stCmt", argCommutingTime?.stCmt)                           // 駅コード　station code
        jCommutingTime.put("cmtFrom", argCommutingTime?.cmtFrom)                       // 通勤時間From
        jCommutingTime.put("cmtTo", argCommutingTime?.cmtTo)                           // 通勤時間To
        jCommutingTime.put("cmtName", argCommutingTime?.cmtName)                       // 通勤時間名
        json.put("commutingTime", jCommutingTime)

        // A null sort removes the key. applyJsonToManager reads sort through optInteger and falls
        // back to "0", while parseConditionsObject reads it as text with
        // JsonHelper.getStringOrEmpty.
        json.put("sort", argSort)                                                   // ソート

        /*** ▼ 絞り込みコードリスト　*/
        /*** ▼ filter code list　*/

        val jConditions = JSONArray()                                        // 絞り込み
        // Condition codes are written verbatim in list order, and duplicates are kept.
        if (argLstConditions != null) {
            for (condition in argLstConditions) {
                jConditions.put(condition)
            }
        }
        json.put("lstConditions", jConditions)

        var jConditionArea: JSONObject
        val jSearchCondition = JSONObject()                                       // 絞り込み
        // With a null argOtherCriteria the section is written as an empty object.
        // parseConditionsObject skips an empty otherCriteria object altogether and keeps a default
        // OtherCriteria. applyJsonToManager builds a new OtherCriteria and logs a debug message
        // for each missing key.
        if (argOtherCriteria != null) {
            jSearchCondition.put("age", argOtherCriteria.age)
            jSearchCondition.put("baFrom", argOtherCriteria.baFrom)
            jSearchCondition.put("baTo", argOtherCriteria.baTo)
            jSearchCondition.put("infoOpen", argOtherCriteria.infoOpen)
            jSearchCondition.put("mip", argOtherCriteria.mip)
            jSearchCondition.put("laFrom", argOtherCriteria.laFrom)
            jSearchCondition.put("laTo", argOtherCriteria.laTo)
            jSearchCondition.put("maFrom", argOtherCriteria.maFrom)
            jSearchCondition.put("maTo", argOtherCriteria.maTo)
            jSearchCondition.put("minStTime", argOtherCriteria.minStTime)
            jSearchCondition.put("pFrom", argOtherCriteria.pFrom)
            jSearchCondition.put("pTo", argOtherCriteria.pTo)
            jSearchCondition.put("rentFrom", argOtherCriteria.rentFrom)
            jSearchCondition.put("rentTo", argOtherCriteria.rentTo)
            // Flags are put as JSON booleans, and both readers use getBoolean.
            // parseConditionsObject requires minAllFlg, mcFlg, noKmFlg, noSdFlg and pUndFlg
            // whenever otherCriteria is non-empty, so these five are written together with every
            // other field of the section.
            jSearchCondition.put("minAllFlg", argOtherCriteria.isMinAllFlg)
            jSearchCondition.put("mcFlg", argOtherCriteria.isMcFlg)
            jSearchCondition.put("noKmFlg", argOtherCriteria.isNoKmFlg)
            jSearchCondition.put("noSdFlg", argOtherCriteria.isNoSdFlg)
            jSearchCondition.put("pUndFlg", argOtherCriteria.isPUndFlg)
            jSearchCondition.put("groupWithCond", argOtherCriteria.isGroupWithCond)
            jSearchCondition.put("rlUndFlg", argOtherCriteria.isRlUndFlg)
            jSearchCondition.put("srf10Flg", argOtherCriteria.isSrf10Flg)
            jSearchCondition.put("fid", argOtherCriteria.isFid)
            jSearchCondition.put("isCrossBuySearch", argOtherCriteria.isCrossBuySearch)
            jSearchCondition.put("isKeywordBuildingName", argOtherCriteria.isKeywordBuildingName)
            val jGroup = JSONArray()
            val listGroup = argOtherCriteria.kind
            if (listGroup != null) {
                for (group in listGroup) {
                    jGroup.put(group)
                }
            }
            jSearchCondition.put("group", jGroup)                                            // 物件種類 kind
            // rl, structure and query are written as arrays of strings in list order; a null list
            // becomes an empty array.
            var jRl = JSONArray()
            var listRl: List<String>? = argOtherCriteria.rl
            if (listRl != null) {
                for (rl in listRl) {
                    jRl.put(rl)
                }
            }
            jSearchCondition.put("rl", jRl)
            // A fresh array is assigned before the structure codes are added. Reusing the array
            // already put under "rl" would append the structure codes to the rl list stored in the
            // JSON.
            jRl = JSONArray()
            listRl = argOtherCriteria.structureType
            if (listRl != null) {
                for (structureItemCode in listRl) {
                    jRl.put(structureItemCode)
                }
            }
            jSearchCondition.put("structure", jRl)                                      // 建物構造 building structure
            jSearchCondition.put("rentFlg", argOtherCriteria.rentFlg)
            val jQuery = JSONArray()
            val listQuery: List<String>? = argOtherCriteria.query
            if (listQuery != null) {
                for (query in listQuery) {
                    jQuery.put(query)
                }
            }
            jSearchCondition.put("query", jQuery)

            // tmpItem is copied entry by entry into a nested object. Both readers take each value
            // back through JsonHelper.getStringOrEmpty into a String map under the same keys.
            jConditionArea = JSONObject()
            val tmpItem = argOtherCriteria.tmpMyConditionArea
            if (tmpItem != null) {
                for ((key, value) in tmpItem) {
                    jConditionArea.put(key, value)
                }
            }
            jSearchCondition.put("tmpItem", jConditionArea)
            // cc codes
            val jCc = JSONArray()
            // cc codes are written as stored. parseConditionsObject may replace an empty cc list
            // with co, pv or in codes pulled from lstConditions, so an empty array here can come
            // back non-empty after a reload.
            val cc = argOtherCriteria.cc
            if (cc != null) {
                for (ccCode in cc) {
                    jCc.put(ccCode)
                }
            }
            jSearchCondition.put("cc", jCc)
        }
        json.put("otherCriteria", jSearchCondition)

        /*** ▼ 特集コードリスト　*/
        /*** ▼ feature code list　*/

        val jContentsIds = JSONArray()                                        // 特集
        // contentsId holds the feature code list. applyJsonToManager hands it back through
        // setContentsId, and parseConditionsObject stores it as featureList.
        if (argContentsId != null) {
            for (contentsId in argContentsId) {
                jContentsIds.put(contentsId)
            }
        }
        json.put("contentsId", jContentsIds)

        // The map keys need both conditions: with isMapSearch false, or a null center point, none
        // of centerGeoPointLat, centerGeoPointLon, zoomLevel, searchByViewedMapLatLon or
        // searchByMapNearAddress is written.
        if (isMapSearch && argLastCenterGeoPoint != null) { // 地図検索 map search
            json.put("centerGeoPointLat", StringUtils.formatCoordinate(argLastCenterGeoPoint.getLatitude()))
            json.put("centerGeoPointLon", StringUtils.formatCoordinate(argLastCenterGeoPoint.getLongitude()))

            json.put("zoomLevel", argLastZoomLevel)
            val jMapLatLon = JSONObject()
            // Every entry of the bounds map is copied, but both readers only take lat_min,
            // lon_min, lat_max and lon_max back, so any other key written here is dropped on
            // reload.
            for ((key, value) in argSearchByViewedMapLatLon) {
                jMapLatLon.put(key, value)
            }
            json.put("searchByViewedMapLatLon", jMapLatLon)
            json.put("searchByMapNearAddress", argSearchByMapNearAddress)
        }

        // isMapSearch is written in every case, so readers can tell a plain search from a map
        // search without probing for the coordinate keys.
        json.put("isMapSearch", isMapSearch)                                      // 地図検索フラグ
        json.put("keyword", keyword)

        return json
    }

    /**
     * Build JSONObject from SearchCondition ValueObject
     * SearchConditionからSearchParams JSONを構築する
     *
     * @param isConvertLatLon  true  = 中心座標をマイクロ度から度に変換し、ズームレベルは0.25を出力
     *                         false = 座標・ズームレベルをそのまま出力
     *                         true  = convert the center point from micro-degrees to degrees and output zoom level 0.25
     *                         false = output the point and zoom level as they are
     */
    fun buildSearchConditionJson(valueObject: SearchCondition, isConvertLatLon: Boolean): JSONObject {
        // Writes a SearchCondition in the same key layout as buildSearchParamsJson, mapping its
        // fields onto the keys parseConditionsObject reads. saleOnly goes to areaStationSelectMap,
        // railLines to lstOazas, stations to lstLineStations, sortOrder to sort, conditionStrings
        // to lstConditions, featureList to contentsId, newOnly to isMapSearch, extraParams and
        // conditionNote to the bounds and near address, memo to keyword, and stationName to
        // saveName. articleKind, searchKind, prefecture, commutingTime and otherCriteria are read
        // as non-null.
        val json = JSONObject()
        // saveName is written only for a non-blank stationName. parseConditionsObject reads it
        // back through JsonHelper.optJSONObject and getStringOrEmpty, so it copes with the key
        // being absent.
        if (!valueObject.stationName.isNullOrBlank()) {
            val jSaveName = JSONObject()
            jSaveName.put("Name", valueObject.stationName)
            json.put("saveName", jSaveName)
        }

        /*** ▼ 種別　検索取得パラメーター category search parameters　*/
        // 種別 category
        val jArticleKind = JSONObject()                                       // 種別
        jArticleKind.put("Code", valueObject.articleKind.code)                // 種別コード
        jArticleKind.put("Name", valueObject.articleKind.name)                // 種別名
        json.put("articleKind", jArticleKind)

        // 検索種別 search kind
        val jSearchKind = JSONObject()
        jSearchKind.put("Code", valueObject.searchKind.code)
        json.put("searchKind", jSearchKind)

        // 都道府県 prefecture
        val jPrefecture = JSONObject()                                           // 都道府県
        jPrefecture.put("Code", valueObject.prefecture.code)                 // 都道府県コード
        jPrefecture.put("Name", valueObject.prefecture.name)                 // 都道府県
        json.put("prefecture", jPrefecture)

        // エリア・駅選択マップ area/station select map
        json.put("areaStationSelectMap", valueObject.saleOnly)

        var jCity: JSONObject
        val jCities = JSONArray()                                                 // 市区町村
        if (valueObject.cities != null) {
            for (city in valueObject.cities!!) {
                jCity = JSONObject()
                jCity.put("Code", city.code)
                jCity.put("Name", city.name)

                val point = city.point
                if (point != null) {
                    jCity.put("PointLat", StringUtils.formatCoordinate(point.getLatitude()))
                    jCity.put("PointLon", StringUtils.formatCoordinate(point.getLongitude()))
                }
                jCities.put(jCity)
            }
        }
        json.put("lstCities", jCities)

        var jOaza: JSONObject
        val jOazas = JSONArray()                                             // 大字
        // railLines holds OazaValueObject entries, which is why it is written under lstOazas with
        // GovernmentCode fields; the line and station data comes from stations below.
        if (valueObject.railLines != null) {
            for (area in valueObject.railLines!!) {
                jOaza = JSONObject()
                jOaza.put("GovernmentCode", area.governmentCode)
                jOaza.put("RawGovernmentCode", area.rawGovernmentCode)
                jOaza.put("Name", area.name)
                jOazas.put(jOaza)
            }
        }
        json.put("lstOazas", jOazas)

        var jLine: JSONObject
        val jLines = JSONArray()                                               // 路線駅
        // Same layout as in buildSearchParamsJson: the company, line and station objects are
        // present in every entry, which parseConditionsObject requires.
        if (valueObject.stations != null) {
            for (linestation in valueObject.stations!!) {
                jLine = JSONObject()
                val jCompany = JSONObject()
                val jLine2 = JSONObject()
                val jStation = JSONObject()

                jCompany.put("Code", linestation.lineCompany?.code)
                jCompany.put("Name", linestation.lineCompany?.name)

                jLine2.put("Code", linestation.line?.code)
                jLine2.put("Name", linestation.line?.name)

                jStation.put("Code", linestation.station?.code)
                jStation.put("Name", linestation.station?.name)

                val point = linestation.station?.point
                if (point != null) {
                    jStation.put("PointLat", StringUtils.formatCoordinate(point.getLatitude()))
                    jStation.put("PointLon", StringUtils.formatCoordinate(point.getLongitude()))
                }

                jLine.put("company", jCompany)
                jLine.put("line", jLine2)
                jLine.put("station", jStation)
                jLines.put(jLine)
            }
        }
        json.put("lstLineStations", jLines)

        /*** ▼ 詳細検索情報　detailed search info　*/
        // 通勤時間　commuting time
        val jCommutingTime = JSONObject()
        jCommutingTime.put("stName", valueObject.commutingTime.stName)          // 駅名　station name
        jCommutingTime.put("stCmt", valueObject.commutingTime.stCmt)            // 駅コード　station code
        jCommutingTime.put("cmtFrom", valueObject.commutingTime.cmtFrom)        // 通勤時間From
        jCommutingTime.put("cmtTo", valueObject.commutingTime.cmtTo)            // 通勤時間To
        jCommutingTime.put("cmtName", valueObject.commutingTime.cmtName)        // 通勤時間名
        json.put("commutingTime", jCommutingTime)

        json.put("sort", valueObject.sortOrder)                                       // ソート

        /*** ▼ 絞り込みコードリスト　filter code list　*/

        var jConditionArea: JSONObject
        val jConditions = JSONArray()                                                              // 絞り込み
        // conditionStrings is written as is. On the next read, parseConditionsObject moves any co,
        // pv or in prefixed codes into cc, and for a used-apartment estate type it turns A0407
        // into D0109.
        var lConditionStrings = valueObject.conditionStrings
        if (lConditionStrings != null) {
            for (condition in lConditionStrings) {
                jConditions.put(condition)
            }
        }
        json.put("lstConditions", jConditions)

        val jSearchCondition = JSONObject()                                                       // 絞り込み
        // Unlike buildSearchParamsJson, this method has no null branch for otherCriteria: every
        // flag and list key is always written, giving parseConditionsObject the five booleans it
        // reads with getBoolean.
        var lOtherCriteria = valueObject.otherCriteria
        jSearchCondition.put("age", lOtherCriteria.age)
        jSearchCondition.put("baFrom", lOtherCriteria.baFrom)
        jSearchCondition.put("baTo", lOtherCriteria.baTo)
        jSearchCondition.put("infoOpen", lOtherCriteria.infoOpen)
        jSearchCondition.put("mip", lOtherCriteria.mip)
        jSearchCondition.put("laFrom", lOtherCriteria.laFrom)
        jSearchCondition.put("laTo", lOtherCriteria.laTo)
        jSearchCondition.put("maFrom", lOtherCriteria.maFrom)
        jSearchCondition.put("maTo", lOtherCriteria.maTo)
        jSearchCondition.put("minStTime", lOtherCriteria.minStTime)
        jSearchCondition.put("pFrom", lOtherCriteria.pFrom)
        jSearchCondition.put("pTo", lOtherCriteria.pTo)
        jSearchCondition.put("rentFrom", lOtherCriteria.rentFrom)
        jSearchCondition.put("rentTo", lOtherCriteria.rentTo)
        jSearchCondition.put("minAllFlg", lOtherCriteria.isMinAllFlg)
        jSearchCondition.put("mcFlg", lOtherCriteria.isMcFlg)
        jSearchCondition.put("noKmFlg", lOtherCriteria.isNoKmFlg)
        jSearchCondition.put("noSdFlg", lOtherCriteria.isNoSdFlg)
        jSearchCondition.put("pUndFlg", lOtherCriteria.isPUndFlg)
        jSearchCondition.put("groupWithCond", lOtherCriteria.isGroupWithCond)
        jSearchCondition.put("rlUndFlg", lOtherCriteria.isRlUndFlg)
        jSearchCondition.put("srf10Flg", lOtherCriteria.isSrf10Flg)
        jSearchCondition.put("fid", lOtherCriteria.isFid)
        jSearchCondition.put("isCrossBuySearch", lOtherCriteria.isCrossBuySearch)
        jSearchCondition.put("isKeywordBuildingName", lOtherCriteria.isKeywordBuildingName)

        // jGroup and lstKind are reused for group, rl, structure, query and cc. Each list gets a
        // new JSONArray before filling, because the previous array is already stored under its own
        // key.
        var jGroup = JSONArray()
        var lstKind = lOtherCriteria.kind
        if (lstKind != null) {
            for (kind in lstKind) {
                jGroup.put(kind)
            }
        }
        jSearchCondition.put("group", jGroup)                                                   // Property type / 物件種類

        jGroup = JSONArray()
        lstKind = lOtherCriteria.rl
        if (lstKind != null) {
            for (rl in lstKind) {
                jGroup.put(rl)
            }
        }
        jSearchCondition.put("rl", jGroup)

        jGroup = JSONArray()
        lstKind = lOtherCriteria.structureType
        if (lstKind != null) {
            for (structureItemCode in lstKind) {
                jGroup.put(structureItemCode)
            }
        }
        jSearchCondition.put("structure", jGroup)                                          // Building structure / 建物構造

        jSearchCondition.put("rentFlg", lOtherCriteria.rentFlg)

        jGroup = JSONArray()
        lstKind = lOtherCriteria.query
        if (lstKind != null) {
            for (query in lstKind) {
                jGroup.put(query)
            }
        }
        jSearchCondition.put("query", jGroup)

        jConditionArea = JSONObject()

        var tmpItem = lOtherCriteria.tmpMyConditionArea
        if (tmpItem != null) {
            for ((key, value) in tmpItem) {
                jConditionArea.put(key, value)
            }
        }

        jSearchCondition.put("tmpItem", jConditionArea)

        jGroup = JSONArray()
        lstKind = lOtherCriteria.cc
        if (lstKind != null) {
            for (ccCode in lstKind) {
                jGroup.put(ccCode)
            }
        }
        jSearchCondition.put("cc", jGroup)

        json.put("otherCriteria", jSearchCondition)

        /*** ▼ 特集コードリスト　feature code list　*/

        val jFeatureIds = JSONArray()                                                              // 特集
        // featureList is iterated without a null check; an empty list gives "contentsId":[].
        var lFeatureList = valueObject.featureList
        for (featureId in lFeatureList) {
            jFeatureIds.put(featureId)
        }
        json.put("contentsId", jFeatureIds)

        val lNewOnly = valueObject.newOnly
        // newOnly is the map-search flag here. When it is true, the center, zoom, bounds and near
        // address are written. Unlike buildSearchParamsJson, the block runs even with a null
        // location, in which case only the two coordinate keys are missing.
        if (lNewOnly) { // 地図検索 map search
            val lLocation = valueObject.location
            if (lLocation != null) {
                // With isConvertLatLon, a location stored in micro-degrees is scaled through
                // microDegreesToDegrees, so a latitude of 35500000.0 becomes 35.5. Without it, the
                // raw values go out, so the caller decides which unit the location holds.
                if (isConvertLatLon) {
                    json.put("centerGeoPointLat", microDegreesToDegrees(lLocation.getLatitude()))
                    json.put("centerGeoPointLon", microDegreesToDegrees(lLocation.getLongitude()))
                } else {
                    json.put("centerGeoPointLat", lLocation.getLatitude())
                    json.put("centerGeoPointLon", lLocation.getLongitude())
                }
            }

            // Converted output always carries zoom level 0.25 instead of the stored radius.
            // Unconverted output copies radius, which parseConditionsObject reads back with
            // getDouble.
            if (isConvertLatLon) {
                json.put("zoomLevel", 0.25)
            } else {
                json.put("zoomLevel", valueObject.radius)
            }

            val jMapLatLon = JSONObject()
            // extraParams is copied entry by entry. parseConditionsObject restores it only when
            // lat_min is present, and then requires lon_min, lat_max and lon_max too.
            for ((key, value) in valueObject.extraParams) {
                jMapLatLon.put(key, value)
            }
            json.put("searchByViewedMapLatLon", jMapLatLon)
            // conditionNote is written for map searches only, and parseConditionsObject reads it
            // back with getString, which throws when the key is missing.
            json.put("searchByMapNearAddress", valueObject.conditionNote)
        }

        json.put("isMapSearch", valueObject.newOnly)                                     // 地図検索フラグ

        // memo is written as keyword in every case. parseConditionsObject restores it only when
        // the key exists.
        json.put("keyword", valueObject.memo)
        return json
    }

    /**
     * Turns raw condition strings into display labels in two steps.
     * SearchCondition.parseConditionStrings groups them into a key-to-value map, and
     * localizeConditionLabels resolves that map using the given Context.
     */
    fun formatConditionLabels(lstCondition: List<String>, context: Context): List<String> {
        val mapKey2Value = SearchCondition.parseConditionStrings(lstCondition)
        return localizeConditionLabels(mapKey2Value, context)
    }

    /**
     * Returns true at the first element of tmp1, in order, that tmp2 contains by equals; an empty
     * tmp1 or tmp2 gives false. Each check scans tmp2, so the cost grows with the product of both
     * sizes. Example: [1, 2] against [3, 2] is true at the second element, and a null in tmp1
     * matches a null in tmp2.
     */
    fun containsAnyElement(tmp1: List<Any?>, tmp2: List<Any?>): Boolean {
        for (element in tmp1) {
            if (tmp2.contains(element)) {
                return true
            }
        }
        return false
    }

    /**
     * Parses the compact city format that citiesToString writes: comma-separated entries, each
     * "code name lat lon" split on single spaces. A null input gives an empty list. Entries
     * shorter than two characters are skipped. An entry with only one token throws
     * ArrayIndexOutOfBoundsException at the name lookup; the catch swallows it, so the entry is
     * dropped.
     */
    fun parseCitiesString(sCities: String?): List<Cities> {
        val lstCities = ArrayList<Cities>()
        if (sCities != null) {
            // Kotlin's Regex.split with limit 0 keeps every empty piece. Only the trailing ones
            // are trimmed below, so for "A1 Alpha,,B2 Beta," the items are "A1 Alpha", "" and "B2
            // Beta", and the middle one is then skipped by the length check.
            var cityItems = Regex(",").split(sCities, 0)

            // Java の String.split() と同等の trailing empty string 除去
            // Removes trailing empty strings from split result (mirrors Java String.split behavior)
            var cityEnd = cityItems.size
            while (cityEnd > 0 && cityItems[cityEnd - 1].isEmpty()) cityEnd--
            cityItems = cityItems.subList(0, cityEnd)

            for (item in cityItems.toTypedArray()) {
                try {
                    if (item.length >= 2) {
                        // Example: "A1 Alpha  ", which citiesToString writes for a city without a
                        // point, splits into [A1, Alpha, "", ""]. The two trailing empties are
                        // trimmed, and the city gets code A1 and name Alpha with no point.
                        var values = Regex(" ").split(item, 0)

                        // Java の String.split() と同等の trailing empty string 除去
                        // Removes trailing empty strings from split result (mirrors Java String.split behavior)
                        var valEnd = values.size
                        while (valEnd > 0 && values[valEnd - 1].isEmpty()) valEnd--
                        values = values.subList(0, valEnd)

                        val aValues = values.toTypedArray()

                        val city = Cities()
                        city.code = aValues[0]
                        city.name = aValues[1]
                        if (aValues.size >= 4 && aValues[2].length > 1 && aValues[3].length > 1) {
                            city.point = createPoint(aValues[2].toDouble(), aValues[3].toDouble())
                        }
                        lstCities.add(city)
                    }
                } catch (ex: ArrayIndexOutOfBoundsException) {
                    // Ignore and skip invalid entries
                }
            }
        }
        return lstCities
    }

    /**
     * Writes each city as "code name lat lon," and joins them with no separator, so every entry,
     * the last one included, ends with a comma. A city without a point gets empty lat and lon,
     * giving "A1 Alpha  ,". The string template prints a null code or name as the text null.
     */
    fun citiesToString(lst: List<Cities>): String {
        return lst.joinToString("") { cities ->
            val point = cities.point
            val lat = point?.getLatitude()?.let { StringUtils.formatCoordinate(it) } ?: ""
            val lon = point?.getLongitude()?.let { StringUtils.formatCoordinate(it) } ?: ""
            "${cities.code} ${cities.name} $lat $lon,"
        }
    }

    /**
     * Parses the compact format from lineStationsToString: comma-separated entries of up to eight
     * space-separated tokens. These are company code and name, line code and name, station code
     * and name, then latitude and longitude. Entries with fewer than four tokens are dropped. With
     * four or five tokens the LineStations gets company and line but its station is never
     * assigned. Six or more add the station, and eight, with coordinates longer than one character
     * each, add its point.
     */
    fun parseLineStationsString(sLineStations: String): List<LineStations> {
        val list = ArrayList<LineStations>()
        var lineStationItems = Regex(",").split(sLineStations, 0)

        // Java の String.split() と同等の trailing empty string 除去
        // Removes trailing empty strings from split result (mirrors Java String.split behavior)
        var lineStationEnd = lineStationItems.size
        while (lineStationEnd > 0 && lineStationItems[lineStationEnd - 1].isEmpty()) lineStationEnd--
        lineStationItems = lineStationItems.subList(0, lineStationEnd)

        for (item in lineStationItems.toTypedArray()) {
            var values = Regex(" ").split(item, 0)

            // Java の String.split() と同等の trailing empty string 除去
            // Removes trailing empty strings from split result (mirrors Java String.split behavior)
            var valEnd = values.size
            while (valEnd > 0 && values[valEnd - 1].isEmpty()) valEnd--
            values = values.subList(0, valEnd)

            val aValues = values.toTypedArray()
            if (aValues.size >= 4) {
                val lineStation = LineStations()
                val lineCompany = LineCompany()
                val line = Line()
                val station = Station()

                lineCompany.code = aValues[0]
                lineCompany.name = aValues[1]

                lineStation.lineCompany = lineCompany
                line.code = aValues[2]
                line.name = aValues[3]
                lineStation.line = line

                // Example: a line-station written by lineStationsToString with a null station
                // becomes "C1 Co L1 Line null null  ,". That parses back as six tokens, so a
                // Station whose code and name are the text null is attached.
                if (aValues.size >= 6) {
                    station.code = aValues[4]
                    station.name = aValues[5]
                    if (aValues.size >= 8 && aValues[6].length > 1 && aValues[7].length > 1) {
                        station.point = createPoint(aValues[6].toDouble(), aValues[7].toDouble())
                    }
                    lineStation.station = station
                }
                list.add(lineStation)
            }
        }
        return list
    }

    /**
     * A null list gives an empty string. Each entry is written as eight space-separated fields
     * plus a trailing comma, in the order parseLineStationsString reads them. A null company, line
     * or station part prints as the text null, and a missing point leaves the last two fields
     * empty.
     */
    fun lineStationsToString(lst: List<LineStations>?): String {
        if (lst == null) return ""
        return lst.joinToString("") { ls ->
            val point = ls.station?.point
            val lat = point?.getLatitude()?.let { StringUtils.formatCoordinate(it) } ?: ""
            val lon = point?.getLongitude()?.let { StringUtils.formatCoordinate(it) } ?: ""
            "${ls.lineCompany?.code} ${ls.lineCompany?.name} ${ls.line?.code} ${ls.line?.name} ${ls.station?.code} ${ls.station?.name} $lat $lon,"
        }
    }

    /**
     * Stores val under key only when there is a map, val is non-empty, and StringUtils.matchesText
     * does not match val against defaultValue; an existing entry for key is overwritten. A null
     * defaultValue skips the match test, so any non-empty val is stored.
     */
    fun putNonBlankValue(map: MutableMap<String, String>?, key: String, `val`: String, defaultValue: String?) {
        if (map == null || TextUtils.isEmpty(`val`)) return
        if (defaultValue != null && StringUtils.matchesText(`val`, defaultValue)) return
        map[key] = `val`
    }

    /**
     * Restores the manager's search directly from a search JSON, section by section in a fixed
     * order. Most absent sections are logged through AnalyticsLogger.logDebug and keep their
     * initNewSession values; areaStationSelectMap, sort and isMapSearch are instead reset to
     * false, "0" and false. Present sections are read with getString, getJSONObject and
     * getBoolean, so a malformed one throws JSONException after earlier setters have already run,
     * leaving the manager partly restored.
     */
    fun applyJsonToManager(json: JSONObject, context: Context) {
        val lApplicationMgr = context.applicationContext as IntentManager
        // initNewSession runs before the cross search map check, so such a payload still clears the
        // manager and leaves it in its reset state.
        lApplicationMgr.initNewSession() // 初期化

        // 横断検索マップの条件は復元しない
        // Cross search map conditions are not restored
        if (json.has("isCrossSearchMap") && json.getBoolean("isCrossSearchMap")) return

        // searchKind is only assigned inside its branch. articleKind and estateType start null, so
        // a payload without articleKind passes a null estateType to normalizeCommutingTime.
        var searchKind: SearchKind
        var articleKind: ArticleKind? = null
        var estateType: EstateType? = null

        /*** ▼ 種別　検索取得パラメーター　*/
        /*** ▼ category search parameters　*/

        if (json.has("articleKind")) {
            // 種別 category
            val jArticleKind = json.getJSONObject("articleKind")                                // 種別
            articleKind = ArticleKind()
            articleKind.code = jArticleKind.getString("Code")                         // 種別コード
            articleKind.name = jArticleKind.getString("Name")
            // estateType is derived here, before commutingTime is parsed, because
            // normalizeCommutingTime below needs it. Moving the commuting block above this one
            // would always pass null.
            estateType = EstateType.fromCode(articleKind.code)
            lApplicationMgr.articleKind = articleKind
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "aKind not found")
        }

        // 検索種別 search kind
        if (json.has("searchKind")) {
            val jSearchKind = json.getJSONObject("searchKind")
            searchKind = SearchKind()
            searchKind.code = jSearchKind.getString("Code")

            lApplicationMgr.searchKind = searchKind
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "sKind not found")
        }

        // 都道府県 prefecture
        if (json.has("prefecture")) {
            val jPrefecture = json.getJSONObject("prefecture")            // 都道府県
            val prefecture = Prefecture()
            prefecture.code = jPrefecture.getString("Code")  // 都道府県コード
            prefecture.name = jPrefecture.getString("Name")
            lApplicationMgr.prefecture = prefecture
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "p not found")
        }

        // エリア・駅選択マップ
        if (json.has("areaStationSelectMap")) {
            // A missing areaStationSelectMap is written as false explicitly rather than left to
            // initNewSession.
            lApplicationMgr.isSearchActive = json.getBoolean("areaStationSelectMap")
        } else {
            lApplicationMgr.isSearchActive = false
        }

        var jCities: JSONArray?
        if (json.has("lstCities")) {
            // 市区町村 municipality
            val lstCities = ArrayList<Cities>()
            // An empty lstCities array still replaces the manager's cities with an empty list;
            // only an absent key leaves them alone. Code and Name are required in each entry, and
            // a point needs both PointLat and PointLon.
            jCities = json.getJSONArray("lstCities")
            if (jCities != null && jCities.length() != 0) {
                val size = jCities.length()
                for (i in 0..<size) {
                    val city = Cities()
                    city.code = jCities.getJSONObject(i).getString("Code")
                    city.name = jCities.getJSONObject(i).getString("Name")
                    if (jCities.getJSONObject(i).has("PointLat") && jCities.getJSONObject(i).has("PointLon")) {
                        city.point = createPoint(
                                jCities.getJSONObject(i).getDouble("PointLat"),
                                jCities.getJSONObject(i).getDouble("PointLon")
                            )
                    }
                    lstCities.add(city)
                }
            }
            lApplicationMgr.cities = lstCities
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "lstC not found")
        }

        var jOazas: JSONArray?
        if (json.has("lstOazas")) {
            // 大字 oaza
            val lstOazas = ArrayList<OazaValueObject>()
            // optJSONArray returns null for a value that is not an array, which yields an empty
            // list instead of an exception. An absent lstOazas key is neither logged nor applied.
            jOazas = json.optJSONArray("lstOazas")
            if (jOazas != null && jOazas.length() != 0) {
                val size = jOazas.length()
                for (i in 0..<size) {
                    val area = OazaValueObject().apply {
                        // An element that is not an object gives empty strings for all three
                        // fields, but an object missing one of the keys makes getString throw.
                        governmentCode = jOazas.optJSONObject(i)?.getString("GovernmentCode") ?: ""
                        rawGovernmentCode = jOazas.optJSONObject(i)?.getString("RawGovernmentCode") ?: ""
                        name = jOazas.optJSONObject(i)?.getString("Name") ?: ""
                    }
                    lstOazas.add(area)
                }
            }
            lApplicationMgr.areaList = lstOazas
        }

        var jLine: JSONArray?
        if (json.has("lstLineStations")) {
            // 鉄道名／駅名 railway / station name
            val lstLine = ArrayList<LineStations>()
            jLine = json.getJSONArray("lstLineStations")
            if (jLine != null && jLine.length() > 0) {
                val size = jLine.length()
                for (i in 0..<size) {
                    val lineStation = LineStations()
                    val lineCompany = LineCompany()
                    val line = Line()
                    val station = Station()

                    // company, line and station are each optional per entry; a missing one leaves
                    // that part as a freshly constructed object. All three are attached to every
                    // LineStations built here.
                    if (jLine.getJSONObject(i).has("company")) {
                        val jCompany = jLine.getJSONObject(i).getJSONObject("company")
                        lineCompany.code = jCompany.getString("Code")
                        lineCompany.name = jCompany.getString("Name")
                    }

                    if (jLine.getJSONObject(i).has("line")) {
                        val jLine2 = jLine.getJSONObject(i).getJSONObject("line")
                        line.code = jLine2.getString("Code")
                        line.name = jLine2.getString("Name")
                    }

                    if (jLine.getJSONObject(i).has("station")) {
                        val station2 = jLine.getJSONObject(i).getJSONObject("station")
                        station.code = station2.getString("Code")
                        station.name = station2.getString("Name")

                        if (station2.has("PointLat") && station2.has("PointLon")) {
                            station.point = createPoint(
                                    station2.getDouble("PointLat"),
                                    station2.getDouble("PointLon")
                                )
                        }
                    }

                    lineStation.lineCompany = lineCompany
                    lineStation.line = line
                    lineStation.station = station

                    lstLine.add(lineStation)
                }
            }
            lApplicationMgr.lineStations = lstLine
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "lstL not found")
        }

        var jCommutingTime: JSONObject
        if (json.has("commutingTime")) {
            // 通勤時間　commuting time
            val commutingTime = CommutingTime()
            // Only keys that exist are copied, so an empty commutingTime object leaves every field
            // at the CommutingTime default before normalization.
            jCommutingTime = json.getJSONObject("commutingTime")
            if (jCommutingTime.has("stName")) commutingTime.stName = jCommutingTime.getString("stName")            // 駅名　station name
            if (jCommutingTime.has("stCmt")) commutingTime.stCmt = jCommutingTime.getString("stCmt")                // 駅コード　station code
            if (jCommutingTime.has("cmtFrom")) commutingTime.cmtFrom = jCommutingTime.getString("cmtFrom")            // 通勤時間From
            if (jCommutingTime.has("cmtTo")) commutingTime.cmtTo = jCommutingTime.getString("cmtTo")                // 通勤時間To
            if (jCommutingTime.has("cmtName")) commutingTime.cmtName = jCommutingTime.getString("cmtName")            // 通勤時間名

            SearchConditionUtil.normalizeCommutingTime(commutingTime, estateType)

            lApplicationMgr.commutingTime = commutingTime
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "cTime not found")
        }

        // キーワード keyword
        if (json.has("keyword")) {
            // getString coerces a non-string value to its text, so a numeric keyword arrives in
            // its decimal form.
            val keyword = json.getString("keyword")
            lApplicationMgr.keyword = keyword
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "keyword not found")
        }

        // optInteger's result is captured into nSort through also and tested for null. An integer
        // 3 becomes searchMode "3", and a sort for which optInteger returns null falls back to
        // "0".
        var lSort: String?
        val nSort: Int?
        if (json.optInteger("sort").also { nSort = it } != null) {
            // ソート sort
            lSort = nSort.toString()
            lApplicationMgr.searchMode = lSort
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "sort not found")
            lSort = "0"
            lApplicationMgr.searchMode = lSort
        }

        /*** ▼ 絞り込みコードリスト　*/
        /*** ▼ filter code list　*/

        var jConditions: JSONArray?
        if (json.has("lstConditions")) {
            // Codes are copied verbatim here. parseConditionsObject instead moves co, pv and in
            // prefixed codes into cc and rewrites A0407 for used apartments.
            val lstConditions = ArrayList<String>()
            jConditions = json.getJSONArray("lstConditions")
            if (jConditions != null && jConditions.length() != 0) {
                for (i in 0..<jConditions.length()) {
                    lstConditions.add(jConditions.getString(i))
                }
            }

            lApplicationMgr.selectedCodes = lstConditions
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "lstC not found")
        }

        var jSearchCondition: JSONObject?
        if (json.has("otherCriteria")) {
            // 絞り込み filter conditions
            val otherCriteria = OtherCriteria()
            // Each key of otherCriteria is optional and copied only when present. A missing key
            // keeps the OtherCriteria default and is logged, except rentFlg, tmpItem and cc, which
            // are skipped silently. The flags use getBoolean, which also accepts the strings
            // "true" and "false".
            jSearchCondition = json.getJSONObject("otherCriteria")
            if (jSearchCondition.has("age")) otherCriteria.age = jSearchCondition.getString("age")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "age not found")
            if (jSearchCondition.has("baFrom")) otherCriteria.baFrom = jSearchCondition.getString("baFrom")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "baFrom not found")
            if (jSearchCondition.has("baTo")) otherCriteria.baTo = jSearchCondition.getString("baTo")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "baTo not found")
            if (jSearchCondition.has("infoOpen")) otherCriteria.infoOpen = jSearchCondition.getString("infoOpen")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "infoOpen not found")
            if (jSearchCondition.has("mip")) otherCriteria.mip = jSearchCondition.getString("mip")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "mip not found")
            if (jSearchCondition.has("laFrom")) otherCriteria.laFrom = jSearchCondition.getString("laFrom")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "laFrom not found")
            if (jSearchCondition.has("laTo")) otherCriteria.laTo = jSearchCondition.getString("laTo")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "laTo not found")
            if (jSearchCondition.has("maFrom")) otherCriteria.maFrom = jSearchCondition.getString("maFrom")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "maFrom not found")
            if (jSearchCondition.has("maTo")) otherCriteria.maTo = jSearchCondition.getString("maTo")
            else AnalyticsLogger.instance.logDebug("ListUtils setIntent", "maTo not found")
            if (jSearchCondition.has("minStTime")) otherCriteria.minStTime = jSearchCondition.getString("minStTime")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "minStTime not found")
            if (jSearchCondition.has("pFrom")) otherCriteria.pFrom = jSearchCondition.getString("pFrom")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "pFrom not found")
            if (jSearchCondition.has("pTo")) otherCriteria.pTo = jSearchCondition.getString("pTo")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "pTo not found")
            if (jSearchCondition.has("rentFrom")) otherCriteria.rentFrom = jSearchCondition.getString("rentFrom")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "rentFrom not found")
            if (jSearchCondition.has("rentTo")) otherCriteria.rentTo = jSearchCondition.getString("rentTo")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "rentTo not found")
            if (jSearchCondition.has("minAllFlg")) otherCriteria.isMinAllFlg = jSearchCondition.getBoolean("minAllFlg")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "minAllFlg not found")
            if (jSearchCondition.has("mcFlg")) otherCriteria.isMcFlg = jSearchCondition.getBoolean("mcFlg")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "mcFlg not found")
            if (jSearchCondition.has("noKmFlg")) otherCriteria.isNoKmFlg = jSearchCondition.getBoolean("noKmFlg")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "noKmFlg not found")
            if (jSearchCondition.has("noSdFlg")) otherCriteria.isNoSdFlg = jSearchCondition.getBoolean("noSdFlg")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "noSdFlg not found")
            if (jSearchCondition.has("pUndFlg")) otherCriteria.isPUndFlg = jSearchCondition.getBoolean("pUndFlg")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "pUndFlg not found")
            if (jSearchCondition.has("groupWithCond")) otherCriteria.isGroupWithCond = jSearchCondition.getBoolean("groupWithCond")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "groupWithCond not found")
            if (jSearchCondition.has("rlUndFlg")) otherCriteria.isRlUndFlg = jSearchCondition.getBoolean("rlUndFlg")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "rlUndFlg not found")
            if (jSearchCondition.has("srf10Flg")) otherCriteria.isSrf10Flg = jSearchCondition.getBoolean("srf10Flg")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "srf10Flg not found")
            if (jSearchCondition.has("fid")) otherCriteria.isFid = jSearchCondition.getBoolean("fid")
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "fid not found")
            if (jSearchCondition.has("isCrossBuySearch")) otherCriteria.isCrossBuySearch = jSearchCondition.getBoolean("isCrossBuySearch") // 売買一括検索フラグ
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "isCrossBuySearch not found")
            if (jSearchCondition.has("isKeywordBuildingName")) otherCriteria.isKeywordBuildingName = jSearchCondition.getBoolean("isKeywordBuildingName") // キーワード建物名検索フラグ
            else AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "isKeywordBuildingName not found")
            // group, rl, structure and query are rebuilt as new lists in array order. A present
            // but empty array yields an empty list, while an absent key leaves the default in
            // place.
            if (jSearchCondition.has("group")) {                                                   // 物件種類
                val listGroup = ArrayList<String>()
                val jGroup = jSearchCondition.getJSONArray("group")
                if (jGroup.length() != 0) {
                    val size = jGroup.length()
                    for (i in 0..<size) {
                        listGroup.add(jGroup.getString(i))
                    }
                }
                otherCriteria.kind = listGroup
            } else {
                AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "group not found")
            }
            if (jSearchCondition.has("rl")) {
                val listRl = ArrayList<String>()
                val jRl = jSearchCondition.getJSONArray("rl")
                if (jRl.length() != 0) {
                    val size = jRl.length()
                    for (i in 0..<size) {
                        listRl.add(jRl.getString(i))
                    }
                }
                otherCriteria.rl = listRl
            } else {
                AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "rl not found")
            }
            if (jSearchCondition.has("structure")) {                                           // 建物構造
                val listStructure = ArrayList<String>()
                val jStructure = jSearchCondition.getJSONArray("structure")
                if (jStructure.length() != 0) {
                    val size = jStructure.length()
                    for (i in 0..<size) {
                        listStructure.add(jStructure.getString(i))
                    }
                }
                otherCriteria.structureType = listStructure
            } else {
                AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "structure not found")
            }
            if (jSearchCondition.has("rentFlg")) otherCriteria.rentFlg = jSearchCondition.getString("rentFlg")
            if (jSearchCondition.has("query")) {
                val listQuery = ArrayList<String>()
                var jQuery: JSONArray = jSearchCondition.getJSONArray("query")
                if (jQuery.length() != 0) {
                    val size = jQuery.length()
                    for (i in 0..<size) {
                        listQuery.add(jQuery.getString(i))
                    }
                }
                otherCriteria.query = listQuery
            } else {
                AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "query not found")
            }

            // Every key of tmpItem is copied, with values taken through
            // JsonHelper.getStringOrEmpty into a HashMap, so the result's iteration order does not
            // follow the JSON order.
            if (jSearchCondition.has("tmpItem")) {
                val tmpItem = HashMap<String, String>()
                val jConditionArea = jSearchCondition.getJSONObject("tmpItem")

                val keys = jConditionArea.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    tmpItem[key] = JsonHelper.getStringOrEmpty(jConditionArea, key)
                }
                otherCriteria.tmpMyConditionArea = tmpItem
            }
            // ccキーがない場合はスキップ
            // Skip if the cc key is absent
            if (jSearchCondition.has("cc")) {
                val listCc = ArrayList<String>()
                val jCc = jSearchCondition.getJSONArray("cc")
                if (jCc.length() != 0) {
                    for (i in 0..<jCc.length()) {
                        listCc.add(jCc.getString(i))
                    }
                }
                otherCriteria.cc = listCc
            }
            lApplicationMgr.otherCriteria = otherCriteria
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "otherCriteria not found")
        }

        /*** ▼ 特集コードリスト　*/
        /*** ▼ feature code list　*/

        if (json.has("contentsId")) {
            // 特集 feature
            val lstFeatureIds = ArrayList<String>()
            // jConditions is reused for the contentsId array. The condition codes were already
            // handed to selectedCodes, so overwriting the variable loses nothing.
            jConditions = json.getJSONArray("contentsId")
            if (jConditions != null && jConditions.length() != 0) {
                for (i in 0..<jConditions.length()) {
                    lstFeatureIds.add(jConditions.getString(i))
                }
            }
            lApplicationMgr.setContentsId(lstFeatureIds)
        } else {
            AnalyticsLogger.instance.logDebug(ConditionJsonParser::class.java.getSimpleName(), "contentsId not found")
        }

        // isCriteriaChanged is cleared first, so a payload without isMapSearch, or with it false,
        // ends as a non-map search.
        lApplicationMgr.isCriteriaChanged = false
        if (json.has("isMapSearch")) {                                              // 地図検索フラグ
            val lIsMapSearch = json.getBoolean("isMapSearch")
            lApplicationMgr.isCriteriaChanged = lIsMapSearch
            if (lIsMapSearch) { // 地図検索 map search
                // A map search requires centerGeoPointLat, centerGeoPointLon, zoomLevel, the
                // bounds object with all four keys, and searchByMapNearAddress. Each getter throws
                // JSONException when its key is missing, and by then isCriteriaChanged, and
                // possibly location, are already set.
                val lastCenterGeoPoint = createPoint(json.getDouble("centerGeoPointLat"), json.getDouble("centerGeoPointLon"))
                lApplicationMgr.location = lastCenterGeoPoint
                val lastZoomLevel = json.getDouble("zoomLevel")
                lApplicationMgr.radius = lastZoomLevel

                val jMapLatLon = json.getJSONObject("searchByViewedMapLatLon") // 地図座標
                val searchByViewedMapLatLon = HashMap<String, String>()
                searchByViewedMapLatLon["lat_min"] = jMapLatLon.getString("lat_min")              // 最小緯度
                searchByViewedMapLatLon["lon_min"] = jMapLatLon.getString("lon_min")              // 最小経度
                searchByViewedMapLatLon["lat_max"] = jMapLatLon.getString("lat_max")              // 最大緯度
                searchByViewedMapLatLon["lon_max"] = jMapLatLon.getString("lon_max")              // 最大経度
                lApplicationMgr.visibleBounds = searchByViewedMapLatLon
                lApplicationMgr.searchTitle = json.getString("searchByMapNearAddress")
            }
        }
    }

    /**
     * Apply UI condition to manager
     */
    fun applyConditions(conditions: SearchCondition, context: Context) {
        // Returns before initNewSession when either code is null or empty, so the manager keeps its
        // current search.
        if (TextUtils.isEmpty(conditions.searchKind.code) || TextUtils.isEmpty(conditions.articleKind.code)) return
        // Copies a SearchCondition into the manager field by field after clearing it. saleOnly
        // goes to isSearchActive, railLines to areaList, stations to lineStations, memo to keyword
        // and newOnly to isCriteriaChanged.
        val lApplicationMgr = context.applicationContext as IntentManager
        lApplicationMgr.initNewSession() // 初期化
        lApplicationMgr.searchKind = conditions.searchKind
        lApplicationMgr.articleKind = conditions.articleKind
        lApplicationMgr.prefecture = conditions.prefecture
        lApplicationMgr.isSearchActive = conditions.saleOnly

        // Area/Line selection
        if (conditions.cities != null) {
            // Null lists are skipped, leaving the values initNewSession set.
            lApplicationMgr.cities = conditions.cities.toMutableList()
        }
        if (conditions.railLines != null) {
            // toMutableList hands the manager a new list, so later edits made through the manager
            // do not change the condition's own cities, railLines or stations lists.
            lApplicationMgr.areaList = conditions.railLines.toMutableList()
        }
        if (conditions.stations != null) {
            lApplicationMgr.lineStations = conditions.stations.toMutableList()
        }

        // Commuting time and keyword
        lApplicationMgr.commutingTime = conditions.commutingTime
        lApplicationMgr.keyword = conditions.memo
        // Condition codes
        if (conditions.conditionStrings != null) {
            // conditionStrings is handed over as is, without the toMutableList copy the area lists
            // get above.
            lApplicationMgr.selectedCodes = conditions.conditionStrings
        }
        // Other conditions
        lApplicationMgr.otherCriteria = conditions.otherCriteria

        // sort order
        val sortOrder = conditions.sortOrder
        // A null or empty sortOrder becomes "0", the same fallback applyJsonToManager uses; any
        // other text, such as "2", is stored unchanged.
        lApplicationMgr.searchMode = if (sortOrder == null || sortOrder == "") "0" else conditions.sortOrder

        // Only center and radius are restored for a map search. extraParams and conditionNote,
        // which buildSearchConditionJson writes as bounds and near address, are not passed to
        // visibleBounds or searchTitle here.
        if (conditions.newOnly) {     // Map search: restore center point and zoom level
            lApplicationMgr.isCriteriaChanged = conditions.newOnly
            lApplicationMgr.location = conditions.location
            lApplicationMgr.radius = conditions.radius
        } else {
            lApplicationMgr.isCriteriaChanged = false
        }
    }

    /**
     * プリセット条件をIntentManagerに反映する
     * Applies a preset condition to the IntentManager.
     * キーワード中の JP_COMMA は HALF_WIDTH_SPACE に置き換える
     * JP_COMMA in the keyword is replaced with HALF_WIDTH_SPACE.
     */
    fun applyPresetCondition(
        context: Context,
        presetKey: String?,
        sort: String?,
        presetCondition: PresetConditionManager.Condition
    ) {
        // A preset without a condition returns before initNewSession, leaving the manager untouched.
        val conditions = presetCondition.condition ?: return
        // 検索種別・種別のコードが空文字の場合は反映しない
        if (conditions.searchKind.code?.length == 0 || conditions.articleKind.code?.length == 0) return

        // The guard above rejects only codes that are empty strings. A null code has a null length
        // and passes, unlike in applyConditions, which rejects null as well.
        val appMgr = context.applicationContext as IntentManager
        appMgr.initNewSession()

        appMgr.searchKind = conditions.searchKind
        appMgr.articleKind = conditions.articleKind
        appMgr.prefecture = conditions.prefecture
        appMgr.isSearchActive = conditions.saleOnly

        // Same list handling as applyConditions: each list is copied with toMutableList, and null
        // lists are skipped, keeping their initNewSession values.
        if (conditions.cities != null) appMgr.cities = conditions.cities.toMutableList()
        if (conditions.railLines != null) appMgr.areaList = conditions.railLines.toMutableList()
        if (conditions.stations != null) appMgr.lineStations = conditions.stations.toMutableList()

        appMgr.commutingTime = conditions.commutingTime

        // Example: a memo containing Symbol.JP_COMMA.value twice gets both occurrences replaced
        // with Symbol.HALF_WIDTH_SPACE.value, since replace covers every match. A blank memo is
        // stored unchanged, and the indexOf test only skips replace when nothing would change.
        var keyword = conditions.memo
        if (!keyword.isBlank()) {
            val jpComma = Symbol.JP_COMMA
            if (keyword.indexOf(jpComma.value) != -1) {
                keyword = conditions.memo.replace(jpComma.value, Symbol.HALF_WIDTH_SPACE.value)
            }
        }
        appMgr.keyword = keyword

        // The codes come from PresetConditionManager.getConditionCodes for this preset and key,
        // not from conditionStrings. conditionStrings only decides whether selectedCodes is set at
        // all.
        if (conditions.conditionStrings != null) {
            appMgr.selectedCodes = PresetConditionManager.getConditionCodes(presetCondition, presetKey).toMutableList()
        }

        // Set other conditions / その他条件
        appMgr.otherCriteria = conditions.otherCriteria
        // cc is set on the object the manager returns after the assignment, replacing it with
        // PresetConditionManager.getCcCodes for this preset and key; a null result from the getter
        // skips this.
        val otherCriteria = appMgr.otherCriteria
        if (otherCriteria != null) {
            otherCriteria.cc = PresetConditionManager.getCcCodes(presetCondition, presetKey).toMutableList()
        }

        // The sort comes from the parameter, not from the preset condition's sortOrder, and null
        // or blank means "0".
        appMgr.searchMode = if (sort.isNullOrBlank()) "0" else sort

        // A map preset restores center and radius only, as in applyConditions.
        if (conditions.newOnly) {
            appMgr.isCriteriaChanged = conditions.newOnly
            appMgr.location = conditions.location
            appMgr.radius = conditions.radius
        } else {
            appMgr.isCriteriaChanged = false
        }
    }

    /**
     * Parse condition string into Conditions object / 条件文字列をConditionsオブジェクトにパース
     */
    fun parseConditionsJson(json: String): SearchCondition {
        // Malformed text, or a JSONException from parseConditionsObject such as a missing required
        // key, is logged through AnalyticsLogger.logError and answered with a fresh
        // SearchCondition() instead of propagating. Exceptions of other types still propagate.
        try {
            return parseConditionsObject(JSONObject(json))
        } catch (e: JSONException) {
            AnalyticsLogger.instance.logError(ConditionJsonParser::class.java.simpleName, "", e)
        }
        return SearchCondition()
    }

    /**
     * JSONObject から SearchCondition を復元する
     * Restore a SearchCondition from a JSONObject.
     */
    fun parseConditionsObject(json: JSONObject): SearchCondition {
        // Reads a search JSON into a new SearchCondition using buildSearchConditionJson's key
        // mapping. Most sections are read through JsonHelper fallbacks, but some spots throw
        // JSONException when data is missing: Code and Name in each city, the company, line and
        // station objects of each line entry, the five flags minAllFlg to pUndFlg in a non-empty
        // otherCriteria, and the map-search keys. Besides copying, it moves co, pv and in prefixed
        // condition codes into cc and rewrites one code for used apartments.
        val conditions = SearchCondition()
        // 横断検索マップの条件 cross search map conditions
        if (json.has("isCrossSearchMap") && json.getBoolean("isCrossSearchMap")) {
            // A cross search map payload skips every other key. Its SearchCondition gets only
            // sessionHistory from buildConditionsFromJson, the near address as conditionNote, the
            // CROSS_MAP search kind code and an empty conditionStrings list. getString throws when
            // searchByMapNearAddress is missing.
            val crossConditions = buildConditionsFromJson(json)
            crossConditions.conditionNote = json.getString("searchByMapNearAddress")
            val crossSearchKind = SearchKind()
            crossSearchKind.code = SearchKindType.CROSS_MAP.code
            crossConditions.searchKind = crossSearchKind
            crossConditions.conditionStrings = ArrayList()
            return crossConditions
        }
        conditions.stationName = JsonHelper.getStringOrEmpty(JsonHelper.optJSONObject(json, "saveName"), "Name")

        // 種別 category
        val jArticleKind = JsonHelper.optJSONObject(json, "articleKind")
        val articleKind = ArticleKind()
        articleKind.code = JsonHelper.getStringOrEmpty(jArticleKind, "Code")
        articleKind.name = JsonHelper.getStringOrEmpty(jArticleKind, "Name")
        conditions.articleKind = articleKind
        // estateType is computed once from the article kind code and used twice: by
        // normalizeCommutingTime and by the A0407 rewrite in the filter code loop.
        val estateType = EstateType.fromCode(conditions.articleKind.code)

        // 検索種別 search kind
        val jSearchKind = JsonHelper.optJSONObject(json, "searchKind")
        val searchKind = SearchKind()
        searchKind.code = JsonHelper.getStringOrEmpty(jSearchKind, "Code")
        conditions.searchKind = searchKind

        // 都道府県 prefecture
        val jPrefecture = JsonHelper.optJSONObject(json, "prefecture")
        val prefecture = Prefecture()
        prefecture.code = JsonHelper.getStringOrEmpty(jPrefecture, "Code")
        prefecture.name = JsonHelper.getStringOrEmpty(jPrefecture, "Name")
        conditions.prefecture = prefecture

        // saleOnly keeps its SearchCondition default when areaStationSelectMap is absent.
        if (json.has("areaStationSelectMap")) {
            conditions.saleOnly = json.getBoolean("areaStationSelectMap")
        }

        // 市区町村 municipality
        val lstCities = ArrayList<Cities>()
        val jCities = JsonHelper.optArray(json, "lstCities")
        if (jCities != null && jCities.length() != 0) {
            val size = jCities.length()
            for (i in 0..<size) {
                val city = Cities()
                // Code and Name are read with getString, so a city object missing either throws
                // JSONException here, even though the array itself is fetched with optArray.
                city.code = jCities.getJSONObject(i).getString("Code")
                city.name = jCities.getJSONObject(i).getString("Name")
                if (jCities.getJSONObject(i).has("PointLat") && jCities.getJSONObject(i).has("PointLon")) {
                    city.point = createPoint(
                            jCities.getJSONObject(i).getDouble("PointLat"),
                            jCities.getJSONObject(i).getDouble("PointLon")
                        )
                }
                lstCities.add(city)
            }
        }
        conditions.cities = lstCities

        // 大字 oaza
        val lstOazas = ArrayList<OazaValueObject>()
        val jOazas = JsonHelper.optArray(json, "lstOazas")
        if (jOazas.length() != 0) {
            val size = jOazas.length()
            for (i in 0..<size) {
                val area = OazaValueObject().apply {
                    governmentCode = jOazas.optJSONObject(i)?.getString("GovernmentCode") ?: ""
                    rawGovernmentCode = jOazas.optJSONObject(i)?.getString("RawGovernmentCode") ?: ""
                    name = jOazas.optJSONObject(i)?.getString("Name") ?: ""
                }
                lstOazas.add(area)
            }
        }
        // Oaza entries are stored in railLines, the field buildSearchConditionJson writes back
        // under lstOazas.
        conditions.railLines = lstOazas

        // 鉄道名／駅名 railway / station name
        val lstLine = ArrayList<LineStations>()
        val jLine = JsonHelper.optArray(json, "lstLineStations")
        if (jLine.length() > 0) {
            val size = jLine.length()
            for (i in 0..<size) {
                val lineStation = LineStations()
                val lineCompany = LineCompany()
                val line = Line()
                val station = Station()

                // company, line and station are each fetched with getJSONObject without a has
                // check, so every entry must carry all three objects, as both JSON builders write
                // them. Inner Code and Name fall back through getStringOrEmpty.
                val jCompany = jLine.getJSONObject(i).getJSONObject("company")
                lineCompany.code = JsonHelper.getStringOrEmpty(jCompany, "Code")
                lineCompany.name = JsonHelper.getStringOrEmpty(jCompany, "Name")

                val jLine2 = jLine.getJSONObject(i).getJSONObject("line")
                line.code = JsonHelper.getStringOrEmpty(jLine2, "Code")
                line.name = JsonHelper.getStringOrEmpty(jLine2, "Name")

                val jStation = jLine.getJSONObject(i).getJSONObject("station")
                station.code = JsonHelper.getStringOrEmpty(jStation, "Code")
                station.name = JsonHelper.getStringOrEmpty(jStation, "Name")
                if (jStation.has("PointLat") && jStation.has("PointLon")) {
                    station.point = createPoint(jStation.getDouble("PointLat"), jStation.getDouble("PointLon"))
                }

                lineStation.lineCompany = lineCompany
                lineStation.line = line
                lineStation.station = station
                lstLine.add(lineStation)
            }
        }
        conditions.stations = lstLine

        // 通勤時間　commuting time
        val commutingTime = CommutingTime()
        val jCommutingTime = JsonHelper.optJSONObject(json, "commutingTime")
        commutingTime.stName = JsonHelper.getStringOrEmpty(jCommutingTime, "stName")
        commutingTime.stCmt = JsonHelper.getStringOrEmpty(jCommutingTime, "stCmt")
        commutingTime.cmtFrom = JsonHelper.getStringOrEmpty(jCommutingTime, "cmtFrom")
        commutingTime.cmtTo = JsonHelper.getStringOrEmpty(jCommutingTime, "cmtTo")
        commutingTime.cmtName = JsonHelper.getStringOrEmpty(jCommutingTime, "cmtName")
        // Normalization uses the estateType derived from articleKind above, so article kind has to
        // be read before this point.
        SearchConditionUtil.normalizeCommutingTime(commutingTime, estateType)
        conditions.commutingTime = commutingTime

        // sortOrder is kept as text; applyConditions later turns an empty one into "0".
        conditions.sortOrder = JsonHelper.getStringOrEmpty(json, "sort")                       // ソート

        /*** ▼ 絞り込みコードリスト　filter code list　*/

        // "co" / "pv" / "in" で始まるコードは cc に振り分ける
        // Codes starting with "co" / "pv" / "in" go to the cc list
        val lstConditions = ArrayList<String>()
        val lstCc = ArrayList<String>()
        val jConditions = JsonHelper.optArray(json, "lstConditions")
        if (jConditions.length() != 0) {
            val size = jConditions.length()
            for (i in 0..<size) {
                val condition = jConditions.getString(i)
                // Example: for ["co12", "A0407", "pv3", "co7"] and a USED_APARTMENT estate type,
                // lstCc becomes [co, pv, co] and conditionStrings becomes [D0109]. Only the
                // two-letter prefix is kept, repeats are not removed, and the case-sensitive
                // prefix tests run in the order co, pv, in.
                if (condition.startsWith("co")) {
                    lstCc.add("co")
                } else if (condition.startsWith("pv")) {
                    lstCc.add("pv")
                } else if (condition.startsWith("in")) {
                    lstCc.add("in")
                } else {
                    // This reads the same element again as condition; only codes outside the three
                    // prefixes reach the A0407 rewrite.
                    var code = jConditions.getString(i)
                    // 中古マンションでは A0407 を D0109 に置き換える
                    if (estateType == EstateType.USED_APARTMENT && code == "A0407") {
                        code = "D0109"
                    }
                    lstConditions.add(code)
                }
            }
        }
        conditions.conditionStrings = lstConditions

        // 絞り込み filter conditions
        val otherCriteria = OtherCriteria()
        val jSearchCondition = JsonHelper.optJSONObject(json, "otherCriteria")
        // An absent or empty otherCriteria leaves a default OtherCriteria. When it is present and
        // non-empty, string fields fall back through getStringOrEmpty, while minAllFlg, mcFlg,
        // noKmFlg, noSdFlg and pUndFlg must exist because getBoolean throws otherwise.
        if (jSearchCondition != null && jSearchCondition.length() > 0) {
            otherCriteria.age = JsonHelper.getStringOrEmpty(jSearchCondition, "age")
            otherCriteria.baFrom = JsonHelper.getStringOrEmpty(jSearchCondition, "baFrom")
            otherCriteria.baTo = JsonHelper.getStringOrEmpty(jSearchCondition, "baTo")
            otherCriteria.infoOpen = JsonHelper.getStringOrEmpty(jSearchCondition, "infoOpen")
            // mip is overwritten only when present, so an absent mip keeps the OtherCriteria
            // default instead of the getStringOrEmpty fallback the neighbouring fields get.
            if (jSearchCondition.has("mip")) {
                otherCriteria.mip = JsonHelper.getStringOrEmpty(jSearchCondition, "mip")
            }
            otherCriteria.laFrom = JsonHelper.getStringOrEmpty(jSearchCondition, "laFrom")
            otherCriteria.laTo = JsonHelper.getStringOrEmpty(jSearchCondition, "laTo")
            otherCriteria.maFrom = JsonHelper.getStringOrEmpty(jSearchCondition, "maFrom")
            otherCriteria.maTo = JsonHelper.getStringOrEmpty(jSearchCondition, "maTo")
            otherCriteria.minStTime = JsonHelper.getStringOrEmpty(jSearchCondition, "minStTime")
            otherCriteria.pFrom = JsonHelper.getStringOrEmpty(jSearchCondition, "pFrom")
            otherCriteria.pTo = JsonHelper.getStringOrEmpty(jSearchCondition, "pTo")
            otherCriteria.rentFrom = JsonHelper.getStringOrEmpty(jSearchCondition, "rentFrom")
            otherCriteria.rentTo = JsonHelper.getStringOrEmpty(jSearchCondition, "rentTo")
            otherCriteria.isMinAllFlg = jSearchCondition.getBoolean("minAllFlg")
            otherCriteria.isMcFlg = jSearchCondition.getBoolean("mcFlg")
            otherCriteria.isNoKmFlg = jSearchCondition.getBoolean("noKmFlg")
            otherCriteria.isNoSdFlg = jSearchCondition.getBoolean("noSdFlg")
            otherCriteria.isPUndFlg = jSearchCondition.getBoolean("pUndFlg")
            // These later flags are optional and keep their defaults when absent, unlike the five
            // above.
            if (jSearchCondition.has("groupWithCond")) {
                otherCriteria.isGroupWithCond = jSearchCondition.getBoolean("groupWithCond")
            }
            if (jSearchCondition.has("rlUndFlg")) {
                otherCriteria.isRlUndFlg = jSearchCondition.getBoolean("rlUndFlg")
            }
            if (jSearchCondition.has("srf10Flg")) {
                otherCriteria.isSrf10Flg = jSearchCondition.getBoolean("srf10Flg")
            }
            if (jSearchCondition.has("fid")) {
                otherCriteria.isFid = jSearchCondition.getBoolean("fid")
            }
            if (jSearchCondition.has("isCrossBuySearch")) {
                otherCriteria.isCrossBuySearch = jSearchCondition.getBoolean("isCrossBuySearch")
            }
            if (jSearchCondition.has("isKeywordBuildingName")) {
                otherCriteria.isKeywordBuildingName = jSearchCondition.getBoolean("isKeywordBuildingName")
            }

            // group and rl are always replaced, with an empty list when absent, while structure is
            // only replaced when its key exists.
            val listGroup = ArrayList<String>()                                                  // 物件種類
            val jGroup = JsonHelper.optArray(jSearchCondition, "group")
            if (jGroup.length() != 0) {
                val size = jGroup.length()
                for (i in 0..<size) {
                    listGroup.add(jGroup.getString(i))
                }
            }
            otherCriteria.kind = listGroup

            val listRl = ArrayList<String>()
            val jRl = JsonHelper.optArray(jSearchCondition, "rl")
            if (jRl.length() != 0) {
                val size = jRl.length()
                for (i in 0..<size) {
                    listRl.add(jRl.getString(i))
                }
            }
            otherCriteria.rl = listRl

            if (jSearchCondition.has("structure")) {                                           // 建物構造
                val listStructure = ArrayList<String>()
                val jStructure = jSearchCondition.getJSONArray("structure")
                if (jStructure.length() != 0) {
                    val size = jStructure.length()
                    for (i in 0..<size) {
                        listStructure.add(jStructure.getString(i))
                    }
                }
                otherCriteria.structureType = listStructure
            }

            // rentFlg falls back to an empty string here, whereas applyJsonToManager leaves it at
            // the OtherCriteria default.
            if (jSearchCondition.has("rentFlg")) {
                otherCriteria.rentFlg = jSearchCondition.getString("rentFlg")
            } else {
                otherCriteria.rentFlg = ""
            }

            // query becomes an empty list when absent instead of keeping the OtherCriteria
            // default.
            val listQuery = ArrayList<String>()
            if (jSearchCondition.has("query")) {
                val jQuery = JsonHelper.optArray(jSearchCondition, "query")
                if (jQuery.length() != 0) {
                    val size = jQuery.length()
                    for (i in 0..<size) {
                        listQuery.add(jQuery.getString(i))
                    }
                }
            }
            otherCriteria.query = listQuery

            if (jSearchCondition.has("tmpItem")) {
                val tmpItem = HashMap<String, String>()
                // The ?: JSONObject() covers a null from JsonHelper.optJSONObject, producing an
                // empty map rather than an exception.
                val jConditionArea = JsonHelper.optJSONObject(jSearchCondition, "tmpItem") ?: JSONObject()

                val keys = jConditionArea.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    tmpItem[key] = JsonHelper.getStringOrEmpty(jConditionArea, key)
                }
                otherCriteria.tmpMyConditionArea = tmpItem
            }

            if (jSearchCondition.has("cc")) {
                val listCc = ArrayList<String>()
                val jCc = jSearchCondition.getJSONArray("cc")
                if (jCc.length() != 0) {
                    for (i in 0..<jCc.length()) {
                        listCc.add(jCc.getString(i))
                    }
                }
                otherCriteria.cc = listCc
            }
        }
        // cc が空なら lstConditions から振り分けたコードを使う
        // Use the codes taken from lstConditions when cc is empty
        if (otherCriteria.cc?.isEmpty() == true && lstCc.isNotEmpty()) {
            // The fallback fires only when cc is a non-null empty list; a null cc, or one filled
            // from the cc key, keeps its value. Example: cc [] from the JSON plus lstCc [co, pv]
            // gives cc [co, pv], while cc [in] from the JSON ignores lstCc.
            otherCriteria.cc = lstCc
        }
        conditions.otherCriteria = otherCriteria

        /*** ▼ 特集コードリスト　feature code list　*/

        val lstFeatureIds = ArrayList<String>()
        val jFeatureIds = JsonHelper.optArray(json, "contentsId")
        // contentsId becomes featureList, which is an empty list when the key is absent.
        if (jFeatureIds.length() != 0) {
            val size = jFeatureIds.length()
            for (i in 0..<size) {
                lstFeatureIds.add(jFeatureIds.getString(i))
            }
        }
        conditions.featureList = lstFeatureIds

        if (json.has("isMapSearch")) {                                              // 地図検索フラグ
            val lIsMapSearch = json.getBoolean("isMapSearch")
            // newOnly is the map-search flag; it keeps its default when isMapSearch is absent.
            conditions.newOnly = lIsMapSearch
            if (lIsMapSearch) { // 地図検索 map search
                // Center and zoom are required once isMapSearch is true. getDouble throws
                // JSONException for a missing key, which parseConditionsJson catches and turns
                // into an empty condition.
                conditions.location = createPoint(json.getDouble("centerGeoPointLat"), json.getDouble("centerGeoPointLon"))
                conditions.radius = json.getDouble("zoomLevel")

                val jMapLatLon = json.getJSONObject("searchByViewedMapLatLon") // 地図座標
                // The bounds object itself must exist, but its contents are read only when lat_min
                // is present, and then the other three keys are required as well. Without lat_min,
                // extraParams keeps its default.
                if (jMapLatLon.has("lat_min")) {
                    val searchByViewedMapLatLon = HashMap<String, String>()
                    searchByViewedMapLatLon["lat_min"] = jMapLatLon.getString("lat_min")              // 最小緯度
                    searchByViewedMapLatLon["lon_min"] = jMapLatLon.getString("lon_min")              // 最小経度
                    searchByViewedMapLatLon["lat_max"] = jMapLatLon.getString("lat_max")              // 最大緯度
                    searchByViewedMapLatLon["lon_max"] = jMapLatLon.getString("lon_max")              // 最大経度
                    conditions.extraParams = searchByViewedMapLatLon
                }
                // The near address is required for a map search and becomes conditionNote, the
                // field buildSearchConditionJson writes back under searchByMapNearAddress.
                conditions.conditionNote = json.getString("searchByMapNearAddress")
            }
        }

        if (json.has("keyword")) {
            // keyword is read only when present; otherwise memo keeps its SearchCondition default.
            conditions.memo = JsonHelper.getStringOrEmpty(json, "keyword")
        }
        return conditions
    }

    /**
     * Returns the value already mapped to key; otherwise it creates one through the class's
     * no-argument constructor by reflection, stores it and returns it, so repeated calls with one
     * key share one instance. Class.newInstance throws when there is no accessible no-argument
     * constructor. A key present with a null value makes the !! throw NullPointerException.
     */
    fun <K, T> getOrCreateValue(map: HashMap<K, T>, key: K, clazz: Class<T>): T {
        if (map.containsKey(key)) {
            return map[key]!!
        }
        val obj = clazz.newInstance()
        map[key] = obj
        return obj
    }

    fun splitParam(param: String, sep: String): Array<String> {
        if (!TextUtils.isEmpty(param) && !TextUtils.isEmpty(sep)) {
            // TextUtils.split treats sep as a regular expression, so a separator such as "." does
            // not act as its literal character. An empty param or sep returns an empty array.
            // Example: "a,b,c" with "," gives [a, b, c], and trailing empty pieces are kept, so
            // "a," gives [a, ""].
            val result: Array<String?> = TextUtils.split(param, sep)
            if (result != null) {
                return Array(result.size, { index -> result[index]!! })
            }
        }
        return arrayOf()
    }

    /**
     * T is erased at runtime, so this unchecked cast never fails here. A wrong type surfaces as
     * ClassCastException where the caller first uses the result as T.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> castTo(obj: Any): T {
        return obj as T
    }

    /**
     * Gives true for null or an empty list, so callers can test a nullable list in one call.
     */
    fun isNullOrEmptyList(param: List<*>?): Boolean {
        return param.isNullOrEmpty()
    }

    fun isNullOrEmptyMap(param: Map<*, *>?): Boolean {
        return param.isNullOrEmpty()
    }

    fun isNullOrEmptySet(param: Set<*>?): Boolean {
        return param.isNullOrEmpty()
    }

    /**
     * Scales micro-degrees to degrees by multiplying by 0.000001, so 139500000.0 becomes 139.5.
     * Being a floating-point multiplication, the result can differ from the exact decimal in its
     * last digits. buildSearchConditionJson applies it when isConvertLatLon is true.
     */
    fun microDegreesToDegrees(latlon: Double): Double {
        return latlon * 0.000001
    }
}
