/*
 * Turns search-response JSON into two report entities: a room-layout entity and a property-summary
 * context entity. Each parse method first needs a ResultSet object with a Result member and
 * returns null without one. It then walks nested arrays, taking only the first element at each
 * level. parseRoomLayout hands each extracted sub-object to parseJson, which maps it with Gson.
 * parseAdsSummary copies fields one by one into a newly created entity. No state is kept between
 * calls.
 */
package aireport.response

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import app.extensions.hasNonNullValue
import app.extensions.optJSONObjectList
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportNearestLineStation
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportSummaryContextEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.RoomLayoutEntity
import app.alert.json.JsonHelper
import org.json.JSONException
import org.json.JSONObject

class ResponseParser {

    companion object ParserCompanion {
        /**
         * JSONから任意のエンティティクラスにパースする
         * @param jsonObject JSONデータ
         * @param clazz パース先のエンティティクラス
         * @return パース済の`clazz`型のインスタンス(null の場合もあり)
         */
        fun <T> parseJson(jsonObject: JSONObject?, clazz: Class<T>): T? {
            // A missing object and malformed content both end in null, so callers cannot tell the
            // two apart; a new Gson instance is built on every call.
            try {
                jsonObject?.let {
                    // Goes through the object's string form because Gson does not read org.json
                    // objects directly.
                    return GsonBuilder().create().fromJson(jsonObject.toString(), clazz)
                }
                return null
            } catch (e: JSONException) {
                return null
            } catch (e: JsonParseException) {
                return null
            }
        }

        /**
         * 間取り情報のパース
         * @return `ResultSet#Result`で囲われた構造をエンティティクラスにマッピング
         */
        @Throws(JSONException::class)
        fun parseRoomLayout(json: JSONObject): RoomLayoutEntity? {
            // Here Result is read as a single object, whereas parseAdsSummary reads it as a list.
            val resultSetJson = JsonHelper.optJSONObject(json, "ResultSet") ?: return null
            val resultJson = JsonHelper.optJSONObject(resultSetJson, "Result") ?: return null

            // Follows Transports, Lines and Stations, keeping only the first entry at each level;
            // if any step is null or empty, stationJson ends up null and parseJson then gives a
            // null station.
            val stationJson = resultJson.optJSONObjectList("Transports")
                ?.firstOrNull()?.optJSONObjectList("Lines")
                ?.firstOrNull()?.optJSONObjectList("Stations")
                ?.firstOrNull()

            // The same first-entry walk runs through Locations, Prefectures, Groups and Geos down
            // to a single geo object.
            val geoJson = resultJson.optJSONObjectList("Locations")
                ?.firstOrNull()?.optJSONObjectList("Prefectures")
                ?.firstOrNull()?.optJSONObjectList("Groups")
                ?.firstOrNull()?.optJSONObjectList("Geos")
                ?.firstOrNull()

            val station: RoomLayoutEntity.RoomLayoutStationEntity?= parseJson(stationJson, RoomLayoutEntity.RoomLayoutStationEntity::class.java)
            val geo: RoomLayoutEntity.RoomLayoutGeoEntity?= parseJson(geoJson, RoomLayoutEntity.RoomLayoutGeoEntity::class.java)

            val otherViewJson = JsonHelper.optJSONObject(resultJson, "OtherView")
            // OtherView is mapped onto the whole RoomLayoutEntity type, but only its
            // detailRoomLayouts is kept; station and geo come from the walks above.
            val otherView = parseJson(otherViewJson, RoomLayoutEntity::class.java)

            // An entity is returned even when all three parts are null, as long as ResultSet and
            // Result were present.
            return RoomLayoutEntity(
                detailRoomLayouts  = otherView?.detailRoomLayouts,
                roomLayoutStationEntity = station,
                roomLayoutGeoEntity = geo
            )
        }

        /**
         * 物件概要情報のパース
         */
        @Throws(JSONException::class)
        fun parseAdsSummary(adsResponseJson: JSONObject) : AIReportSummaryContextEntity? {
            val resultSet = JsonHelper.optJSONObject(adsResponseJson, "ResultSet") ?: return null
            // Only the first element of the Result list is summarised; an empty list returns null.
            val result = resultSet.optJSONObjectList("Result") ?: return null
            val resultJson: JSONObject = result.firstOrNull() ?: return null

            // Any field not assigned below keeps the value given by the entity's no-argument
            // constructor.
            val contextEntity = AIReportSummaryContextEntity()

            // トップレベルのフィールド
            contextEntity.price                   = JsonHelper.optDouble(resultJson, "Price")
            contextEntity.managementCost          = JsonHelper.optInt(resultJson, "MonthlyManagementCost")
            contextEntity.monopolyAreaLabel       = JsonHelper.getStringOrEmpty(resultJson, "MonopolyAreaLabel")
            contextEntity.imageUrl                = JsonHelper.getStringOrEmpty(resultJson, "ExternalImageUrl")
            contextEntity.totalFloorNum           = JsonHelper.optInt(resultJson, "TotalFloorNum")
            contextEntity.priceLabel              = JsonHelper.getStringOrEmpty(resultJson, "PriceLabel")
            contextEntity.coordinates             = JsonHelper.getStringOrEmpty(resultJson, "CoordinatesWgs")
            contextEntity.isComplementedCoordinates = JsonHelper.optBoolean(resultJson, "IsComplementedCoordinates")
            contextEntity.minutesFromStation      = JsonHelper.optInt(resultJson, "MinutesFromStation")
            contextEntity.detailRoomLayout        = JsonHelper.optInt(resultJson, "DetailRoomLayout")
            contextEntity.structureId             = JsonHelper.getStringOrEmpty(resultJson, "StructureId")

            // ネストされたフィールド
            val locationView = JsonHelper.optJSONObject(resultJson, "LocationView")
            // locationView is null when LocationView is absent and is passed to the helper as it
            // is; structureView below is treated the same way.
            contextEntity.geoName     = JsonHelper.getStringOrEmpty(locationView, "GeoName")
            contextEntity.geoCode     = JsonHelper.getStringOrEmpty(locationView, "GeoCode")
            contextEntity.oazaName    = JsonHelper.getStringOrEmpty(locationView, "OazaName")

            val structureView = JsonHelper.optJSONObject(resultJson, "StructureView")
            contextEntity.buildingName = JsonHelper.getStringOrEmpty(structureView, "BuildingName")

            // 駅情報の抽出
            val transports = resultJson.optJSONObjectList("Transports") ?: emptyList()

            // The first transport is recorded whether or not it carries a walking time.
            transports.firstOrNull()?.let { first ->
                contextEntity.firstStationName    = JsonHelper.getStringOrEmpty(first, "StationName")
                contextEntity.firstStationCode    = JsonHelper.getStringOrEmpty(first, "StationCode")
            }

            // The nearest station is the first transport with a non-null MinutesFromStation. With
            // transports [A without minutes, B with 7], the first station is A, but the nearest is
            // B with 7 minutes.
            transports
                .firstOrNull { it.hasNonNullValue("MinutesFromStation") }
                ?.let { nearest ->
                    contextEntity.nearestStationCode    = JsonHelper.getStringOrEmpty(nearest, "StationCode")
                    contextEntity.nearestStationName    = JsonHelper.getStringOrEmpty(nearest, "StationName")
                    contextEntity.nearestMinutesFromStation = JsonHelper.optInt(nearest, "MinutesFromStation")
                    contextEntity.nearestLineName       = JsonHelper.getStringOrEmpty(nearest, "LineName")
                }

            // 路線・駅マップの構築
            contextEntity.nearestStationMap = transports
                .asSequence()
                .filter { it.hasNonNullValue("StationName") }
                .filter { it.hasNonNullValue("StationCode") }
                .filter { it.hasNonNullValue("LineCode") }
                .distinctBy { JsonHelper.getStringOrEmpty(it, "LineCode") }
                .map { hasLine ->
                    AIReportNearestLineStation(
                        lineCode        = JsonHelper.getStringOrEmpty(hasLine, "LineCode"),
                        stationCode     = JsonHelper.getStringOrEmpty(hasLine, "StationCode")
                    )
                }
                .toList()

            // nearestStationMap holds one entry per distinct LineCode. Only transports that have
            // StationName, StationCode and LineCode count, and the earliest one for each line
            // wins: (L1,S1), (L1,S2), (L2,S3) give [(L1,S1), (L2,S3)].
            return contextEntity
        }
    }

}
