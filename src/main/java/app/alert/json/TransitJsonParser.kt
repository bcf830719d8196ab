/*
 * Turns JSON responses into the app's model objects: a total result count chosen by API kind, a
 * list of reviews, review scores, a route's stations and edges, and route polylines as lists of
 * map points. The object holds no state. Each parser takes a nullable JSONObject, builds a fresh
 * result and returns it, so the calls can come in any order. Most lookups go through JsonHelper,
 * which is handed objects that may be null. fillStationCode works differently: it changes a
 * ProfileDetails in place, filling its image name from the ImageType or ImageCategory enums.
 */
package app.alert.json

import app.endpoints.ApiType
import app.endpoints.ImageCategory
import app.endpoints.ImageType
import app.listing2.Catalog
import app.listing2.CatalogState
import app.listing2.SearchQueryBuilder
import app.listing2.ItemGroup
import app.listing2.KeywordBannerSet
import app.listing2.ProfileDetails
import app.listing2.UrlList
import app.listing2.UrlParts
import app.mapbox.util.createPoint
import app.util2.StringUtils
import com.mapbox.geojson.Point
import org.json.JSONObject

/**
 * JSON parser for search responses: result counts, reviews, review scores,
 * route stations and route polylines.
 */
object TransitJsonParser {

    // =========================================================================
    // parseTotalResults() - Parse total result count
    // =========================================================================

    fun parseTotalResults(json: JSONObject?, apiKind: ApiType): Int {
        // Where the count sits depends on the API kind, and any kind not listed below yields 0.
        return when (apiKind) {
            ApiType.NEW_API -> {
                StringUtils.parseIntOrDefault(JsonHelper.getIntString(json, "HitCount"))
            }
            ApiType.USED_API -> {
                val resultSet = JsonHelper.optJSONObject(json, "ResultSet")
                val dataType = JsonHelper.getStringOrEmpty(json, "DataType")
                // For grouped results the original total is preferred when the result set has it.
                // For example, DataType "group" with both TotalResultsOriginal and
                // TotalResultsAvailable present reads TotalResultsOriginal, while any other
                // DataType always reads TotalResultsAvailable.
                val key = if ("group" == dataType) {
                    if (resultSet?.has("TotalResultsOriginal") == true) "TotalResultsOriginal"
                    else "TotalResultsAvailable"
                } else {
                    "TotalResultsAvailable"
                }
                StringUtils.parseIntOrDefault(JsonHelper.getIntString(resultSet, key))
            }
            // Both rental kinds share one layout, so they read the same key.
            ApiType.RENTAL_API, ApiType.RENTAL_DETAILS_API -> {
                val resultSet = JsonHelper.optJSONObject(json, "ResultSet")
                StringUtils.parseIntOrDefault(JsonHelper.getIntString(resultSet, "TotalResultsAvailable"))
            }
            else -> 0
        }
    }

    // =========================================================================
    // Additional parsers: reviews, ratings, routes
    // =========================================================================

