/*
 * Converts rental API responses, already parsed into org.json objects, into the app's listing,
 * form, search-tree and summary models. fillRentalFields copies one rental JSON object onto a
 * PropertyListing. parseListings calls it once for each top-level result and, in the structure
 * case, again for each child ad, and pairs those child ads with ApplicationForms built by
 * parseCompanyGroup. parseSearchResult builds a RequestState tree of locations and transport lines
 * with counts, and parseSummaries builds OrderDraft rows with nested OrderItemDraft entries. The
 * parser keeps no state between calls, and getJSONObject, getString or getJSONArray throw
 * JSONException when an entry has an unexpected type.
 */
package app.alert.json

import android.text.TextUtils
import app.endpoints.ContentType
import app.endpoints.EstateType
import app.extensions.optJSONObjectList
import app.listing2.ApplicationForm
import app.listing2.ArticleContent
import app.listing2.AttributeEntry
import app.listing2.FormNode
import app.listing2.ItemGroup2
import app.listing2.KeyValueEntry
import app.listing2.LinkInfo
import app.listing2.ListingSection
import app.listing2.OrderDraft
import app.listing2.OrderItemDraft
import app.listing2.PackageManifest
import app.listing2.ProfileDetails
import app.listing2.PropertyGroup
import app.listing2.PropertyListing
import app.listing2.Range
import app.listing2.RequestState
import app.listing2.Settings2
import app.util2.StringUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: every method works only on its arguments and the objects it creates, so
 * calls need no ordering.
 */
