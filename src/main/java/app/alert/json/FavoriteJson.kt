/*
 * Converts favorite records to and from the JSON used by a favorites API. favoritesToJson turns
 * each Favorite into a "buildings" entry keyed by building name, IDs and category code, skips
 * entries missing required fields, and reports those through CrashReporter. parseBuildings reads
 * ResultSet.buildings and ResultSet.deleted back into PropertyItem objects. For active entries it
 * wraps each buildingInfo in the envelope that the rental, new-apartment or sale parser reads.
 * buildingsToMaps flattens each building to string pairs, and buildingIdsJson wraps a list of IDs.
 * favoritesToJson and parseBuildings both reach projectStore through the application context, and
 * serializing can write a favorite back to that store.
 */
package app.alert.json

import android.content.Context
import app.estate.ui.PropertyItem
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.listing2.SearchResultItem
import app.realestate.core.CrashReporter
import app.search.Favorite
import app.util2.EstateMapper
import app.util2.toDetailItem
import app.util2.toEstateInfo
import app.util2.toEstateInfoFromDetail
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.IntentManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * お気に入り（Favorite/Alerter）関連のJSON変換ロジック
 */
object FavoriteJson {

    /**
     * お気に入り物件からAPI用JSONを生成する。
     * 物件名（buildingName）・ID・物件種別（bk）をJSONに格納する。
     * 新築マンションの場合、EstateId を adId に設定する。
     */
    fun favoritesToJson(favorites: List<Favorite>, context: Context?): JSONObject {
        // Without a context no manager can be reached, so the result is an empty object with no
        // "buildings" key at all, not an empty array.
        if (context == null) {
            return JSONObject()
        }
        // The application context is cast to IntentManager to reach projectStore; a null manager
        // also yields an empty object.
        val manager = (context.applicationContext as IntentManager).realEstateManager
            ?: return JSONObject()

        val result = JSONObject()
        val buildingsArray = JSONArray()

        // Each favorite yields at most one entry, so the output array can be shorter than the
        // input list.
        for (favorite in favorites) {
            val buildingItem = JSONObject()
            val buildingName = favorite.name
            buildingItem.put("buildingName", buildingName)

            // Only the rental code takes this branch; every other kind, including new apartments,
            // is handled as a sale.
            val isRental = favorite.kind == EstateCategory.RENTAL.type
            val propertyId: String?
            val adId: String?
            val bk: String?

            if (isRental) {
                // 賃貸
                if (favorite.crossId != null && StringUtils.Formatter.isNumeric(favorite.crossId!!)) {
                    // A numeric crossId is sent as adId: crossId "12345" gives adId "12345" and an
                    // empty propertyId, and only the "adId" key is written.
                    propertyId = ""
                    adId = favorite.crossId
                    buildingItem.put("adId", adId)
                } else if (favorite.displayName != null && favorite.displayName!!.isNotEmpty()) {
                    // 賃貸で物件IDが入っているレコード
                    propertyId = favorite.displayName
                    // Here displayName holds the property ID, so only the "propertyId" key is
                    // written.
                    adId = ""
                    buildingItem.put("propertyId", propertyId)
                } else {
                    // crossId を物件IDとして設定し、DBを更新する
                    favorite.displayName = favorite.crossId
                    // The favorite is changed in place and passed to projectStore.add, so building
                    // the JSON has a side effect on the store; if crossId is non-empty, this
                    // object takes the displayName branch next time.
                    manager.projectStore.add(favorite)
                    // If crossId is null, propertyId is null and the entry fails the
                    // required-field check below.
                    propertyId = favorite.crossId
                    adId = ""
                    buildingItem.put("propertyId", propertyId)
                }
                // For rentals, bk is the favorite's kind as stored.
                bk = favorite.kind
                buildingItem.put("bk", bk)
            } else {
                // 売買
                if (favorite.kind == EstateCategory.NEW_APARTMENT.type) {
                    // 新築マンション
                    adId = favorite.bid
                    // New apartments send bid as adId, while other sale kinds send crossId.
                    buildingItem.put("adId", adId)
                } else {
                    adId = favorite.crossId
                    buildingItem.put("adId", adId)
                }
                // Sale entries always carry an empty propertyId, so their validity depends on adId
                // alone.
                propertyId = ""
                buildingItem.put("propertyId", propertyId)
                bk = favorite.kind
                buildingItem.put("bk", bk)
            }

            // 必須情報チェック
            val isValid = (!propertyId.isNullOrEmpty() || !adId.isNullOrEmpty())
                    && !buildingName.isNullOrEmpty() && !bk.isNullOrEmpty()

            // An entry needs a non-empty propertyId or adId, plus a non-empty buildingName and bk.
            // A rental with displayName "P1", a name and a kind passes; a sale with a null adId
            // does not.
            if (isValid) {
                buildingsArray.put(buildingItem)
            } else {
                // Invalid entries are not sent; the message records both the computed fields and
                // the stored ones, with nulls printed as empty text.
                val errorMessage = "必要な情報が足りません." +
                        " propertyId:${propertyId ?: ""}" +
                        ", adid:${adId ?: ""}" +
                        ", buildingName:${buildingName ?: ""}" +
                        ", bk:${bk ?: ""}" +
                        ", Original DB DATA : " +
                        "  EstateId:${favorite.bid ?: ""}" +
                        "  EstateId2:${favorite.displayName ?: ""}" +
                        "  StructureId:${favorite.structureId ?: ""}" +
                        "  CrossId:${favorite.crossId ?: ""}" +
                        ", CreatedDate:${favorite.registeredDate ?: ""}"
                CrashReporter.recordMessage(errorMessage)
            }
        }

        // When a manager is available, "buildings" is always present, even as an empty array.
        result.put("buildings", buildingsArray)
        return result
    }

