/*
 * Builds the rows of a property comparison table from the user's saved favorites. It reads the
 * saved entries from the database store and hands them to ListEntityMerger, which refreshes them
 * from the server. Two customizer objects copy fields from the server responses into each
 * PropertyItem, and onSuccess then turns each PropertyItem into a flat FavoriteEstateData of
 * display strings and sortable numbers. loadEstateImages fills a row's image URL list later, and
 * only rental rows trigger a new fetch. Results go back through callbacks that carry a result-type
 * enum, and companion functions store table settings in SharedPreferences.
 */
package app.search3

import app.api.RentAdsApiService
import android.content.SharedPreferences
import android.content.res.Resources
import android.text.TextUtils
import androidx.preference.PreferenceManager
import app.endpoints.ContentType
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.estate.ui.PropertyItem
import app.listing.ResultCallback2
import app.listing2.ProfileDetails
import app.listing2.PropertyGroup
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import app.resource.StringIds
import app.search4.AppConfig
import app.search4.PropertyCodes
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.EstateTextFormatter
import app.util2.StringUtils
import java.util.concurrent.locks.ReentrantLock
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.BookmarkCompareListFragment
import kotlin.math.min

/**
 * Holds no per-row state; rows and stores are passed in by the caller, and only the lock is kept
 * between calls.
 */
class CompareListManager {
    /**
     * Makes concurrent loadFavoriteEstates calls wait for each other while the merger is built and
     * refreshList is started.
     */
    private val lock: ReentrantLock = ReentrantLock()

    /**
     * Completes a row's image URL list once and reports it through callback, marking the row with
     * isGetImageUrlList so later calls return at once. Sale kinds already received their full list
     * in loadFavoriteEstates. Rental rows there hold at most picUrl, so only they go back to the
     * server here, through RentAdsApiService.
     */
    fun loadEstateImages(
        topActivity: TopActivity,
        data: FavoriteEstateData,
        callback: (GetImageUrlListResult) -> Unit
    ) {
        val estateKind = data.estateKind
        // A row with no kind, or one already fetched, skips straight to the SUCCESS report at the
        // else branch, with data unchanged.
        if (estateKind != null && !data.isGetImageUrlList) {
            when (estateKind) {
                // No fetch is needed: the list built in loadFavoriteEstates from roomLayoutImages
                // and imageUrls is already complete, so only the flag is set.
                EstateType.NEW_APARTMENT -> {
                    data.isGetImageUrlList = true
                    callback(GetImageUrlListResult(ImageListResultType.SUCCESS, data))
                }
                // Same as new apartments: the list built from the merged entity is kept as is and
                // only marked as fetched.
                EstateType.USED_APARTMENT,
                EstateType.NEW_HOUSE,
                EstateType.USED_HOUSE,
                EstateType.LAND,
                EstateType.LAND_SELL -> {
                    data.isGetImageUrlList = true
                    callback(GetImageUrlListResult(ImageListResultType.SUCCESS, data))
                }
                // Rental rows need a server call, so the result arrives asynchronously through
                // callback2 and not before this method returns.
                EstateType.RENTAL -> {
                    val callback2 = object : ResultCallback2 {
                        override fun onResult(results: List<PropertyGroup>?) {
                            // Only the first returned group is used; any further groups are
                            // ignored.
                            val entity = results?.firstOrNull()
                            val imageUrlList: MutableList<String>
                            if (entity != null) {
                                if (!AppConfig.isReleaseBuild()) {
                                    logEstates(
                                        entity.id, estateKind.code,
                                        listOf(
                                            Pair("vo.imageUrls", entity.imageUrls),
                                            Pair("vo.roomLayoutImageList", entity.roomLayoutPhotos)
                                        )
                                    )
                                }

                                // Floor-plan photos come first (their thirdValue), then gallery
                                // URLs not already present. Example: layout thirdValues [a],
                                // imageUrls [a, b] gives [a, b]. Repeats inside the layout list
                                // itself are not removed.
                                imageUrlList = mutableListOf()
                                for (url in entity.roomLayoutPhotos) {
                                    imageUrlList.add(url.thirdValue)
                                }
                                for (url in entity.imageUrls) {
                                    if (!imageUrlList.contains(url)) {
                                        imageUrlList.add(url)
                                    }
                                }
                            } else {
                                // A null or empty response still counts as SUCCESS: the list built
                                // in loadFavoriteEstates is kept and the row is marked as fetched.
                                imageUrlList = data.imageUrlList
                            }
                            data.imageUrlList = imageUrlList
                            data.isGetImageUrlList = true
                            callback(GetImageUrlListResult(ImageListResultType.SUCCESS, data))
                        }
                        // The flag stays false on failure, so the next call for this row fetches
                        // again; the let makes the override return true.
                        override fun onFailure() = callback(
                            GetImageUrlListResult(ImageListResultType.FAILURE_NOT_CONNECTED, data)
                        ).let { true }
                        // A cancelled request is reported with the same not-connected result as a
                        // failure.
                        override fun onCancel() = callback(
                            GetImageUrlListResult(ImageListResultType.FAILURE_NOT_CONNECTED, data)
                        )
                    }

                    val service = RentAdsApiService(topActivity, callback2)

                    // The bid on the merged entity picks both the ID to fetch and whether it goes
                    // as an ad or a property, through StringUtils.isAd.
                    val bId: String? = data.apiEntity.bid
                    if (bId != null) {
                        service.fetchAds(
                            listOf(bId),
                            if (StringUtils.isAd(bId)) ContentType.AD else ContentType.PROPERTY,
                            true
                        )
                    } else {
                        // Without a bid nothing can be fetched. SUCCESS is reported but the flag
                        // is left false, so a later call checks the bid again.
                        callback(GetImageUrlListResult(ImageListResultType.SUCCESS, data))
                    }
                }
            }
        } else {
            callback(GetImageUrlListResult(ImageListResultType.SUCCESS, data))
        }
    }