object RentalParser {
    /**
     * Writes rental fields from obj onto listing in place. It is called for top-level results,
     * with a PropertyGroup that the compiler therefore accepts as a PropertyListing, and for each
     * AddGroupData child ad. Scalar fields are overwritten. Nested-view fields, external and
     * layout image URLs, coordinates, pickouts and campaigns are written only when their keys are
     * present and usable, so otherwise they keep whatever the listing already held. Pickouts and
     * campaigns are appended, not replaced.
     */
    private fun fillRentalFields(listing: PropertyListing, obj: JSONObject) {
        // ── Type / identity ───────────────────────────────────────────
        listing.typeCode = EstateType.RENTAL.code
        listing.kindName = JsonHelper.getStringOrEmpty(obj,"KindName")
        listing.kind = JsonHelper.getStringOrEmpty(obj,"Kind")
        // The same AdId value goes into adId, companyAdId and listingAdId, so the three always
        // match after this call.
        listing.adId = JsonHelper.getStringOrEmpty(obj,"AdId")
        listing.companyAdId = JsonHelper.getStringOrEmpty(obj,"AdId")
        listing.listingAdId = JsonHelper.getStringOrEmpty(obj,"AdId")
        listing.propertyId = JsonHelper.getStringOrEmpty(obj,"PropertyId")
        listing.structureId = JsonHelper.getStringOrEmpty(obj,"StructureId")

        // ── Images ───────────────────────────────────────────────────
        val imageCaptions = ArrayList<String>()
        // imageCaptions is filled only together with imageUrls in the ImageInformations loop, so
        // the caption at index i belongs to the URL at index i. The fallback branch below adds
        // URLs without captions.
        val imageUrls = ArrayList<String>()
        val imageViewObj = JsonHelper.optJSONObject(obj,"ImageView")
        if (imageViewObj != null) {
            // Each kept entry needs both "Url" and "Caption". org.json getString throws when
            // either key is missing, which aborts the whole parse rather than skipping the image.
            val infos = JsonHelper.toArray(imageViewObj, "ImageInformations")
            if (infos != null) {
                for (i in 0 until infos.length()) {
                    val img = infos.getJSONObject(i)
                    val url = img.getString("Url")
                    // This skips empty URLs, repeated URLs and placeholder URLs containing
                    // "noimage". For example, the URLs [a, a, x/noimage.png, b] give imageUrls [a,
                    // b], with the captions of the first and fourth entries.
                    if (url.isNotEmpty() && !imageUrls.contains(url) && !url.contains("noimage")) {
                        imageUrls.add(url)
                        imageCaptions.add(img.getString("Caption"))
                    }
                }
            }
        }
        // The fallback applies only when ImageView yielded nothing. It adds the external image
        // first and then the room-layout image, so in that case the list holds at most two URLs,
        // in that order.
        if (imageUrls.isEmpty()) {
            val extImg = JsonHelper.getStringOrEmpty(obj,"ExternalImageUrl")
            if (extImg.isNotEmpty() && !extImg.contains("noimage")) imageUrls.add(extImg)
            val layoutImg = JsonHelper.getStringOrEmpty(obj,"RoomLayoutImageUrl")
            if (layoutImg.isNotEmpty() && !layoutImg.contains("noimage")) imageUrls.add(layoutImg)
        }
        // In the fallback case imageCaptions is shorter than imageUrls, so getOrNull in the next
        // mapping gives a null caption for those photos.
        listing.imageUrls = imageUrls
        listing.imageCaptions = imageCaptions
        // The detail's photo pagers (EstateDetailFragment4.bindImagePagers) read the per-category lists; a
        // rental's images carry no category, so each URL and its caption go under appearance.
        listing.appearancePhotos = imageUrls.mapIndexed { i, url -> ProfileDetails().apply { thirdValue = url; fifthValue = imageCaptions.getOrNull(i) } }.toMutableList()
        // These keys are read again regardless of the branch above. externalImageUrl and
        // roomLayoutImageUrl are only ever assigned here when a usable value exists, and an empty
        // or "noimage" value leaves the previous field value untouched.
        val extImg = JsonHelper.getStringOrEmpty(obj,"ExternalImageUrl")
        if (extImg.isNotEmpty() && !extImg.contains("noimage")) listing.externalImageUrl = extImg
        val layoutImg = JsonHelper.getStringOrEmpty(obj,"RoomLayoutImageUrl")
        if (layoutImg.isNotEmpty() && !layoutImg.contains("noimage")) listing.roomLayoutImageUrl = layoutImg
        // images receives the same list object assigned to imageUrls above.
        listing.images = imageUrls

        // ── Structure info ────────────────────────────────────────────
        val structureViewObj = JsonHelper.optJSONObject(obj,"StructureView")
        // Without StructureView, the building name and floor fields are not touched and keep their
        // prior values.
        if (structureViewObj != null) {
            listing.buildingName = JsonHelper.getStringOrEmpty(structureViewObj,"BuildingName")
            listing.totalFloorNum = JsonHelper.getStringOrEmpty(structureViewObj,"TotalFloorNum")
            listing.floorNum = JsonHelper.getStringOrEmpty(structureViewObj,"FloorNum")
            listing.floorNameLabel = JsonHelper.getStringOrEmpty(structureViewObj,"FloorNameLabel")
        }

        // ── Financial ────────────────────────────────────────────────
        listing.price = JsonHelper.getStringOrEmpty(obj,"Price")
        listing.priceLabel = JsonHelper.getStringOrEmpty(obj,"PriceLabel")
        listing.monthlyManagementCost = JsonHelper.getStringOrEmpty(obj,"MonthlyManagementCost")
        listing.monthlyManagementCostLabel = JsonHelper.getStringOrEmpty(obj,"MonthlyManagementCostLabel")
        listing.securityDeposit = JsonHelper.getStringOrEmpty(obj,"SecurityDeposit")
        listing.keyMoney = JsonHelper.getStringOrEmpty(obj,"KeyMoney")
        listing.cancellationDeduction = JsonHelper.getStringOrEmpty(obj,"CancellationDeduction")
        listing.deposit = JsonHelper.getStringOrEmpty(obj,"Deposit")
        listing.yShopId = JsonHelper.getStringOrEmpty(obj,"YShopId")

        // ── Location ─────────────────────────────────────────────────
        val locationViewObj = JsonHelper.optJSONObject(obj,"LocationView")
        if (locationViewObj != null) {
            listing.addressName = JsonHelper.getStringOrEmpty(locationViewObj,"AddressName")
            listing.prefectureName = JsonHelper.getStringOrEmpty(locationViewObj,"PrefectureName")
            // address and addressName both receive LocationView's AddressName.
            listing.address = JsonHelper.getStringOrEmpty(locationViewObj,"AddressName")
            listing.geoCode = JsonHelper.getStringOrEmpty(locationViewObj,"GeoCode")
            listing.geoName = JsonHelper.getStringOrEmpty(locationViewObj,"GeoName")
        }

        // ── Transports ────────────────────────────────────────────────
        val transports = JsonHelper.toArray(obj, "Transports")
        if (transports != null) {
            // One label is collected for every transport entry, in array order, even when its
            // Label is empty. Each entry must be a JSON object, or getJSONObject throws.
            val labels = ArrayList<String>()
            for (i in 0 until transports.length()) {
                val t = transports.getJSONObject(i)
                labels.add(JsonHelper.getStringOrEmpty(t,"Label"))
            }
            listing.transportLabels = labels
            // Only the first transport supplies station code, name and walking or bus minutes.
            // Later entries contribute just their Label to transportLabels.
            val firstTransport = JsonHelper.optObject(transports, 0)
            if (firstTransport != null) {
                listing.stationCode = JsonHelper.getStringOrEmpty(firstTransport,"StationCode")
                listing.stationName = JsonHelper.getStringOrEmpty(firstTransport,"StationName")
                listing.minutesFromStation = JsonHelper.getStringOrEmpty(firstTransport,"MinutesFromStation")
                listing.minutesFromBusStop = JsonHelper.getStringOrEmpty(firstTransport,"MinutesFromBusStop")
                listing.busMinutes = JsonHelper.getStringOrEmpty(firstTransport,"BusMinutes")
            }
        }

        // ── Rental-specific ───────────────────────────────────────────
        listing.builtOn = JsonHelper.getStringOrEmpty(obj,"BuiltOn")
        listing.yearsOld = JsonHelper.getStringOrEmpty(obj,"YearsOld")
        listing.monopolyArea = JsonHelper.getStringOrEmpty(obj,"MonopolyArea")
        listing.monopolyAreaLabel = JsonHelper.getStringOrEmpty(obj,"MonopolyAreaLabel")
        // The value is encoded as "1" only when the string equals "true", and as "2" otherwise. A
        // missing key, "false" or "TRUE" all give "2", assuming StringUtils.isEqual is a plain
        // comparison.
        listing.isNewlyBuilt = if (StringUtils.isEqual(JsonHelper.getStringOrEmpty(obj,"IsNewlyBuilt"),
                "true")) "1" else "2"
        listing.detailRoomLayout = JsonHelper.getStringOrEmpty(obj,"DetailRoomLayout")

        // ── MovableIntoPeriod ─────────────────────────────────────────
        val movableObj = JsonHelper.optJSONObject(obj,"MovableIntoPeriodView")
        if (movableObj != null) {
            listing.remark = JsonHelper.getStringOrEmpty(movableObj,"Remark")
        }
        // These top-level keys are read whether or not MovableIntoPeriodView exists, so remark is
        // the only field that depends on that view.
        listing.contractCompanyGroupId = JsonHelper.getStringOrEmpty(obj,"ContractCompanyGroupId")
        listing.cpName = JsonHelper.getStringOrEmpty(obj,"CpName")
        listing.infoOpenDate = JsonHelper.getStringOrEmpty(obj,"InfoOpenDate")
        listing.infoUpdate = JsonHelper.getStringOrEmpty(obj,"InfoUpdate")
        val detailsObj = JsonHelper.optJSONObject(obj,"DetailsView")
        if (detailsObj != null) {
            listing.buildCondition = JsonHelper.getStringOrEmpty(detailsObj,"BuildCondition")

            // 設備情報
            val facilities = ArrayList<String>()
            // Facilities and SpecialInstructions always produce a list, which is empty when the
            // array is absent. The assignment therefore replaces any earlier list, unlike the
            // nested-view scalars elsewhere.
            val facArray = JsonHelper.toArray(detailsObj, "Facilities")
            if (facArray != null) {
                for (i in 0 until facArray.length()) {
                    facilities.add(facArray.getString(i))
                }
            }
            listing.facilities = facilities

            // 要望
            val requirements = ArrayList<String>()
            val reqArray = JsonHelper.toArray(detailsObj, "SpecialInstructions")
            if (reqArray != null) {
                for (i in 0 until reqArray.length()) {
                    requirements.add(reqArray.getString(i))
                }
            }
            listing.specialInstructions = requirements

            listing.detailBuildingName = JsonHelper.getStringOrEmpty(detailsObj,"BuildingName")
            listing.roomLayoutBreakdown = JsonHelper.getStringOrEmpty(detailsObj,"RoomLayoutBreakdown")
            listing.direction = JsonHelper.getStringOrEmpty(detailsObj,"Direction")
            listing.parkingAreaLabel = JsonHelper.getStringOrEmpty(detailsObj,"ParkingAreaLabel")
            listing.buildCondition = JsonHelper.getStringOrEmpty(detailsObj,"BuildCondition")
            listing.contractPeriod = JsonHelper.getStringOrEmpty(detailsObj,"ContractPeriod")
            listing.insurance = JsonHelper.getStringOrEmpty(detailsObj,"Insurance")
            listing.detailRemark = JsonHelper.getStringOrEmpty(detailsObj,"Remark")
            listing.propertyPrComment = JsonHelper.getStringOrEmpty(detailsObj,"PropertyPRComment")
            // This runs after the top-level MonthlyManagementCostLabel was stored. When
            // MonthlyManagementCost is empty, the DetailsView label replaces it. For example, with
            // cost "" and DetailsView label "none", the label becomes "none". With cost "5000",
            // the top-level label stays.
            if (TextUtils.isEmpty(listing.monthlyManagementCost)) {
                listing.monthlyManagementCostLabel = JsonHelper.getStringOrEmpty(detailsObj,"MonthlyManagementCostLabel")
            }
            listing.securityDepositLabel = JsonHelper.getStringOrEmpty(detailsObj,"SecurityDepositLabel")
            listing.keyMoneyLabel = JsonHelper.getStringOrEmpty(detailsObj,"KeyMoneyLabel")
            listing.cancellationDeductionLabel = JsonHelper.getStringOrEmpty(detailsObj,"CancellationDeductionLabel")
            listing.depositLabel = JsonHelper.getStringOrEmpty(detailsObj,"DepositLabel")
        }
        // structureDivs is always replaced with a list of zero or one element: empty when
        // StructureDiv is missing or empty, otherwise that single code.
        val layoutCodes = ArrayList<String?>()
        val structureDiv = JsonHelper.getStringOrEmpty(obj,"StructureDiv")
        if (structureDiv.isNotEmpty()) layoutCodes.add(structureDiv)
        listing.structureDivs = layoutCodes
        listing.structureName = JsonHelper.getStringOrEmpty(obj,"StructureName")
        // This block runs only when the key exists. It splits CoordinatesWgs and stores element 0
        // as latitude and element 1 as longitude, with null elements becoming "". Without the key,
        // all four coordinate fields keep their previous values.
        if (obj.has("CoordinatesWgs")) {
            val coords = JsonHelper.getStringOrEmpty(obj,"CoordinatesWgs")
            val fields = StringUtils.splitCoordinates(coords)
            listing.latitude = fields[0] ?: ""
            listing.longitude = fields[1] ?: ""
            // The rent row's map button centres its preview on lat/lon.
            listing.lat = listing.latitude
            listing.lon = listing.longitude
        }
        listing.companyBuildingId = JsonHelper.getStringOrEmpty(obj,"CompanyBuildingId")

        // Pickouts may arrive either as an array or as a single string, and both shapes are
        // accepted. Items are added to the list object obtained from listing.pickouts, which is
        // the same object handed to pickoutList.
        if (obj.has("Pickouts")) {
            val pickoutsObj = obj.get("Pickouts")
            val pickoutList = listing.pickouts
            listing.pickoutList = pickoutList

            // JSON配列のループを処理
            if (pickoutsObj is JSONArray) {
                // Array entries that are not strings, such as numbers, objects or JSONObject.NULL,
                // are skipped silently.
                for (i in 0 until pickoutsObj.length()) {
                    val item = pickoutsObj[i]
                    if (item is String) {
                        pickoutList.add(item)
                    }
                }
            } else if (pickoutsObj is String) {
                pickoutList.add(pickoutsObj)
            }
        }

        // Each campaign becomes a key/value entry, with Code as key and Name as value, appended to
        // listing.campaigns. Calling this twice on the same listing would therefore list the
        // campaigns twice.
        val campaignArray = JsonHelper.toArray(obj, "CampaignView")
        if (campaignArray != null) {
            for (i in 0 until campaignArray.length()) {
                val camp = campaignArray.getJSONObject(i)
                listing.campaigns.add(KeyValueEntry().apply {
                    key = JsonHelper.getStringOrEmpty(camp, "Code")
                    value = JsonHelper.getStringOrEmpty(camp, "Name")
                })
            }
        }

    }

