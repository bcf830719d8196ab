/*
 * Builds inquiry web URLs for a single property (from a kind plus ids, or from a listing object)
 * or for a list of items, and records the requested ids per kind in a map. Each public builder
 * picks a base URL by ApiType with getInquiryUrl, appends a query prefix and parameter name from
 * buildQuery and getParamName, then the id. It then adds the UTM parameters from getUtmParam when
 * the kind maps to a known category. Rental URLs can carry a user_num read from AppPrefs, and the
 * used type sends its cross id instead of bid.
 */
package inquiry

import android.content.Context
import android.text.TextUtils
import app.endpoints.ApiUrls
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.estate.ui.EstateInfoBase
import app.estate.ui.PropertyItem
import app.listing2.PropertyListing
import app.util2.AppPrefs
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.TopActivity

object InquiryUrlBuilder {

    /**
     * Returns the query prefix followed by the parameter name. For example, NEW_API gives
     * "?scdtlreq=dtl_upper&bid=", USED_API gives "?req[]=", and a null or other type gives
     * "/input?id[]=". bid is only read on the rental path.
     */
    private fun buildQuery(apiKind: ApiType?, bid: String? = null): String {
        var queryStr = "/input?"
        if (apiKind === ApiType.NEW_API) {
            queryStr = "?scdtlreq=dtl_upper&"
        } else if (apiKind === ApiType.USED_API) {
            queryStr = "?"
        } else if (apiKind === ApiType.RENTAL_API) {
            queryStr = "?"
        }

        return queryStr + getParamName(apiKind, bid)
    }

    private fun getParamName(apiKind: ApiType?, bid: String?): String {
        val paramName: String
        if (apiKind === ApiType.NEW_API) {
            paramName = "bid="
        } else if (apiKind === ApiType.USED_API) {
            paramName = "req[]="
        } else if (apiKind === ApiType.RENTAL_API) {
            // Rental requires a non-null bid, because the !! throws on null. Whether
            // StringUtils.isAdId accepts the id decides between the ad_id[] and property_id[]
            // parameter names.
            paramName = if (StringUtils.isAdId(bid!!)) "ad_id[]=" else "property_id[]="
        } else {
            paramName = "id[]="
        }

        return paramName
    }

    /**
     * Only the new and rental types have their own base URLs; every other type, null included,
     * gets BUY_INQUIRY_INFO_WEB_URL.
     */
    private fun getInquiryUrl(apiKind: ApiType?): String {
        var url: String
        if (apiKind === ApiType.NEW_API) {
            url = ApiUrls.NEW_INQUIRY_WEB_URL.toString()
        } else if (apiKind === ApiType.RENTAL_API) {
            url = ApiUrls.RENT_INQUIRY_WEB_URL.toString()
        } else {
            url = ApiUrls.BUY_INQUIRY_INFO_WEB_URL.toString()
        }

        return url
    }

    fun buildSearchUrl(
        kind: String,
        bid: String,
        crossId: String?,
        argMap: MutableMap<String, Set<String>>?
    ): String {
        val apiKind = ApiType.fromKind(kind)
        var url = getInquiryUrl(apiKind)

        var query = ""
        var id: String? = bid
        // Only rental needs the id to pick its parameter name, so the other types pass null.
        if (apiKind === ApiType.RENTAL_API) {
            query = buildQuery(apiKind, id)
        } else {
            if (apiKind === ApiType.USED_API) {
                id = crossId
            }
            query = buildQuery(apiKind, null)
        }

        url += query + id

        val utmParam = getUtmParam(kind)
        if (!TextUtils.isEmpty(utmParam)) {
            url += "&" + utmParam
        }

        val infoMap = argMap ?: HashMap()
        val idSet = HashSet<String>()
        // Stores a single-element id set under kind, with an empty string standing for a null id.
        // This replaces any set already held for that kind.
        idSet.add(if (id == null) "" else id)
        infoMap[kind] = idSet

        return url
    }

    fun buildListUrl(
        activity: TopActivity,
        itemList: Map<String, PropertyItem>,
        map: MutableMap<String, MutableSet<String>>
    ): String {
        val builder = StringBuilder()
        var apiKind: ApiType? = null
        var firstParam: String? = null
        var firstKind = ""

        // Items are appended in the map's iteration order, and that order decides which item
        // counts as first.
        for (entry in itemList.entries) {
            val item: EstateInfoBase = entry.value
            // apiKind is overwritten on every pass, so the base URL built after the loop follows
            // the last item's type.
            apiKind = ApiType.fromKind(item.layout)
            val isFirst = builder.length == 0
            // The first non-empty layout is kept so the UTM parameters follow the first item's
            // kind.
            if (TextUtils.isEmpty(firstKind) && !TextUtils.isEmpty(item.layout)) {
                firstKind = item.layout.toString()
            }

            var idType: String?
            if (apiKind === ApiType.RENTAL_API) {
                if (isFirst) {
                    // Only the first rental item opens the query, and it starts with user_num.
                    // Every later item is joined with "&" and carries its own parameter name.
                    builder.append("?user_num=" + AppPrefs.getUserNum(activity))
                    builder.append("&")
                } else {
                    builder.append("&")
                }
                idType = item.subtitle
                builder.append(getParamName(apiKind, idType))
                builder.append(idType)
            } else if (apiKind === ApiType.NEW_API) {
                if (isFirst) {
                    builder.append(buildQuery(apiKind))
                }

                // Further ids are joined to the first parameter by commas
                if (firstParam != null) {
                    builder.append(",")
                } else {
                    firstParam = getParamName(apiKind, item.subtitle)
                }
                idType = item.subtitle
                builder.append(idType)
            } else {
                if (isFirst) {
                    builder.append(buildQuery(apiKind))
                }

                // Further ids repeat the parameter name
                if (firstParam != null) {
                    // Two used-type items named A and B produce "?req[]=A&req[]=B". Unlike the
                    // other branches, this branch sends item.name rather than item.subtitle.
                    builder.append("&")
                    builder.append(firstParam)
                } else {
                    firstParam = getParamName(apiKind, item.subtitle)
                }
                idType = item.name
                builder.append(idType)
            }

            // Collect the requested ids per kind
            if (map.containsKey(item.layout)) {
                val idSet = map[item.layout]
                idSet?.add(if (idType == null) "" else idType)
            } else {
                val idSet = HashSet<String>()
                idSet.add(if (idType == null) "" else idType)
                // A null layout is stored under the empty-string key.
                map[item.layout ?: ""] = idSet
            }
        }

        // With an empty itemList, apiKind stays null and the result is just the buy base URL.
        var url = getInquiryUrl(apiKind) + builder.toString()

        val utmParam = getUtmParam(firstKind)
        if (!TextUtils.isEmpty(utmParam)) {
            url += "&" + utmParam
        }

        return url
    }

