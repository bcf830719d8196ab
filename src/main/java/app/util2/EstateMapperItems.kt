/*
 * Extension functions on EstateMapper that build list, map and compare entries from search results
 * and rental details. toEstateInfo copies a SearchResultItem into a PropertyItem and, unless the
 * kind is new apartment, adds one RoomDetail per listing through toRoom. It can also attach the
 * PropertyListing that toDetailItem builds. One source value is often written to several fields
 * because different screens read different fields. copyBase holds the fields common to
 * EstateInfoBase and serves the group conversions in both directions.
 */
package app.util2

import aireport.AIReportParams
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.estate.ui.EstateInfoBase
import app.estate.ui.PropertyItem
import app.estate.ui.RoomDetail
import app.listing2.ArticleContent
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import app.search4.PropertyCodes
import util.PriceUtils

// EstateMapper の変換のうち一覧の物件情報 (PropertyItem / RoomDetail) を作るもの

// 売買の検索結果1件を一覧・地図・比較用の物件情報にする。同じ物件の掲載 (addGroupData) は部屋の行になる
// (fromSearch: 検索結果の詳細も持たせる / preferShopName: 物件名より掲載会社名を出す)
fun EstateMapper.toEstateInfo(item: SearchResultItem, fromSearch: Boolean = false, preferShopName: Boolean = false): PropertyItem {
    val info = PropertyItem()
    // Only the first location is used; with no locations, every field taken from it below is null.
    val location = item.locations.firstOrNull()
    // Image URLs are each image's thirdValue with empty ones dropped; this one filtered list feeds
    // imageUrls, photoUrls, tags and the main image.
    val images = item.images.map { it.thirdValue }.filter { it.isNotEmpty() }
    info.layout = item.kind
    info.bk = item.kind
    // The crossId also fills id, bid and itemCode, while buildingId goes to subtitle, address and
    // code.
    info.crossId = item.crossId
    info.id = item.crossId
    info.bid = item.crossId
    // 新築マンションの一覧は name に物件名を出す
    info.name = if (item.kind == EstateCategory.NEW_APARTMENT.type) item.name else item.crossId
    info.subtitle = item.buildingId
    info.address = item.buildingId
    // 地図のカードの詳細の引数 (xid, bid)
    info.itemCode = item.crossId
    info.code = item.buildingId
    info.searchResultItem = item
    // listingId holds the property name, not an id.
    info.listingId = item.name
    // The shop name is used only when asked for and present; an empty cpName falls back to the
    // name.
    info.titleText = if (preferShopName && item.cpName.isNotEmpty()) item.cpName else item.name
    info.estateName = info.titleText
    info.buildingName = item.name
    // The single price label fills all five price display slots.
    info.price = item.priceLabel
    info.priceText = item.priceLabel
    info.extraText = item.priceLabel
    info.statusText = item.priceLabel
    info.metadata = item.priceLabel
    // price3 and summaryText carry the lower and the upper price values.
    info.price3 = item.priceFrom
    info.summaryText = item.priceTo
    info.priceSubText = item.priceRemark
    // The location's line1 is written both as owner and as transports.
    info.owner = location?.line1
    info.transports = location?.line1
    info.cityName = location?.state
    // 通勤時間検索の分: 一覧の行は areaName を読む
    info.areaName = item.commutableMinutes
    info.regionName = location?.region
    // 座標: 緯度 = agentName, 経度 = sellerMemo
    info.agentName = location?.company
    info.sellerMemo = location?.title
    // 交通: 売買の行と地図のカードは photos を、新築マンションの行と写真の説明は articleContents を読む
    info.photos = item.transports
    info.articleContents = item.transports
    // Only the first transport is formatted for the station text, and lineText repeats it.
    info.station = EstateTextFormatter.formatTransport(item.transports.firstOrNull())
    info.lineText = info.station
    // The built date text comes from builtText; e.g. ageYYYY "2005" and ageMM "03" give "2005年3月".
    info.externalId = builtText(item)
    info.roomTypeText = item.yearsOld
    info.buildingAgeText = item.yearsOld
    // The build year is stored in timeZone as well as in buildingYear.
    info.timeZone = item.ageYYYY
    info.buildingYear = item.ageYYYY
    info.buildingMonth = item.ageMM
    info.displayLabelValue = item.roomLayoutLabel
    info.roomLayout = item.roomLayoutLabel
    info.memo2 = item.monopolyAreaLabel
    info.tagValue = item.floorLabel
    info.floor = item.floorLabel
    // 地図のカード: 中古マンションは floorText に「階」を付けて (中古マンションの行も)、戸建ては houseInfo (建物面積)、土地は salePrice (土地面積) を出す
    info.floorText = item.floor
    info.houseInfo = item.buildingAreaLabel
    info.salePrice = item.landAreaLabel
    // Falls back to the land area label when the exclusive area label is empty; e.g. "" and "120㎡"
    // give "120㎡".
    info.area = item.monopolyAreaLabel.ifEmpty { item.landAreaLabel }
    info.areaText = item.monopolyAreaLabel
    info.areaFrom = item.monopolyAreaFrom
    info.areaTo = item.monopolyAreaTo
    info.buildingAreaText = item.buildingAreaLabel
    info.buildingAreaFrom = item.buildingAreaFrom
    info.buildingAreaTo = item.buildingAreaTo
    info.landAreaText = item.landAreaLabel
    info.landAreaFrom = item.landAreaFrom
    info.landAreaTo = item.landAreaTo
    info.structureKey = item.buildingConditionDiv
    // The second part of the first structure entry, or null when there is none.
    info.structureName = item.structures.firstOrNull()?.second
    info.siteRightsForm = item.siteRightsFormLabel
    info.allBlock = item.allBlockNum
    // Taken from the first sale building's fourthValue, and null when that list is empty.
    info.saleBlock = item.saleBuilding.firstOrNull()?.fourthValue
    info.buildingDate = item.monthlyManagementCost
    info.registeredDate = item.monthlyRepairReserve
    info.extraInfo = item.reserve
    // The first element of the first move-in period, or null when there is none.
    info.movableIntoPeriods = item.movableIntoPeriods.firstOrNull()?.first
    info.summary = item.informationOpen
    info.mainImage = item.newDivision
    // Each toMutableList call makes its own list, so editing imageUrls, photoUrls or tags leaves
    // the other two unchanged.
    info.imageUrls = images.toMutableList()
    info.photoUrls = images.toMutableList()
    // With no photos, the room layout image is used as the main image.
    info.imageUrl = images.firstOrNull() ?: item.roomLayoutImageUrl
    info.roomLayoutImageUrl = item.roomLayoutImageUrl
    // Layout images go through the same thirdValue filter as the photos.
    info.roomLayoutImages = item.roomLayoutImages.map { it.thirdValue }.filter { it.isNotEmpty() }.toMutableList()
    // 写真: 一覧の行の写真のページャー (ImagePagerAdapter2) とその枚数は tags を読む
    info.tags = images.toMutableList()
    info.facilities = item.facilities
    // Without fromSearch, priceInfo keeps whatever value PropertyItem starts with.
    if (fromSearch) info.priceInfo = toDetailItem(item)
    // New apartments get no room rows. Other kinds get the item itself as the first row, then one
    // row per addGroupData entry, so an item with two grouped listings yields three rows.
    if (item.kind != EstateCategory.NEW_APARTMENT.type) {
        info.items.add(toRoom(item))
        for (group in item.addGroupData) info.items.add(toRoom(group))
    }
    return info
}