    /**
     * Builds the ApplicationForm attached to each AddGroupData child ad. It stores raw values: fee
     * gets AdId, street gets Price, floor gets MonthlyManagementCost, kind gets SecurityDeposit,
     * price gets KeyMoney and rent gets CompanyBuildingId. The PROPERTY/AD branch of parseListings
     * instead puts DetailsView labels into street, floor, kind and price, so the same fields carry
     * different content depending on which path built the form. Company fields come from
     * CompanyView only when that object is present.
     */
    private fun parseCompanyGroup(ad: JSONObject): ApplicationForm {
        val applicationForm = ApplicationForm()
        applicationForm.fee = JsonHelper.getStringOrEmpty(ad, "AdId")
        applicationForm.street = JsonHelper.getStringOrEmpty(ad, "Price")
        applicationForm.floor = JsonHelper.getStringOrEmpty(ad, "MonthlyManagementCost")
        applicationForm.kind = JsonHelper.getStringOrEmpty(ad, "SecurityDeposit")
        applicationForm.price = JsonHelper.getStringOrEmpty(ad, "KeyMoney")
        applicationForm.rent = JsonHelper.getStringOrEmpty(ad, "CompanyBuildingId")
        applicationForm.code = JsonHelper.getStringOrEmpty(ad,"CpCompanyId")
        val c = JsonHelper.optJSONObject(ad, "CompanyView")
        if (c != null) {
            applicationForm.address = JsonHelper.getStringOrEmpty(c,"Name")
            applicationForm.reference = JsonHelper.getStringOrEmpty(c,"AddressName")
            applicationForm.summary = JsonHelper.getStringOrEmpty(c,"TransactionTypeLabel")
            applicationForm.memo = JsonHelper.getStringOrEmpty(c,"License")
            applicationForm.telNum = JsonHelper.getStringOrEmpty(c,"TelNum")
            applicationForm.district = JsonHelper.getStringOrEmpty(c,"CompanyPRComment")
        }
        return applicationForm
    }