    /**
     * Parse review details.
     */
    fun parseReviewDetail(json: JSONObject?): Catalog? {
        // A Catalog is returned even for null input, so callers get an empty result rather than
        // null despite the nullable return type.
        val controller = Catalog()
        if (json == null) {
            return controller
        }
        // Each field is copied only when its key exists, so missing keys leave the Catalog's
        // defaults in place and getString is never called on an absent key.
        if (json.has("topic_id")) {
            controller.third = json.getString("topic_id")
        }
        if (json.has("total_comment_count")) {
            controller.second = json.getString("total_comment_count")
        }
        if (json.has("comments")) {
            // If the comments value can't be read as an array, parsing stops here and the topic id
            // and count already set are still returned.
            val array = JsonHelper.toArray(json, "comments") ?: return controller
            for (i in 0 until array.length()) {
                val commentJson = array.getJSONObject(i)
                val comment = SearchQueryBuilder()
                if (commentJson.has("score")) {
                    comment.phone = commentJson.getString("score")
                }
                if (commentJson.has("topic_perspective_id")) {
                    comment.email = commentJson.getString("topic_perspective_id")
                }
                if (commentJson.has("perspective_label")) {
                    comment.name = commentJson.getString("perspective_label")
                }
                if (commentJson.has("useful_count")) {
                    comment.note = commentJson.getString("useful_count")
                }
                if (commentJson.has("has_my_useful")) {
                    // Only a value whose string form is exactly "true" sets the flag; values such
                    // as "1" or "TRUE" leave it false.
                    comment.isLoaded = commentJson.getString("has_my_useful") == "true"
                }
                if (commentJson.has("comment")) {
                    comment.zip = commentJson.getString("comment")
                }
                if (commentJson.has("comment_id")) {
                    comment.address = commentJson.getString("comment_id")
                }
                if (commentJson.has("inflow_source")) {
                    comment.memo = commentJson.getString("inflow_source")
                }
                // A missing posted_at or reviewer label becomes an empty string rather than null.
                comment.tag = JsonHelper.getStringOrNull(commentJson, "posted_at") ?: ""
                val reviewerInfo = commentJson.optJSONObject("reviewer_information")
                if (reviewerInfo != null) {
                    comment.building = JsonHelper.getStringOrNull(reviewerInfo, "relation_with_building_label") ?: ""
                    comment.code = JsonHelper.getStringOrNull(reviewerInfo, "user_age_range_label") ?: ""
                    comment.title = JsonHelper.getStringOrNull(reviewerInfo, "user_gender_label") ?: ""
                    comment.kind = JsonHelper.getStringOrNull(reviewerInfo, "user_family_structure_label") ?: ""
                }
                // Comments keep the order of the JSON array.
                controller.entries.add(comment)
            }
        }
        return controller
    }

    /**
     * Parses review score information
     */
    fun parseReviewScores(json: JSONObject?): Catalog? {
        val controller = Catalog()

        // Error codes anywhere in the response end parsing early
        val jsonString = json?.toString() ?: ""
        if (jsonString.isNotEmpty() && (
            jsonString.contains("B40401") ||
            jsonString.contains("R40401")
        )) {
            // The active flag marks this early exit, and no counts or scores are filled in.
            // Because the whole serialized response is searched, either marker appearing in any
            // key or value, including comment text, triggers it.
            controller.active = true
            return controller
        }

        // A null json gave an empty string above, so it passes the marker check and returns the
        // empty Catalog here.
        if (json == null) {
            return controller
        }

        // Missing totals become empty strings rather than null.
        controller.second = JsonHelper.getStringOrNull(json, "total_comment_count") ?: ""
        controller.first = JsonHelper.getStringOrNull(json, "total_average_score") ?: ""
        controller.fourth = JsonHelper.getStringOrNull(json, "total_score_count") ?: ""

        if (json.has("scores")) {
            val array = JsonHelper.toArray(json, "scores") ?: return controller
            for (i in 0 until array.length()) {
                val scoreJson = array.getJSONObject(i)
                val score = UrlList()
                if (scoreJson.has("perspectives")) {
                    // If one entry's perspectives can't be read as an array, the whole parse
                    // returns at once. That entry and all later ones are left out, while earlier
                    // ones stay.
                    val array2 = JsonHelper.toArray(scoreJson, "perspectives") ?: return controller
                    for (i2 in 0 until array2.length()) {
                        val perspectiveJson = array2.getJSONObject(i2)
                        val perspectiveList = score.urls
                        val perspective = UrlParts()
                        // These reads are not guarded by has(), so a perspective missing any of
                        // the four keys makes getString throw JSONException out of this method.
                        perspective.host = perspectiveJson.getString("perspective_label")
                        perspective.query = perspectiveJson.getString("average_score")
                        perspective.scheme = perspectiveJson.getString("comment_count")
                        perspective.path = perspectiveJson.getString("perspective_div")
                        perspectiveList.add(perspective)
                    }
                }
                // A score entry with no perspectives key is still added, with an empty url list.
                controller.items.add(score)
            }
        }
        return controller
    }