// 掲載1件を部屋の行にする
private fun toRoom(item: SearchResultItem): RoomDetail {
    // Builds a room row from one listing; like toEstateInfo, it spreads single source values
    // across several fields that different screens read.
    val room = RoomDetail()
    room.layout = item.kind
    room.crossId = item.crossId
    room.roomId = item.crossId
    room.name = item.crossId
    // updatedAt holds the property name.
    room.updatedAt = item.name
    room.subtitle = item.buildingId
    room.bid = item.buildingId
    // 詳細画面の引数 (xid, bid, kind, name)
    room.roomSubtitle = item.buildingId
    // roomName holds the kind code and roomCode the property name, in line with the detail-screen
    // argument order noted above.
    room.roomName = item.kind
    room.roomCode = item.name
    room.price = item.priceLabel
    // price2 carries the new-division value, not a price.
    room.price2 = item.newDivision
    room.publishDate = item.updateNoticeDate
    room.shareText = item.intRentFlg
    room.reservationText = item.contractFlg
    room.agencyName = item.cpName
    room.photoUrls = item.images.map { it.thirdValue }.filter { it.isNotEmpty() }.toMutableList()
    // The pick-out URLs are copied into a new list.
    room.imageUrls = item.dtlPickOuts.toList()
    // 写真の枚数 (ImageNum の無い掲載は写真の数)
    room.imageUrl = item.imageNum.ifEmpty { room.photoUrls.size.toString() }
    room.subtitle2 = item.roomLayoutLabel
    room.roomSize = item.floor
    room.floorNumber = item.monopolyAreaLabel
    room.photoDesc = item.buildingAreaLabel
    room.thumbnail = item.landAreaLabel
    room.conditionText = item.floorLabel
    room.roomType = item.priceFrom
    room.builtYear = item.monopolyAreaFrom
    // The per-tsubo badge comes from PriceUtils.formatPricePerTsubo, using the lower price and the
    // lower exclusive area.
    room.badgeText = PriceUtils.formatPricePerTsubo(item.priceFrom, item.monopolyAreaFrom)
    // 中古マンションの部屋の行は価格を、そのほかは交通を出す
    room.nearestStation = if (item.kind == EstateType.USED_APARTMENT.code) item.priceLabel
        else EstateTextFormatter.formatTransport(item.transports.firstOrNull())
    return room
}