    /**
     * Builds the search-condition tree from ResultSet.Result. Locations become FormNodes
     * containing Settings2 prefectures, each holding PackageManifest groups with one ItemGroup2 of
     * LinkInfo geos. Transports become ListingSections containing AttributeEntry lines, each with
     * a location map and Range stations. If ResultSet is missing, a new unfilled RequestState is
     * returned. If only Result is missing, just priority is set.
     */
    fun parseSearchResult(json: JSONObject): RequestState {
        val response = RequestState()
        val rs = JsonHelper.optJSONObject(json, "ResultSet") ?: return response
        // The total available count is stored in priority. Kotlin's toInt throws
        // NumberFormatException if the string from getIntString is not a plain decimal integer.
        response.priority = JsonHelper.getIntString(rs,"TotalResultsAvailable").toInt()
        val result = JsonHelper.optJSONObject(rs, "Result") ?: return response
        // ── Locations ────────────────────────────────────────────────
        val locations = JsonHelper.toArray(result, "Locations", 0)
        // items is assigned only when Locations is present, so with no Locations it keeps
        // RequestState's default value.
        if (locations != null) {
            val locationList = ArrayList<FormNode>()
            for (i in 0 until locations.length()) {
                val loc = locations.getJSONObject(i)
                val location = FormNode()
                location.subtitle = JsonHelper.getStringOrEmpty(loc,"Name")
                location.title = JsonHelper.getStringOrEmpty(loc,"GovernmentCode")

                // Prefectures
                val prefectures = JsonHelper.toArray(loc, "Prefectures")
                if (prefectures != null) {
                    val prefList = ArrayList<Settings2>()
                    for (j in 0 until prefectures.length()) {
                        val pref = prefectures.getJSONObject(j)
                        val prefecture = Settings2()
                        prefecture.first = JsonHelper.getStringOrEmpty(pref,"GovernmentCode")
                        prefecture.second = JsonHelper.getSafeString(pref,"Name")
                        prefecture.third = JsonHelper.getSafeString(pref,"NameShort")
                        prefecture.count = JsonHelper.getIntString(pref,"Count")

                        // Groups
                        val groups = JsonHelper.toArray(pref, "Groups", 0)
                        // Each prefecture's groups are added straight into prefecture.items in
                        // array order. Without Groups, the prefecture is still kept with no items.
                        if (groups != null) {
                            for (k in 0 until groups.length()) {
                                val group = groups.getJSONObject(k)
                                val groupItem = PackageManifest()
                                groupItem.name = JsonHelper.getStringOrEmpty(group,"GovernmentCode")
                                groupItem.description = JsonHelper.getSafeString(group,"Name")
                                groupItem.version = JsonHelper.getIntString(group,"Count")

                                // Geos
                                val geoGroup = ItemGroup2()
                                val geos = JsonHelper.toArray(group, "Geos", 0)
                                if (geos != null) {
                                    for (l in 0 until geos.length()) {
                                        val geo = geos.getJSONObject(l)
                                        val geoItem = LinkInfo()
                                        geoItem.title = JsonHelper.getStringOrEmpty(geo,"GovernmentCode")
                                        geoItem.link = JsonHelper.getSafeString(geo,"Name")
                                        // A geo carries only its code, name, count and MeanPrice.
                                        // These display slots are set to empty strings explicitly
                                        // instead of being left at their defaults.
                                        geoItem.prefix = ""
                                        geoItem.suffix = ""
                                        geoItem.image = ""
                                        geoItem.summary = ""
                                        geoItem.count = JsonHelper.getIntString(geo,"Count")
                                        geoItem.badge = JsonHelper.getStringOrEmpty(geo,"MeanPrice")
                                        geoGroup.entries.add(geoItem)
                                    }
                                }
                                groupItem.entries.add(geoGroup)
                                prefecture.items.add(groupItem)
                            }
                        }
                        prefList.add(prefecture)
                    }
                    location.children = prefList
                }
                locationList.add(location)
            }
            response.items = locationList
        }

        // ── Transports ────────────────────────────────────────────────
        val transports = JsonHelper.toArray(result, "Transports", 0)
        if (transports != null) {
            val transportList = ArrayList<ListingSection>()
            for (i in 0 until transports.length()) {
                val trans = transports.getJSONObject(i)
                val transport = ListingSection()
                transport.title = JsonHelper.getStringOrEmpty(trans,"Code")
                transport.area = JsonHelper.getSafeString(trans,"Name")
                // The transport count is read with getSafeString, while lines, stations,
                // prefectures and groups read Count with getIntString.
                transport.count = JsonHelper.getSafeString(trans,"Count")

                // Lines
                val lines = JsonHelper.toArray(trans, "Lines", 0)
                if (lines != null) {
                    for (j in 0 until lines.length()) {
                        val line = lines.getJSONObject(j)
                        val lineItem = AttributeEntry()
                        lineItem.label = JsonHelper.getStringOrEmpty(line,"Code")
                        lineItem.description = JsonHelper.getSafeString(line,"Name")
                        lineItem.count = JsonHelper.getIntString(line,"Count")

                        // Attributes
                        val attrs = JsonHelper.toArray(line, "Locations", 0)
                        // A line's Locations become map entries from GovernmentCode to Name. A
                        // repeated GovernmentCode is written again with the later Name.
                        if (attrs != null) {
                            for (k in 0 until attrs.length()) {
                                val attr = attrs.getJSONObject(k)
                                lineItem.attributes[JsonHelper.getStringOrEmpty(attr,"GovernmentCode")] =
                                    JsonHelper.getStringOrEmpty(attr, "Name")
                            }
                        }

                        // Children
                        val children = JsonHelper.toArray(line, "Stations", 0)
                        // Stations are appended to lineItem.entries in array order. Each Range
                        // keeps code in first, name in second, GovernmentCode in seventh, count in
                        // eighth and MeanPrice in tenth.
                        if (children != null) {
                            for (l in 0 until children.length()) {
                                val child = children.getJSONObject(l)
                                val childItem = Range()
                                childItem.first = JsonHelper.getStringOrEmpty(child,"Code")
                                childItem.second = JsonHelper.getSafeString(child,"Name")
                                childItem.seventh = JsonHelper.getStringOrEmpty(child,"GovernmentCode")
                                childItem.eighth = JsonHelper.getIntString(child,"Count")
                                childItem.tenth = JsonHelper.getStringOrEmpty(child,"MeanPrice")
                                lineItem.entries.add(childItem)
                            }
                        }
                        transport.subItems.add(lineItem)
                    }
                }
                transportList.add(transport)
            }
            response.events = transportList
        }
        return response
    }