    /**
     * Parses route search response: station data and the stations of each route's edges
     */
    fun parseRouteData(json: JSONObject?): CatalogState {
        val controller = CatalogState()
        val commaSplitter = Regex(",")

        // Parse Dictionary.Station into per-station data
        val stationMap = HashMap<String, Map<String, String>>()
        val dictionary = JsonHelper.optJSONObject(json, "Dictionary")
        val stations = JsonHelper.toArray(dictionary, "Station")
        if (stations != null) {
            for (i in 0 until stations.length()) {
                val station = stations.getJSONObject(i)
                val stationId = JsonHelper.getStringOrEmpty(station, "Id")
                val stationData = HashMap<String, String>()
                stationData["Id"] = stationId
                stationData["Name"] = JsonHelper.getStringOrEmpty(station, "Name")
                stationData["NearStationName"] = JsonHelper.getStringOrEmpty(station, "NearStationName")
                stationData["StationCode"] = JsonHelper.getStringOrEmpty(station, "StationCode")
                stationData["Type"] = JsonHelper.getStringOrEmpty(station, "Type")
                stationData["SecTime"] = JsonHelper.getStringOrEmpty(station, "SecTime")
                stationData["Entrance"] = JsonHelper.getStringOrEmpty(station, "Entrance")

                val geometry = JsonHelper.optJSONObject(station, "Geometry")
                val coords = JsonHelper.getStringOrEmpty(geometry, "Coordinates")
                // Splitting with limit 0 keeps trailing empty parts, which dropLastWhile then
                // removes; for example, "139.7,35.6," gives ["139.7","35.6"]. The first value is
                // stored as lon and the second as lat. With fewer than two parts, neither key is
                // set.
                val latLng = commaSplitter.split(coords, 0).dropLastWhile { it.isEmpty() }
                if (latLng.size >= 2) {
                    stationData["lon"] = latLng[0]
                    stationData["lat"] = latLng[1]
                }
                // Stations are keyed by Id, so a repeated Id keeps only the last entry, and
                // stations without an Id share the empty-string key.
                stationMap[stationId] = stationData
            }
        }
        controller.grouped = stationMap

        // Parse Feature[].RouteInfo.Edge[]
        val tabMap = HashMap<String, KeywordBannerSet>()
        val features = JsonHelper.toArray(json, "Feature")
        if (features != null) {
            for (i in 0 until features.length()) {
                val feature = features.getJSONObject(i)
                // Each feature becomes one tab keyed by its Id, and a repeated Id replaces the
                // earlier tab.
                val tabName = JsonHelper.getStringOrEmpty(feature, "Id")
                val tabData = KeywordBannerSet()
                val filterGroups = ArrayList<ItemGroup>()

                val routeInfo = JsonHelper.optJSONObject(feature, "RouteInfo")
                val edges = JsonHelper.toArray(routeInfo, "Edge")
                if (edges != null) {
                    for (j in 0 until edges.length()) {
                        val edge = edges.getJSONObject(j)
                        val filterGroup = ItemGroup()

                        val property = JsonHelper.optJSONObject(edge, "Property")
                        filterGroup.hint = JsonHelper.getStringOrEmpty(property, "TimeOnBoard")

                        // A rail label is set only when the edge has an inner rail name code. The
                        // display name wins over the plain rail name whenever it is non-empty.
                        if (JsonHelper.getStringOrEmpty(property, "InnerRailNameCode").isNotEmpty()) {
                            val railName = JsonHelper.getStringOrEmpty(property, "RailName")
                            val railDisplayName = JsonHelper.getStringOrEmpty(property, "RailDisplayName")
                            filterGroup.label = if (railDisplayName.isNotEmpty()) railDisplayName else railName
                        }

                        val vertices = JsonHelper.toArray(edge, "Vertex")
                        if (vertices != null) {
                            for (k in 0 until vertices.length()) {
                                val vertex = vertices.getJSONObject(k)
                                val vertexProperty = JsonHelper.optJSONObject(vertex, "Property")
                                val station = JsonHelper.optJSONObject(vertexProperty, "Station")
                                val target = JsonHelper.getStringOrEmpty(station, "Target")
                                // Each vertex target goes to two places: the tab's keywords, which
                                // collect every target across all edges of the feature in order,
                                // and this edge's own item list. Repeated targets are kept, not
                                // deduplicated, and a vertex without a target adds an empty
                                // string.
                                tabData.keywords.add(target)
                                filterGroup.items.add(target)
                            }
                        }
                        filterGroups.add(filterGroup)
                    }
                }
                tabData.banners = filterGroups
                tabMap[tabName] = tabData
            }
        }
        controller.entries = tabMap
        return controller
    }