/**
 * With no year the text is empty, and with a year but no month only the year is shown; the month's
 * leading zeros are dropped.
 */
private fun builtText(item: SearchResultItem): String = when {
    item.ageYYYY.isEmpty() -> ""
    item.ageMM.isEmpty() -> "${item.ageYYYY}年"
    // 月は賃貸の行 (DateUtils.formatYearMonth) と同じく先頭の 0 を付けない
    else -> "${item.ageYYYY}年${item.ageMM.trimStart('0')}月"
}

// 検索結果の同名の項目を物件詳細に写す
fun EstateMapper.toDetailItem(item: SearchResultItem): PropertyListing {
    // A straight field copy under the same names, except kind, which goes to typeCode; images and
    // facilities are copied into new lists.
    val d = PropertyListing()
    d.advertisementSiteName = item.advertisementSiteName
    d.advertisementUrl = item.advertisementUrl
    d.agentName = item.agentName
    d.aggregationCode = item.aggregationCode
    d.aggregationId = item.aggregationId
    d.allBlockLabel = item.allBlockLabel
    d.allBlockNum = item.allBlockNum
    d.apologyModifySentence = item.apologyModifySentence
    // 画像 (新築マンションの一覧・詳細の画像) は外観の欄に出す
    d.appearancePhotos = item.images.toMutableList()
    d.buildCondition = item.buildCondition
    d.buildingAreaLabel = item.buildingAreaLabel
    d.buildingAreaRemark = item.buildingAreaRemark
    d.buildingCapacityPerLand = item.buildingCapacityPerLand
    d.buildingConditionDiv = item.buildingConditionDiv
    d.buildingId = item.buildingId
    d.buildingPlanArea = item.buildingPlanArea
    d.buildingPlanPrice = item.buildingPlanPrice
    d.buildingStateDiv = item.buildingStateDiv
    d.buildingTestPeriod = item.buildingTestPeriod
    d.buildingTestPeriodDiv = item.buildingTestPeriodDiv
    d.buildingTestRemark = item.buildingTestRemark
    d.cancellationDeduction = item.cancellationDeduction
    d.caretakerDiv = item.caretakerDiv
    d.classLandDiv = item.classLandDiv
    d.companyBuildingId = item.companyBuildingId
    d.connectRoadStateDiv = item.connectRoadStateDiv
    d.constructCompany = item.constructCompany
    d.constructCompanyName = item.constructCompanyName
    d.constructConditionRemark = item.constructConditionRemark
    d.contractFlg = item.contractFlg
    d.contractPeriod = item.contractPeriod
    d.cpId = item.cpId
    d.cpName = item.cpName
    d.crossId = item.crossId
    d.developArea = item.developArea
    d.direction = item.direction
    d.facilities = item.facilities.toMutableList()
    d.featured = item.featured
    d.floor = item.floor
    d.floorLabel = item.floorLabel
    d.group = item.group
    d.groupId = item.groupId
    d.houseParkingDiv = item.houseParkingDiv
    d.housingHistoryDiv = item.housingHistoryDiv
    d.informationOpen = item.informationOpen
    d.informationUpdate = item.informationUpdate
    d.insurance = item.insurance
    // 物件種別は typeCode (問い合わせ・お気に入り・各欄が読む)。kind は賃貸の建物種別 (RentalParser)
    d.typeCode = item.kind
    d.landAreaLabel = item.landAreaLabel
    d.landHighVoltageWireArea = item.landHighVoltageWireArea
    d.landLaneArea = item.landLaneArea
    d.landSlopeArea = item.landSlopeArea
    d.landStateDiv = item.landStateDiv
    d.manageCompanyName = item.manageCompanyName
    d.manageFormDiv = item.manageFormDiv
    d.manageUnionFlg = item.manageUnionFlg
    d.mansionParkingDiv = item.mansionParkingDiv
    d.monopolyAreaLabel = item.monopolyAreaLabel
    d.monopolyAreaRemark = item.monopolyAreaRemark
    d.monthlyManagementCost = item.monthlyManagementCost
    d.monthlyRepairReserve = item.monthlyRepairReserve
    d.name = item.name
    d.newDivision = item.newDivision
    d.nextUpdate = item.nextUpdate
    d.openingDirectionDiv = item.openingDirectionDiv
    d.optimumUseWayDiv = item.optimumUseWayDiv
    d.otherCostItem = item.otherCostItem
    d.parkingAreaLabel = item.parkingAreaLabel
    d.parkingRemark = item.parkingRemark
    d.priceFrom = item.priceFrom
    d.priceLabel = item.priceLabel
    d.priceRemark = item.priceRemark
    d.priceTo = item.priceTo
    d.privateRoadBear = item.privateRoadBear
    d.quakeproofPeriod = item.quakeproofPeriod
    d.quakeproofPeriodDiv = item.quakeproofPeriodDiv
    d.reformConstructCompany = item.reformConstructCompany
    d.reformContent = item.reformContent
    d.reformPeriod = item.reformPeriod
    d.remark = item.remark
    d.reserve = item.reserve
    d.roomLayout = item.roomLayout
    d.roomLayoutImageUrl = item.roomLayoutImageUrl
    d.roomLayoutLabel = item.roomLayoutLabel
    d.salesPoint = item.salesPoint
    d.siteRightsFormLabel = item.siteRightsFormLabel
    d.specialInstructions = item.specialInstructions
    d.tradeCondEffectTerm = item.tradeCondEffectTerm
    d.tsuboUnitPriceLabel = item.tsuboUnitPriceLabel
    d.useWayArea = item.useWayArea
    d.workDetails = item.workDetails
    d.yearsOld = item.yearsOld
    return d
}