    /**
     * Returns one PropertyGroup per element of ResultSet.Result, in order, or an empty list when
     * either level is missing. Every group is first filled by fillRentalFields. idFlg then decides
     * the extras: STRUCTURE adds child listings from AddGroupData, while PROPERTY and AD add
     * ApplicationForms and a price range. Any other ContentType leaves applicationForms as an
     * empty list.
     */
    fun parseListings(json: JSONObject, idFlg: ContentType): List<PropertyGroup> {
        val groups = ArrayList<PropertyGroup>()
        val rs = JsonHelper.optJSONObject(json, "ResultSet") ?: return groups
        val results = JsonHelper.toArray(rs, "Result", 0) ?: return groups
        for (i in 0 until results.length()) {
            val result = results.getJSONObject(i)
            val listing = PropertyGroup()
            fillRentalFields(listing, result)
            val formList = ArrayList<ApplicationForm>()
            // formList is filled only by the PROPERTY/AD branch. For STRUCTURE and every other
            // type, applicationForms ends up as an empty list.
            when (idFlg) {
                ContentType.STRUCTURE -> {
                    // AddGroupData のキーごとの物件を子物件として登録
                    val adGroupsObj = JsonHelper.optJSONObject(result, "AddGroupData")
                    // AddGroupData maps arbitrary keys to arrays of ad objects, and the keys are
                    // not kept. org.json names() returns null for an object with no keys, which
                    // the null check covers. getJSONArray throws if any key's value is not an
                    // array.
                    if (adGroupsObj != null) {
                        val adKeys = adGroupsObj.names()
                        if (adKeys != null) {
                            for (j in 0 until adKeys.length()) {
                                val adArray = adGroupsObj.getJSONArray(adKeys.getString(j))
                                for (k in 0 until adArray.length()) {
                                    val ad = adArray.getJSONObject(k)
                                    // Each child ad is parsed as a full rental with the same
                                    // fillRentalFields used for the parent. Fields it lacks
                                    // therefore fall back only to the new PropertyListing's
                                    // defaults, never to the parent's values.
                                    val group = PropertyListing()
                                    fillRentalFields(group, ad)
                                    // The form is appended to the child's adGroups list rather
                                    // than to the parent's applicationForms.
                                    val nestedList = group.adGroups
                                    val nested =
                                        parseCompanyGroup(ad)
                                    // layout and managementFee come from the parent result's
                                    // CompanyId and ContractCompanyGroupId, not from the ad, so
                                    // every child under one result shares those two values.
                                    nested.layout = JsonHelper.getStringOrEmpty(result, "CompanyId")
                                    nested.managementFee =
                                        JsonHelper.getStringOrEmpty(result, "ContractCompanyGroupId")
                                    nestedList.add(nested)
                                    // Children are stored under group.propertyKey. A later ad
                                    // yielding the same key is written over the earlier one, so
                                    // the count of children can be lower than the number of ads.
                                    listing.childProperties[group.propertyKey] = group

                                }
                            }
                        }
                    }
                }

                // Both PROPERTY and AD build one primary form from the result itself, and it is
                // always the first element of formList. Only PROPERTY goes on to add one form per
                // OtherAds entry.
                ContentType.PROPERTY, ContentType.AD -> {
                    val applicationForm = ApplicationForm()
                    applicationForm.fee = JsonHelper.getStringOrEmpty(result, "AdId")
                    applicationForm.rent = JsonHelper.getStringOrEmpty(result,"CompanyBuildingId")
                    applicationForm.layout = JsonHelper.getStringOrEmpty(result,"CompanyId")

                    // A range is used only when both ends are non-empty, and otherwise both ends
                    // fall back to Price. For example, PriceFrom "50000" with PriceTo "" and Price
                    // "52000" gives priceFrom = priceTo = "52000". These listing fields are set
                    // only on this branch.
                    if (!TextUtils.isEmpty(JsonHelper.getStringOrEmpty(result, "PriceFrom")) &&
                        !TextUtils.isEmpty(JsonHelper.getStringOrEmpty(result, "PriceTo"))
                    ) {
                        listing.priceFrom = JsonHelper.getStringOrEmpty(result, "PriceFrom")
                        listing.priceTo =
                            JsonHelper.getStringOrEmpty(result, "PriceTo")
                    } else {
                        val text =
                            JsonHelper.getStringOrEmpty(result, "Price")
                        listing.priceFrom = text
                        listing.priceTo = text
                    }
                    applicationForm.managementFee =
                        JsonHelper.getStringOrEmpty(result, "ContractCompanyGroupId")
                    applicationForm.direction =
                        JsonHelper.getStringOrEmpty(result, "InputMsSourceId")

                    applicationForm.age = JsonHelper.getStringOrEmpty(result, "YShopId")
                    applicationForm.code = JsonHelper.getStringOrEmpty(result, "CpCompanyId")

                    // The result's Pickouts strings go into the form's photos list. This array
                    // form assumes an array: if Pickouts is a single string, fillRentalFields
                    // accepts it but this loop may find no array.
                    val pickouts = JsonHelper.toArray(result, "Pickouts", 0)
                    if (pickouts != null) {
                        for (j in 0 until pickouts.length()) {
                            applicationForm.photos.add(pickouts.getString(j))
                        }
                    }

                    // Campaigns are copied again here into the form's rooms, alongside the copy
                    // fillRentalFields already appended to listing.campaigns.
                    val campaigns = JsonHelper.toArray(result, "CampaignView")
                    if (campaigns != null) {
                        for (j in 0 until campaigns.length()) {
                            val camp = campaigns.getJSONObject(j)
                            applicationForm.rooms.add(KeyValueEntry().apply {
                                key = JsonHelper.getStringOrEmpty(camp, "Code")
                                value = JsonHelper.getStringOrEmpty(camp, "Name")
                            })
                        }
                    }

                    // Without DetailsView, street, floor, kind, price, area,
                    // cancellationDeductionLabel and room stay at the new form's defaults.
                    val detailsView = JsonHelper.optJSONObject(result, "DetailsView")
                    if (detailsView != null) {
                        applicationForm.street = JsonHelper.getStringOrEmpty(detailsView, "PriceLabel")
                        applicationForm.floor =
                            JsonHelper.getStringOrEmpty(detailsView, "MonthlyManagementCostLabel")
                        applicationForm.kind =
                            JsonHelper.getStringOrEmpty(detailsView, "SecurityDepositLabel"
                            )
                        applicationForm.price =
                            JsonHelper.getStringOrEmpty(detailsView, "KeyMoneyLabel")
                        applicationForm.area =
                            JsonHelper.getStringOrEmpty(detailsView, "DepositLabel")
                        applicationForm.cancellationDeductionLabel =
                            JsonHelper.getStringOrEmpty(detailsView, "CancellationDeductionLabel")
                        applicationForm.room =
                            JsonHelper.getStringOrEmpty(detailsView, "PropertyPRComment"
                            )
                    }

                    val companyView =
                        JsonHelper.optJSONObject(result, "CompanyView")
                    if (companyView != null) {
                        applicationForm.address = JsonHelper.getStringOrEmpty(companyView, "Name")

                        applicationForm.reference =
                            JsonHelper.getStringOrEmpty(companyView, "AddressName")
                        applicationForm.summary =
                            JsonHelper.getStringOrEmpty(companyView, "TransactionTypeLabel")
                        applicationForm.memo = JsonHelper.getStringOrEmpty(companyView, "License")
                        applicationForm.telNum = JsonHelper.getStringOrEmpty(companyView, "TelNum")
                        applicationForm.phone = JsonHelper.getStringOrEmpty(companyView, "TelNum")
                        applicationForm.district =
                            JsonHelper.getStringOrEmpty(companyView, "CompanyPRComment"
                            )
                        // Empty or null entries in TransportLabels are dropped. tags is assigned
                        // only when the array exists, so without it the form keeps its default
                        // tags.
                        val tagsArray =
                            JsonHelper.toArray(companyView, "TransportLabels")
                        if (tagsArray != null) {
                            val tagsList = ArrayList<String>()
                            for (j in 0 until tagsArray.length()) {
                                val item = JsonHelper.optString(tagsArray, j)
                                if (item != null && item.isNotEmpty()) tagsList.add(item)
                            }
                            applicationForm.tags = tagsList
                        }
                        // The raw start and end hours are kept in bank and branch, and account
                        // holds the combined text.
                        val startStr = JsonHelper.getSafeString(companyView, "BusinessHoursFrom")
                        val endStr = JsonHelper.getSafeString(companyView, "BusinessHoursTo")
                        applicationForm.bank = startStr
                        applicationForm.branch = endStr
                        // For example, "10:00" and "19:00" give "10:00～19:00". Start only gives
                        // "10:00～", end only gives "～19:00", and neither gives "".
                        val timeStr = StringBuilder()
                        if (startStr.isNotEmpty()) {
                            timeStr.append(startStr + "～")
                            if (endStr.isNotEmpty()) {
                                timeStr.append(endStr)
                            }
                        } else if (endStr.isNotEmpty()) {
                            timeStr.append("～$endStr")
                        }
                        applicationForm.account = timeStr.toString()
                        applicationForm.owner = JsonHelper.getSafeString(companyView, "Holiday")
                        // The company's coordinates are split like the listing's: element 0 goes
                        // to note and element 1 to status, with nulls becoming "". Without
                        // CoordinatesWgs, both keep their defaults.
                        if (companyView.has("CoordinatesWgs")) {
                            val coords =
                                JsonHelper.getStringOrEmpty(companyView, "CoordinatesWgs")
                            val fields = StringUtils.splitCoordinates(coords)
                            applicationForm.note = (fields[0] ?: "")
                            applicationForm.status = (fields[1] ?: "")
                        }

                    }
                    // The listing's dirty value is copied as it stands after construction and
                    // fillRentalFields.
                    applicationForm.dirty = listing.dirty
                    formList.add(applicationForm)
                    // ContentType.PROPERTY のときは OtherAds も処理
                    if (idFlg == ContentType.PROPERTY) {
                        // Each OtherAds entry gets a form built like the primary one, except that
                        // it has no layout, no price range and no pickout photos. The forms follow
                        // the primary form in array order.
                        val otherAds = JsonHelper.toArray(result, "OtherAds")
                        if (otherAds != null) {
                            for (k in 0 until otherAds.length()) {
                                val ad = otherAds.getJSONObject(k)
                                val applicationForm2 = ApplicationForm()

                                // fee and the other ad-level identifiers are read from the other
                                // ad itself, not from the parent result.
                                applicationForm2.fee = JsonHelper.getStringOrEmpty(ad, "AdId")
                                applicationForm2.managementFee =
                                    JsonHelper.getStringOrEmpty(ad, "ContractCompanyGroupId")
                                applicationForm2.direction =
                                    JsonHelper.getStringOrEmpty(ad, "InputMsSourceId")
                                applicationForm2.age = JsonHelper.getStringOrEmpty(ad, "YShopId")
                                applicationForm2.rent = JsonHelper.getStringOrEmpty(ad, "CompanyBuildingId")
                                applicationForm2.code = JsonHelper.getStringOrEmpty(ad, "CpCompanyId")

                                val campaignArray = JsonHelper.toArray(ad, "CampaignView")
                                if (campaignArray != null) {
                                    for (j in 0 until campaignArray.length()) {
                                        val camp = campaignArray.getJSONObject(j)
                                        applicationForm2.rooms.add(KeyValueEntry().apply {
                                            key = JsonHelper.getStringOrEmpty(camp, "Code")
                                            value = JsonHelper.getStringOrEmpty(camp, "Name")
                                        })
                                    }
                                }

                                val detailView = JsonHelper.optJSONObject(ad, "DetailsView")
                                if (detailView != null) {
                                    applicationForm2.street =
                                        JsonHelper.getStringOrEmpty(detailView, "PriceLabel")
                                    applicationForm2.floor = JsonHelper.getStringOrEmpty(
                                        detailView,
                                        "MonthlyManagementCostLabel"
                                    )
                                    applicationForm2.kind =
                                        JsonHelper.getStringOrEmpty(detailView, "SecurityDepositLabel")
                                    applicationForm2.price = JsonHelper.getStringOrEmpty(
                                        detailView,
                                        "KeyMoneyLabel"
                                    )
                                    applicationForm2.area =
                                        JsonHelper.getStringOrEmpty(detailView, "DepositLabel")
                                    applicationForm2.cancellationDeductionLabel =
                                        JsonHelper.getStringOrEmpty(
                                            detailView,
                                            "CancellationDeductionLabel"
                                        )
                                    applicationForm2.room = JsonHelper.getStringOrEmpty(
                                        detailView,
                                        "PropertyPRComment"
                                    )
                                }

                                // This copies the primary form's CompanyView handling, including
                                // the dropping of empty tags, the business-hours text and the
                                // coordinate split, so changes to one should be mirrored in the
                                // other.
                                val companyView2 = JsonHelper.optJSONObject(ad, "CompanyView")
                                if (companyView2 != null) {
                                    applicationForm2.address =
                                        JsonHelper.getStringOrEmpty(companyView2, "Name")
                                    applicationForm2.reference =
                                        JsonHelper.getStringOrEmpty(companyView2, "AddressName")
                                    applicationForm2.summary = JsonHelper.getStringOrEmpty(
                                        companyView2,
                                        "TransactionTypeLabel"
                                    )
                                    applicationForm2.memo =
                                        JsonHelper.getStringOrEmpty(companyView2, "License")
                                    applicationForm2.telNum =
                                        JsonHelper.getStringOrEmpty(companyView2, "TelNum")
                                    applicationForm2.phone =
                                        JsonHelper.getStringOrEmpty(companyView2, "TelNum")
                                    applicationForm2.district = JsonHelper.getStringOrEmpty(
                                        companyView2,
                                        "CompanyPRComment"
                                    )
                                    val tagsArray2 =
                                        JsonHelper.toArray(companyView2, "TransportLabels")
                                    if (tagsArray2 != null) {
                                        val tagsList2 = ArrayList<String>()
                                        for (m in 0 until tagsArray2.length()) {
                                            val item = JsonHelper.optString(tagsArray2, m)
                                            if (item != null && item.isNotEmpty()) tagsList2.add(item)
                                        }
                                        applicationForm2.tags = tagsList2
                                    }
                                    val startStr2 = JsonHelper.getSafeString(
                                        companyView2,
                                        "BusinessHoursFrom"
                                    )
                                    val endStr2 = JsonHelper.getSafeString(
                                        companyView2,
                                        "BusinessHoursTo"
                                    )
                                    applicationForm2.bank = startStr2
                                    applicationForm2.branch = endStr2
                                    val timeStr2 = StringBuilder()
                                    if (startStr2.isNotEmpty()) {
                                        timeStr2.append(startStr2 + "～")
                                        if (endStr2.isNotEmpty()) {
                                            timeStr2.append(endStr2)
                                        }
                                    } else if (endStr2.isNotEmpty()) {
                                        timeStr2.append("～$endStr2")
                                    }
                                    applicationForm2.account = timeStr2.toString()
                                    applicationForm2.owner =
                                        JsonHelper.getSafeString(companyView2, "Holiday")
                                    if (companyView2.has("CoordinatesWgs")) {
                                        val coords =
                                            JsonHelper.getStringOrEmpty(
                                                companyView2,
                                                "CoordinatesWgs"
                                            )
                                        val fields = StringUtils.splitCoordinates(coords)
                                        applicationForm2.note = (fields[0] ?: "")
                                        applicationForm2.status = (fields[1] ?: "")
                                    }
                                }
                                // The ad's form is added even when it has neither DetailsView nor
                                // CompanyView, leaving a form with only identifiers and campaigns.
                                formList.add(applicationForm2)
                            }
                        }
                    }
                }

                else -> {}
            }
            // This assignment always happens, replacing any earlier list with formList, which is
            // empty outside the PROPERTY/AD branch.
            listing.applicationForms = formList
            groups.add(listing)
        }
        return groups
    }

