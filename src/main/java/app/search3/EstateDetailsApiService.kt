/*
 * Fetches one estate's detail record over HTTP and turns the JSON reply into PropertyListing
 * objects for an EstateDetailListener. The caller calls loadDetail with a building id. That stores
 * the id, builds the query map and starts the request. The base request class then hands the
 * decoded reply to parseResponse, or a failed result to handleError. parseEstates reads the fields
 * that every kind of estate shares, then calls the companion's fillDetails, which reads the
 * AddDtlData block in a layout chosen by the EstateCategory and the listing's Group code. Most
 * nested values go through org.json getters that throw on a missing key, so a reply missing a
 * required key ends parsing with a JSONException before onEstateLoaded is called.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.JsonHelper
import app.alert.json.TransitJsonParser
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.ImageCategory
import app.endpoints.ImageType
import app.extensions.optJSONObjectOrNull
import app.extensions.optStringOrNull
import app.listing.EstateDetailListener
import app.listing2.ApplicationForm
import app.listing2.ProfileDetails
import app.listing2.PropertyListing
import app.listing2.SearchFilter
import app.listing2.WorkDetails
import app.util2.ApiParamBuilder
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The listener is optional. Every callback goes through a safe call, so with a null listener the
 * reply is still parsed but nobody is told. kind is converted to an ApiType once, at construction,
 * and that value is sent with every request this instance builds.
 */