    /**
     * お気に入り一括取得APIレスポンスから物件リストを抽出する。
     * 各buildingsエントリの buildingInfo をパースし、EstateInfo形式に変換する。
     * deleted エントリからは削除済みのお気に入りを抽出する。
     */
    fun parseBuildings(json: JSONObject, context: Context?): List<PropertyItem> {
        // Active entries come first in the list, then deleted ones; the list is empty when there
        // is no context or no ResultSet.
        val items = ArrayList<PropertyItem>()
        if (context == null) return items

        val resultSet = JsonHelper.optJSONObject(json, "ResultSet") ?: return items

        // 登録済みの物件の取得
        val buildings = JsonHelper.optJSONArray(resultSet, "buildings")
        buildings?.let { buildingsArray ->
            for (i in 0 until buildingsArray.length()) {
                // getJSONObject is not wrapped in a try here, so a non-object element ends the
                // whole parse with a JSONException.
                val building = buildingsArray.getJSONObject(i)

                var estateInfo = PropertyItem()
                val bk = JsonHelper.getStringOrEmpty(building, "bk")
                val buildingId = JsonHelper.getStringOrEmpty(building, "id")
                var ct = ContentType.AD
                val propertyId = JsonHelper.getStringOrEmpty(building, "propertyId")
                val adId = JsonHelper.getStringOrEmpty(building, "adId")

                if (bk == EstateCategory.RENTAL.type && adId.isNullOrEmpty()) {
                    // The content type defaults to AD, but a rental with no adId is parsed as
                    // PROPERTY. For example, bk rental with adId "" gives PROPERTY.
                    ct = ContentType.PROPERTY
                }

                var buildingInfo = JsonHelper.optJSONObject(building, "buildingInfo")
                // A missing buildingInfo becomes an empty object, so the parsers still get an
                // envelope and the has() check below still works.
                if (buildingInfo == null) {
                    buildingInfo = JSONObject()
                }

                if (bk == EstateCategory.RENTAL.type) {
                    // 賃貸
                    val root = JSONObject()
                    // The single buildingInfo is wrapped as ResultSet.Result[0], the shape
                    // RentalParser.parseListings reads.
                    val resultSetObj = JSONObject()
                    val resultArray = JSONArray()
                    resultArray.put(buildingInfo)
                    resultSetObj.put("Result", resultArray)
                    root.put("ResultSet", resultSetObj)

                    val parsed = RentalParser.parseListings(root, ct)
                    // Only the first parsed item is used; if nothing is parsed, the entry stays a
                    // blank PropertyItem but still gets its IDs below.
                    val firstItem = parsed.firstOrNull()
                    if (firstItem != null) {
                        estateInfo = EstateMapper.toEstateInfoFromDetail(firstItem)
                    }
                } else if (bk == EstateCategory.NEW_APARTMENT.type) {
                    // 新築マンション
                    val root = JSONObject()
                    // New apartments need a different envelope, SearchResult.Mansion[0].
                    val searchResultObj = JSONObject()
                    val mansionArray = JSONArray()
                    mansionArray.put(buildingInfo)
                    searchResultObj.put("Mansion", mansionArray)
                    root.put("SearchResult", searchResultObj)

                    val searchResults = ArrayList<SearchResultItem>()
                    val mansions = MansionParser.parseMansions(root)
                    // appendConverted fills searchResults from the parsed mansions; only the first
                    // result is mapped.
                    EstateMapper.appendConverted(mansions, searchResults)
                    val firstResult = searchResults.firstOrNull()
                    if (firstResult != null) {
                        val item = firstResult
                        estateInfo = EstateMapper.toEstateInfo(item)
                        estateInfo.searchResultItem = item

                        // 詳細情報も変換しておく
                        val priceInfo = estateInfo.priceInfo
                        // The detail conversion runs only when mapping left priceInfo null or with
                        // an empty description, so a filled one is kept.
                        if (priceInfo == null || priceInfo.description.isNullOrEmpty()) {
                            estateInfo.priceInfo = EstateMapper.toDetailItem(item)
                        }
                    }
                } else {
                    // 売買
                    val root = JSONObject()
                    // All other categories use the same ResultSet.Result envelope as rentals, but
                    // go through PropertyJsonParser.
                    val resultSetObj = JSONObject()
                    val resultArray = JSONArray()
                    resultArray.put(buildingInfo)
                    resultSetObj.put("Result", resultArray)
                    root.put("ResultSet", resultSetObj)

                    val properties = PropertyJsonParser.parseProperties(root)
                    val firstProperty = properties.firstOrNull()
                    if (firstProperty != null) {
                        estateInfo = EstateMapper.toEstateInfo(firstProperty)
                        estateInfo.searchResultItem = firstProperty

                        // 詳細情報も変換しておく
                        val priceInfo = estateInfo.priceInfo
                        if (priceInfo == null || priceInfo.description.isNullOrEmpty()) {
                            estateInfo.priceInfo = EstateMapper.toDetailItem(firstProperty)
                        }
                    }
                }

                val info = estateInfo
                // These overwrite whatever the mapper set: bk goes into layout and the server's id
                // goes into title.
                info.layout = bk
                info.title = buildingId

                if (bk == EstateCategory.RENTAL.type) {
                    // For rentals, adId wins over propertyId; adId "" with propertyId "P9" sets
                    // name and subtitle to "P9".
                    val displayId = if (!adId.isNullOrEmpty()) adId else propertyId
                    info.name = displayId
                    info.subtitle = displayId
                }

                // constructionConditionDiv is copied only when the key is present in buildingInfo.
                if (buildingInfo.has("constructionConditionDiv")) {
                    info.constructionConditionDiv = buildingInfo.getString("constructionConditionDiv")
                }

                items.add(info)
            }
        }

        // 削除済みの物件の取得
        val deleted = JsonHelper.optJSONArray(resultSet, "deleted")
        deleted?.let { deletedArray ->
            for (i in 0 until deletedArray.length()) {
                // Deleted entries are built only from their top-level fields; no buildingInfo is
                // parsed.
                val buildingObj = deletedArray.getJSONObject(i)
                val info = PropertyItem()

                val propertyId = JsonHelper.getStringOrEmpty(buildingObj, "propertyId")
                val adId = JsonHelper.getStringOrEmpty(buildingObj, "adId")
                val bk = JsonHelper.getStringOrEmpty(buildingObj, "bk")

                if (bk == EstateCategory.RENTAL.type) {
                    // A rental prefers propertyId, which also goes into station; otherwise adId is
                    // used and station stays unset.
                    if (!propertyId.isNullOrEmpty()) {
                        info.name = propertyId
                        info.subtitle = propertyId
                        info.station = propertyId
                    } else {
                        info.name = adId
                        info.subtitle = adId
                    }
                    // DBに保存済みのお気に入りから StructureId を引き継ぐ
                    val realEstateManager = (context.applicationContext as IntentManager).realEstateManager
                    // The stored favorite is looked up with info.name as the crossId; a null
                    // manager, store or match simply skips the copy.
                    val favorite = realEstateManager?.projectStore?.findByCrossId(info.name)
                    if (favorite != null) {
                        val memo = favorite.structureId
                        // structureId is copied only when non-empty, so an empty stored value
                        // never overwrites the item's own.
                        if (!memo.isNullOrEmpty()) {
                            // structureId is set only when non-empty.
                            info.structureId = favorite.structureId
                        }
                    }
                } else {
                    info.name = adId
                    info.subtitle = adId
                }

                info.layout = bk
                // buildingName is stored in updatedAt and the server id in title, the same title
                // mapping used for active entries.
                info.updatedAt = JsonHelper.getStringOrEmpty(buildingObj, "buildingName")
                info.title = JsonHelper.getStringOrEmpty(buildingObj, "id")
                // isEnabledState is set only for deleted entries in this method.
                info.isEnabledState = true
                items.add(info)
            }
        }

        return items
    }