// 賃貸の物件詳細 (お気に入り・広告) を一覧用の物件情報にする
fun EstateMapper.toEstateInfoFromDetail(detail: PropertyListing): PropertyItem {
    // The layout is always the rental code, whatever the detail holds.
    val info = PropertyItem()
    info.layout = EstateType.RENTAL.code
    info.crossId = detail.crossId
    info.name = detail.estateName
    info.estateName = detail.estateName
    info.titleText = detail.estateName
    info.subtitle = detail.bid
    info.bid = detail.bid
    info.propertyId = detail.propertyId
    // お気に入りの行は部屋の物件IDで詳細を開く (BookmarkListFragment.openItem)
    info.roomPropertyId = detail.propertyId
    info.price = detail.priceLabel
    info.priceText = detail.priceLabel
    info.owner = detail.address
    // 一覧の行: 物件名 = updatedAt, 賃料 = extraText, 面積 = memo2
    info.updatedAt = detail.buildingName
    info.extraText = detail.priceLabel
    // お気に入りの行と地図のピンの賃料 = metadata
    info.metadata = detail.priceLabel
    info.memo2 = detail.monopolyAreaLabel
    // 敷金 = roomType, 礼金 = notice, 管理費等 = displayLabel (一覧の賃貸の行が読む)
    info.roomType = detail.securityDepositLabel
    info.notice = detail.keyMoneyLabel
    info.displayLabel = detail.monthlyManagementCostLabel
    // 一覧の行: 間取り = displayLabelValue, 階 = tagValue, 築年月と築年数 = externalId, roomTypeText (地図のカードは floorText に「階」を付ける)
    info.displayLabelValue = PropertyCodes.getFloorPlanTypes()[detail.detailRoomLayout]
    info.tagValue = detail.floorNameLabel
    info.floorText = detail.floorNum
    // DateUtils.formatYearMonth renders builtOn for the list row.
    info.externalId = DateUtils.formatYearMonth(detail.builtOn)
    info.roomTypeText = detail.yearsOld
    // 比較 (CompareListManager の賃貸): 物件名 = listingId, 賃料 = statusText, 住所 = transports, 築年月 = buildingYear/Month と築年数, 間取り, 階, 専有面積
    info.listingId = detail.buildingName
    info.statusText = detail.priceLabel
    info.managementFee = detail.monthlyManagementCostLabel
    info.securityDeposit = detail.securityDepositLabel
    info.keyMoney = detail.keyMoneyLabel
    info.transports = detail.address
    // builtOn is read as year digits then month digits, e.g. "200503" gives "2005" and "03"; take
    // and drop never throw, so a shorter string just gives shorter or empty parts.
    info.buildingYear = detail.builtOn.take(4)
    info.buildingMonth = detail.builtOn.drop(4).take(2)
    info.buildingAgeText = detail.yearsOld
    info.roomLayout = info.displayLabelValue
    info.floor = detail.floorNameLabel
    info.areaText = detail.monopolyAreaLabel
    // station は賃貸の物件ID (PROPERTY の一覧では name/subtitle になり、保存した crossId と照合される)
    info.station = detail.propertyId
    // Latitude and longitude go to the same agentName and sellerMemo slots that toEstateInfo fills
    // from the location.
    info.agentName = detail.latitude
    info.sellerMemo = detail.longitude
    // 交通: 一覧の行は photos の source を読む
    info.photos = detail.transportLabels.map { ArticleContent().apply { source = it } }
    info.imageUrls = detail.imageUrls.toMutableList()
    info.photoUrls = detail.imageUrls.toMutableList()
    info.imageUrl = detail.externalImageUrl
    info.roomLayoutImageUrl = detail.roomLayoutImageUrl
    info.contentType = detail.contentType
    // The whole detail is kept as priceInfo.
    info.priceInfo = detail
    return info
}