class EstateDetailsApiService(
    context: Context,
    private val listener: EstateDetailListener?,
    kind: String
) : ApiRequest(context) {

    private val kindValue = ApiType.fromCode(kind)

    /**
     * Building id sent as the bid parameter. It stays empty until loadDetail sets it, and each
     * later loadDetail call overwrites it, so buildParams always uses the id from the most recent
     * loadDetail.
     */
    private var bid = ""
    private var tag: Any? = null

    fun setTag(tag: Any?) {
        this.tag = tag
    }

    /**
     * Returns the class's simple name as the API name, so renaming the class changes the value the
     * base class receives.
     */
    override fun getApiName(): String = EstateDetailsApiService::class.java.simpleName

    /**
     * Builds a fresh map on every call. It first adds the shared URL parameters from
     * ApiParamBuilder for this instance's ApiType and the literal "dtl", then adds the building id
     * and two flags fixed at "1". bid, ag_flg and ag_flg_ignore are written after putApiUrlParams,
     * so a HashMap put replaces any value that helper stored under the same key.
     */
    fun buildParams(): MutableMap<String, String> {
        val p = hashMapOf<String, String>()
        ApiParamBuilder.putApiUrlParams(context, p, kindValue, "dtl")
        p["bid"] = bid
        p["ag_flg"] = "1"
        p["ag_flg_ignore"] = "1"
        return p
    }

    /**
     * Forwards a failure to the listener only when a result object exists. A null result produces
     * no callback at all, so a listener waiting for onError or onEstateLoaded hears nothing in
     * that case.
     */
    override fun handleError(result: OkHttpCommonManager.Result?) { if (result != null) listener?.onError(this, result) }

    /**
     * The id has to be stored before createJsonObjectRequest because buildParams reads the bid
     * field rather than taking the id as an argument. Swapping the two lines would send the
     * previous id, or empty text on the first call.
     */
    fun loadDetail(bid: String) {
        this.bid = bid
        createJsonObjectRequest(buildParams())
    }

    /**
     * Called by the base class with the decoded reply. A null reply still goes through
     * parseEstates and produces a callback with a blank listing, not an error.
     */
    override fun parseResponse(jsonData: JSONObject?) {
        parseEstates(jsonData)
    }

    /**
     * Walks ResultSet.Result and builds one PropertyListing per entry. Each pass assigns a new
     * listing to item, so after the loop item holds the last entry's listing, and only that one
     * reaches onEstateLoaded, once. If the Result array is empty or missing, the listener gets the
     * blank PropertyListing created before the loop. The images list is declared outside the loop,
     * so photo URLs are de-duplicated across every entry in the reply, not only within one entry.
     */
    private fun parseEstates(jsonData: JSONObject?) {
        val images = ArrayList<String>()

        // A missing ResultSet or Result falls back to an empty JSONArray instead of throwing. A
        // reply whose top level has an unexpected shape is therefore reported as one empty listing
        // through onEstateLoaded.
        val rs = jsonData?.optJSONObject("ResultSet")
        val results: JSONArray = rs?.optJSONArray("Result") ?: JSONArray()

        var item = PropertyListing()
        val items = ArrayList<PropertyListing>()

        for (n in 0 until results.length()) {
            item = PropertyListing()
            items.add(item)
            // getJSONObject throws if an entry is not an object. The getJSONArray calls that
            // follow on Images, Locations, Transports, DtlPickOuts, Structures,
            // MovableIntoPeriods, CompletePeriods and Companies also throw when the key is absent,
            // so every result must carry all of these arrays, even if they are empty.
            val detail = results.getJSONObject(n)

            item.typeCode = JsonHelper.getStringOrEmpty(detail, "Kind")
            item.buildingId = JsonHelper.getStringOrEmpty(detail, "BuildingId")
            item.crossId = JsonHelper.getStringOrEmpty(detail, "CrossId")
            // The category taken from Kind decides the sales-point, land and block-count branches
            // below, and it is passed to fillDetails, which picks its category block from it.
            val e = EstateCategory.fromKind(item.typeCode)

            // pics collects this entry's kept photos in reply order, whatever their content class.
            // It is stored as item.photos after the image loop.
            val pics = ArrayList<ProfileDetails>()
            val jImages = detail.getJSONArray("Images")
            for (k in 0 until jImages.length()) {
                val image = jImages.getJSONObject(k)
                // Images without a YCDNUrl key are skipped completely. They appear in no photo
                // list and are not counted in imageUrls.
                if (!image.has("YCDNUrl")) continue

                val url = JsonHelper.getStringOrEmpty(image, "YCDNUrl")
                // The duplicate check runs against the list that spans the whole reply. A URL
                // already seen, in this entry or an earlier one, is dropped before a
                // ProfileDetails is built, so the same picture never lands in two category lists
                // or two listings.
                if (images.contains(url)) continue
                images.add(url)

                // The numbered slots hold: third the URL, fifth and sixth the Caption and Caption2
                // texts, first and second ContentClass1 and ContentClass2, seventh and eighth
                // MeterFromBuilding and MinutesFromBuilding. The dispatch below reads firstValue,
                // and the OTHER branch also reads secondValue.
                val photo = ProfileDetails().apply {
                    thirdValue = url
                    fifthValue = JsonHelper.getStringOrEmpty(image, "Caption")
                    sixthValue = JsonHelper.getStringOrEmpty(image, "Caption2")
                    firstValue = JsonHelper.getStringOrEmpty(image, "ContentClass1")
                    secondValue = JsonHelper.getStringOrEmpty(image, "ContentClass2")
                    seventhValue = JsonHelper.getStringOrEmpty(image, "MeterFromBuilding")
                    eighthValue = JsonHelper.getStringOrEmpty(image, "MinutesFromBuilding")
                }

                // fillStationCode runs on each kept photo before the photo is added to pics or to
                // any category list.
                TransitJsonParser.fillStationCode(photo)
                pics.add(photo)

                // The branches are tested in order and the first matching ContentClass1 code wins.
                // A room-layout photo is the one case filed in two lists, appearancePhotos and
                // roomLayoutPhotos, so appearancePhotos can hold both exterior and layout images.
                when {
                    StringUtils.isEqual(photo.firstValue, ImageCategory.APPEARANCE.code) -> item.appearancePhotos.add(photo)
                    StringUtils.isEqual(photo.firstValue, ImageCategory.ROOMLAYOUT.code) -> { item.appearancePhotos.add(photo); item.roomLayoutPhotos.add(photo) }
                    StringUtils.isEqual(photo.firstValue, ImageCategory.EQUIPMENT.code) -> item.equipmentPhotos.add(photo)
                    StringUtils.isEqual(photo.firstValue, ImageCategory.INTERIOR.code) -> item.interiorPhotos.add(photo)
                    StringUtils.isEqual(photo.firstValue, ImageCategory.ENVIRONMENT.code) -> item.environmentPhotos.add(photo)
                    // OTHER images always go to otherPhotos. They are also added to extraPhotos
                    // when ImageType.C8101 matches the ContentClass1/ContentClass2 pair,
                    // so extraPhotos is a subset of otherPhotos. Unknown classes fall through to
                    // otherPhotos as well.
                    ImageCategory.OTHER.code == photo.firstValue -> {
                        item.otherPhotos.add(photo)
                        if (ImageType.C8101.matches(photo.firstValue ?: "", photo.secondValue ?: "")) item.extraPhotos.add(photo)
                    }
                    else -> item.otherPhotos.add(photo)
                }
            }

            // imageUrls is given the URL list that spans the whole reply. With two results, the
            // second listing's imageUrls also contains every URL kept for the first. photos holds
            // only this entry's kept photos.
            item.imageUrls = images
            item.photos = pics

            // Name / Locations
            var name = JsonHelper.getSafeString(detail, "Name")
            // When Name comes back empty, the Address of the first Locations entry is used as the
            // name. When Locations has no entries, the name stays as read.
            if (TextUtils.isEmpty(name)) {
                val locs = JsonHelper.optArray(detail, "Locations")
                if (locs.length() > 0) name = JsonHelper.getSafeString(locs.getJSONObject(0), "Address")
            }
            item.name = name

            // Group
            item.group = JsonHelper.getStringOrEmpty(detail, "Group")
            // specialLand marks land listings whose Group is 32 or 34. This method only ever sets
            // it to true. Other groups and categories are left at whatever default PropertyListing
            // gives.
            if (EstateCategory.LAND == e && (StringUtils.isEqual(item.group, "32") || StringUtils.isEqual(item.group, "34"))) {
                item.specialLand = true
            }
            // && binds tighter than ||, so SalesPoint is read for every new apartment, for land
            // only in group 32, and for new houses only in group 31. For example, land in group 34
            // skips it, and salesPoint keeps its default.
            if (EstateCategory.NEW_APARTMENT == e ||
                EstateCategory.LAND == e && StringUtils.isEqual(item.group, "32") ||
                EstateCategory.NEW_HOUSE == e && StringUtils.isEqual(item.group, "31")) {
                item.salesPoint = JsonHelper.getSafeString(detail, "SalesPoint")
            }

            // PriceLabel must be an object with a Label key. If either is missing, getJSONObject
            // or getString throws and the whole reply fails to parse.
            item.priceLabel = detail.getJSONObject("PriceLabel").getString("Label")
            item.priceFrom = JsonHelper.getStringOrEmpty(detail, "PriceFrom")
            item.priceTo = JsonHelper.getStringOrEmpty(detail, "PriceTo")
            // The management cost and repair reserve are each stored twice, once from the plain
            // key and once from the Int_ key. Both are kept as text; nothing here parses numbers.
            item.monthlyManagementCost = JsonHelper.getStringOrEmpty(detail, "MonthlyManagementCost")
            item.intMonthlyManagementCost = JsonHelper.getStringOrEmpty(detail, "Int_MonthlyManagementCost")
            item.monthlyRepairReserve = JsonHelper.getStringOrEmpty(detail, "MonthlyRepairReserve")
            item.intMonthlyRepairReserveCost = JsonHelper.getStringOrEmpty(detail, "Int_MonthlyRepairReserveCost")

            // Locations → locationLabel / prefecture / address
            var prefecture = ""
            var address = ""
            val jLocations = detail.getJSONArray("Locations")
            val location = ArrayList<String>()
            // Only the first Locations entry is used, and its Lat and Lon keys are required. The
            // prefecture is put in front of the label only when the address text does not already
            // contain it. The parts are joined with no separator: prefecture P with address "Q
            // 1-2" gives "PQ 1-2", while address "P Q 1-2" gives just "P Q 1-2".
            if (jLocations.length() > 0) {
                val lj = jLocations.getJSONObject(0)
                item.lat = lj.getString("Lat")
                item.lon = lj.getString("Lon")
                prefecture = JsonHelper.getSafeString(lj, "Prefecture")
                address = JsonHelper.getSafeString(lj, "Address")
                if (!address.contains(prefecture)) location.add(prefecture)
                location.add(address)
                item.geoCode = JsonHelper.getStringOrEmpty(lj, "GeoCode")
                item.city = JsonHelper.getStringOrEmpty(lj, "City")
            }
            // When Locations has no entries, the label, prefecture and address are all set to
            // empty text, while lat, lon, geoCode and city are not touched and keep their
            // defaults.
            item.locationLabel = TextUtils.join("", location)
            item.prefecture = prefecture
            item.address = address

            // Transports
            val jTransports = detail.getJSONArray("Transports")
            val transport = ArrayList<String>()
            // Every transport's Label is added to transports in reply order. The station code,
            // station name and the three minute fields come from the first entry only. Each entry
            // must have a Label key, or getString throws.
            if (jTransports.length() > 0) {
                for (mm in 0 until jTransports.length()) {
                    val tj = jTransports.getJSONObject(mm)
                    transport.add(tj.getString("Label"))
                }
                val t = jTransports.getJSONObject(0)
                item.stationCode = JsonHelper.getStringOrEmpty(t, "StationCode")
                item.stationName = JsonHelper.getStringOrEmpty(t, "StationName")
                item.minutesFromStation = JsonHelper.getStringOrEmpty(t, "MinutesFromStation")
                item.minutesFromBusStop = JsonHelper.getStringOrEmpty(t, "MinutesFromBusStop")
                item.busMinutes = JsonHelper.getStringOrEmpty(t, "BusMinutes")
            }
            item.transports = transport

            // Pick outs
            val jPickOuts = detail.getJSONArray("DtlPickOuts")
            val pickOuts = ArrayList<String>()
            // Only each pick-out's Num is kept, and every entry must carry that key. The list is
            // assigned even when it is empty, so after this point pickOuts always reflects the
            // reply.
            if (jPickOuts.length() > 0) {
                for (po in 0 until jPickOuts.length()) {
                    val pickOut = jPickOuts.getJSONObject(po)
                    pickOuts.add(pickOut.getString("Num"))
                }
            }
            item.pickOuts = pickOuts

            // Structures / Floor
            val jStructures = detail.getJSONArray("Structures")
            val structures = ArrayList<String>()
            var floorNameLabel = ""
            // Each structure adds its Code to structures and its FloorNameLabel to one string
            // joined with the character 、. For example, labels "1F" and "2F" give "1F、2F". The
            // separator is added only when some text has already been collected, so a leading
            // empty label adds nothing: "" then "2F" gives "2F".
            if (jStructures.length() > 0) {
                for (st in 0 until jStructures.length()) {
                    val s = jStructures.getJSONObject(st)
                    structures.add(JsonHelper.getStringOrEmpty(s, "Code"))
                    if (StringUtils.lengthOf(floorNameLabel) > 0) floorNameLabel += "、"
                    floorNameLabel += JsonHelper.getSafeString(s, "FloorNameLabel")
                }
            }
            item.structures = structures
            item.floorNameLabel = floorNameLabel

            // Movable periods
            val movables = ArrayList<String>()
            val movableRemarks = ArrayList<String>()
            val jMovables = detail.getJSONArray("MovableIntoPeriods")
            // Android's org.json getString turns a JSON null into the text "null", so both Label
            // and RemarkLabel are filtered for that word as well as for empty text. Both keys must
            // still be present in every entry, or getString throws.
            if (jMovables.length() > 0) {
                for (i in 0 until jMovables.length()) {
                    val obj = jMovables.getJSONObject(i)
                    var label = obj.getString("Label")
                    if (StringUtils.lengthOf(label) > 0 && !StringUtils.isEqual(label, "null")) movables.add(label)
                    label = obj.getString("RemarkLabel")
                    if (StringUtils.lengthOf(label) > 0 && !StringUtils.isEqual(label, "null")) movableRemarks.add(label)
                }
            }
            // The two fields are assigned only when at least one value survived the filter, so an
            // entry with none keeps the PropertyListing default. Values are joined with 、, so "A"
            // and "B" give "A、B".
            if (movables.size > 0) item.movableIntoPeriods = TextUtils.join("、", movables)
            if (movableRemarks.size > 0) item.movableIntoPeriodRemarks = TextUtils.join("、", movableRemarks)

            // CP / 情報公開・更新
            item.cpName = JsonHelper.getSafeString(detail, "CpName")
            item.informationOpen = JsonHelper.getStringOrEmpty(detail, "InformationOpen")
            item.informationUpdate = JsonHelper.getStringOrEmpty(detail, "InformationUpdate")
            item.nextUpdate = JsonHelper.getStringOrEmpty(detail, "NextUpdate")

            // Companies
            val form = ApplicationForm()
            val apps = detail.getJSONArray("Companies")
            // Only the first company is read into the form. The form is added to companies even
            // when the array is empty, so each result adds one entry, blank or filled. Address
            // goes into reference, TypeCode into summary and License into memo.
            if (apps.length() > 0) {
                val app = apps.getJSONObject(0)
                form.code = JsonHelper.getStringOrEmpty(app, "Id")
                form.name = JsonHelper.getStringOrEmpty(app, "Name")
                form.reference = JsonHelper.getStringOrEmpty(app, "Address")
                form.telNum = JsonHelper.getStringOrEmpty(app, "TelNum")
                form.summary = JsonHelper.getStringOrEmpty(app, "TypeCode")
                form.memo = JsonHelper.getStringOrEmpty(app, "License")
            }
            item.companies.add(form)

            // 面積・間取り・築年数
            item.monopolyAreaLabel = JsonHelper.getStringOrEmpty(detail, "MonopolyAreaLabel")
            item.landAreaLabel = JsonHelper.getStringOrEmpty(detail, "LandAreaLabel")
            item.buildingAreaLabel = JsonHelper.getStringOrEmpty(detail, "BuildingAreaLabel")
            item.floor = JsonHelper.getStringOrEmpty(detail, "Floor")
            item.roomLayoutLabel = JsonHelper.getStringOrEmpty(detail, "RoomLayoutLabel")
            item.roomLayout = JsonHelper.getStringOrEmpty(detail, "RoomLayout")
            item.ageYears = JsonHelper.getStringOrEmpty(detail, "AgeYYYY")
            item.ageMonths = JsonHelper.getStringOrEmpty(detail, "AgeMM")
            // age is string concatenation of the two parts, not arithmetic. AgeYYYY "2005" and
            // AgeMM "03" give "200503". If one part comes back empty, only the other remains.
            item.age = item.ageYears + item.ageMonths
            item.yearsOld = JsonHelper.getStringOrEmpty(detail, "YearsOld")

            // Complete periods
            val completes = ArrayList<String>()
            val completeRemarks = ArrayList<String>()
            val jCompletes = detail.getJSONArray("CompletePeriods")
            // Label and RemarkLabel are added for every period even when they are empty, so the
            // two lists stay the same length and match by index. Both lists are assigned only when
            // the array has entries. With no entries, completePeriods and completePeriodRemarks
            // keep their defaults.
            if (jCompletes.length() > 0) {
                for (i in 0 until jCompletes.length()) {
                    val obj = jCompletes.getJSONObject(i)
                    completes.add(JsonHelper.getStringOrEmpty(obj, "Label"))
                    completeRemarks.add(JsonHelper.getStringOrEmpty(obj, "RemarkLabel"))
                }
                item.completePeriods = completes
                item.completePeriodRemarks = completeRemarks
            }

            item.useWayArea = JsonHelper.getSafeString(detail, "UseWayArea")
            item.siteRightsFormLabel = JsonHelper.getSafeString(detail, "SiteRightsFormLabel")
            item.buildingCapacityPerLand = JsonHelper.getSafeString(detail, "BuildingCapacityPerLand")

            // For new houses, AllBlockNum and AllBlockLabel are read only in group 31. Every other
            // category, including a null one, always reads them.
            if ((EstateCategory.NEW_HOUSE == e && StringUtils.isEqual(item.group, "31")) || EstateCategory.NEW_HOUSE != e) {
                item.allBlockNum = JsonHelper.getStringOrEmpty(detail, "AllBlockNum")
                item.allBlockLabel = JsonHelper.getSafeString(detail, "AllBlockLabel")
            }

            // optJSONObject yields null when AddDtlData is absent or is not an object. Each of the
            // six fields below holds whatever the optStringOrNull extension returns for it.
            val add = detail.optJSONObject("AddDtlData")
            item.buildingType = add.optStringOrNull("BuildingItem")
            item.residenceNumLabel = add.optStringOrNull("ResidenceNumLabel")
            item.developArea = add.optStringOrNull("DevelopArea")
            item.tradeCondEffectTerm = add.optStringOrNull("TradeCondEffectTerm")
            item.advertisementSiteName = add.optStringOrNull("AdvertisementSiteName")
            item.advertisementUrl = add.optStringOrNull("AdvertisementUrl")

            item.aggregationCode = JsonHelper.getStringOrEmpty(detail, "AggregationCode")
            item.aggregationId = JsonHelper.getStringOrEmpty(detail, "AggregationId")

            // OptionAgreement / AgreementCampaignBonus / NewFlg
            if (detail.has("OptionAgreement")) {
                val ea = detail.getJSONObject("OptionAgreement")
                // reserve starts from OptionAgreement.Reserve here. The land, used-apartment,
                // used-house and new-house blocks of fillDetails later set it to "1" when any
                // agent company has Reserve "1".
                item.reserve = JsonHelper.getStringOrEmpty(ea, "Reserve")

                val tmpl = JsonHelper.getStringOrEmpty(ea, "OptionTemplate")
                val templateFeatured = JsonHelper.getStringOrEmpty(ea, "Featured")
                // optionTemplateFeatured is true only when OptionTemplate and Featured are both
                // exactly "1". For example, "1" with "0" gives false.
                item.optionTemplateFeatured = tmpl == "1" && templateFeatured == "1"

                // contractFlg is written only when Report exists, so a listing without it keeps
                // the PropertyListing default instead of empty text.
                if (ea.has("Report")) {
                    val reportData = JsonHelper.optJSONObject(ea, "Report")
                    val contractFlg = JsonHelper.getStringOrEmpty(reportData, "ContractFlg")
                    item.contractFlg = contractFlg
                }
            }

            if (detail.has("AgreementCampaignBonus")) {
                // If the helper yields no object, the safe call leaves v null and the field
                // becomes empty text. If an object comes back but has no Report key, getString
                // throws.
                val cb = JsonHelper.optJSONObject(detail, "AgreementCampaignBonus")
                val v = cb?.getString("Report")
                item.agreementCampaignReport = v ?: ""
            }

            // NewFlg is read only for kinds that hasNewFlag accepts, and a null lookup becomes
            // empty text. fillDetails runs next and replaces newFlg with AddDtlData.NewDivision
            // whenever that key exists, so NewDivision takes precedence.
            if (EstateCategory.hasNewFlag(item.typeCode)) {
                item.newFlg = detail.optStringOrNull("NewFlg") ?: ""
            }

            // fillDetails gets the item after all the shared fields are filled and writes
            // category-specific fields on top of them. It needs the Group read above, because
            // several of its branches depend on that code.
            fillDetails(item, detail, e, item.group)

            // onNoTypeCode is called for each result whose Kind is empty, after that result is
            // fully parsed and before onEstateLoaded. A reply with several such entries triggers
            // it several times.
            if (TextUtils.isEmpty(item.typeCode)) {
                listener?.onNoTypeCode(this, null)
            }
        }

        // Reached only if every entry parsed without throwing. It is called once per reply, with
        // the last entry's listing.
        listener?.onEstateLoaded(this, item)
    }

    companion object {
        /**
         * Adds the fields that depend on category and group. A NewDivision value overrides newFlg,
         * and a staff comment is read for some category and group pairs. Then at most one of four
         * blocks runs: LAND, USED_APARTMENT, USED_HOUSE or NEW_HOUSE. Each block requires
         * AddDtlData and nearly all of its keys, read with getters that throw when a key is
         * missing. A null category skips all four blocks.
         */
        fun fillDetails(item: PropertyListing, detail: JSONObject, e: EstateCategory?, group: String) {
            if (detail.has("AddDtlData")) {
                val addDtlData = detail.getJSONObject("AddDtlData")
                // NewDivision replaces any newFlg set earlier, even for kinds where parseEstates
                // did not read NewFlg.
                if (addDtlData.has("NewDivision")) {
                    item.newFlg = addDtlData.getString("NewDivision")
                }
            }

            // isOK is false, and the staff comment is read, for used apartments, used houses, land
            // in group 34 or 35, and new houses in group 33. Land with "35" fails the second test,
            // so isOK stays false. Land with "32" passes both tests, so isOK becomes true and no
            // comment is read. A null category counts as OK.
            var isOK = false
            if ((e != EstateCategory.USED_APARTMENT &&
                        e != EstateCategory.USED_HOUSE &&
                        (e != EstateCategory.LAND || !StringUtils.isEqual(group, "34"))) &&
                (e != EstateCategory.LAND || !StringUtils.isEqual(group, "35"))) {
                isOK = e != EstateCategory.NEW_HOUSE || !StringUtils.isEqual(group, "33")
            }
            if (!isOK) {
                // Only the first company's StaffComment is used. This path needs AddDtlData and
                // its Companies array and throws without them. An empty array leaves staffComment
                // unchanged.
                val addDtlData = detail.getJSONObject("AddDtlData")
                val companies = addDtlData.getJSONArray("Companies")
                if (companies.length() > 0) {
                    val company = companies.getJSONObject(0)
                    item.staffComment = company.getString("StaffComment")
                }
            }

            // Land listings read price remark, road, lease, industry, investment, cost, legal,
            // model-house and agent data from AddDtlData. Every getString, getJSONObject and
            // getJSONArray here needs its key, or the parse stops with a JSONException.
            if (EstateCategory.LAND == e) {
                val addDtlData = detail.getJSONObject("AddDtlData")
                item.priceRemark = addDtlData.getString("PriceRemark")
                // Group 32 adds the sale-building fields. SaleBuilding itself is required through
                // getJSONObject. SaleStatusLabel and SaleBlockNumFlg fall back to empty text when
                // their lookups give null, while MostPriceRange, SaleBlockNumName, SaleRemark and
                // SaleStatusCode must be present.
                if (StringUtils.isEqual(group, "32")) {
                    val building = addDtlData.getJSONObject("SaleBuilding")
                    item.mostPriceRange = building.getString("MostPriceRange")
                    item.saleBlockNumName = building.getString("SaleBlockNumName")
                    item.saleRemark = building.getString("SaleRemark")
                    val building2 = addDtlData.optJSONObjectOrNull("SaleBuilding")
                    val saleStatusLabel = if (building2 == null) "" else building2.optStringOrNull("SaleStatusLabel")
                    item.saleStatusLabel = saleStatusLabel ?: ""

                    item.saleStatusCode = building.getString("SaleStatusCode")
                    val building3 = addDtlData.optJSONObject("SaleBuilding")
                    item.saleBlockNumFlg = if (building3 != null) building3.optStringOrNull("SaleBlockNumFlg") ?: "" else ""
                }
                // Groups 32 and 34 both carry a construction condition. This method sets
                // hasConstructCondition to true and never to false, and ConstructConditionRemark
                // is then a required key.
                if (StringUtils.isEqual(group, "32") || StringUtils.isEqual(group, "34")) {
                    item.hasConstructCondition = true
                    item.constructConditionRemark = addDtlData.getString("ConstructConditionRemark")
                }
                item.tsuboUnitPriceLabel = addDtlData.getString("TsuboUnitPriceLabel")
                item.landSlopeArea = addDtlData.getString("LandSlopeArea")
                item.landLaneArea = addDtlData.getString("LandLaneArea")
                item.landHighVoltageWireArea = addDtlData.getString("LandHighVoltageWireArea")
                item.connectRoadStateDiv = addDtlData.getString("ConnectRoadStateDiv")
                // Each road adds one value to each of four parallel lists, so the i-th entry of
                // pointDivs, connectRoadDivs, widthDistances and surfDistances all describe the
                // i-th road. Values are appended to whatever the lists already hold, and every
                // road must have all four keys.
                val roads = addDtlData.getJSONArray("ConnectRoads")
                for (j in 0 until roads.length()) {
                    val road = roads.getJSONObject(j)
                    item.pointDivs.add(road.getString("PointDiv"))
                    item.connectRoadDivs.add(road.getString("ConnectRoadDiv"))
                    item.widthDistances.add(road.getString("WidthDistance"))
                    item.surfDistances.add(road.getString("SurfDistance"))
                }
                item.privateRoadBear = addDtlData.getString("PrivateRoadBear")
                item.landStateDiv = addDtlData.getString("LandStateDiv")
                item.optimumUseWayDiv = addDtlData.getString("OptimumUseWayDiv")
                item.classLandDiv = addDtlData.getString("ClassLandDiv")
                item.buildingPlanPrice = addDtlData.getString("BuildingPlanPrice")
                item.buildingPlanArea = addDtlData.getString("BuildingPlanArea")

                // Lease is required, and all five of its keys are read without any check.
                val lease = addDtlData.getJSONObject("Lease")
                item.leasePeriod = lease.getString("Period")
                item.monthlyRent = lease.getString("MonthlyRent")
                item.rightsCost = lease.getString("RightsCost")
                item.deposit = lease.getString("Deposit")
                item.guaranty = lease.getString("Guaranty")

                // Industry details are read only when IndustryFlg is exactly "1". Any other value,
                // such as "0" or empty text, sets hasIndustry false and leaves the four industry
                // fields unchanged.
                val industry = addDtlData.getJSONObject("Industry")
                if (StringUtils.isEqual("1", industry.getString("IndustryFlg"))) {
                    item.hasIndustry = true
                    item.industryBuyAndSellDiv = industry.getString("BuyAndSellDiv")
                    item.industryUseWayDiv = industry.getString("UseWayDiv")
                    item.industryUseWayRemark = industry.getString("UseWayRemark")
                    item.industryTransferStatus = industry.getString("TransferStatus")
                } else {
                    item.hasIndustry = false
                }

                // InvestBuyAndSell is required even when not investing, because the flag is read
                // from it. The five investment fields are read only when InvestFlg is "1", and are
                // left unchanged otherwise.
                item.isInvestment = StringUtils.isEqual("1", addDtlData.getJSONObject("InvestBuyAndSell").getString("InvestFlg"))
                if (item.isInvestment) {
                    val invest = addDtlData.getJSONObject("InvestBuyAndSell")
                    item.investBuyAndSellDiv = invest.getString("BuyAndSellDiv")
                    item.investConditionDiv = invest.getString("ConditionDiv")
                    item.investMonthlyIncomePrice = invest.getString("MonthlyIncomePrice")
                    item.investYieldDiv = invest.getString("YieldDiv")
                    item.investYieldValue = invest.getString("YieldValue")
                }

                // The other-cost data is collected in a SearchFilter object. ElseCosts is a plain
                // string array copied in order, and all twelve selection and cost keys of
                // OtherCostItem must be present.
                val otherCost = SearchFilter()
                val elseCosts = addDtlData.getJSONObject("OtherCostItem").getJSONArray("ElseCosts")
                val characters = ArrayList<String>()
                for (k in 0 until elseCosts.length()) characters.add(elseCosts.getString(k))
                otherCost.elseCosts = characters
                run {
                    val other = addDtlData.getJSONObject("OtherCostItem")
                    otherCost.blockAssociateFeeSelectDiv = other.getString("BlockAssociateFeeSelectDiv")
                    otherCost.blockAssociateFee = other.getString("BlockAssociateFee")
                    otherCost.usenSelectFlg = other.getString("UsenSelectFlg")
                    otherCost.usenCost = other.getString("UsenCost")
                    otherCost.internetSelectFlg = other.getString("InternetSelectFlg")
                    otherCost.internetCost = other.getString("InternetCost")
                    otherCost.catvSelectFlg = other.getString("CatvSelectFlg")
                    otherCost.catvCost = other.getString("CatvCost")
                    otherCost.hotSpaRentFeeFlg = other.getString("HotSpaRentFeeFlg")
                    otherCost.hotSpaRightsCostFlg = other.getString("HotSpaRightsCostFlg")
                    otherCost.hotSpaProvideDiv = other.getString("HotSpaProvideDiv")
                    otherCost.hotSpaCost = other.getString("HotSpaCost")
                }
                item.otherCostItem = otherCost

                // MainFacilityRemark is the only optional key here; every other key must be present.
                val elseBuilding = WorkDetails()
                elseBuilding.elseBuildingOutline = addDtlData.getString("ElseBuildingOutline")
                elseBuilding.easementDiv = addDtlData.getString("EasementDiv")
                elseBuilding.easementArea = addDtlData.getString("EasementArea")
                elseBuilding.exceptResidenseDiv = addDtlData.getString("ExceptResidenseDiv")
                elseBuilding.exceptResidenseArea = addDtlData.getString("ExceptResidenseArea")
                elseBuilding.waterWorkDiv = addDtlData.getString("WaterWorkDiv")
                elseBuilding.sewerDiv = addDtlData.getString("SewerDiv")
                elseBuilding.gasAllElectricDiv = addDtlData.getString("GasAllElectricDiv")
                elseBuilding.mainFacilityRemark = addDtlData.optStringOrNull("MainFacilityRemark")
                elseBuilding.setbackDiv = addDtlData.getString("SetbackDiv")
                elseBuilding.setbackArea = addDtlData.getString("SetbackArea")
                elseBuilding.nationalLandLawDiv = addDtlData.getString("NationalLandLawDiv")
                elseBuilding.buildingPermitReasonDiv = addDtlData.getString("BuildingPermitReasonDiv")
                elseBuilding.buildingStandardLawDiv = addDtlData.getString("BuildingStandardLawDiv")
                elseBuilding.buildingStandardLawReason = addDtlData.getString("BuildingStandardLawReason")
                elseBuilding.lawRestrict = addDtlData.getString("LawRestrict")
                elseBuilding.etcLawRestrict = addDtlData.getString("EtcLawRestrict")
                elseBuilding.buildingConfNum = addDtlData.getString("BuildingConfNum")
                elseBuilding.farmlandPermitNum = addDtlData.getString("FarmlandPermitNum")
                elseBuilding.developPermitNum = addDtlData.getString("DevelopPermitNum")
                item.workDetails = elseBuilding

                // ModelHouse is required, along with its six scalar keys and its Events array.
                // Only CompanyId is read through JsonHelper instead of a throwing getter.
                val model = addDtlData.getJSONObject("ModelHouse")
                item.modelHouseDiv = model.getString("ModelHouseDiv")
                item.modelHouseName = model.getString("Name")
                item.modelHouseRemark = model.getString("Remark")
                item.modelHouseOpenStatus = model.getString("OpenStatus")
                item.modelHouseAddress = model.getString("Address")
                item.modelHouseOpenDate = model.getString("OpenDate")

                // The four event lists are built fresh here and replace any earlier ones. Each
                // event adds one value to each list, so the same index refers to the same event. A
                // missing key in any event throws.
                val modelHouseEventNames = ArrayList<String>()
                val modelHouseEventStartDates = ArrayList<String>()
                val modelHouseEventEndDates = ArrayList<String>()
                val modelHouseEventRemarks = ArrayList<String>()
                val events = model.getJSONArray("Events")
                for (j1 in 0 until events.length()) {
                    val event = events.getJSONObject(j1)
                    modelHouseEventNames.add(event.getString("Name"))
                    modelHouseEventStartDates.add(event.getString("StartDate"))
                    modelHouseEventEndDates.add(event.getString("EndDate"))
                    modelHouseEventRemarks.add(event.getString("Remark"))
                }
                item.modelHouseEventNames = modelHouseEventNames
                item.modelHouseEventStartDates = modelHouseEventStartDates
                item.modelHouseEventEndDates = modelHouseEventEndDates
                item.modelHouseEventRemarks = modelHouseEventRemarks
                item.modelHouseCompanyId = JsonHelper.getStringOrEmpty(model, "CompanyId")

                item.apologyModifySentence = addDtlData.getString("ApologyModifySentence")

                // Each Companies entry becomes an ApplicationForm whose general-purpose fields
                // hold agent data. InsideBuildingNo goes into birthDate; BusinessHoursFrom,
                // BusinessHoursTo and BusinessHoursLabel go into bank, branch and account;
                // RegularHoliday into owner; PrComment into district; StaffComment into room;
                // PriceLabel into street. Code that displays agents must read these same slots.
                val applications = addDtlData.getJSONArray("Companies")
                for (j2 in 0 until applications.length()) {
                    val agent = ApplicationForm()
                    val data = applications.getJSONObject(j2)
                    agent.name = data.getString("AgentName")
                    agent.telNum = data.getString("AgentTelNum")
                    if (data.has("ForwardingTelNum")) agent.phone = data.getString("ForwardingTelNum")
                    agent.birthDate = data.getString("InsideBuildingNo")
                    agent.bank = data.getString("BusinessHoursFrom")
                    agent.branch = data.getString("BusinessHoursTo")
                    agent.account = data.getString("BusinessHoursLabel")
                    agent.owner = data.getString("RegularHoliday")
                    agent.reference = data.getString("Address")
                    val labels = data.getJSONArray("TransportLabels")
                    for (m in 0 until labels.length()) agent.transportLabels!!.add(labels.getString(m))
                    agent.summary = data.getString("TypeLabel")
                    agent.memo = data.getString("License")
                    agent.region = data.getString("RealestateOrganization")
                    agent.district = data.getString("PrComment")
                    agent.room = data.getString("StaffComment")
                    agent.street = data.getString("PriceLabel")
                    // The staff last and first names are joined with no space between them. Either
                    // key may be missing, and a JSON null read back as the text "null" is dropped.
                    // For example, last name "A" with a null first name gives "A".
                    run {
                        var building = ""
                        if (data.has("StaffLastName")) building = data.getString("StaffLastName")
                        if (StringUtils.isEqual(building, "null")) building = ""
                        var surname = ""
                        if (data.has("StaffFirstName")) surname = data.getString("StaffFirstName")
                        if (StringUtils.isEqual(surname, "null")) surname = ""
                        agent.building = building + surname
                    }
                    agent.code = JsonHelper.getStringOrEmpty(data, "Id")
                    agent.title = JsonHelper.getStringOrEmpty(data, "CrossId")
                    // period holds Report.ContractFlg, or empty text when no Report object comes
                    // back. A Report object without ContractFlg throws.
                    val contractFlgData = JsonHelper.optJSONObject(data, "Report")
                    val contractFlg = contractFlgData?.getString("ContractFlg")
                    agent.period = contractFlg ?: ""
                    agent.year = JsonHelper.getStringOrEmpty(data, "Reserve")
                    agent.state = JsonHelper.getStringOrEmpty(data, "ModelHouseOpenStatus")
                    agent.category = JsonHelper.getStringOrEmpty(data, "ModelHouseDiv")
                    // DtlPickOuts goes through JsonHelper.toArray and is skipped when that call
                    // returns null. Each pick-out that is present must carry Num, which is
                    // appended to the agent's photos.
                    val photos = JsonHelper.toArray(data, "DtlPickOuts", 0)
                    if (photos != null) {
                        for (k in 0 until photos.length()) {
                            val photo = photos.getJSONObject(k)
                            agent.photos.add(photo.getString("Num"))
                        }
                    }
                    item.agentCompanies.add(agent)
                }
                // After all agents are read, reserve becomes "1" if any agent's Reserve is exactly
                // "1", replacing the OptionAgreement value set in parseEstates. Otherwise reserve
                // is left as it was.
                if (item.agentCompanies.any { it.year == "1" }) item.reserve = "1"

                // CompaniesNewly is required. In this loop AgentName goes into number and
                // DisplayName into name, unlike Companies, where AgentName fills name. Remark,
                // when present, goes into email. Id is not read here, so code keeps the form's
                // default.
                val applicationNewly = addDtlData.getJSONArray("CompaniesNewly")
                for (j4 in 0 until applicationNewly.length()) {
                    val company = ApplicationForm()
                    val data = applicationNewly.getJSONObject(j4)
                    company.number = data.getString("AgentName")
                    company.telNum = data.getString("AgentTelNum")
                    if (data.has("ForwardingTelNum")) company.phone = data.getString("ForwardingTelNum")
                    if (data.has("Remark")) company.email = data.getString("Remark")
                    company.summary = data.getString("TypeLabel")
                    company.name = data.getString("DisplayName")
                    company.reference = data.getString("Address")
                    company.memo = data.getString("License")
                    company.region = data.getString("RealestateOrganization")
                    company.street = data.getString("PriceLabel")
                    company.title = JsonHelper.getStringOrEmpty(data, "CrossId")
                    company.state = JsonHelper.getStringOrEmpty(data, "ModelHouseOpenStatus")
                    company.category = JsonHelper.getStringOrEmpty(data, "ModelHouseDiv")
                    val photos = JsonHelper.toArray(data, "DtlPickOuts", 0)
                    if (photos != null) {
                        for (k in 0 until photos.length()) {
                            val photo = photos.getJSONObject(k)
                            company.photos.add(photo.getString("Num"))
                        }
                    }
                    item.newlyCompanies.add(company)
                }
            }

            // Used apartments also need a top-level AddSmrData. Its TowerInformation.BuyStructures
            // supplies the floor names, while the construction methods further down come from
            // AddDtlData.BuyStructures. In this opening group, PriceUpdateYmd is the only key that
            // may be absent.
            if (EstateCategory.USED_APARTMENT == e) {
                val addDtlData = detail.getJSONObject("AddDtlData")
                val addSmrData = detail.getJSONObject("AddSmrData")
                item.priceRemark = addDtlData.getString("PriceRemark")
                if (addDtlData.has("PriceUpdateYmd")) item.priceUpdateYmd = addDtlData.getString("PriceUpdateYmd")
                item.landSlopeArea = addDtlData.getString("LandSlopeArea")
                item.landLaneArea = addDtlData.getString("LandLaneArea")
                item.landHighVoltageWireArea = addDtlData.getString("LandHighVoltageWireArea")

                item.floorLabel = addDtlData.getString("FloorLabel")
                val towerInfo = addSmrData.getJSONObject("TowerInformation")
                val towerStructures = towerInfo.getJSONArray("BuyStructures")
                // Floor names are passed one at a time to addFloorName in array order, and every
                // tower structure must have FloorNameLabel.
                for (j in 0 until towerStructures.length()) {
                    val towerStructure = towerStructures.getJSONObject(j)
                    item.addFloorName(towerStructure.getString("FloorNameLabel"))
                }

                item.monopolyAreaRemark = addDtlData.getString("MonopolyAreaRemark")
                item.openingDirectionDiv = addDtlData.getString("OpeningDirectionDiv")
                item.buildingStateDiv = addDtlData.getString("BuildingStateDiv")
                item.buildingConditionDiv = addDtlData.getString("BuildingConditionDiv")
                item.caretakerDiv = addDtlData.getString("CaretakerDiv")
                item.manageFormDiv = addDtlData.getString("ManageFormDiv")
                item.manageUnionFlg = addDtlData.getString("ManageUnionFlg")

                // Construction-method labels are passed one at a time to addConstructionMethod.
                // Each BuyStructures entry must carry ConstructionMethodLabel.
                val buyStructures = addDtlData.getJSONArray("BuyStructures")
                for (j in 0 until buyStructures.length()) {
                    val jo = buyStructures.getJSONObject(j)
                    item.addConstructionMethod(jo.getString("ConstructionMethodLabel"))
                }

                item.manageCompanyName = addDtlData.getString("ManageCompanyName")
                item.mansionParkingDiv = addDtlData.getString("MansionParkingDiv")
                item.parkingRemark = addDtlData.getString("ParkingRemark")
                item.constructCompanyName = addDtlData.getString("ConstructCompanyName")

                // Same required Lease object and five keys as in the land block.
                val lease = addDtlData.getJSONObject("Lease")
                item.leasePeriod = lease.getString("Period")
                item.monthlyRent = lease.getString("MonthlyRent")
                item.rightsCost = lease.getString("RightsCost")
                item.deposit = lease.getString("Deposit")
                item.guaranty = lease.getString("Guaranty")

                item.reformPeriod = addDtlData.getString("ReformPeriod")
                item.reformContent = addDtlData.getString("ReformContent")
                item.reformConstructCompany = addDtlData.getString("ReformConstructCompany")

                item.housingHistoryDiv = addDtlData.getString("HousingHistoryDiv")
                item.quakeproofPeriodDiv = addDtlData.getString("QuakeproofPeriodDiv")
                item.quakeproofPeriod = addDtlData.getString("QuakeproofPeriod")
                item.buildingTestPeriodDiv = addDtlData.getString("BuildingTestPeriodDiv")
                item.buildingTestPeriod = addDtlData.getString("BuildingTestPeriod")
                item.buildingTestRemark = addDtlData.getString("BuildingTestRemark")

                // Same IndustryFlg rule as for land: only "1" fills the industry fields, and
                // anything else sets hasIndustry false.
                val industry = addDtlData.getJSONObject("Industry")
                if (StringUtils.isEqual("1", industry.getString("IndustryFlg"))) {
                    item.hasIndustry = true
                    item.industryBuyAndSellDiv = industry.getString("BuyAndSellDiv")
                    item.industryUseWayDiv = industry.getString("UseWayDiv")
                    item.industryUseWayRemark = industry.getString("UseWayRemark")
                    item.industryTransferStatus = industry.getString("TransferStatus")
                } else {
                    item.hasIndustry = false
                }

                item.isInvestment = StringUtils.isEqual("1", addDtlData.getJSONObject("InvestBuyAndSell").getString("InvestFlg"))
                if (item.isInvestment) {
                    val invest = addDtlData.getJSONObject("InvestBuyAndSell")
                    item.investBuyAndSellDiv = invest.getString("BuyAndSellDiv")
                    item.investConditionDiv = invest.getString("ConditionDiv")
                    item.investMonthlyIncomePrice = invest.getString("MonthlyIncomePrice")
                    item.investYieldDiv = invest.getString("YieldDiv")
                    item.investYieldValue = invest.getString("YieldValue")
                }

                // Model-house fields and events follow the same required-key rules as the land
                // block, and the event lists are again replaced as a whole.
                val model = addDtlData.getJSONObject("ModelHouse")
                item.modelHouseDiv = model.getString("ModelHouseDiv")
                item.modelHouseName = model.getString("Name")
                item.modelHouseRemark = model.getString("Remark")
                item.modelHouseOpenStatus = model.getString("OpenStatus")
                item.modelHouseAddress = model.getString("Address")
                item.modelHouseOpenDate = model.getString("OpenDate")

                val modelHouseEventNames = ArrayList<String>()
                val modelHouseEventStartDates = ArrayList<String>()
                val modelHouseEventEndDates = ArrayList<String>()
                val modelHouseEventRemarks = ArrayList<String>()
                val events = model.getJSONArray("Events")
                for (j1 in 0 until events.length()) {
                    val event = events.getJSONObject(j1)
                    modelHouseEventNames.add(event.getString("Name"))
                    modelHouseEventStartDates.add(event.getString("StartDate"))
                    modelHouseEventEndDates.add(event.getString("EndDate"))
                    modelHouseEventRemarks.add(event.getString("Remark"))
                }
                item.modelHouseEventNames = modelHouseEventNames
                item.modelHouseEventStartDates = modelHouseEventStartDates
                item.modelHouseEventEndDates = modelHouseEventEndDates
                item.modelHouseEventRemarks = modelHouseEventRemarks
                item.modelHouseCompanyId = JsonHelper.getStringOrEmpty(model, "CompanyId")

                item.apologyModifySentence = addDtlData.getString("ApologyModifySentence")

                // Agents are read with the same slot mapping and staff-name rule as for land. The
                // only difference is the order in which keys are read, which matters only for
                // which missing key is reported first.
                val applications = addDtlData.getJSONArray("Companies")
                for (j2 in 0 until applications.length()) {
                    val agent = ApplicationForm()
                    val data = applications.getJSONObject(j2)
                    agent.name = data.getString("AgentName")
                    agent.telNum = data.getString("AgentTelNum")
                    if (data.has("ForwardingTelNum")) agent.phone = data.getString("ForwardingTelNum")
                    agent.birthDate = data.getString("InsideBuildingNo")
                    agent.bank = data.getString("BusinessHoursFrom")
                    agent.branch = data.getString("BusinessHoursTo")
                    agent.account = data.getString("BusinessHoursLabel")
                    agent.owner = data.getString("RegularHoliday")
                    agent.reference = data.getString("Address")
                    agent.summary = data.getString("TypeLabel")
                    agent.memo = data.getString("License")
                    agent.region = data.getString("RealestateOrganization")
                    agent.district = data.getString("PrComment")
                    agent.room = data.getString("StaffComment")
                    val labels = data.getJSONArray("TransportLabels")
                    for (m in 0 until labels.length()) agent.transportLabels!!.add(labels.getString(m))
                    agent.street = data.getString("PriceLabel")
                    var building = ""
                    if (data.has("StaffLastName")) building = data.getString("StaffLastName")
                    if (StringUtils.isEqual(building, "null")) building = ""
                    var surname = ""
                    if (data.has("StaffFirstName")) surname = data.getString("StaffFirstName")
                    if (StringUtils.isEqual(surname, "null")) surname = ""
                    agent.building = building + surname
                    agent.code = JsonHelper.getStringOrEmpty(data, "Id")
                    agent.title = JsonHelper.getStringOrEmpty(data, "CrossId")
                    val contractFlgData = JsonHelper.optJSONObject(data, "Report")
                    val contractFlg = contractFlgData?.getString("ContractFlg")
                    agent.period = contractFlg ?: ""
                    agent.year = JsonHelper.getStringOrEmpty(data, "Reserve")
                    agent.state = JsonHelper.getStringOrEmpty(data, "ModelHouseOpenStatus")
                    agent.category = JsonHelper.getStringOrEmpty(data, "ModelHouseDiv")
                    val photos = JsonHelper.toArray(data, "DtlPickOuts", 0)
                    if (photos != null) {
                        for (k in 0 until photos.length()) {
                            val photo = photos.getJSONObject(k)
                            agent.photos.add(photo.getString("Num"))
                        }
                    }
                    item.agentCompanies.add(agent)
                }
                // Same any-agent reserve rule as in the land block, applied after every
                // used-apartment agent is read.
                if (item.agentCompanies.any { it.year == "1" }) item.reserve = "1"

                // Other costs follow the same layout and required keys as for land. Used
                // apartments read them after the agents, so a missing cost key throws only after
                // agentCompanies has been filled.
                val otherCost = SearchFilter()
                val elseCosts = addDtlData.getJSONObject("OtherCostItem").getJSONArray("ElseCosts")
                val characters = ArrayList<String>()
                for (k in 0 until elseCosts.length()) characters.add(elseCosts.getString(k))
                otherCost.elseCosts = characters
                run {
                    val other = addDtlData.getJSONObject("OtherCostItem")
                    otherCost.blockAssociateFeeSelectDiv = other.getString("BlockAssociateFeeSelectDiv")
                    otherCost.blockAssociateFee = other.getString("BlockAssociateFee")
                    otherCost.usenSelectFlg = other.getString("UsenSelectFlg")
                    otherCost.usenCost = other.getString("UsenCost")
                    otherCost.internetSelectFlg = other.getString("InternetSelectFlg")
                    otherCost.internetCost = other.getString("InternetCost")
                    otherCost.catvSelectFlg = other.getString("CatvSelectFlg")
                    otherCost.catvCost = other.getString("CatvCost")
                    otherCost.hotSpaRentFeeFlg = other.getString("HotSpaRentFeeFlg")
                    otherCost.hotSpaRightsCostFlg = other.getString("HotSpaRightsCostFlg")
                    otherCost.hotSpaProvideDiv = other.getString("HotSpaProvideDiv")
                    otherCost.hotSpaCost = other.getString("HotSpaCost")
                }
                item.otherCostItem = otherCost

                // The legal and infrastructure block has the same keys as for land, with
                // MainFacilityRemark again the only optional one.
                val elseBuilding = WorkDetails()
                elseBuilding.elseBuildingOutline = addDtlData.getString("ElseBuildingOutline")
                elseBuilding.easementDiv = addDtlData.getString("EasementDiv")
                elseBuilding.easementArea = addDtlData.getString("EasementArea")
                elseBuilding.exceptResidenseDiv = addDtlData.getString("ExceptResidenseDiv")
                elseBuilding.exceptResidenseArea = addDtlData.getString("ExceptResidenseArea")
                elseBuilding.waterWorkDiv = addDtlData.getString("WaterWorkDiv")
                elseBuilding.sewerDiv = addDtlData.getString("SewerDiv")
                elseBuilding.gasAllElectricDiv = addDtlData.getString("GasAllElectricDiv")
                elseBuilding.mainFacilityRemark = addDtlData.optStringOrNull("MainFacilityRemark")
                elseBuilding.setbackDiv = addDtlData.getString("SetbackDiv")
                elseBuilding.setbackArea = addDtlData.getString("SetbackArea")
                elseBuilding.nationalLandLawDiv = addDtlData.getString("NationalLandLawDiv")
                elseBuilding.buildingPermitReasonDiv = addDtlData.getString("BuildingPermitReasonDiv")
                elseBuilding.buildingStandardLawDiv = addDtlData.getString("BuildingStandardLawDiv")
                elseBuilding.buildingStandardLawReason = addDtlData.getString("BuildingStandardLawReason")
                elseBuilding.lawRestrict = addDtlData.getString("LawRestrict")
                elseBuilding.etcLawRestrict = addDtlData.getString("EtcLawRestrict")
                elseBuilding.buildingConfNum = addDtlData.getString("BuildingConfNum")
                elseBuilding.farmlandPermitNum = addDtlData.getString("FarmlandPermitNum")
                elseBuilding.developPermitNum = addDtlData.getString("DevelopPermitNum")
                item.workDetails = elseBuilding

                // GroupId is required for used apartments only, and it is read from the top-level
                // detail, not from AddDtlData. A missing key throws after every other
                // used-apartment field has already been written to item.
                item.groupId = detail.getString("GroupId")
            }

            // Used houses read BuyStructures twice, first for floor names and then for
            // construction methods. They have no sale-building block and no CompaniesNewly loop,
            // and they add BuildingAreaRemark and HouseParkingDiv, which used apartments do not
            // read.
            if (EstateCategory.USED_HOUSE == e) {
                val addDtlData = detail.getJSONObject("AddDtlData")
                item.priceRemark = addDtlData.getString("PriceRemark")
                if (addDtlData.has("PriceUpdateYmd")) item.priceUpdateYmd = addDtlData.getString("PriceUpdateYmd")
                item.landSlopeArea = addDtlData.getString("LandSlopeArea")
                item.landLaneArea = addDtlData.getString("LandLaneArea")
                item.landHighVoltageWireArea = addDtlData.getString("LandHighVoltageWireArea")
                // BuildingAreaRemark and MonopolyAreaRemark are both required for used houses.
                item.buildingAreaRemark = addDtlData.getString("BuildingAreaRemark")
                item.monopolyAreaRemark = addDtlData.getString("MonopolyAreaRemark")

                val buyStructures = addDtlData.getJSONArray("BuyStructures")
                for (j in 0 until buyStructures.length()) {
                    val jo = buyStructures.getJSONObject(j)
                    item.addFloorName(jo.getString("FloorNameLabel"))
                }

                // Road data follows the parallel-list rule: four values per road, appended in
                // order, all four keys required.
                item.connectRoadStateDiv = addDtlData.getString("ConnectRoadStateDiv")
                val roads = addDtlData.getJSONArray("ConnectRoads")
                for (j in 0 until roads.length()) {
                    val road = roads.getJSONObject(j)
                    item.pointDivs.add(road.getString("PointDiv"))
                    item.connectRoadDivs.add(road.getString("ConnectRoadDiv"))
                    item.widthDistances.add(road.getString("WidthDistance"))
                    item.surfDistances.add(road.getString("SurfDistance"))
                }

                item.buildingStateDiv = addDtlData.getString("BuildingStateDiv")
                item.buildingConditionDiv = addDtlData.getString("BuildingConditionDiv")
                item.privateRoadBear = addDtlData.getString("PrivateRoadBear")
                item.houseParkingDiv = addDtlData.getString("HouseParkingDiv")
                item.parkingRemark = addDtlData.getString("ParkingRemark")

                // A second pass over the same BuyStructures array, this time for
                // construction-method labels. Each entry therefore needs both FloorNameLabel and
                // ConstructionMethodLabel.
                val jo = addDtlData.getJSONArray("BuyStructures")
                for (j in 0 until jo.length()) {
                    val o = jo.getJSONObject(j)
                    item.addConstructionMethod(o.getString("ConstructionMethodLabel"))
                }

                item.constructCompanyName = addDtlData.getString("ConstructCompanyName")

                val lease = addDtlData.getJSONObject("Lease")
                item.leasePeriod = lease.getString("Period")
                item.monthlyRent = lease.getString("MonthlyRent")
                item.rightsCost = lease.getString("RightsCost")
                item.deposit = lease.getString("Deposit")
                item.guaranty = lease.getString("Guaranty")

                item.reformPeriod = addDtlData.getString("ReformPeriod")
                item.reformContent = addDtlData.getString("ReformContent")
                item.reformConstructCompany = addDtlData.getString("ReformConstructCompany")
                item.housingHistoryDiv = addDtlData.getString("HousingHistoryDiv")
                item.quakeproofPeriodDiv = addDtlData.getString("QuakeproofPeriodDiv")
                item.quakeproofPeriod = addDtlData.getString("QuakeproofPeriod")
                item.buildingTestPeriodDiv = addDtlData.getString("BuildingTestPeriodDiv")
                item.buildingTestPeriod = addDtlData.getString("BuildingTestPeriod")
                item.buildingTestRemark = addDtlData.getString("BuildingTestRemark")

                // Same IndustryFlg rule: only "1" fills the industry fields.
                val industry = addDtlData.getJSONObject("Industry")
                if (StringUtils.isEqual("1", industry.getString("IndustryFlg"))) {
                    item.hasIndustry = true
                    item.industryBuyAndSellDiv = industry.getString("BuyAndSellDiv")
                    item.industryUseWayDiv = industry.getString("UseWayDiv")
                    item.industryUseWayRemark = industry.getString("UseWayRemark")
                    item.industryTransferStatus = industry.getString("TransferStatus")
                } else {
                    item.hasIndustry = false
                }

                // Same investment rule as for land: InvestBuyAndSell is required, and its details
                // are read only when InvestFlg is "1".
                item.isInvestment = StringUtils.isEqual("1", addDtlData.getJSONObject("InvestBuyAndSell").getString("InvestFlg"))
                if (item.isInvestment) {
                    val invest = addDtlData.getJSONObject("InvestBuyAndSell")
                    item.investBuyAndSellDiv = invest.getString("BuyAndSellDiv")
                    item.investConditionDiv = invest.getString("ConditionDiv")
                    item.investMonthlyIncomePrice = invest.getString("MonthlyIncomePrice")
                    item.investYieldDiv = invest.getString("YieldDiv")
                    item.investYieldValue = invest.getString("YieldValue")
                }

                val otherCost = SearchFilter()
                val elseCosts = addDtlData.getJSONObject("OtherCostItem").getJSONArray("ElseCosts")
                val characters = ArrayList<String>()
                for (k in 0 until elseCosts.length()) characters.add(elseCosts.getString(k))
                otherCost.elseCosts = characters
                run {
                    val other = addDtlData.getJSONObject("OtherCostItem")
                    otherCost.blockAssociateFeeSelectDiv = other.getString("BlockAssociateFeeSelectDiv")
                    otherCost.blockAssociateFee = other.getString("BlockAssociateFee")
                    otherCost.usenSelectFlg = other.getString("UsenSelectFlg")
                    otherCost.usenCost = other.getString("UsenCost")
                    otherCost.internetSelectFlg = other.getString("InternetSelectFlg")
                    otherCost.internetCost = other.getString("InternetCost")
                    otherCost.catvSelectFlg = other.getString("CatvSelectFlg")
                    otherCost.catvCost = other.getString("CatvCost")
                    otherCost.hotSpaRentFeeFlg = other.getString("HotSpaRentFeeFlg")
                    otherCost.hotSpaRightsCostFlg = other.getString("HotSpaRightsCostFlg")
                    otherCost.hotSpaProvideDiv = other.getString("HotSpaProvideDiv")
                    otherCost.hotSpaCost = other.getString("HotSpaCost")
                }
                item.otherCostItem = otherCost

                val elseBuilding = WorkDetails()
                elseBuilding.elseBuildingOutline = addDtlData.getString("ElseBuildingOutline")
                elseBuilding.easementDiv = addDtlData.getString("EasementDiv")
                elseBuilding.easementArea = addDtlData.getString("EasementArea")
                elseBuilding.exceptResidenseDiv = addDtlData.getString("ExceptResidenseDiv")
                elseBuilding.exceptResidenseArea = addDtlData.getString("ExceptResidenseArea")
                elseBuilding.waterWorkDiv = addDtlData.getString("WaterWorkDiv")
                elseBuilding.sewerDiv = addDtlData.getString("SewerDiv")
                elseBuilding.gasAllElectricDiv = addDtlData.getString("GasAllElectricDiv")
                elseBuilding.mainFacilityRemark = addDtlData.optStringOrNull("MainFacilityRemark")
                elseBuilding.setbackDiv = addDtlData.getString("SetbackDiv")
                elseBuilding.setbackArea = addDtlData.getString("SetbackArea")
                elseBuilding.nationalLandLawDiv = addDtlData.getString("NationalLandLawDiv")
                elseBuilding.buildingPermitReasonDiv = addDtlData.getString("BuildingPermitReasonDiv")
                elseBuilding.buildingStandardLawDiv = addDtlData.getString("BuildingStandardLawDiv")
                elseBuilding.buildingStandardLawReason = addDtlData.getString("BuildingStandardLawReason")
                elseBuilding.lawRestrict = addDtlData.getString("LawRestrict")
                elseBuilding.etcLawRestrict = addDtlData.getString("EtcLawRestrict")
                elseBuilding.buildingConfNum = addDtlData.getString("BuildingConfNum")
                elseBuilding.farmlandPermitNum = addDtlData.getString("FarmlandPermitNum")
                elseBuilding.developPermitNum = addDtlData.getString("DevelopPermitNum")
                item.workDetails = elseBuilding

                // Same ModelHouse layout and required keys as the other blocks.
                val model = addDtlData.getJSONObject("ModelHouse")
                item.modelHouseDiv = model.getString("ModelHouseDiv")
                item.modelHouseName = model.getString("Name")
                item.modelHouseRemark = model.getString("Remark")
                item.modelHouseOpenStatus = model.getString("OpenStatus")
                item.modelHouseAddress = model.getString("Address")
                item.modelHouseOpenDate = model.getString("OpenDate")

                val modelHouseEventNames = ArrayList<String>()
                val modelHouseEventStartDates = ArrayList<String>()
                val modelHouseEventEndDates = ArrayList<String>()
                val modelHouseEventRemarks = ArrayList<String>()
                val events = model.getJSONArray("Events")
                for (j1 in 0 until events.length()) {
                    val event = events.getJSONObject(j1)
                    modelHouseEventNames.add(event.getString("Name"))
                    modelHouseEventStartDates.add(event.getString("StartDate"))
                    modelHouseEventEndDates.add(event.getString("EndDate"))
                    modelHouseEventRemarks.add(event.getString("Remark"))
                }
                item.modelHouseEventNames = modelHouseEventNames
                item.modelHouseEventStartDates = modelHouseEventStartDates
                item.modelHouseEventEndDates = modelHouseEventEndDates
                item.modelHouseEventRemarks = modelHouseEventRemarks
                item.modelHouseCompanyId = JsonHelper.getStringOrEmpty(model, "CompanyId")

                item.apologyModifySentence = addDtlData.getString("ApologyModifySentence")

                // In this block the agent's name comes from DocCompanyName, not AgentName. The
                // other slots, the staff-name rule and the period, year and pick-out handling
                // match the other agent loops.
                val applications = addDtlData.getJSONArray("Companies")
                for (j3 in 0 until applications.length()) {
                    val agent = ApplicationForm()
                    val data = applications.getJSONObject(j3)
                    agent.name = data.getString("DocCompanyName")
                    agent.telNum = data.getString("AgentTelNum")
                    if (data.has("ForwardingTelNum")) agent.phone = data.getString("ForwardingTelNum")
                    agent.birthDate = data.getString("InsideBuildingNo")
                    agent.bank = data.getString("BusinessHoursFrom")
                    agent.branch = data.getString("BusinessHoursTo")
                    agent.account = data.getString("BusinessHoursLabel")
                    agent.owner = data.getString("RegularHoliday")
                    agent.reference = data.getString("Address")
                    agent.summary = data.getString("TypeLabel")
                    agent.memo = data.getString("License")
                    agent.region = data.getString("RealestateOrganization")
                    agent.district = data.getString("PrComment")
                    agent.room = data.getString("StaffComment")
                    val labels = data.getJSONArray("TransportLabels")
                    for (m in 0 until labels.length()) agent.transportLabels!!.add(labels.getString(m))
                    agent.street = data.getString("PriceLabel")
                    var building = ""
                    if (data.has("StaffLastName")) building = data.getString("StaffLastName")
                    if (StringUtils.isEqual(building, "null")) building = ""
                    var surname = ""
                    if (data.has("StaffFirstName")) surname = data.getString("StaffFirstName")
                    if (StringUtils.isEqual(surname, "null")) surname = ""
                    agent.building = building + surname
                    agent.code = JsonHelper.getStringOrEmpty(data, "Id")
                    agent.title = JsonHelper.getStringOrEmpty(data, "CrossId")
                    val contractFlgData = JsonHelper.optJSONObject(data, "Report")
                    val contractFlg = contractFlgData?.getString("ContractFlg")
                    agent.period = contractFlg ?: ""
                    agent.year = JsonHelper.getStringOrEmpty(data, "Reserve")
                    agent.state = JsonHelper.getStringOrEmpty(data, "ModelHouseOpenStatus")
                    agent.category = JsonHelper.getStringOrEmpty(data, "ModelHouseDiv")
                    val photos = JsonHelper.toArray(data, "DtlPickOuts", 0)
                    if (photos != null) {
                        for (k in 0 until photos.length()) {
                            val photo = photos.getJSONObject(k)
                            agent.photos.add(photo.getString("Num"))
                        }
                    }
                    item.agentCompanies.add(agent)
                }
                // reserve becomes "1" when any used-house agent has Reserve "1".
                if (item.agentCompanies.any { it.year == "1" }) item.reserve = "1"
            }

            // New houses read a sale-building block only in group 31, set listingAgency from the
            // agent list, and read CompaniesNewly like land does. BuyStructures is again read once
            // for floor names and once for construction methods.
            if (EstateCategory.NEW_HOUSE == e) {
                val addDtlData = detail.getJSONObject("AddDtlData")
                item.priceRemark = addDtlData.getString("PriceRemark")
                if (addDtlData.has("PriceUpdateYmd")) item.priceUpdateYmd = addDtlData.getString("PriceUpdateYmd")
                item.landSlopeArea = addDtlData.getString("LandSlopeArea")
                item.landLaneArea = addDtlData.getString("LandLaneArea")
                item.landHighVoltageWireArea = addDtlData.getString("LandHighVoltageWireArea")
                item.buildingAreaRemark = addDtlData.getString("BuildingAreaRemark")
                item.monopolyAreaRemark = addDtlData.getString("MonopolyAreaRemark")

                val buyStructures = addDtlData.getJSONArray("BuyStructures")
                for (j in 0 until buyStructures.length()) {
                    val jo = buyStructures.getJSONObject(j)
                    item.addFloorName(jo.getString("FloorNameLabel"))
                }

                // Group 31 reads the same sale-building fields as land group 32, with the same
                // empty-text fallbacks for SaleStatusLabel and SaleBlockNumFlg. All other
                // sale-building keys are required.
                if (StringUtils.isEqual(group, "31")) {
                    val building = addDtlData.getJSONObject("SaleBuilding")
                    item.mostPriceRange = building.getString("MostPriceRange")
                    item.saleRemark = building.getString("SaleRemark")
                    val building2 = addDtlData.optJSONObjectOrNull("SaleBuilding")
                    val saleStatusLabel = if (building2 == null) "" else building2.optStringOrNull("SaleStatusLabel")
                    item.saleStatusLabel = saleStatusLabel ?: ""
                    item.saleStatusCode = building.getString("SaleStatusCode")
                    item.saleBlockNumName = building.getString("SaleBlockNumName")
                    val building3 = addDtlData.optJSONObject("SaleBuilding")
                    item.saleBlockNumFlg = if (building3 != null) building3.optStringOrNull("SaleBlockNumFlg") ?: "" else ""
                }

                // Road data follows the same parallel-list rule as in the other blocks.
                item.connectRoadStateDiv = addDtlData.getString("ConnectRoadStateDiv")
                val roads = addDtlData.getJSONArray("ConnectRoads")
                for (j in 0 until roads.length()) {
                    val road = roads.getJSONObject(j)
                    item.pointDivs.add(road.getString("PointDiv"))
                    item.connectRoadDivs.add(road.getString("ConnectRoadDiv"))
                    item.widthDistances.add(road.getString("WidthDistance"))
                    item.surfDistances.add(road.getString("SurfDistance"))
                }

                item.buildingStateDiv = addDtlData.getString("BuildingStateDiv")
                item.buildingConditionDiv = addDtlData.getString("BuildingConditionDiv")

                // Other costs follow the shared OtherCostItem layout. All twelve keys and the
                // ElseCosts array are required.
                val otherCost = SearchFilter()
                val elseCosts = addDtlData.getJSONObject("OtherCostItem").getJSONArray("ElseCosts")
                val characters = ArrayList<String>()
                for (k in 0 until elseCosts.length()) characters.add(elseCosts.getString(k))
                otherCost.elseCosts = characters
                run {
                    val other = addDtlData.getJSONObject("OtherCostItem")
                    otherCost.blockAssociateFeeSelectDiv = other.getString("BlockAssociateFeeSelectDiv")
                    otherCost.blockAssociateFee = other.getString("BlockAssociateFee")
                    otherCost.usenSelectFlg = other.getString("UsenSelectFlg")
                    otherCost.usenCost = other.getString("UsenCost")
                    otherCost.internetSelectFlg = other.getString("InternetSelectFlg")
                    otherCost.internetCost = other.getString("InternetCost")
                    otherCost.catvSelectFlg = other.getString("CatvSelectFlg")
                    otherCost.catvCost = other.getString("CatvCost")
                    otherCost.hotSpaRentFeeFlg = other.getString("HotSpaRentFeeFlg")
                    otherCost.hotSpaRightsCostFlg = other.getString("HotSpaRightsCostFlg")
                    otherCost.hotSpaProvideDiv = other.getString("HotSpaProvideDiv")
                    otherCost.hotSpaCost = other.getString("HotSpaCost")
                }
                item.otherCostItem = otherCost

                val elseBuilding = WorkDetails()
                elseBuilding.elseBuildingOutline = addDtlData.getString("ElseBuildingOutline")
                elseBuilding.easementDiv = addDtlData.getString("EasementDiv")
                elseBuilding.easementArea = addDtlData.getString("EasementArea")
                elseBuilding.exceptResidenseDiv = addDtlData.getString("ExceptResidenseDiv")
                elseBuilding.exceptResidenseArea = addDtlData.getString("ExceptResidenseArea")
                elseBuilding.waterWorkDiv = addDtlData.getString("WaterWorkDiv")
                elseBuilding.sewerDiv = addDtlData.getString("SewerDiv")
                elseBuilding.gasAllElectricDiv = addDtlData.getString("GasAllElectricDiv")
                elseBuilding.mainFacilityRemark = addDtlData.optStringOrNull("MainFacilityRemark")
                elseBuilding.setbackDiv = addDtlData.getString("SetbackDiv")
                elseBuilding.setbackArea = addDtlData.getString("SetbackArea")
                elseBuilding.nationalLandLawDiv = addDtlData.getString("NationalLandLawDiv")
                elseBuilding.buildingPermitReasonDiv = addDtlData.getString("BuildingPermitReasonDiv")
                elseBuilding.buildingStandardLawDiv = addDtlData.getString("BuildingStandardLawDiv")
                elseBuilding.buildingStandardLawReason = addDtlData.getString("BuildingStandardLawReason")
                elseBuilding.lawRestrict = addDtlData.getString("LawRestrict")
                elseBuilding.etcLawRestrict = addDtlData.getString("EtcLawRestrict")
                elseBuilding.buildingConfNum = addDtlData.getString("BuildingConfNum")
                elseBuilding.farmlandPermitNum = addDtlData.getString("FarmlandPermitNum")
                elseBuilding.developPermitNum = addDtlData.getString("DevelopPermitNum")
                item.workDetails = elseBuilding

                item.privateRoadBear = addDtlData.getString("PrivateRoadBear")
                item.houseParkingDiv = addDtlData.getString("HouseParkingDiv")
                item.parkingRemark = addDtlData.getString("ParkingRemark")

                // A second pass over BuyStructures for construction-method labels, so each entry
                // must also carry ConstructionMethodLabel.
                val jo = addDtlData.getJSONArray("BuyStructures")
                for (j in 0 until jo.length()) {
                    val o = jo.getJSONObject(j)
                    item.addConstructionMethod(o.getString("ConstructionMethodLabel"))
                }

                item.constructCompanyName = addDtlData.getString("ConstructCompanyName")

                val lease = addDtlData.getJSONObject("Lease")
                item.leasePeriod = lease.getString("Period")
                item.monthlyRent = lease.getString("MonthlyRent")
                item.rightsCost = lease.getString("RightsCost")
                item.deposit = lease.getString("Deposit")
                item.guaranty = lease.getString("Guaranty")

                // Same IndustryFlg rule: only "1" fills the industry fields.
                val industry = addDtlData.getJSONObject("Industry")
                if (StringUtils.isEqual("1", industry.getString("IndustryFlg"))) {
                    item.hasIndustry = true
                    item.industryBuyAndSellDiv = industry.getString("BuyAndSellDiv")
                    item.industryUseWayDiv = industry.getString("UseWayDiv")
                    item.industryUseWayRemark = industry.getString("UseWayRemark")
                    item.industryTransferStatus = industry.getString("TransferStatus")
                } else {
                    item.hasIndustry = false
                }

                // Same investment rule: details are read only when InvestFlg is "1".
                item.isInvestment = StringUtils.isEqual("1", addDtlData.getJSONObject("InvestBuyAndSell").getString("InvestFlg"))
                if (item.isInvestment) {
                    val invest = addDtlData.getJSONObject("InvestBuyAndSell")
                    item.investBuyAndSellDiv = invest.getString("BuyAndSellDiv")
                    item.investConditionDiv = invest.getString("ConditionDiv")
                    item.investMonthlyIncomePrice = invest.getString("MonthlyIncomePrice")
                    item.investYieldDiv = invest.getString("YieldDiv")
                    item.investYieldValue = invest.getString("YieldValue")
                }

                // Same ModelHouse layout and required keys as the other blocks.
                val model = addDtlData.getJSONObject("ModelHouse")
                item.modelHouseDiv = model.getString("ModelHouseDiv")
                item.modelHouseName = model.getString("Name")
                item.modelHouseRemark = model.getString("Remark")
                item.modelHouseOpenStatus = model.getString("OpenStatus")
                item.modelHouseAddress = model.getString("Address")
                item.modelHouseOpenDate = model.getString("OpenDate")

                val modelHouseEventNames = ArrayList<String>()
                val modelHouseEventStartDates = ArrayList<String>()
                val modelHouseEventEndDates = ArrayList<String>()
                val modelHouseEventRemarks = ArrayList<String>()
                val events = model.getJSONArray("Events")
                for (j1 in 0 until events.length()) {
                    val event = events.getJSONObject(j1)
                    modelHouseEventNames.add(event.getString("Name"))
                    modelHouseEventStartDates.add(event.getString("StartDate"))
                    modelHouseEventEndDates.add(event.getString("EndDate"))
                    modelHouseEventRemarks.add(event.getString("Remark"))
                }
                item.modelHouseEventNames = modelHouseEventNames
                item.modelHouseEventStartDates = modelHouseEventStartDates
                item.modelHouseEventEndDates = modelHouseEventEndDates
                item.modelHouseEventRemarks = modelHouseEventRemarks
                item.modelHouseCompanyId = JsonHelper.getStringOrEmpty(model, "CompanyId")

                item.apologyModifySentence = addDtlData.getString("ApologyModifySentence")

                // Same slot mapping and staff-name rule as the land agents. The differences are
                // that listingAgencyDiv is checked, and that ContractFlg, Reserve and the
                // pick-outs are read after the form has been added to agentCompanies.
                val applications = addDtlData.getJSONArray("Companies")
                for (j2 in 0 until applications.length()) {
                    val agent = ApplicationForm()
                    val data = applications.getJSONObject(j2)
                    agent.name = data.getString("AgentName")
                    agent.telNum = data.getString("AgentTelNum")
                    if (data.has("ForwardingTelNum")) agent.phone = data.getString("ForwardingTelNum")
                    agent.birthDate = data.getString("InsideBuildingNo")
                    agent.bank = data.getString("BusinessHoursFrom")
                    agent.branch = data.getString("BusinessHoursTo")
                    agent.account = data.getString("BusinessHoursLabel")
                    agent.owner = data.getString("RegularHoliday")
                    agent.reference = data.getString("Address")
                    val labels = data.getJSONArray("TransportLabels")
                    for (m in 0 until labels.length()) agent.transportLabels!!.add(labels.getString(m))
                    agent.summary = data.getString("TypeLabel")
                    agent.memo = data.getString("License")
                    agent.region = data.getString("RealestateOrganization")
                    agent.district = data.getString("PrComment")
                    agent.room = data.getString("StaffComment")
                    var building = ""
                    if (data.has("StaffLastName")) building = data.getString("StaffLastName")
                    if (StringUtils.isEqual(building, "null")) building = ""
                    var surname = ""
                    if (data.has("StaffFirstName")) surname = data.getString("StaffFirstName")
                    if (StringUtils.isEqual(surname, "null")) surname = ""
                    agent.building = building + surname
                    agent.code = JsonHelper.getStringOrEmpty(data, "Id")
                    agent.title = JsonHelper.getStringOrEmpty(data, "CrossId")
                    agent.state = JsonHelper.getStringOrEmpty(data, "ModelHouseOpenStatus")
                    agent.category = JsonHelper.getStringOrEmpty(data, "ModelHouseDiv")
                    // listingAgency becomes true if any agent has listingAgencyDiv exactly "1".
                    // Nothing here sets it back to false. The key is looked up with a lowercase
                    // first letter, unlike the other keys.
                    if (StringUtils.isEqual(JsonHelper.getStringOrEmpty(data, "listingAgencyDiv"), "1")) {
                        item.listingAgency = true
                    }
                    agent.street = data.getString("PriceLabel")
                    item.agentCompanies.add(agent)

                    // period holds Report.ContractFlg, or empty text when no Report object comes
                    // back. A Report object without ContractFlg throws.
                    val contractFlgData = JsonHelper.optJSONObject(data, "Report")
                    val contractFlg = contractFlgData?.getString("ContractFlg")
                    agent.period = contractFlg ?: ""
                    agent.year = JsonHelper.getStringOrEmpty(data, "Reserve")
                    val photos = JsonHelper.toArray(data, "DtlPickOuts", 0)
                    if (photos != null) {
                        for (k in 0 until photos.length()) {
                            val photo = photos.getJSONObject(k)
                            agent.photos.add(photo.getString("Num"))
                        }
                    }
                }
                // reserve becomes "1" when any new-house agent has Reserve "1".
                if (item.agentCompanies.any { it.year == "1" }) item.reserve = "1"

                // In this CompaniesNewly loop, Id is read into code and PriceLabel is not read,
                // the reverse of the land version. AgentName again goes into number and
                // DisplayName into name.
                val applicationNewly = addDtlData.getJSONArray("CompaniesNewly")
                for (j4 in 0 until applicationNewly.length()) {
                    val company = ApplicationForm()
                    val data = applicationNewly.getJSONObject(j4)
                    company.number = data.getString("AgentName")
                    company.telNum = data.getString("AgentTelNum")
                    if (data.has("ForwardingTelNum")) company.phone = data.getString("ForwardingTelNum")
                    if (data.has("Remark")) company.email = data.getString("Remark")
                    company.summary = data.getString("TypeLabel")
                    company.name = data.getString("DisplayName")
                    company.reference = data.getString("Address")
                    company.memo = data.getString("License")
                    company.region = data.getString("RealestateOrganization")
                    company.code = JsonHelper.getStringOrEmpty(data, "Id")
                    company.title = JsonHelper.getStringOrEmpty(data, "CrossId")
                    company.state = JsonHelper.getStringOrEmpty(data, "ModelHouseOpenStatus")
                    company.category = JsonHelper.getStringOrEmpty(data, "ModelHouseDiv")
                    // Pick-outs are appended only when toArray returns an array, and each one must
                    // carry Num.
                    val photos = JsonHelper.toArray(data, "DtlPickOuts", 0)
                    if (photos != null) {
                        for (k in 0 until photos.length()) {
                            val photo = photos.getJSONObject(k)
                            company.photos.add(photo.getString("Num"))
                        }
                    }
                    item.newlyCompanies.add(company)
                }
            }
        }
    }
}