    /**
     * API登録済み物件レスポンス（ResultSet.buildings）を
     * フィールドキー→文字列値のMapリストに変換する。
     */
    fun buildingsToMaps(json: JSONObject): List<Map<String, String>> {
        val buildingsList = ArrayList<Map<String, String>>()
        // When the lookup yields no array, an empty list is returned.
        val buildings = JsonHelper.optJSONArray(JsonHelper.optJSONObject(json, "ResultSet"), "buildings")
            ?: return buildingsList
        for (i in 0 until buildings.length()) {
            val buildingMap = HashMap<String, String>()
            // A JSONException skips just that entry; the partial map is dropped because it is
            // added only after all keys are read.
            try {
                val building = buildings.getJSONObject(i)
                val keys = building.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Every value, whatever its JSON type, is stored through getStringOrEmpty.
                    buildingMap[key] = JsonHelper.getStringOrEmpty(building, key)
                }
                buildingsList.add(buildingMap)
            } catch (e: JSONException) {
                // 1件取得できなかった場合は次へ
            }
        }
        return buildingsList
    }

    /**
     * 物件IDリストのJSONを生成する
     */
    fun buildingIdsJson(myIds: List<String>): JSONObject {
        // IDs keep their given order and duplicates are kept; an empty list gives an empty
        // "buildings" array.
        val json = JSONObject()
        val buildingsArray = JSONArray()
        for (myId in myIds) {
            buildingsArray.put(myId)
        }
        json.put("buildings", buildingsArray)
        return json
    }
}