// 部屋(グループ)1件を物件情報にする: 共通の項目(EstateInfoBase)を写す
// (賃貸の部屋は RentalParser の GroupProperties の値を、比較ダイアログ (CompareAdapter) が読む項目に写す)
fun EstateMapper.toEstateInfoFromGroup(group: EstateInfoBase): PropertyItem = copyBase(group, PropertyItem()).also { info ->
    if (group !is RoomDetail || group.layout != EstateType.RENTAL.code) return@also
    // Only rental room rows reach this point; any other group is returned right after copyBase.
    // The name falls back to the brand when the copied name is null or empty.
    if (info.name.isNullOrEmpty()) info.name = group.brand
    // Rental group values are moved onto slots named for other things, e.g. the area name into
    // roomType and the station line into notice.
    info.metadata = group.roomLayout
    info.extraText = group.roomType
    info.displayLabel = group.stationName
    info.roomType = group.areaName
    info.notice = group.stationLine
    info.tagValue = group.conditionText
    info.nearbyInfo = group.description
    info.memo2 = group.catchCopy
    info.displayLabelValue = group.subtitle2
    info.viewUrl = group.direction
}

// 物件情報を一覧の部屋(グループ)1件にする
fun EstateMapper.toGroupFromEstateInfo(info: EstateInfoBase): RoomDetail = copyBase(info, RoomDetail())

// AIレポートの引数
fun EstateMapper.toEstateSummaryFromInfo(item: PropertyItem): AIReportParams =
    AIReportParams(item.kindCode, item.subtitle, item.propertyId, item.crossId, item.structureId, item.regionName)

/**
 * Copies the fields common to EstateInfoBase onto to and returns it, so callers can create and
 * fill the target in one expression; fields outside this list keep to's own values.
 */
private fun <T : EstateInfoBase> copyBase(from: EstateInfoBase, to: T): T {
    to.rank = from.rank
    to.isVisible = from.isVisible
    to.isSelected = from.isSelected
    to.isFavorite = from.isFavorite
    to.crossId = from.crossId
    to.name = from.name
    to.subtitle = from.subtitle
    to.price = from.price
    to.address = from.address
    to.station = from.station
    // photoUrls and tags get fresh lists, so later edits to the copy do not touch the source.
    to.photoUrls = from.photoUrls.toMutableList()
    to.layout = from.layout
    to.area = from.area
    to.updatedAt = from.updatedAt
    to.tags = from.tags.toMutableList()
    to.facilities = from.facilities
    to.memo = from.memo
    return to
}
