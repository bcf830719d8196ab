/*
 * Builds a location query from intentManager, sends it, and turns the response into code-to-name
 * maps for prefectures, lines, stations and cities, plus an area label and content id in "bid"
 * mode. execute calls buildQueryParams, which also sets apiType, and parseResponse later branches
 * on that apiType. buildQueryParams must therefore run before the response is parsed. The type
 * field chooses the request mode ("geo" by default, or "pf", "st" or "bid"). It shapes both the
 * query parameters and the parsing, and it is passed back to the listener. A successful parse ends
 * with onSearchParams, while an error ends with onDone.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.JsonHelper
import app.alert.json.MansionParser
import app.alert.json.RentalParser
import app.endpoints.ApiType
import app.endpoints.ContentType
import app.listing.EstateSearchCallback
import app.util2.ApiParamBuilder
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

class LocationNameApiService(
    context: Context, private val listener: EstateSearchCallback
) : ApiRequest(context) {

    /**
     * Stays COMMON_API, so parsing uses the raw-JSON else branch, until buildQueryParams replaces
     * it with the type derived from the intent's article kind.
     */
    private var apiType = ApiType.COMMON_API

    /**
     * Any value other than "pf", "st", "geo" or "bid" sends only the count parameters and adds no
     * filter.
     */
    private var type = "geo"

    override fun getApiName(): String = LocationNameApiService::class.java.simpleName

    /**
     * This must be called before execute, because both buildQueryParams and parseResponse read
     * type.
     */
    fun setType(type: String) {
        this.type = type
    }

    /**
     * An error calls onDone instead of onSearchParams, so a listener gets exactly one of the two
     * from each response this class handles.
     */
    override fun handleError(result: OkHttpCommonManager.Result?) { listener.onDone() }

    /**
     * A null json still reaches onSearchParams, with four empty maps and empty area and contentId
     * strings.
     */
    override fun parseResponse(json: JSONObject?) {
        val mapPrefectures = HashMap<String, String>()
        val mapLines = HashMap<String, String>()
        val mapStations = HashMap<String, String>()
        val mapCities = HashMap<String, String>()
        // area and contentId are filled only in "bid" mode, and only when the response contains a
        // first item; otherwise they stay empty.
        var area = ""
        var contentId = ""

        if (json != null) {
            when (apiType) {

                ApiType.NEW_API -> {
                    if (type == "bid") {
                        // Only the first parsed mansion is read; if there is none, nothing is
                        // added in this branch.
                        val mansion = MansionParser.parseMansions(json).firstOrNull()
                        if (mansion != null) {
                            // contentId comes from the mansion's rent field and area from its
                            // price field.
                            contentId = mansion.rent
                            area = mansion.price
                            // Only the first element of photos is used. Its postcode keys the
                            // prefecture map, and its city keys the city map with state and zip
                            // joined, so state "A" and zip "1" give "A1".
                            val address = mansion.photos?.firstOrNull()
                            if (address != null) {
                                mapPrefectures[address.postcode] = address.region
                                if (address.city.isNotEmpty()) {
                                    mapCities[address.city] = address.state + address.zip
                                }
                            }
                            // Rooms with an empty title or subheading add no line or station
                            // entry, and a repeated key here overwrites the earlier value.
                            for (article in mansion.rooms) {
                                if (article.title.isNotEmpty()) {
                                    mapLines[article.title] = article.summary
                                }
                                if (article.subheading.isNotEmpty()) {
                                    mapStations[article.subheading] = article.body
                                }
                            }
                        }
                    } else {
                        // Prefectures, lines and stations keep the first name seen for a code
                        // because of the containsKey checks, while cities use plain assignment, so
                        // the last name wins.
                        val result = MansionParser.parseSearchResult(json)
                        for (formNode in result.items) {
                            for (settings in formNode.children) {
                                if (!mapPrefectures.containsKey(settings.first)) {
                                    mapPrefectures[settings.first] = settings.second
                                }
                                for (manifest in settings.items) {
                                    for (group in manifest.entries) {
                                        for (link in group.entries) {
                                            mapCities[link.title] = link.url
                                        }
                                    }
                                }
                            }
                        }
                        for (section in result.events) {
                            for (attribute in section.subItems) {
                                if (!mapLines.containsKey(attribute.label)) {
                                    mapLines[attribute.label] = attribute.description
                                }
                                for (range in attribute.entries) {
                                    if (!mapStations.containsKey(range.first)) {
                                        mapStations[range.first] = range.second
                                    }
                                }
                            }
                        }
                    }
                }

                // Both rental API types are handled the same way; buildQueryParams has already
                // turned RENTAL_API into RENTAL_DETAILS_API for "bid".
                ApiType.RENTAL_API, ApiType.RENTAL_DETAILS_API -> {
                    if (type == "bid") {
                        // In "bid" mode only the first listing group is used. Its address becomes
                        // the area, and its name takes over when the address is empty.
                        val group = RentalParser.parseListings(json, ContentType.AD).firstOrNull()
                        if (group != null) {
                            contentId = group.id
                            area = group.address
                            if (area.isEmpty()) {
                                area = group.name
                            }
                        }
                    } else {
                        // Uses the same traversal and first-wins or last-wins rules as the NEW_API
                        // search branch, but with RentalParser's result.
                        val result = RentalParser.parseSearchResult(json)
                        for (formNode in result.items) {
                            for (settings in formNode.children) {
                                if (!mapPrefectures.containsKey(settings.first)) {
                                    mapPrefectures[settings.first] = settings.second
                                }
                                for (manifest in settings.items) {
                                    for (group in manifest.entries) {
                                        for (link in group.entries) {
                                            mapCities[link.title] = link.url
                                        }
                                    }
                                }
                            }
                        }
                        for (section in result.events) {
                            for (attribute in section.subItems) {
                                if (!mapLines.containsKey(attribute.label)) {
                                    mapLines[attribute.label] = attribute.description
                                }
                                for (range in attribute.entries) {
                                    if (!mapStations.containsKey(range.first)) {
                                        mapStations[range.first] = range.second
                                    }
                                }
                            }
                        }
                    }
                }

                else -> {
                    // Both modes read into itemJson and then share the Location and Transport walk
                    // below; only how itemJson is found differs.
                    var itemJson: JSONObject? = null
                    if (type == "bid") {
                        // "bid" reads the first element of ResultSet.Result. Name gives the area,
                        // CrossId the content id, and the first Locations entry's Address fills in
                        // for an empty Name.
                        val result = JsonHelper.optJSONObject(json, "ResultSet")
                        if (result != null) {
                            val items = JsonHelper.optArray(result, "Result")
                            if (items != null) {
                                itemJson = JsonHelper.optObject(items, 0)
                            }
                        }
                        if (itemJson != null) {
                            area = JsonHelper.getStringOrNull(itemJson, "Name") ?: ""
                            contentId = JsonHelper.getStringOrNull(itemJson, "CrossId") ?: ""
                            if (area.isEmpty()) {
                                val locations = JsonHelper.optArray(itemJson, "Locations")
                                if (locations != null) {
                                    val location = JsonHelper.optObject(locations, 0)
                                    if (location != null) {
                                        area = JsonHelper.getStringOrNull(location, "Address") ?: ""
                                    }
                                }
                            }
                        }
                    } else {
                        // Other modes read the single ResultSet.RESULT object instead of an array
                        // element.
                        val result = JsonHelper.optJSONObject(json, "ResultSet")
                        if (result != null) {
                            itemJson = JsonHelper.optJSONObject(result, "RESULT")
                        }
                    }
                    // The path is Location, then Prefectures, then Groups, then Geos. Each
                    // prefecture and city is added only when both its GovernmentCode and Name are
                    // present, and a later entry overwrites an earlier one.
                    val locations = JsonHelper.optArray(itemJson, "Location")
                    if (locations != null) {
                        for (i in 0 until locations.length()) {
                            val location = locations.getJSONObject(i)
                            val govCodes = JsonHelper.optArray(location, "Prefectures")
                            if (govCodes != null) {
                                for (j in 0 until govCodes.length()) {
                                    val govCodeLoc = govCodes.getJSONObject(j)
                                    val govCode =
                                        JsonHelper.getStringOrNull(govCodeLoc, "GovernmentCode")
                                    if (govCode != null) {
                                        val name = JsonHelper.getStringOrNull(govCodeLoc, "Name")
                                        if (name != null) mapPrefectures[govCode] = name
                                    }
                                    val groups = JsonHelper.optArray(govCodeLoc, "Groups")
                                    if (groups != null) {
                                        for (k in 0 until groups.length()) {
                                            val groupLocation = groups.getJSONObject(k)
                                            val geos = JsonHelper.optArray(groupLocation, "Geos")
                                            if (geos != null) {
                                                for (l in 0 until geos.length()) {
                                                    val cityLocation = geos.getJSONObject(l)
                                                    val cityCode = JsonHelper.getStringOrNull(
                                                        cityLocation, "GovernmentCode"
                                                    )
                                                    if (cityCode != null) {
                                                        val name = JsonHelper.getStringOrNull(
                                                            cityLocation, "Name"
                                                        )
                                                        if (name != null) mapCities[cityCode] = name
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The path is Transport, then Lines, then Stations. Line names overwrite
                    // earlier ones, while a station code keeps the first name found, because its
                    // lookup runs only when the code is not yet in the map.
                    val routes = JsonHelper.optArray(itemJson, "Transport")
                    if (routes != null) {
                        for (i in 0 until routes.length()) {
                            val route = routes.getJSONObject(i)
                            val lines = JsonHelper.optArray(route, "Lines")
                            if (lines != null) {
                                for (j in 0 until lines.length()) {
                                    val line = lines.getJSONObject(j)
                                    val code = JsonHelper.getStringOrNull(line, "Code")
                                    if (code != null) {
                                        val name = JsonHelper.getStringOrNull(line, "Name")
                                        if (name != null) mapLines[code] = name
                                    }

                                    val stations = JsonHelper.optArray(line, "Stations")
                                    if (stations != null) {
                                        for (k in 0 until stations.length()) {
                                            val station = stations.getJSONObject(k)
                                            val code = JsonHelper.getStringOrNull(station, "Code")
                                            if (code != null) {
                                                if (!mapStations.containsKey(code)) {
                                                    val name =
                                                        JsonHelper.getStringOrNull(station, "Name")
                                                    if (name != null) mapStations[code] = name
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Called on every successful parse, even when every map is empty, with type passed back so
        // the listener can tell which query mode the result belongs to.
        listener.onSearchParams(
            mapPrefectures, mapLines, mapStations, mapCities, area, contentId, type
        )
    }

    /**
     * buildQueryParams runs first, so apiType is set before the request is created and before its
     * response is parsed.
     */
    fun execute() {
        createJsonObjectRequest(buildQueryParams())
    }

    /**
     * Sets apiType as a side effect. In "bid" mode it adds URL parameters for a single item;
     * otherwise it adds count parameters, and then a filter for "pf", "st" or "geo".
     */
    fun buildQueryParams(): Map<String, String> {
        val intent = intentManager
        val kind = intent?.articleKind?.code
        // If intentManager or its article kind is null, the null kind still goes to fromKind.
        apiType = ApiType.fromKind(kind)
        val params = HashMap<String, String>()

        if (type == "bid") {
            // Both rental types are changed to RENTAL_DETAILS_API, so both the URL and
            // parseResponse's rental branch use the details type.
            if (apiType == ApiType.RENTAL_DETAILS_API || apiType == ApiType.RENTAL_API) {
                apiType = ApiType.RENTAL_DETAILS_API
                ApiParamBuilder.putApiUrlParams(context, params, apiType, "smpl")
                // stationId is the id being looked up. It is sent as ad_id when StringUtils.isAdId
                // accepts it, and otherwise as property_id together with type=property.
                val cd = intentManager?.stationId
                if (cd != null) {
                    if (StringUtils.isAdId(cd)) {
                        params["ad_id"] = cd
                    } else {
                        params["property_id"] = cd
                        params["type"] = "property"
                    }
                }
            } else {
                // Non-rental kinds send the same stationId under the bid key instead.
                ApiParamBuilder.putApiUrlParams(context, params, apiType, "smpl")
                val cd = intentManager?.stationId
                if (cd != null) {
                    params["bid"] = cd
                }
                // Only USED_API adds the ag_flg and ag_flg_ignore parameters, both set to "1".
                if (apiType == ApiType.USED_API) {
                    params["ag_flg"] = "1"
                    params["ag_flg_ignore"] = "1"
                }
            }
        } else {
            ApiParamBuilder.putCountApiParams(params, apiType, type)
        }

        // "bid" matches none of the branches below, so it gets no location filter.
        if (type == "pf") {
            val prefec = intentManager?.prefecture
            if (prefec != null) {
                val code = prefec.code
                if (code != null) {
                    params["pf"] = code
                }
            }
        } else if (type == "st") {
            // Only line and station codes whose name is missing or empty are collected, so the
            // request covers just the codes the intent does not already name.
            val lineCodes = ArrayList<String>()
            val stationCodes = ArrayList<String>()

            val manager = intentManager
            if (manager != null) {
                val stations = manager.lineStations
                if (stations != null) {
                    for (ls in stations) {
                        val line = ls.line
                        val station = ls.station
                        if (line != null) {
                            val lineCode = line.code
                            if (lineCode != null) {
                                val lineName = line.name
                                if (lineName == null || lineName.isEmpty()) {
                                    lineCodes.add(lineCode)
                                }
                            }
                        }
                        if (station != null) {
                            val stCode = station.code
                            if (stCode != null) {
                                val stName = station.name
                                if (stName == null || stName.isEmpty()) {
                                    stationCodes.add(stCode)
                                }
                            }
                        }
                    }
                }
            }

            if (lineCodes.isNotEmpty()) {
                // Codes are joined with single spaces, so the codes "11" and "12" become "11 12";
                // ln and st are left out when nothing was collected.
                val lines = TextUtils.join(" ", lineCodes)
                params["ln"] = lines
            }
            if (stationCodes.isNotEmpty()) {
                val stations = TextUtils.join(" ", stationCodes)
                params["st"] = stations
            }
        } else if (type == "geo") {
            val cities = ArrayList<CharSequence>()
            val manager = intentManager
            if (manager != null) {
                val list = manager.cities
                if (list != null) {
                    for (city in list) {
                        val code: CharSequence? = city.code
                        val name: CharSequence? = city.name
                        if (code != null && code.isNotEmpty()) {
                            if (name == null || name.isEmpty()) {
                                cities.add(code)
                            }
                        }
                    }
                }
            }
            // Unlike ln and st, geo is always added; when no city qualifies, its value is the
            // empty join result.
            val join = TextUtils.join(" ", cities)
            params["geo"] = join
        }
        return params
    }
}