    /**
     * Public entry point for building the comparison rows; the result arrives through callback
     * with a FavListResultType.
     */
    fun loadFavoriteEstates(
        topActivity: TopActivity,
        callback: (GetFavListResult) -> Unit
    ) {
        // The unlock sits in finally, so an exception thrown while setting up the merger still
        // releases the lock.
        lock.lock()
        try {
            loadFavoriteEstatesLocked(topActivity, callback)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Runs under lock. If the application context is not an IntentManager or the favorites store
     * is missing, it returns without calling callback, so the caller gets no result in that case.
     */
    private fun loadFavoriteEstatesLocked(
        topActivity: TopActivity,
        callback: (GetFavListResult) -> Unit
    ) {
        val manager = topActivity.applicationContext as? IntentManager ?: return
        val dbFavoriteProject: DatabaseManager.FavoriteTable = manager.realEstateManager?.projectStore ?: return
        // An empty store fails at once with FAILURE_NOT_EXISTS, without any server request.
        if (dbFavoriteProject.count() == 0) {
            callback(GetFavListResult(FavListResultType.FAILURE_NOT_EXISTS))
            return
        }

        // APIから物件情報を取得、一覧のデータを上書き
        ListEntityMerger(topActivity, object : ListEntityMerger.Callback {
            // Any merger failure becomes FAILURE_CAN_NOT_GET_SERVER_DATA; no partial rows are
            // returned.
            override fun onFailure() {
                callback(GetFavListResult(FavListResultType.FAILURE_CAN_NOT_GET_SERVER_DATA))
            }

            // Receives the merged entities, already shaped by the two customize methods below, and
            // maps each one to a FavoriteEstateData according to its kind.
            override fun onSuccess(result: List<PropertyItem>) {
                // DBに保存されていなければ失敗.
                if (result.isEmpty()) {
                    callback(GetFavListResult(FavListResultType.FAILURE_NOT_EXISTS))
                    return
                }

                // The capacity is the input size, but skipped entries can make the final list
                // shorter.
                val list: MutableList<FavoriteEstateData> = ArrayList(result.size)
                // dbIndex keeps the position in result, not in list. Example: with three entities
                // where the second is skipped, the rows carry dbIndex 0 and 2.
                for (i in result.indices) {
                    val apiEntity = result[i]

                    // Entities whose isEnabledState is true are left out of the table.
                    if (apiEntity.isEnabledState) {
                        continue
                    }

                    // Entities whose type code matches no EstateType are skipped rather than
                    // failing the whole list.
                    val apiKind = EstateType.findByCode(apiEntity.typeCode) ?: continue

                    // Each end of the price range falls back to the other field. A missing low end
                    // sorts last through Int.MAX_VALUE, and a missing high end becomes 0. Example:
                    // price3 "3000" and summaryText null give from 3000 and to 3000. If neither
                    // parses, the result is from MAX_VALUE and to 0.
                    val priceIntFrom =
                        parseIntOr(apiEntity.price3, parseIntOr(apiEntity.summaryText, Int.MAX_VALUE))
                    val priceIntTo =
                        parseIntOr(apiEntity.summaryText, parseIntOr(apiEntity.price3, 0))

                    // The thumbnail is the first non-empty value among contactName, the first
                    // floor-plan image, district and the first gallery image; if none is found it
                    // is "".
                    val picUrl = (if (!apiEntity.contactName.isNullOrEmpty()) {
                        apiEntity.contactName
                    } else if (!apiEntity.roomLayoutImages.firstOrNull().isNullOrEmpty()) {
                        apiEntity.roomLayoutImages.first()
                    } else if (!apiEntity.district.isNullOrEmpty()) {
                        apiEntity.district
                    } else if (!apiEntity.imageUrls.firstOrNull().isNullOrEmpty()) {
                        apiEntity.imageUrls.first()
                    } else {
                        null
                    }) ?: ""

                    val imageUrlList: MutableList<String> = mutableListOf()

                    // Sale kinds get every floor-plan image followed by new gallery URLs. Rental
                    // rows get only picUrl here and receive their full list later in
                    // loadEstateImages.
                    if (EstateType.RENTAL != apiKind) {
                        imageUrlList.addAll(apiEntity.roomLayoutImages)
                        for (url in apiEntity.imageUrls) {
                            if (!imageUrlList.contains(url))
                                imageUrlList.add(url)
                        }
                    } else {
                        if (picUrl.isNotEmpty()) {
                            imageUrlList.add(picUrl)
                        }
                    }

                    // Debug builds log the source and the resulting image lists for this entity,
                    // keyed by listingId.
                    if (!AppConfig.isReleaseBuild()) {
                        val crossId = apiEntity.listingId ?: ""
                        logEstates(
                            crossId, apiKind.code,
                            listOf(
                                Pair("entity.imageUrlList", apiEntity.imageUrls),
                                Pair("entity.imageRoomLayoutUrlList", apiEntity.roomLayoutImages),
                                Pair("imageUrlList", imageUrlList)
                            )
                        )
                    }

                    // Each photo entry becomes one transport line. Rental rows use the raw source;
                    // other kinds are formatted by EstateTextFormatter.formatTransport. A null
                    // photos list leaves this empty.
                    val importedList: MutableList<String> = ArrayList()
                    apiEntity.photos?.let { photos ->
                        for (photo in photos) {
                            if (EstateType.RENTAL == apiKind) {
                                importedList.add(photo.source)
                            } else {
                                importedList.add(EstateTextFormatter.formatTransport(photo))
                            }
                        }
                    }

                    // The first transport line becomes the row's summary transport text, or ""
                    // when there is none.
                    val imageUrlFl = importedList.firstOrNull() ?: ""

                    // Feeds minutesToStationInt, where a smaller value is better and a missing
                    // value is Int.MAX_VALUE. Rental takes the smaller of salePrice and
                    // walkMinutesText, so "5" and "8" give 5. Other kinds take the smallest number
                    // across photos, read from category or from body when category is empty.
                    val priceInt3 =
                        if (EstateType.RENTAL == apiKind) {
                            val valPriceSale = if (apiEntity.salePrice.isNullOrEmpty())
                                Int.MAX_VALUE else parseIntOr(apiEntity.salePrice, Int.MAX_VALUE)
                            val valPriceRef = if (apiEntity.walkMinutesText.isNullOrEmpty())
                                Int.MAX_VALUE else parseIntOr(apiEntity.walkMinutesText, Int.MAX_VALUE)
                            min(valPriceSale, valPriceRef)
                        } else {
                            // A null photos list or one with no parsable entries leaves priceTmp
                            // null, which becomes Int.MAX_VALUE.
                            val priceTmp = apiEntity.photos?.map {
                                parseIntOr(
                                    if (it.category.isNotEmpty())
                                        it.category
                                    else it.body,
                                    Int.MAX_VALUE
                                )
                            }?.minOrNull()
                            priceTmp ?: Int.MAX_VALUE
                        }

                    // 築年数表示(土地は無し、新築は完成時期)
                    val age: String =
                        if (EstateType.LAND != apiKind && EstateType.LAND_SELL != apiKind) {
                            // Rental and used kinds combine the build year and month with the age
                            // text. New kinds show the completion text instead, and land kinds
                            // show "" through the outer else.
                            if (EstateType.NEW_APARTMENT != apiKind && EstateType.NEW_HOUSE != apiKind) {
                                // orDefault turns a missing value into "-". "-" passes the
                                // isNotEmpty check but fails toInt, so the date part stays empty.
                                val year = orDefault(apiEntity.buildingYear)
                                val month = orDefault(apiEntity.buildingMonth)
                                val ageText = orDefault(apiEntity.buildingAgeText)
                                val builder = StringBuilder()
                                if (year.isNotEmpty() && month.isNotEmpty()) {
                                    try {
                                        // Both parses must succeed before anything is appended, so
                                        // a bad month drops the year too. toInt also drops leading
                                        // zeros: "2005" and "03" become 2005年3月.
                                        val yearText = year.toInt().toString()
                                        val monthText = month.toInt().toString()
                                        builder.append(yearText)
                                        builder.append("年")
                                        builder.append(monthText)
                                        builder.append("月")
                                    } catch (e: Exception) {
                                    }
                                }
                                // The age text goes in parentheses only after a date, for example
                                // 2005年3月(text). Without a date it is appended alone.
                                if (ageText.isNotEmpty()) {
                                    val hasDate = builder.isNotEmpty()
                                    if (hasDate) {
                                        builder.append("(")
                                    }
                                    builder.append(StringUtils.joinYearAndEra(ageText, null))
                                    if (hasDate) {
                                        builder.append(")")
                                    }
                                }
                                builder.toString()
                            } else {
                                // New kinds show the completion text, or "-" when it is missing.
                                orDefault(apiEntity.completionText)
                            }
                        } else {
                            ""
                        }

                    // Gives a number for sorting by build date; 0 means unknown. For used and
                    // rental kinds it comes from keyword, which the customizers set to yyyymm, so
                    // "199804" gives 199804.
                    val buildingDateInt: Int =
                        when (apiKind) {
                            EstateType.USED_APARTMENT,
                            EstateType.USED_HOUSE,
                            EstateType.RENTAL ->
                                parseIntOr(apiEntity.keyword + "", 0)
                            EstateType.NEW_APARTMENT,
                            EstateType.NEW_HOUSE -> {
                                // For new apartments the largest featureList entry is taken.
                                // String max compares by text, so it matches date order only for
                                // same-length digit strings. New houses append "01" to
                                // ownerNameText.
                                val dateText = if (EstateType.NEW_APARTMENT == apiKind)
                                    apiEntity.featureList.maxOrNull()
                                else
                                    apiEntity.ownerNameText + "01"
                                // An empty featureList gives a null max, which ends as 0.
                                dateText?.let { parseIntOr(it, 0) } ?: 0
                            }
                            else -> 0
                        }

                    // Each kind reads its own area fields: floor area for apartments and rental,
                    // building area for houses, land area for land. Each end falls back to the
                    // other end. Example: from null and to "65.5" give 65.5 and 65.5; with
                    // neither, the result is Double.MAX_VALUE and 0.0.
                    val monopolyArea: String
                    val areaNumFrom: Double
                    val areaNumTo: Double
                    when (apiKind) {
                        EstateType.USED_APARTMENT,
                        EstateType.RENTAL,
                        EstateType.NEW_APARTMENT -> {
                            monopolyArea = orDefault(apiEntity.areaText)
                            areaNumFrom = parseDoubleOr(
                                apiEntity.areaFrom,
                                parseDoubleOr(apiEntity.areaTo, Double.MAX_VALUE)
                            )
                            areaNumTo = parseDoubleOr(apiEntity.areaTo, parseDoubleOr(apiEntity.areaFrom, 0.0))
                        }
                        EstateType.USED_HOUSE,
                        EstateType.NEW_HOUSE -> {
                            monopolyArea = orDefault(apiEntity.buildingAreaText)
                            areaNumFrom = parseDoubleOr(
                                apiEntity.buildingAreaFrom,
                                parseDoubleOr(apiEntity.buildingAreaTo, Double.MAX_VALUE)
                            )
                            areaNumTo = parseDoubleOr(
                                apiEntity.buildingAreaTo,
                                parseDoubleOr(apiEntity.buildingAreaFrom, 0.0)
                            )
                        }
                        EstateType.LAND,
                        EstateType.LAND_SELL -> {
                            monopolyArea = orDefault(apiEntity.landAreaText)
                            areaNumFrom = parseDoubleOr(
                                apiEntity.landAreaFrom,
                                parseDoubleOr(apiEntity.landAreaTo, Double.MAX_VALUE)
                            )
                            areaNumTo = parseDoubleOr(
                                apiEntity.landAreaTo,
                                parseDoubleOr(apiEntity.landAreaFrom, 0.0)
                            )
                        }
                    }

                    // Maps structureKey through the occupancy status table. An unknown key gives
                    // null, which the rows later show as "-".
                    val areaRef: String? = PropertyCodes.getOccupancyStatuses()[apiEntity.structureKey]

                    // Turns hashtags into display lines. It first removes repeated tags and writes
                    // the result back onto apiEntity, so the row's own entity changes. Each tag is
                    // then looked up as a string resource; tags with no resource are dropped, and
                    // the rest are joined with line breaks. Example: [a, b, a] with only a
                    // resolvable becomes [a, b] and yields a's text.
                    fun appendAreas(apiEntity: PropertyItem): String {
                        val builder = StringBuilder()
                        val areas: MutableList<String> = ArrayList()

                        for (area in apiEntity.hashtags) {
                            if (!areas.contains(area)) {
                                areas.add(area)
                            }
                        }

                        apiEntity.hashtags = areas

                        for (area in areas) {
                            val areaEx = conditionText(topActivity.resources, area)

                            if (areaEx.isNotEmpty()) {
                                if (builder.isNotEmpty()) {
                                    builder.append("\n")
                                }
                                builder.append(areaEx)
                            }
                        }
                        return builder.toString()
                    }

                    // Called once per entity before the row is built, so the hashtag cleanup
                    // happens even for rows that are discarded afterwards.
                    val upperAreaRef = appendAreas(apiEntity)
                    // Three row layouts: sale kinds share one, rental uses the deposit and fee
                    // fields, and new apartments add project-level fields.
                    val dataEx: FavoriteEstateData =
                        when (apiKind) {
                            EstateType.USED_APARTMENT,
                            EstateType.USED_HOUSE,
                            EstateType.NEW_HOUSE,
                            EstateType.LAND,
                            EstateType.LAND_SELL -> {
                                // Land rows leave all-units, layout, floor and structure blank,
                                // since those fields do not apply to a plot.
                                val isLand = EstateType.LAND == apiKind || EstateType.LAND_SELL == apiKind
                                val allBlock = if (!isLand) {
                                    val text = orDefault(apiEntity.allBlock)
                                    if (text.isNotEmpty()) text + "" else ""
                                } else {
                                    ""
                                }
                                // In every layout, id and crossId both take bid and bId takes
                                // address. crossId is the key updateStarCount and getStarCount
                                // use.
                                FavoriteEstateData(
                                    isOver = apiEntity.isEnabledState,
                                    dbIndex = i,
                                    id = orDefault(apiEntity.bid),
                                    bId = orDefault(apiEntity.address),
                                    crossId = orDefault(apiEntity.bid),
                                    estateName = orDefault(apiEntity.listingId),
                                    picUrl = picUrl,
                                    imageUrlList = imageUrlList,
                                    isGetImageUrlList = false,
                                    estateKind = apiKind,
                                    priceIntFrom = priceIntFrom, priceIntTo = priceIntTo,
                                    price = orDefault(apiEntity.statusText),
                                    priceSub = "",
                                    managedPrice = if (EstateType.USED_APARTMENT == apiKind)
                                        orDefault(apiEntity.buildingDate) else "",
                                    repairReserve = if (EstateType.USED_APARTMENT == apiKind)
                                        orDefault(apiEntity.registeredDate) else "",
                                    securityDeposit = "",
                                    keyMoney = "",
                                    guaranty = "",
                                    address = orDefault(apiEntity.transports),
                                    minutesToStationInt = priceInt3,
                                    transports = imageUrlFl,
                                    transportList = importedList,
                                    buildingDateInt = buildingDateInt,
                                    age = age,
                                    movableIntoPeriods = orDefault(apiEntity.movableIntoPeriods),
                                    roomLayout = if (!isLand) orDefault(apiEntity.roomLayout) else "",
                                    floor = if (!isLand) orDefault(apiEntity.floor) else "",
                                    monopolyAreaNumFrom = areaNumFrom,
                                    monopolyAreaNumTo = areaNumTo,
                                    monopolyArea = monopolyArea,
                                    saleBlock = "",
                                    allBlock = allBlock,
                                    structureName = if (!isLand) orDefault(apiEntity.structureName) else "",
                                    siteRightsForm = orDefault(apiEntity.siteRightsForm),
                                    buildingConditionDiv = orDefault(areaRef),
                                    others = upperAreaRef,
                                    apiEntity = apiEntity
                                )
                            }
                            // Rental uses contactName directly as picUrl, without the fallback
                            // chain above. It fills the deposit, key money and guaranty fields and
                            // leaves the land and condition fields blank.
                            EstateType.RENTAL ->
                                FavoriteEstateData(
                                    isOver = apiEntity.isEnabledState,
                                    dbIndex = i,
                                    id = orDefault(apiEntity.bid),
                                    bId = orDefault(apiEntity.address),
                                    crossId = orDefault(apiEntity.bid),
                                    estateName = orDefault(apiEntity.listingId),
                                    picUrl = orDefault(apiEntity.contactName),
                                    imageUrlList = imageUrlList,
                                    isGetImageUrlList = false,
                                    estateKind = apiKind,
                                    priceIntFrom = priceIntFrom, priceIntTo = priceIntTo,
                                    price = orDefault(apiEntity.statusText),
                                    priceSub = "",
                                    managedPrice = orDefault(apiEntity.managementFee),
                                    repairReserve = "",
                                    securityDeposit = orDefault(apiEntity.securityDeposit),
                                    keyMoney = orDefault(apiEntity.keyMoney),
                                    guaranty = orDefault(apiEntity.guaranty),
                                    address = orDefault(apiEntity.transports),
                                    minutesToStationInt = priceInt3,
                                    transports = imageUrlFl,
                                    transportList = importedList,
                                    buildingDateInt = buildingDateInt,
                                    age = age,
                                    movableIntoPeriods = orDefault(apiEntity.movableIntoPeriods),
                                    roomLayout = orDefault(apiEntity.roomLayout),
                                    floor = orDefault(apiEntity.floor),
                                    monopolyAreaNumFrom = areaNumFrom,
                                    monopolyAreaNumTo = areaNumTo,
                                    monopolyArea = monopolyArea,
                                    saleBlock = "",
                                    allBlock = "",
                                    structureName = orDefault(apiEntity.structureName),
                                    siteRightsForm = "",
                                    buildingConditionDiv = "",
                                    others = upperAreaRef,
                                    apiEntity = apiEntity
                                )
                            // Builds the repair-reserve cell from registeredDate and extraInfo.
                            // Each value follows a line break, and two more line breaks separate
                            // them when both exist.
                            EstateType.NEW_APARTMENT -> {
                                val repairReserve = StringBuilder().also { sb ->
                                    val registeredDate = apiEntity.registeredDate ?: ""
                                    val extraInfo = apiEntity.extraInfo ?: ""
                                    if (registeredDate.isNotEmpty()) {
                                        sb.append("")
                                        sb.append("\n")
                                        sb.append(registeredDate)
                                    }
                                    if (extraInfo.isNotEmpty()) {
                                        if (sb.isNotEmpty()) {
                                            sb.append("\n")
                                            sb.append("\n")
                                        }
                                        sb.append("")
                                        sb.append("\n")
                                        sb.append(extraInfo)
                                    }
                                }.toString()
                                // 先頭の接頭辞を除いた階表示
                                val floor = StringBuilder().also { sb ->
                                    var floorText = orDefault(apiEntity.floor)
                                    if (floorText.isNotEmpty() && floorText.startsWith("")) {
                                        floorText = floorText.substring(1, floorText.length)
                                    }
                                    if (floorText.isNotEmpty()) {
                                        sb.append(floorText)
                                    }
                                }.toString()
                                // New apartments are the only kind carrying priceSub and
                                // saleBlock, and managedPrice here comes from buildingDate.
                                FavoriteEstateData(
                                    isOver = apiEntity.isEnabledState,
                                    dbIndex = i,
                                    id = orDefault(apiEntity.bid),
                                    bId = orDefault(apiEntity.address),
                                    crossId = orDefault(apiEntity.bid),
                                    estateName = orDefault(apiEntity.listingId),
                                    picUrl = picUrl,
                                    imageUrlList = imageUrlList,
                                    isGetImageUrlList = false,
                                    estateKind = apiKind,
                                    priceIntFrom = priceIntFrom, priceIntTo = priceIntTo,
                                    price = orDefault(apiEntity.statusText),
                                    priceSub = orDefault(apiEntity.priceSubText),
                                    managedPrice = orDefault(apiEntity.buildingDate),
                                    repairReserve = repairReserve,
                                    securityDeposit = "",
                                    keyMoney = "",
                                    guaranty = "",
                                    address = orDefault(apiEntity.transports),
                                    minutesToStationInt = priceInt3,
                                    transports = imageUrlFl,
                                    transportList = importedList,
                                    buildingDateInt = buildingDateInt,
                                    age = age,
                                    movableIntoPeriods = orDefault(apiEntity.movableIntoPeriods),
                                    roomLayout = orDefault(apiEntity.roomLayout),
                                    floor = floor,
                                    monopolyAreaNumFrom = areaNumFrom,
                                    monopolyAreaNumTo = areaNumTo,
                                    monopolyArea = monopolyArea,
                                    saleBlock = orDefault(apiEntity.saleBlock),
                                    allBlock = orDefault(apiEntity.allBlock),
                                    structureName = orDefault(apiEntity.structureName),
                                    siteRightsForm = orDefault(apiEntity.siteRightsForm),
                                    buildingConditionDiv = orDefault(areaRef),
                                    others = upperAreaRef,
                                    apiEntity = apiEntity
                                )
                            }
                        }

                    list.add(dataEx)
                }

                // If every entity was skipped, the result is the same as an empty server response.
                if (list.isEmpty()) {
                    callback(GetFavListResult(FavListResultType.FAILURE_NOT_EXISTS))
                    return
                }

                callback(GetFavListResult(FavListResultType.SUCCESS, list))
            }
        }, object : ListEntityMerger.ParameterCustomSetter {
            // Copies fields from a sale search result into the PropertyItem that onSuccess reads
            // later. summaryText feeds the price range, keyword feeds buildingDateInt,
            // registeredDate feeds repairReserve and hashtags feed the condition lines. Kinds not
            // handled below are only logged.
            override fun customize(src: SearchResultItem, dest: PropertyItem) {
                val estateType = src.kind
                // src.kind is a code string, so it is compared with each EstateType's code.
                if (estateType == EstateType.NEW_APARTMENT.code) {
                    dest.publishedValue = src.priceFrom
                    dest.summaryText = src.priceTo
                    dest.registeredDate = src.monthlyRepairReserve
                    dest.extraInfo = src.reserve
                    dest.viewCount = src.companyCount
                    dest.floorInfoText = src.floorLabel
                    dest.extraMemo = src.salesPoint
                    dest.floorInfo = src.updateNoticeDate
                    // The search result's pick-outs come first, followed by any existing hashtags
                    // not already present.
                    dest.hashtags = mergeUnique(src.dtlPickOuts, dest.hashtags)

                    // Only the first building entry is used, and nothing changes when the list is
                    // empty.
                    src.saleBuilding.firstOrNull()?.let {
                        dest.headline = it.eighthValue
                        dest.priceUnit = it.thirdValue
                    }

                    dest.sellerMemoValue = src.cpName

                    src.structures.firstOrNull()?.let {
                        dest.keywordText = it.fourth
                        dest.agencyName = it.second
                    }

                    // The first completion period adds its tags to featureList without repeats;
                    // the largest of them later becomes buildingDateInt for new apartments.
                    src.completePeriods.firstOrNull()?.let {
                        dest.typeSubName = it.key
                        for (feature in it.tags) {
                            if (!dest.featureList.contains(feature)) {
                                dest.featureList.add(feature)
                            }
                        }
                    }
                } else if (estateType == EstateType.USED_APARTMENT.code
                    || estateType == EstateType.NEW_HOUSE.code
                    || estateType == EstateType.USED_HOUSE.code
                    || estateType == EstateType.LAND.code
                    || estateType == EstateType.LAND_SELL.code) {
                    // The used apartment, house and land kinds share one mapping, which also
                    // covers prices, dates, labels and hashtags.
                    dest.publishedValue = src.priceFrom
                    dest.summaryText = src.priceTo
                    dest.floorInfo = src.updateNoticeDate
                    dest.registeredDate = src.monthlyRepairReserve
                    dest.summary = src.ageYYYY
                    dest.commentText = src.ageMM
                    dest.externalId =
                        EstateTextFormatter.formatCodeWithPeriod(src.quakeproofPeriodDiv, src.quakeproofPeriod)
                    // Stores the build date as zero-padded yyyymm so onSuccess can parse it.
                    // Example: "1998" and "4" become "199804".
                    dest.keyword = buildDate(src.ageYYYY, src.ageMM)
                    dest.viewCount = src.companyCount
                    dest.floorInfoText = src.floorLabel
                    dest.noteText = src.priceRemark
                    dest.detailText = src.buildCondition
                    dest.schedule = src.nextUpdate
                    dest.rentFee = src.tsuboUnitPriceLabel
                    dest.extraMemo = src.salesPoint
                    dest.viewUrl = src.direction
                    dest.hashtags = mergeUnique(src.dtlPickOuts, dest.hashtags)

                    // The title joins the first buy structure's building text and the construction
                    // remark with "/". Example: "RC" and "note" give "RC/note".
                    val titleSource = StringBuilder()
                    src.buyStructures.firstOrNull()?.let {
                        if (it.building.isNotEmpty()) {
                            titleSource.append(it.building)
                        }
                        dest.agencyName = it.city
                    }
                    if (!src.constructConditionRemark.isNullOrEmpty()) {
                        if (titleSource.isNotEmpty()) {
                            titleSource.append("/")
                        }
                        titleSource.append(src.constructConditionRemark)
                    }
                    dest.keywordText = titleSource.toString()

                    // 画像配列を設定
                    val list: MutableList<String> = mutableListOf()
                    // Replaces roomLayoutImages with each entry's thirdValue; onSuccess then puts
                    // these first in imageUrlList and uses them as a picUrl fallback.
                    for (element in src.roomLayoutImages) {
                        list.add(element.thirdValue)
                    }
                    dest.roomLayoutImages = list

                    // The first completion period supplies typeSubName and ownerName; nothing
                    // changes if there is none.
                    src.completePeriods.firstOrNull()?.let {
                        dest.typeSubName = it.key
                        dest.ownerName = it.label
                    }
                }

                // Runs for every source kind, including ones neither branch above handled.
                if (!AppConfig.isReleaseBuild()) {
                    logEstates(
                        src.crossId, estateType,
                        listOf(
                            Pair("src.images", src.images),
                            Pair("src.roomLayoutImages", src.roomLayoutImages),
                            Pair("dest.imageUrlList", dest.imageUrls),
                            Pair("dest.images", dest.roomLayoutImages)
                        )
                    )
                }
            }
        }, object : ListEntityMerger.RentalApiParameterCustomSetter {
            // Copies rental listing fields into the PropertyItem. keyword gets the compacted date
            // for buildingDateInt, and hashtags get the listing features.
            override fun customize(
                source: PropertyListing,
                dest: PropertyItem
            ) {
                dest.imageUrl = source.thumbnail
                dest.photoUrlValue = source.photoUrlSource
                dest.publishedValue = source.published
                dest.summaryText = source.summaryText
                // Whatever compactDate returns is parsed later as the rental buildingDateInt, and
                // it becomes 0 when it is not all digits.
                dest.keyword = source.date.let {
                    compactDate(it)
                }
                // externalId is set only when the listing has a reference, so otherwise it keeps
                // its earlier value.
                if (source.externalRef.isNotEmpty()) {
                    dest.externalId = "" + source.externalRef + ""
                }

                if (source.date.length > 4) {
                    val result = source.date.let {
                        DateUtils.formatYearMonth(it).split("")
                    }
                    dest.summary = result[0]

                    if (result.size > 1) {
                        dest.commentText = result[1].split("")[0]
                    }
                }

                dest.imageUrl = source.photo
                dest.subtitle = source.subtitle
                dest.keywordText = source.keywordText

                // Only the first application form's area is used as the caption.
                source.applicationForms.firstOrNull()?.let {
                    dest.captionValue = it.area
                }

                // Divides rent by 100 and stores it as Double text, so "85000" becomes "850.0".
                // Non-numeric rent leaves "0". Empty rent leaves both fields untouched.
                if (source.rent.isNotEmpty()) {
                    var value = "0"
                    try {
                        value = (source.rent.toDouble() / 100).toString()
                    } catch (e: Exception) {
                    }
                    dest.viewCountText = value
                    dest.floorInfoText = value
                }

                // The first agency code is looked up in the structure type table, and an unknown
                // code gives "".
                source.agencyCodes.firstOrNull()?.let {
                    dest.agencyName = PropertyCodes.getStructureTypes()[it] ?: ""
                }
                // roomCount becomes null when the listing has no room entries.
                dest.roomCount = source.rooms.firstOrNull()
                // The listing's features come first, then the existing hashtags, without repeats.
                dest.hashtags = mergeUnique(source.features, dest.hashtags)
            }
        }).refreshList(dbFavoriteProject.all)
    }


    /**
     * Joins the lists in order and keeps only the first copy of each value. Example: [a, b] and
     * [b, c] give [a, b, c]. contains makes this quadratic, which is fine for short tag lists.
     */
    private fun mergeUnique(vararg orgList: List<String>): MutableList<String> {
        val newList: MutableList<String> = mutableListOf()

        for (orgIndex in orgList.indices) {
            for (u in orgList[orgIndex]) {
                if (!newList.contains(u)) {
                    newList.add(u)
                }
            }
        }

        return newList
    }

    /**
     * Pads the year to four digits and the month to two with zeros; a null part becomes zeros.
     * Example: "98" and "4" give "009804".
     */
    private fun buildDate(year: String?, month: String?): String =
        buildString {
            if (year != null) {
                // For a year of four or more characters the range is empty, so it is appended
                // unpadded and the total length grows.
                for (i in 1..4 - year.length) {
                    append("0")
                }
                append(year)
            } else {
                append("0000")
            }
            if (month != null) {
                for (i in 1..2 - month.length) {
                    append("0")
                }
                append(month)
            } else {
                append("00")
            }
        }

    /**
     * Returns date unchanged unless it matches the pattern. For a matching input it keeps the
     * first four characters and characters 5 and 6, dropping index 4. Example: "2005/03" becomes
     * "200503".
     */
    private fun compactDate(date: String): String {
        var dateText = date
        if (Regex("").matches(dateText)) {
            val rentalDateFormatStart = 0
            val rentalDateFormatReplacePosition = 4
            val rentalDateFormatEnd = 7
            val rentalDateFormatEnd2 = rentalDateFormatEnd - 2
            dateText = dateText.substring(rentalDateFormatStart, rentalDateFormatReplacePosition) +
                    dateText.substring(rentalDateFormatEnd2, rentalDateFormatEnd)
        }
        return dateText
    }

    /**
     * Finds a string resource through reflection on StringIds, using the field named condition_
     * plus key. A missing field, a non-int field or a missing resource all give "", which
     * appendAreas then drops.
     */
    private fun conditionText(resources: Resources, key: String): String {
        var value: String? = null
        try {
            // 条件キーに対応する文字列リソースを名前から引く
            val index = StringIds::class.java.getField("condition_" + key).getInt(null)
            value = resources.getString(index)
        } catch (e: Exception) {
        }

        return value ?: ""
    }

    /**
     * Returns defVal for null or any text toInt rejects, including "-" from orDefault and decimals
     * like "12.5".
     */
    private fun parseIntOr(value : String?, defVal : Int) : Int =
        try {
            value?.toInt()
        } catch (e : Exception) {
            null
        } ?: defVal

    /**
     * Same fallback rule as parseIntOr, but for decimals, so "65.5" parses while "-" or null give
     * defVal.
     */
    private fun parseDoubleOr(value : String?, defVal : Double) : Double =
        try {
            value?.toDouble()
        } catch (e : Exception) {
            null
        } ?: defVal

    /**
     * Writes a debug dump of named lists under one tag. It returns at once in release builds, even
     * when a caller did not check. Each list gives a size line and one line per item: strings as
     * they are, ProfileDetails by thirdValue, anything else as unknown. An unknown kind shows null
     * in the header.
     */
    private fun logEstates(crossId : String, kind : String, entries : List<Pair<String, List<*>?>>) {
        if (AppConfig.isReleaseBuild())
            return

        val estateType = EstateType.findByCode(kind)
        val output = mutableListOf<String>()
        output += "===== [" + estateType?.name + "] " + crossId + " start ====="
        for ((key, entry) in entries) {
            if (entry.isNullOrEmpty())
                output += key + " is empty"
            else {
                output += key + ".size = " + entry.size
                var index = 0
                entry.forEach { item ->
                    output += when (item) {
                        is String ->
                            "    " + key + "[" + index + "] = " + item
                        is ProfileDetails ->
                            "    " + key + "[" + index + "] = " + item.thirdValue
                        else ->
                            "    " + key + "[" + index + "] is unknown"
                    }
                    index++
                }
            }
        }

        output += "===== [" + estateType?.name + "] " + crossId + " end   ====="
        // The tag suffix depends on the code: new apartment, rental, or "used API" for every other
        // code, including unknown ones.
        val tag = TAG + " " + if (kind == EstateType.NEW_APARTMENT.code)
            "new API"
        else if (kind == EstateType.RENTAL.code)
            "rental API"
        else
            "used API"
        output.forEach { logMessage ->
            AnalyticsLogger.logDebug(tag, logMessage)
        }
    }

    /**
     * Saves the star count under crossId and the kind's code; a row with no kind passes a null
     * code.
     */
    fun updateStarCount(dbEstateExtendInfo: DatabaseManager.EstateExtendInfoStore, data: FavoriteEstateData, count: Int) {
        val crossId = data.crossId
        val code = data.estateKind?.code
        dbEstateExtendInfo.updateStarCount(crossId, code, count, false)
    }

    /**
     * Reads the value using the same crossId and code key as updateStarCount, so both must see the
     * same row fields.
     */
    fun getStarCount(dbEstateExtendInfo: DatabaseManager.EstateExtendInfoStore, data: FavoriteEstateData): Int {
        val crossId = data.crossId
        val code = data.estateKind?.code
        return dbEstateExtendInfo.getStarCount(crossId, code, false)
    }

    /**
     * 比較用データ.
     */
    data class FavoriteEstateData (
            val isOver: Boolean = false,
            val dbIndex: Int = 0,
            val id: String = "",
            val bId: String = "",
            val crossId: String = "",
            val estateName: String = "",    // 物件名
            val picUrl: String = "",                // 画像URL
            var imageUrlList: MutableList<String> = mutableListOf(), // 画像URLリスト
            var isGetImageUrlList: Boolean = false, // 画像URLリスト取得済み
            val estateKind: EstateType? = null,     // 物件種別
            val priceIntFrom: Int = 0,              // 価格(数値)・開始
            val priceIntTo: Int = 0,                // 価格(数値)・終了
            val price: String = "",                 // 価格(文字列)
            val priceSub: String = "",              // 価格(補足).
            val managedPrice: String = "",          // 管理費.
            val repairReserve: String = "",         // 修繕積立金.
            val securityDeposit: String = "",       // 敷金.
            val keyMoney: String = "",              // 礼金.
            val guaranty: String = "",              // 保証金.
            val address: String = "",               // 住所
            val minutesToStationInt: Int = 0,       // 駅徒歩(数値)
            val transports: String = "",            // 交通機関
            val transportList: MutableList<String> = mutableListOf(), // 交通機関リスト
            val buildingDateInt: Int = 0,           // 築年月(数値)
            val age: String = "",                   // 築年数(文字列)
            val movableIntoPeriods: String = "",    // 入居時期(文字列)
            val roomLayout: String = "",            // 間取り
            val floor: String = "",                 // 階
            val monopolyAreaNumFrom: Double = 0.0, // 専有面積(数値)・開始
            val monopolyAreaNumTo: Double = 0.0,   // 専有面積(数値)・終了
            val monopolyArea: String = "",          // 専有面積(文字列)
            val saleBlock: String = "",             // 販売戸数(文字列)
            val allBlock: String = "",              // 総戸数(文字列)
            val structureName: String = "",         // 構造
            val siteRightsForm: String = "",        // 土地権利形態
            val buildingConditionDiv: String = "",  // 現況
            val others: String = "",                 // その他
            val apiEntity: PropertyItem = PropertyItem()
        )

    /**
     * Both failure types use code 1, so callers must tell them apart by the enum constant or its
     * public message.
     */
    enum class FavListResultType(
        private val code: Int,
        val message: String
    ) {
        SUCCESS(0, ""),
        FAILURE_NOT_EXISTS(1, "保存されている物件がないため比較表が作成できません。"),
        FAILURE_CAN_NOT_GET_SERVER_DATA(1, "物件情報の取得に失敗しました。"),
    }

    /**
     * Failure results keep the default empty list; only SUCCESS carries rows.
     */
    data class GetFavListResult(
        val resultType: FavListResultType = FavListResultType.SUCCESS,
        val list: List<FavoriteEstateData> = listOf(),
    )

    /**
     * Unlike FavListResultType, the message here is private, so callers act on the enum constant
     * alone.
     */
    enum class ImageListResultType(
        private val code: Int,
        private val message: String
    ) {
        SUCCESS(0, ""),
        FAILURE_NOT_CONNECTED(1, "接続に失敗しました。")
    }

    /**
     * Always returns the same data instance that was passed in, updated in place on the rental
     * success path.
     */
    data class GetImageUrlListResult(
        val resultType: ImageListResultType,
        val data: FavoriteEstateData
    )


    /**
     * Treats null and "" alike and returns defVal, "-" by default, so display fields show "-"
     * instead of a blank. TextUtils.isEmpty already handles null; the added null check lets the
     * compiler treat value as non-null.
     */
    private fun orDefault(value: String?, defVal: String = "-"): String =
        if (TextUtils.isEmpty(value) || value == null) defVal else value


    companion object {
        /**
         * Used by logEstates as the start of each debug log tag.
         */
        private val TAG = CompareListManager::class.java.simpleName

        // リスト表示最大数基底値
        private const val KEY_SHOW_FAV_MAX_COUNT = "KEY_SHOW_FAV_MAX_COUNT_BOOKMARK_COMPARE_LIST_SERVICE"

        // リスト表示最大数基底値利用可否
        private const val KEY_NOT_USE_SHOW_FAV_MAX_COUNT = "KEY_NOT_USE_SHOW_FAV_MAX_COUNT_BOOKMARK_COMPARE_LIST_SERVICE"

        // フィルタ設定.
        private const val KEY_SETTING_VISIBLE_DTL_DATA = "KEY_SETTING_VISIBLE_DTL_DATA_BOOKMARK_COMPARE_LIST_SERVICE"

        // region プリファレンス.
        /**
         * お気に入り表示上限件数.
         * @param topActivity    現在アクティビティ.
         * @return 設定値(未設定時は10).
         */
        fun getFavMaxCount(topActivity: TopActivity, appPreferences: SharedPreferences) =
                appPreferences.getInt(KEY_SHOW_FAV_MAX_COUNT, 10)

        /**
         * お気に入り件数制限利用有無.
         * @param topActivity    現在アクティビティ.
         * @return 制限利用しない:true.
         */
        fun isNotUseFavMaxCount(topActivity: TopActivity, appPreferences: SharedPreferences) =
                appPreferences.getBoolean(KEY_NOT_USE_SHOW_FAV_MAX_COUNT, false)

        /**
         * 詳細項目表示対象行設定.
         * @param topActivity    現在アクティビティ.
         * @param showDtlTableRowSet 詳細項目表示行(初期値、戻り値).
         * @param defList                初期表示行.
         */
        fun loadVisibleRows(
                topActivity: TopActivity,
                appPreferences: SharedPreferences,
                showDtlTableRowSet: MutableSet<BookmarkCompareListFragment.TableRowType>,
                defList: List<BookmarkCompareListFragment.TableRowType>
        ) {
            // The value is a comma-separated list of row keys written by saveVisibleRows.
            val visibleDtlString = appPreferences.getString(KEY_SETTING_VISIBLE_DTL_DATA, null)
            // Only a missing key falls back to the defaults; a saved string, even one from an
            // empty selection, is parsed instead.
            if (visibleDtlString == null) {
                // 未設定はデフォルトリストセット
                for (entry in defList) {
                    showDtlTableRowSet.add(entry)
                }
                return
            }

            // Keys that map to UNDEFINED are ignored. Rows are added to the caller's set without
            // clearing it first.
            for (key in visibleDtlString.split(",")) {
                val entry = BookmarkCompareListFragment.TableRowType.fromKey(key)
                if (entry != BookmarkCompareListFragment.TableRowType.UNDEFINED) {
                    showDtlTableRowSet.add(entry)
                }
            }
        }
        // endregion

        // region プリファレンス.
        /**
         * 比較表示データ設定保存.
         * @param topActivity    現在アクティビティ.
         * @param showDtlTableRowSet 保存対象行.
         */
        fun saveVisibleRows(
                topActivity: TopActivity,
                appPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(topActivity),
                showDtlTableRowSet: Set<BookmarkCompareListFragment.TableRowType>
        ) {
            // Keys are joined with commas in the set's iteration order, and loadVisibleRows splits
            // them back the same way.
            val builder = StringBuilder()
            val keyList = showDtlTableRowSet
            for (entry in keyList) {
                if (builder.isNotEmpty()) {
                    builder.append(",")
                }
                builder.append(entry.key)
            }

            // apply writes in the background, so a read straight after sees the new value in
            // memory before it reaches disk.
            val edit: SharedPreferences.Editor = appPreferences.edit()
            edit.putString(KEY_SETTING_VISIBLE_DTL_DATA, builder.toString())
            edit.apply()
        }
        // endregion

        // region ログ.
        /**
         * 画面ログ送信.
         * @param topActivity      呼び出しアクティビティ.
         * @param sec                   sec.
         * @param slk                   slk.
         * @param pos                   pos.  空は""で送ってください.
         */
        fun logCompareListTap(topActivity: TopActivity, sec: String, slk: String, pos: String, articleKind : String = EstateType.RENTAL.code) {
            // Sends the tap as a screen log for the comparison page; articleKind defaults to the
            // rental code.
            AnalyticsLogger.sendScreenLog(topActivity, PageScreen.BOOKMARK_COMPARE_LIST, sec, slk, pos, articleKind)
        }
        // endregion



        // region プリファレンス.
        /**
         * お気に入り表示上限件数利用有無の保存.
         * @param isNotUse 無制限:true.
         */
        fun saveNotUseFavMaxCount(topActivity: TopActivity, appPreferences: SharedPreferences,
                                  isNotUse: Boolean) {
            // true tells getFavMaxCount callers to ignore the limit; the stored count itself is
            // kept.
            val edit: SharedPreferences.Editor = appPreferences.edit()
            edit.putBoolean(KEY_NOT_USE_SHOW_FAV_MAX_COUNT, isNotUse)
            edit.apply()
        }

        /**
         * お気に入り表示上限件数設定保存.
         * @param topActivity    現在アクティビティ.
         * @param maxCount       設定値(負の値は設定削除).
         */
        fun saveFavMaxCount(topActivity: TopActivity, appPreferences: SharedPreferences,
                            maxCount: Int) {
            // A negative count removes the key, so getFavMaxCount returns its default of 10 again.
            // Example: -1 clears the setting, while 0 is stored as 0.
            val edit: SharedPreferences.Editor = appPreferences.edit()
            if (maxCount < 0) {
                edit.remove(KEY_SHOW_FAV_MAX_COUNT)
            } else {
                edit.putInt(KEY_SHOW_FAV_MAX_COUNT, maxCount)
            }
            edit.apply()
        }
        // endregion
    }
}