    /**
     * Returns one OrderDraft per element of ResultSet.Result, or an empty list when either level
     * is missing. Values are stored mostly as raw strings in the draft's fields, without the image
     * fallback or first-transport selection used by fillRentalFields. GroupProperties adds a
     * nested OrderItemDraft per property.
     */
    fun parseSummaries(json: JSONObject): List<OrderDraft> {
        val drafts = ArrayList<OrderDraft>()
        val rs = JsonHelper.optJSONObject(json, "ResultSet") ?: return drafts
        val results = JsonHelper.toArray(rs, "Result", 0) ?: return drafts
        for (i in 0 until results.length()) {
            val result = results.getJSONObject(i)
            val draft = OrderDraft()
            draft.status = JsonHelper.getStringOrEmpty(result, "PropertyCount")
            draft.category = JsonHelper.getStringOrEmpty(result, "PropertyId")
            // The area label passes through normalizeText, and a null result is stored as "" so
            // label is never null.
            draft.label =
                StringUtils.normalizeText(JsonHelper.getStringOrEmpty(result, "MonopolyAreaLabel")) ?: ""
            // Contract group IDs are appended to draft.lines, and AdIds further down to
            // productCodes. An array that is absent adds nothing, and a non-string entry is
            // converted or throws according to org.json getString.
            val contractGroupIds = JsonHelper.toArray(result, "ContractCompanyGroupIds")
            if (contractGroupIds != null) {
                for (j in 0 until contractGroupIds.length()) {
                    draft.lines.add(contractGroupIds.getString(j))
                }
            }

            draft.orderId = JsonHelper.getStringOrEmpty(result, "StructureId")
            // This uses the same "1"/"2" encoding as fillRentalFields: "1" only when IsNewlyBuilt
            // equals "true".
            draft.priority = if (StringUtils.isEqual(JsonHelper.getStringOrEmpty(result, "IsNewlyBuilt"),
                    "true")
            ) "1" else "2"
            draft.customerName = JsonHelper.getStringOrEmpty(result, "Kind")
            val adIds = JsonHelper.toArray(result, "AdIds", 0)
            if (adIds != null) {
                for (j in 0 until adIds.length()) {
                    draft.productCodes.add(adIds.getString(j))
                }
            }

            // The layout and external images are checked independently. Each is stored only when
            // it is non-empty and has no "noimage", and neither one substitutes for the other.
            val imgUrl = JsonHelper.getStringOrEmpty(result, "RoomLayoutImageUrl")
            if (!TextUtils.isEmpty(imgUrl) && !imgUrl.contains("noimage")) {
                draft.subtitle = (imgUrl)
            }

            val extImg = JsonHelper.getStringOrEmpty(result, "ExternalImageUrl")
            if (!TextUtils.isEmpty(extImg) && !extImg.contains("noimage")) {
                draft.remark = (extImg)
            }

            // ── 物件情報 ──────────────────────────────────────────────
            val structureView = JsonHelper.optJSONObject(result, "StructureView")
            if (structureView != null) {
                draft.owner =
                    JsonHelper.getStringOrEmpty(structureView, "BuildingName")
                draft.barcode =
                    JsonHelper.getStringOrEmpty(structureView, "FloorNum")
                draft.floorName = JsonHelper.getStringOrEmpty(
                    structureView, "FloorNameLabel"
                )
            }
            // These are raw string copies. Ranges keep their From, To and Label values separately,
            // and no From/To fallback like the one in parseListings is applied.
            draft.sourceCode = JsonHelper.getStringOrEmpty(result, "InfoOpenDate")
            draft.offset = JsonHelper.getStringOrEmpty(result, "PriceFrom")
            draft.startTime = JsonHelper.getStringOrEmpty(result, "PriceTo")
            draft.slot= JsonHelper.getStringOrEmpty(result, "PriceLabel")
            draft.rate = JsonHelper.getStringOrEmpty(result, "MonthlyManagementCostFrom")
            draft.endDate = JsonHelper.getStringOrEmpty(result, "MonthlyManagementCostTo")
            draft.startDate  = JsonHelper.getStringOrEmpty(result, "MonthlyManagementCostLabel")
            draft.zone = JsonHelper.getStringOrEmpty(result, "SecurityDepositFrom")
            draft.mode = JsonHelper.getStringOrEmpty(result, "SecurityDepositTo")
            draft.channel = JsonHelper.getStringOrEmpty(result, "SecurityDepositLabel")
            draft.gate = JsonHelper.getStringOrEmpty(result, "KeyMoneyFrom")
            draft.planCode = JsonHelper.getStringOrEmpty(result, "KeyMoneyTo")
            draft.limit = JsonHelper.getStringOrEmpty(result, "KeyMoneyLabel")

            // IntMonopolyArea, not MonopolyArea, is read here for description.
            draft.description = JsonHelper.getStringOrEmpty(result, "IntMonopolyArea")
            draft.region = JsonHelper.getStringOrEmpty(result, "DetailRoomLayout")
            draft.zoneCode = JsonHelper.getStringOrEmpty(result, "BuiltOn")
            draft.timestamp = JsonHelper.getStringOrEmpty(result, "YearsOld")
            draft.reference = JsonHelper.getStringOrEmpty(result, "CommuteMinutes")

            // ── 詳細 ──────────────────────────────────────────────────
            val detailsView = JsonHelper.optJSONObject(result, "DetailsView")
            // Direction and parking label are set only when DetailsView exists.
            if (detailsView != null) {
                draft.pickupCode =
                    JsonHelper.getStringOrEmpty(detailsView, "Direction")
                draft.endTime = JsonHelper.getStringOrEmpty(detailsView, "ParkingAreaLabel")
            }
            // The StructureDiv code is stored as one string, whereas fillRentalFields wraps it in
            // a list.
            draft.note = JsonHelper.getStringOrEmpty(result, "StructureDiv")

            // ── 配列 ──────────────────────────────────────────────────
            val tags = JsonHelper.toArray(result, "Pickouts", 0)
            // Pickouts are expected as an array here. Each string is appended to tagList.
            if (tags != null) {
                for (j in 0 until tags.length()) {
                    draft.tagList.add(tags.getString(j))
                }
            }

            // Campaign entries are appended to the draft's own schedules list with Code as key and
            // Name as value, without replacing the existing list.
            val campaigns = JsonHelper.toArray(result, "CampaignView")
            if (campaigns != null) {
                for (j in 0 until campaigns.length()) {
                    val camp = campaigns.getJSONObject(j)
                    // 同じオブジェクト(OrderDraft)の中にある配列を直接更新する
                    draft.schedules.add(KeyValueEntry().apply {
                        key = JsonHelper.getStringOrEmpty(camp, "Code")
                        value = JsonHelper.getStringOrEmpty(camp, "Name")
                    })
                }
            }

            // ── 所在地 ────────────────────────────────────────────────
            val locationView = JsonHelper.optJSONObject(result, "LocationView")
            if (locationView != null) {
                draft.reason = JsonHelper.getStringOrEmpty(locationView, "AddressName")
            }
            // The coordinates are kept as the unsplit CoordinatesWgs string, unlike the listing
            // and company parsers, which split latitude and longitude.
            draft.extra = JsonHelper.getStringOrEmpty(result, "CoordinatesWgs")

            // ── 交通 ──────────────────────────────────────────────────
            val transports = JsonHelper.toArray(result, "Transports", 0)
            // Every transport entry is kept, not only the first, and events is assigned only when
            // Transports exists. Line name and code, station name and code, both minute values,
            // OtherTransport and Label map into ArticleContent slots.
            if (transports != null) {
                val transportList = ArrayList<ArticleContent>()
                for (j in 0 until transports.length()) {
                    val transport = transports.getJSONObject(j)
                    val transportItem =
                        ArticleContent()
                    transportItem.summary =
                        JsonHelper.getStringOrEmpty(transport, "LineName")
                    transportItem.title =
                        JsonHelper.getStringOrEmpty(transport, "LineCode")
                    transportItem.imageUrl =
                        JsonHelper.getStringOrEmpty(transport, "StationName")
                    transportItem.link =
                        JsonHelper.getStringOrEmpty(transport, "StationCode")
                    transportItem.category =
                        JsonHelper.getStringOrEmpty(transport, "MinutesFromStation")
                    transportItem.keyword =
                        JsonHelper.getStringOrEmpty(transport, "MinutesFromBusStop")
                    transportItem.language =
                        JsonHelper.getStringOrEmpty(transport, "OtherTransport")
                    transportItem.source =
                        JsonHelper.getStringOrEmpty(transport, "Label")
                    transportList.add(transportItem)
                }
                draft.events = transportList
            }

            // ── GroupProperties: 構造 → 物件 ────────────
            val groupPropertiesArray = JsonHelper.toArray(result, "GroupProperties", 0)
            // Each GroupProperties element becomes an OrderItemDraft carrying the same kinds of
            // values as the draft itself, but stored under that class's own field names.
            if (groupPropertiesArray != null) {
                val grouped = ArrayList<OrderItemDraft>()
                for (j in 0 until groupPropertiesArray.length()) {
                    val prop = groupPropertiesArray.getJSONObject(j)
                    val folder = OrderItemDraft()
                    // ── 物件 ─────────────────────────────────────────────
                    folder.brand = JsonHelper.getStringOrEmpty(prop, "PropertyId")
                    folder.title = JsonHelper.getStringOrEmpty(prop, "StructureId")
                    // Same "1"/"2" encoding: "1" only when the property's IsNewlyBuilt equals
                    // "true".
                    folder.amount = if (StringUtils.isEqual(JsonHelper.getStringOrEmpty(prop, "IsNewlyBuilt"),
                            "true")
                    ) "1" else "2"
                    folder.currency = JsonHelper.getStringOrEmpty(prop, "Kind")
                    folder.address = JsonHelper.getStringOrEmpty(prop, "CoordinatesWgs")
                    // The property's AdIds are appended to folder.categories in array order.
                    val adIds = JsonHelper.toArray(prop, "AdIds", 0)
                    if (adIds != null) {
                        for (k in 0 until adIds.length()) {
                            folder.categories.add(adIds.getString(k))
                        }
                    }
                    // ── 建物 ────────────────────────────────────────────
                    val structureView = JsonHelper.optJSONObject(prop, "StructureView")
                    if (structureView != null) {
                        folder.code = JsonHelper.getStringOrEmpty(
                            structureView, "BuildingName"
                        )
                        folder.description = JsonHelper.getStringOrEmpty(
                            structureView, "FloorNum"
                        )
                        folder.deposit = JsonHelper.getStringOrEmpty(
                            structureView, "FloorNameLabel"
                        )
                    }
                    // ── 詳細 ────────────────────────────────────────────
                    val detailsView = JsonHelper.optJSONObject(prop, "DetailsView")
                    if (detailsView != null) {
                        folder.address2 = JsonHelper.getStringOrEmpty(
                            detailsView, "Direction"
                        )
                        folder.extra = JsonHelper.getStringOrEmpty(
                            detailsView, "ParkingAreaLabel"
                        )
                    }
                    folder.note = JsonHelper.getStringOrEmpty(prop, "StructureDiv")
                    // ── 配列 ────────────────────────────────────────────
                    val keywordArray = JsonHelper.toArray(prop, "Pickouts", 0)
                    if (keywordArray != null) {
                        for (k in 0 until keywordArray.length()) {
                            folder.keywords.add(keywordArray.getString(k))
                        }
                    }
                    // These are raw string copies of the property's area, age, layout, dates and
                    // price, management-cost, deposit and key-money ranges. Changing which key
                    // feeds which folder field changes what every consumer of OrderItemDraft sees.
                    folder.image = JsonHelper.getStringOrEmpty(
                        prop, "MonopolyArea"
                    )
                    folder.externalId =
                        JsonHelper.getStringOrEmpty(prop, "MonopolyAreaLabel")
                    folder.sku =
                        JsonHelper.getStringOrEmpty(prop, "YearsOld")
                    folder.serial = JsonHelper.getStringOrEmpty(
                        prop, "DetailRoomLayout"
                    )
                    folder.label =
                        JsonHelper.getStringOrEmpty(prop, "InfoOpenDate")
                    folder.region =
                        JsonHelper.getStringOrEmpty(prop, "PriceFrom")
                    folder.period = JsonHelper.getStringOrEmpty(
                        prop, "PriceTo"
                    )
                    folder.duration =
                        JsonHelper.getStringOrEmpty(prop, "PriceLabel")
                    folder.status = JsonHelper.getStringOrEmpty(
                        prop, "MonthlyManagementCostFrom"
                    )
                    folder.color = JsonHelper.getStringOrEmpty(
                        prop, "MonthlyManagementCostTo"
                    )
                    folder.size =
                        JsonHelper.getStringOrEmpty(prop, "MonthlyManagementCostLabel")
                    folder.weight = JsonHelper.getStringOrEmpty(
                        prop, "SecurityDepositFrom"
                    )
                    folder.reference =
                        JsonHelper.getStringOrEmpty(prop, "SecurityDepositLabel")
                    folder.depositTo = JsonHelper.getStringOrEmpty(
                        prop, "SecurityDepositTo"
                    )
                    folder.version =
                        JsonHelper.getStringOrEmpty(prop, "KeyMoneyFrom")
                    folder.comment =
                        JsonHelper.getStringOrEmpty(prop, "KeyMoneyTo")
                    folder.hint =
                        JsonHelper.getStringOrEmpty(prop, "KeyMoneyLabel")
                    // The image URL is stored only when it is non-empty and has no "noimage". In
                    // that case it is re-read from the same key, so url equals imgUrl.
                    val imgUrl = JsonHelper.getStringOrEmpty(prop, "RoomLayoutImageUrl")
                    if (!TextUtils.isEmpty(imgUrl) && !imgUrl.contains("noimage")) {
                        folder.url = (JsonHelper.getStringOrEmpty(prop, "RoomLayoutImageUrl"))
                    }
                    val extImg = JsonHelper.getStringOrEmpty(prop, "ExternalImageUrl")
                    if (!TextUtils.isEmpty(extImg) && !extImg.contains("noimage")) {
                        folder.tagline = (JsonHelper.getStringOrEmpty(prop, "ExternalImageUrl"))
                    }
                    val locationView = JsonHelper.optJSONObject(prop, "LocationView")
                    if (locationView != null) {
                        folder.alias = JsonHelper.getStringOrEmpty(locationView, "AddressName")
                    }
                    // Campaigns go into folder.schedules with Code as key and Name as value.
                    val campaigns = JsonHelper.toArray(prop, "CampaignView")
                    if (campaigns != null) {
                        for (k in 0 until campaigns.length()) {
                            val camp = campaigns.getJSONObject(k)
                            folder.schedules.add(KeyValueEntry().apply {
                                key = JsonHelper.getStringOrEmpty(camp, "Code")
                                value = JsonHelper.getStringOrEmpty(camp, "Name")
                            })
                        }
                    }
                    // ── 交通: Transports ──────────────────
                    val propTransports =
                        JsonHelper.toArray(prop, "Transports", 0)
                    // promotions is assigned only when Transports exists, and it keeps every entry
                    // in the same slot layout used for draft.events.
                    if (propTransports != null) {
                        val campaignTransports =
                            ArrayList<ArticleContent>()
                        for (k in 0 until propTransports.length()) {
                            val transport = propTransports.getJSONObject(k)
                            val transport2 =
                                ArticleContent()
                            transport2.summary = JsonHelper.getStringOrEmpty(
                                transport, "LineName"
                            )
                            transport2.title =
                                JsonHelper.getStringOrEmpty(transport, "LineCode")
                            transport2.imageUrl = JsonHelper.getStringOrEmpty(
                                transport, "StationName"
                            )
                            transport2.link =
                                JsonHelper.getStringOrEmpty(transport, "StationCode")
                            transport2.category = JsonHelper.getStringOrEmpty(
                                transport, "MinutesFromStation"
                            )
                            transport2.keyword = JsonHelper.getStringOrEmpty(
                                transport, "MinutesFromBusStop"
                            )
                            transport2.language = JsonHelper.getStringOrEmpty(
                                transport, "OtherTransport"
                            )
                            transport2.source =
                                JsonHelper.getStringOrEmpty(transport, "Label")
                            campaignTransports.add(transport2)
                        }
                        folder.promotions = campaignTransports
                    }
                    // Each AdPoints object contributes its YShopId, and objects where
                    // getStringOrNull yields null are skipped. When optJSONObjectList gives null,
                    // tags becomes an empty list.
                    folder.tags =
                        prop.optJSONObjectList("AdPoints")?.mapNotNull { adPoint ->
                            JsonHelper.getStringOrNull(adPoint, "YShopId")
                        } ?: emptyList()
                    // Properties are appended in GroupProperties order, so index positions match
                    // the source array.
                    grouped.add(folder)
                }
                // items is replaced only when "GroupProperties" is present.
                draft.items = grouped
            }
            // Every result yields exactly one draft, including results with none of the optional
            // views or arrays.
            drafts.add(draft)
        }
        return drafts
    }

}