    /**
     * Parses route paths from Feature array
     */
    fun parseRoutePaths(json: JSONObject?): List<List<Point>> {
        // One point list is returned per feature that has non-empty coordinates. Features without
        // coordinates are skipped, so list positions need not line up with the Feature array.
        val pathList = ArrayList<List<Point>>()
        val features = JsonHelper.toArray(json, "Feature")
        if (features != null) {
            for (i in 0 until features.length()) {
                val feature = features.getJSONObject(i)
                val geometry = JsonHelper.optJSONObject(feature, "Geometry")
                val coordinates = JsonHelper.getStringOrEmpty(geometry, "Coordinates")
                if (coordinates.isNotEmpty()) {
                    val spaceSplitter = Regex(" ")
                    // Coordinates are space-separated "x,y" pairs; for example, "139.7,35.6
                    // 139.8,35.7" gives two pairs and so two points.
                    val coordPairs = spaceSplitter.split(coordinates, 0).dropLastWhile { it.isEmpty() }
                    val pointsList = ArrayList<Point>()
                    val commaSplitter = Regex(",")
                    for (pair in coordPairs) {
                        val parts = commaSplitter.split(pair, 0).dropLastWhile { it.isEmpty() }
                        if (parts.size >= 2) {
                            val lat = parts[1].toDouble()
                            val lon = parts[0].toDouble()
                            pointsList.add(createPoint(lat, lon))
                        }
                    }
                    // A feature whose pairs are all skipped still adds an empty list.
                    pathList.add(pointsList)
                }
            }
        }
        return pathList
    }

    /**
     * If the image name is empty, fills it from ImageType by the combined codes,
     * otherwise from ImageCategory by the first code.
     */
    fun fillStationCode(headerData: ProfileDetails?) {
        if (headerData == null) return

        val imageName = headerData.fifthValue
        // Nothing changes when an image name is already set.
        if (imageName == null || imageName.isEmpty()) {
            val first = headerData.firstValue
            val second = headerData.secondValue
            // Argument order matters here: firstValue goes in as secondaryCode and secondValue as
            // primaryCode, so firstValue "12" and secondValue "34" look up "C1234".
            val equipmentCode = resolveCode(first, second)
            if (equipmentCode.isNotEmpty()) {
                headerData.fifthValue = equipmentCode
                return
            }
            // This is reached when either code is missing or no ImageType matches. If no
            // ImageCategory code equals firstValue either, the image name stays unchanged.
            val cCategoryVal = ImageCategory.values().firstOrNull { headerData.firstValue == it.code }
            if (cCategoryVal != null) {
                headerData.fifthValue = cCategoryVal.imageName
            }
        }
    }

    /**
     * Returns the image name of the first ImageType whose code equals "C" followed by both codes.
     * It returns an empty string when either code is null or empty, or when nothing matches.
     */
    private fun resolveCode(secondaryCode: String?, primaryCode: String?): String {
        return if (secondaryCode.isNullOrEmpty() || primaryCode.isNullOrEmpty()) "" else {
            val fullCode = "C$secondaryCode$primaryCode"
            ImageType.values().firstOrNull { it.code == fullCode }?.imageName ?: ""
        }
    }

}