    fun buildDetailUrl(
        estateDetailValueObject: PropertyListing,
        argMap: MutableMap<String, Set<String>>?,
        context: Context
    ): String {
        val typeCode = estateDetailValueObject.typeCode
        val apiKind = ApiType.fromKind(typeCode)
        var url = getInquiryUrl(apiKind)

        var query: String? = null
        val id: String
        var propertyId: String? = null
        if (apiKind === ApiType.RENTAL_API) {
            id = estateDetailValueObject.bid
            query = buildQuery(apiKind, id)
            query += id
            // user_num is added only when the rental id is not an ad id.
            if (!StringUtils.isAdId(id)) {
                query += "&user_num=" + AppPrefs.getUserNum(context)
            }

            // For rental, the listing's propertyId is what gets recorded in the id map, not the
            // bid.
            propertyId = estateDetailValueObject.propertyId
        } else {
            if (apiKind === ApiType.USED_API) {
                id = estateDetailValueObject.crossId
            } else {
                id = estateDetailValueObject.bid
            }

            query = buildQuery(apiKind)
            query += id
        }

        url += query

        val utmParam = getUtmParam(typeCode)
        if (!TextUtils.isEmpty(utmParam)) {
            url += "&" + utmParam
        }

        val infoMap = argMap ?: HashMap()
        val idSet = HashSet<String>()
        // The map records propertyId when it is non-empty, which only happens for rental.
        // Otherwise it records the id used in the URL.
        if (!TextUtils.isEmpty(propertyId)) {
            idSet.add(if (propertyId == null) "" else propertyId)
        } else {
            idSet.add(id)
        }
        infoMap[typeCode] = idSet

        return url
    }

    /**
     * Works like buildDetailUrl but takes the ids directly. It returns a new kind-to-ids map
     * paired with the URL instead of filling a caller's map.
     */
    fun buildPairUrl(
        kind: String,
        bid: String,
        propertyId: String,
        crossId: String,
        context: Context
    ): Pair<HashMap<String, Set<String>>, String> {
        val apiKind = ApiType.fromKind(kind)
        var url = getInquiryUrl(apiKind)

        val query: String
        var id = bid
        var pid: String? = propertyId
        if (apiKind === ApiType.RENTAL_API) {
            query = buildQuery(apiKind, bid)
            url += query + bid

            if (!StringUtils.isAdId(bid)) {
                url += "&user_num=" + AppPrefs.getUserNum(context)
            }
        } else {
            if (apiKind === ApiType.USED_API) {
                id = crossId
            }
            url += buildQuery(apiKind) + id
            // Clearing pid for non-rental types makes the map record the URL id (bid, or crossId
            // for used).
            pid = null
        }

        val suffix = getUtmParam(kind)
        if (suffix.length > 0) {
            url = url + "&" + suffix
        }

        val map = HashMap<String, Set<String>>()
        val ids: Set<String>
        // For example, a rental call with an empty propertyId records bid, while a non-empty
        // propertyId is recorded instead.
        if (pid == null || pid.length == 0) ids = setOf(id) else ids =
            setOf(pid)
        map[kind] = ids

        return Pair(map, url)
    }

    /**
     * Maps five categories to a campaign key, so RENTAL gives
     * "utm_medium=free&utm_source=app&utm_campaign=app_rent". Any other category returns an empty
     * string, and callers then skip appending it.
     */
    fun getUtmParam(kind: String): String {
        val category = EstateCategory.fromKind(kind)
        var key = ""

        var utmParam = ""
        when (category) {
            EstateCategory.RENTAL -> key = "rent"
            EstateCategory.USED_APARTMENT -> key = "usedmansion"
            EstateCategory.USED_HOUSE -> key = "usedhouse"
            EstateCategory.NEW_HOUSE -> key = "newhouse"
            EstateCategory.LAND -> key = "land"
            else -> {}
        }

        if (!TextUtils.isEmpty(key)) {
            utmParam =
                "utm_medium=free&utm_source=app&utm_campaign=app_$key"
        }

        return utmParam
    }
}
