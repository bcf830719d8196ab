/*
 * Turns JSON responses from a property search service into listing model objects: one list of
 * SearchResultItem per search response, and one RequestState of aggregated counts per count
 * response. parseProperties walks ResultSet.Result and decides per entry whether it is a flat
 * property or a grouped one. Flat entries go straight to parseProperty. Grouped ones get a summary
 * item built from the tower information, a merged image list and a list of member items, each
 * parsed by parseProperty and then patched with group fields. parseProperty is the single
 * per-property mapper that both paths share. parseSearchResult reads a differently shaped response
 * into nested area and transport trees plus flat count maps. No state lives between calls.
 */
package app.alert.json

import android.text.TextUtils
import app.endpoints.ImageCategory
import app.listing2.AddressFields
import app.listing2.ApplicationForm
import app.listing2.ArticleContent
import app.listing2.AttributeEntry
import app.listing2.CatalogGroup
import app.listing2.ContactFields
import app.listing2.ContactInfo
import app.listing2.FormNode
import app.listing2.ItemGroup2
import app.listing2.LabelPair
import app.listing2.LabelSet
import app.listing2.LinkInfo
import app.listing2.ListingSection
import app.listing2.Margins
import app.listing2.MediaInfo
import app.listing2.NameSet
import app.listing2.PackageManifest
import app.listing2.ProfileDetails
import app.listing2.Range
import app.listing2.RequestState
import app.listing2.SearchFilter
import app.listing2.SearchResultItem
import app.listing2.Settings2
import app.listing2.ShippingAddress
import app.listing2.TaggedEntry
import app.listing2.TextValues
import app.listing2.TrackInfo
import app.listing2.WorkDetails
import org.json.JSONObject
import app.util2.StringUtils

/**
 * Holds no fields of its own; each call builds and returns new model objects from its JSON
 * argument, so results from separate calls share nothing.
 */
object PropertyJsonParser {

	/**
	 * Returns one SearchResultItem per element of ResultSet.Result, in the same order. A null
	 * argument yields an empty list. A non-null object without ResultSet or Result fails instead,
	 * because the strict org.json getters used here throw JSONException where the JsonHelper calls
	 * elsewhere are tolerant.
	 */
	@JvmStatic
	fun parseProperties(json: JSONObject?): MutableList<SearchResultItem> {
		val items = ArrayList<SearchResultItem>()
		if (json == null) return items
		// getJSONObject and getJSONArray throw JSONException when the key is missing or of the
		// wrong type, so a malformed top level aborts the whole parse rather than returning a
		// partial list.
		val result = json.getJSONObject("ResultSet").getJSONArray("Result")
		val n = result.length()
		for (i in 0 until n) {
			var item = SearchResultItem()
			val data = result.getJSONObject(i)
			// The mere presence of the AddGroupData key selects the grouped path, whatever its
			// content. In that path the item starts as a blank SearchResultItem and is replaced
			// only when AddSmrData.TowerInformation exists. Without it, the summary is filled only
			// by the assignments further down this branch.
			if (data.has("AddGroupData")) {
				val images = ArrayList<ProfileDetails>()
				// The summary item is parsed from the nested tower information, not from the entry
				// itself. Top-level keys of the entry reach the item only through the explicit
				// reads later in this branch.
				val includeData = JsonHelper.optJSONObject(data, "AddSmrData")
				if (includeData != null) {
					val include = JsonHelper.optJSONObject(includeData, "TowerInformation")
					if (include != null) {
						item = parseProperty(include)

						// ListImages from the tower information are added first, so they come
						// before the entry's own Images in the merged list. Order matters because
						// the room layout fallback below takes the first matching image. These
						// entries receive only a URL and a caption: no content classes and no
						// station code.
						val listImages = JsonHelper.toArray(include, "ListImages")
						if (listImages != null) {
							val listImageN = listImages.length()
							for (j in 0 until listImageN) {
								// optObject is used instead of getJSONObject, so an element that
								// yields null is skipped rather than aborting the parse. The
								// Images loop below uses getJSONObject and has no such tolerance.
								val listImage = JsonHelper.optObject(listImages, j)
								if (listImage != null) {
									if (listImage.has("YCDNUrl")) {
										val imageURL = JsonHelper.getStringOrEmpty(listImage, "YCDNUrl")
										// Placeholder images are skipped
										if (!StringUtils.contains(imageURL, "noimage.jpg", false)) {
											val image = ProfileDetails()
											// The URL is read a second time as nullable.
											// thirdValue is assigned only when a value comes back;
											// otherwise it keeps whatever default ProfileDetails
											// gives it.
											val url = JsonHelper.getStringOrNull(listImage, "YCDNUrl")
											if (url != null) {
												image.thirdValue = url
											}
											image.fifthValue = JsonHelper.getSafeString(listImage, "Caption")
											images.add(image)
										}
									}
								}
							}
						}
					}
				}

				// These are the Images of the outer entry, not the tower information. Unlike
				// ListImages, each entry also gets both content classes and is passed to
				// TransitJsonParser.fillStationCode once its other fields are set.
				val imagesData = JsonHelper.toArray(data, "Images")
				if (imagesData != null) {
					val imagesDataN = imagesData.length()
					for (j in 0 until imagesDataN) {
						val imagesDatum = imagesData.getJSONObject(j)
						if (imagesDatum.has("YCDNUrl")) {
							val imageURL = JsonHelper.getStringOrEmpty(imagesDatum, "YCDNUrl")
							if (!StringUtils.contains(imageURL, "noimage.jpg", false)) {
								val image = ProfileDetails()
								val url = JsonHelper.getStringOrNull(imagesDatum, "YCDNUrl")
								if (url != null) {
									image.thirdValue = url
								}
								image.fifthValue = JsonHelper.getSafeString(imagesDatum, "Caption")
								image.sixthValue = JsonHelper.getSafeString(imagesDatum, "Caption2")
								image.firstValue = JsonHelper.getStringOrEmpty(imagesDatum, "ContentClass1")
								image.secondValue = JsonHelper.getStringOrEmpty(imagesDatum, "ContentClass2")
								TransitJsonParser.fillStationCode(image)

								images.add(image)
							}
						}
					}
				}
				// This replaces any images list that parseProperty built from the tower
				// information's own Images key. Only the merged ListImages plus outer Images
				// survive on the summary.
				item.images = images
				// Rating and MonopolyAreaLabel are taken from the outer entry and override the
				// values parseProperty read from the tower information.
				item.rating = JsonHelper.getSafeString(data, "Rating")
				item.monopolyAreaLabel = JsonHelper.getSafeString(data, "MonopolyAreaLabel")

				// Each member is parsed independently by parseProperty, so it carries its own
				// prices, images and companies. The assignments that follow then overwrite a few
				// of those fields with group-level keys.
				val groupDatas = JsonHelper.toArray(data, "AddGroupData")
				if (groupDatas != null && groupDatas.length() > 0) {
					val groupDataSet = ArrayList<SearchResultItem>()
					val groupDataN = groupDatas.length()
					for (j in 0 until groupDataN) {
						val groupData = groupDatas.getJSONObject(j)

						val groupDataItem = parseProperty(groupData)

						val roomLayoutImages = ArrayList<ProfileDetails>()

						// A member gets at most one room layout image. When RoomLayoutImageYCDNUrl
						// holds an empty string, the image borrows the URL of the first merged
						// image whose firstValue is "02". For example, with merged images of
						// classes "01" then "02", it takes the second image's URL. With no match,
						// the image is still added, with an empty URL.
						if (groupData.has("RoomLayoutImageYCDNUrl")) {
							val imageURL = JsonHelper.getStringOrEmpty(groupData, "RoomLayoutImageYCDNUrl")
							if (!StringUtils.contains(imageURL, "noimage.jpg", false)) {
								val roomLayoutImage = ProfileDetails()
								roomLayoutImage.thirdValue = JsonHelper.getStringOrEmpty(groupData, "RoomLayoutImageYCDNUrl")
								// Without its own URL, the first "02" image of the group is used
								if (TextUtils.isEmpty(roomLayoutImage.thirdValue)) {
									for (img in images) {
										if (StringUtils.equalsText(img.firstValue, "02")) {
											roomLayoutImage.thirdValue = img.thirdValue
											break
										}
									}
								}
								roomLayoutImages.add(roomLayoutImage)
							}
						}
						// Assigned even when RoomLayoutImageYCDNUrl is absent. In that case the
						// member's layout images parsed by parseProperty, including its own "02"
						// fallback, are replaced by an empty list.
						groupDataItem.roomLayoutImages = roomLayoutImages
						// These reads override parseProperty: monopolyAreaLabel switches to the
						// short label, and buildingConditionDiv is read from the member's top
						// level rather than from its AddDtlData.
						groupDataItem.newDivision = JsonHelper.getStringOrEmpty(groupData, "NewFlg")
						groupDataItem.monopolyAreaLabel = JsonHelper.getStringOrEmpty(groupData, "ShortMonopolyAreaLabel")
						groupDataItem.imageNum = JsonHelper.getStringOrEmpty(groupData, "ImageNum")
						groupDataItem.buildingConditionDiv = JsonHelper.getStringOrEmpty(groupData, "BuildingConditionDiv")

						groupDataSet.add(groupDataItem)
					}
					// Only the first member feeds the summary. Its kind is always copied, while
					// price and layout labels are copied only when the summary's are empty. For
					// example, a summary priceLabel of "" and a first member priceLabel of "3,000"
					// leave the summary showing "3,000".
					val groupItem = groupDataSet.firstOrNull()
					if (groupItem != null) {
						item.kind = groupItem.kind
						if (item.priceLabel.isEmpty()) {
							item.priceLabel = groupItem.priceLabel
						}
						if (item.roomLayoutLabel.isEmpty()) {
							item.roomLayoutLabel = groupItem.roomLayoutLabel
						}
					}
					// Assigned only when AddGroupData is a non-empty array; otherwise addGroupData
					// keeps the SearchResultItem default.
					item.addGroupData = groupDataSet
				}

				// The outer Group value is used only when the tower information supplied none. An
				// empty value from either source leaves the field empty.
				if (data.has("Group") && item.group.isEmpty()) {
					item.group = JsonHelper.getStringOrEmpty(data, "Group")
				}
				val addDtlData = JsonHelper.optJSONObject(data, "AddDtlData")
				// This overrides the buildingStateDiv that parseProperty read from the tower
				// information's AddDtlData. It becomes "" when the outer AddDtlData object or its
				// key is missing.
				item.buildingStateDiv = addDtlData?.let { JsonHelper.getStringOrNull(it, "BuildingStateDiv") } ?: ""
				// Likewise overrides informationOpen from the tower information, with "" when the
				// outer key is missing or reads as null.
				item.informationOpen = JsonHelper.getStringOrNull(data, "InformationOpen") ?: ""
			} else {
				// Flat entries are mapped directly, with none of the image merging or group
				// handling above.
				item = parseProperty(data)
			}
			items.add(item)
		}
		return items
	}

	/**
	 * Builds a fresh SearchResultItem from one property object. Step order matters in three
	 * places. Images must be read before the room layout fallback copies from them. Both company
	 * lists must be read before the agent name fallback uses them. AddDtlData.BuyStructures
	 * replaces the top-level list read earlier. Each list field is assigned only when its array is
	 * present; otherwise it keeps the model default.
	 */
	private fun parseProperty(property: JSONObject): SearchResultItem {
		val item = SearchResultItem()
		item.kind = JsonHelper.getStringOrEmpty(property, "Kind")
		item.crossId = JsonHelper.getStringOrEmpty(property, "CrossId")
		item.buildingId = JsonHelper.getStringOrEmpty(property, "BuildingId")
		item.aggregationId = JsonHelper.getStringOrEmpty(property, "AggregationId")
		// true only when the string read equals "1"; any other string gives false.
		item.aggregationFlg = JsonHelper.getStringOrEmpty(property, "AggregationFlg") == "1"
		item.aggregationCode = JsonHelper.getStringOrEmpty(property, "AggregationCode")
		item.groupId = JsonHelper.getStringOrEmpty(property, "GroupId")
		item.group = JsonHelper.getStringOrEmpty(property, "Group")
		// When Name reads empty, the title becomes the Address of the first Locations element. If
		// Locations is missing or its first element is not an object, the name stays empty.
		var title = JsonHelper.getSafeString(property, "Name")
		// Without a name, the first location's address is used
		if (title.isEmpty()) {
			val locations = JsonHelper.toArray(property, "Locations")
			if (locations != null) {
				val location = JsonHelper.optObject(locations, 0)
				if (location != null) {
					title = JsonHelper.getSafeString(location, "Address")
				}
			}
		}
		item.name = title
		// The PriceLabel object wins over Price when both exist. price may be null here and is
		// still passed as is to getSafeString for Label and UpdateNoticeDate.
		val price = JsonHelper.optJSONObject(property, "PriceLabel") ?: JsonHelper.optJSONObject(property, "Price")

		var value = JsonHelper.getSafeString(price, "Label")
		item.priceLabel = value
		// The top-level PriceFrom key wins over the price object's From, and "" is used when
		// neither is present. For example, with no PriceFrom and a Price of {"From":"2000"},
		// priceFrom is "2000".
		if (property.has("PriceFrom")) {
			value = JsonHelper.getSafeString(property, "PriceFrom")
		} else if (price != null && price.has("From")) {
			value = JsonHelper.getSafeString(price, "From")
		} else {
			value = ""
		}
		item.priceFrom = value
		// PriceTo is chosen independently of PriceFrom, so priceFrom can come from the top level
		// while priceTo comes from the price object.
		if (property.has("PriceTo")) {
			value = JsonHelper.getSafeString(property, "PriceTo")
		} else if (price != null && price.has("To")) {
			value = JsonHelper.getSafeString(price, "To")
		} else {
			value = ""
		}
		item.priceTo = value

		value = JsonHelper.getSafeString(price, "UpdateNoticeDate")
		item.updateNoticeDate = value

		value = JsonHelper.getSafeString(property, "MonthlyManagementCost")
		item.monthlyManagementCost = value
		value = JsonHelper.getSafeString(property, "MonthlyRepairReserve")
		item.monthlyRepairReserve = value

		value = JsonHelper.getSafeString(property, "MonopolyAreaLabel")
		item.monopolyAreaLabel = value
		// monopolyAreaFrom falls back to ShortMonopolyAreaLabel, then to "". The test is key
		// presence, so a present but empty MonopolyAreaFrom still wins.
		if (property.has("MonopolyAreaFrom")) {
			value = JsonHelper.getSafeString(property, "MonopolyAreaFrom")
		} else if (property.has("ShortMonopolyAreaLabel")) {
			value = JsonHelper.getSafeString(property, "ShortMonopolyAreaLabel")
		} else {
			value = ""
		}
		item.monopolyAreaFrom = value
		value = JsonHelper.getSafeString(property, "MonopolyAreaTo")
		item.monopolyAreaTo = value

		value = JsonHelper.getSafeString(property, "AgeYYYY")
		item.ageYYYY = value
		value = JsonHelper.getSafeString(property, "AgeMM")
		item.ageMM = value

		value = JsonHelper.getSafeString(property, "RoomLayout")
		item.roomLayout = value
		value = JsonHelper.getSafeString(property, "RoomLayoutLabel")
		item.roomLayoutLabel = value

		// The short label is chosen whenever its key exists, even when its value is empty, and the
		// full LandAreaLabel is then ignored.
		value = if (property.has("ShortLandAreaLabel")) {
			JsonHelper.getSafeString(property, "ShortLandAreaLabel")
		} else {
			JsonHelper.getSafeString(property, "LandAreaLabel")
		}
		item.landAreaLabel = value

		value = JsonHelper.getSafeString(property, "LandAreaFrom")
		item.landAreaFrom = value
		value = JsonHelper.getSafeString(property, "LandAreaTo")
		item.landAreaTo = value

		// Same key-presence rule as the land area label: ShortBuildingAreaLabel shadows
		// BuildingAreaLabel as soon as the key exists.
		value = if (property.has("ShortBuildingAreaLabel")) {
			JsonHelper.getSafeString(property, "ShortBuildingAreaLabel")
		} else {
			JsonHelper.getSafeString(property, "BuildingAreaLabel")
		}
		item.buildingAreaLabel = value

		value = JsonHelper.getSafeString(property, "BuildingAreaFrom")
		item.buildingAreaFrom = value
		value = JsonHelper.getSafeString(property, "BuildingAreaTo")
		item.buildingAreaTo = value

		value = JsonHelper.getSafeString(property, "AllBlockLabel")
		item.allBlockLabel = value
		value = JsonHelper.getSafeString(property, "SalesPoint")
		item.salesPoint = value

		value = JsonHelper.getSafeString(property, "UseWayArea")
		item.useWayArea = value

		value = JsonHelper.getSafeString(property, "SiteRightsFormLabel")
		item.siteRightsFormLabel = value

		value = JsonHelper.getSafeString(property, "BuildingCapacityPerLand")
		item.buildingCapacityPerLand = value

		value = JsonHelper.getSafeString(property, "YearsOld")
		item.yearsOld = value

		value = JsonHelper.getSafeString(property, "InformationOpen")
		item.informationOpen = value

		value = JsonHelper.getSafeString(property, "InformationUpdate")
		item.informationUpdate = value

		value = JsonHelper.getSafeString(property, "NextUpdate")
		item.nextUpdate = value

		value = JsonHelper.getSafeString(property, "CpName")
		item.cpName = value

		value = JsonHelper.getSafeString(property, "RoomLayoutImageUrl")
		item.roomLayoutImageUrl = value

		// Every Structures element must be a JSON object; getJSONObject throws JSONException
		// otherwise and aborts the whole parse, as in the other array loops here that use it.
		val structures = JsonHelper.toArray(property, "Structures")
		if (structures != null) {
			val _structures = ArrayList<NameSet>()
			val n = structures.length()
			for (i in 0 until n) {
				val structure = structures.getJSONObject(i)
				val _structure = NameSet()
				_structure.first = JsonHelper.getStringOrEmpty(structure, "Code")
				_structure.second = JsonHelper.getSafeString(structure, "Name")
				_structure.third = JsonHelper.getSafeString(structure, "FloorNum")
				_structure.fourth = JsonHelper.getSafeString(structure, "FloorNameLabel")
				_structures.add(_structure)
			}
			item.structures = _structures
		}

		// CompletePeriods falls back to AddSmrData.TowerInformation.CompletePeriods when the
		// property has none. In the grouped path, the tower information itself is the property, so
		// this fallback only applies to objects that nest it.
		var dataArray = JsonHelper.toArray(property, "CompletePeriods")
		if (dataArray == null) {
			val addSmrData = JsonHelper.optJSONObject(property, "AddSmrData")
			if (addSmrData != null) {
				val towerInformation = JsonHelper.optJSONObject(addSmrData, "TowerInformation")
				dataArray = if (towerInformation != null) JsonHelper.toArray(towerInformation, "CompletePeriods") else null
			}
		}

		if (dataArray != null) {
			val _completePeriods = ArrayList<TaggedEntry>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val completePeriod = dataArray.getJSONObject(i)
				val _completePeriod = TaggedEntry()
				// Model field names do not follow the JSON keys: key holds Label, value holds
				// RemarkLabel and label holds Date. These assignments are the only record of the
				// mapping.
				_completePeriod.key = JsonHelper.getSafeString(completePeriod, "Label")
				_completePeriod.value = JsonHelper.getSafeString(completePeriod, "RemarkLabel")
				_completePeriod.label = JsonHelper.getSafeString(completePeriod, "Date")
				_completePeriods.add(_completePeriod)
			}
			item.completePeriods = _completePeriods
		}

		// Top-level BuyStructures entries carry only the floor name label. When AddDtlData has its
		// own BuyStructures, that richer list replaces this one entirely.
		dataArray = JsonHelper.toArray(property, "BuyStructures")
		if (dataArray != null) {
			val _buyStructures = ArrayList<AddressFields>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val buyStructure = dataArray.getJSONObject(i)
				val _buyStructure = AddressFields()
				_buyStructure.building = JsonHelper.getSafeString(buyStructure, "FloorNameLabel")
				_buyStructures.add(_buyStructure)
			}
			item.buyStructures = _buyStructures
		}

		dataArray = JsonHelper.toArray(property, "MovableIntoPeriods")
		if (dataArray != null) {
			val _movableIntoPeriods = ArrayList<LabelPair>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val movableIntoPeriod = dataArray.getJSONObject(i)
				val _movableIntoPeriod = LabelPair()
				_movableIntoPeriod.first = JsonHelper.getSafeString(movableIntoPeriod, "Label")
				_movableIntoPeriod.second = JsonHelper.getSafeString(movableIntoPeriod, "RemarkLabel")
				_movableIntoPeriod.third = JsonHelper.getSafeString(movableIntoPeriod, "Date")
				_movableIntoPeriods.add(_movableIntoPeriod)
			}
			item.movableIntoPeriods = _movableIntoPeriods
		}

		// Here the content classes are read with getSafeString, and fillStationCode is not called.
		// Images built by parseProperties for the grouped summary differ on both points.
		dataArray = JsonHelper.toArray(property, "Images")
		if (dataArray != null) {
			val _images = ArrayList<ProfileDetails>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val image = dataArray.getJSONObject(i)
				if (image.has("YCDNUrl")) {
					val imageURL = JsonHelper.getStringOrEmpty(image, "YCDNUrl")
					if (!StringUtils.contains(imageURL, "noimage.jpg", false)) {
						val _image = ProfileDetails()
						val url = JsonHelper.getStringOrNull(image, "YCDNUrl")
						if (url != null) {
							_image.thirdValue = url
						}
						_image.fifthValue = JsonHelper.getSafeString(image, "Caption")
						_image.sixthValue = JsonHelper.getSafeString(image, "Caption2")
						_image.firstValue = JsonHelper.getSafeString(image, "ContentClass1")
						_image.secondValue = JsonHelper.getSafeString(image, "ContentClass2")
						_images.add(_image)
					}
				}
			}
			item.images = _images
		}

		// Every RoomLayoutImages entry gets the fixed category ImageCategory.ROOMLAYOUT.code and
		// second class "01", whatever the JSON says, and then the station code fill.
		dataArray = JsonHelper.toArray(property, "RoomLayoutImages")
		if (dataArray != null) {
			val _roomLayoutImages = ArrayList<ProfileDetails>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val image = dataArray.getJSONObject(i)
				if (image.has("YCDNUrl")) {
					val imageURL = JsonHelper.getStringOrEmpty(image, "YCDNUrl")
					if (!StringUtils.contains(imageURL, "noimage.jpg", false)) {
						val _image = ProfileDetails()
						val url = JsonHelper.getStringOrNull(image, "YCDNUrl")
						if (url != null) {
							_image.thirdValue = url
						}
						_image.fifthValue = JsonHelper.getSafeString(image, "Caption")
						_image.sixthValue = JsonHelper.getSafeString(image, "Caption2")
						_image.firstValue = ImageCategory.ROOMLAYOUT.code
						_image.secondValue = "01"

						TransitJsonParser.fillStationCode(_image)

						_roomLayoutImages.add(_image)
					}
				}
			}
			item.roomLayoutImages = _roomLayoutImages
		}

		// Without room layout images, the "02" images are used instead
		if (item.roomLayoutImages.isEmpty()) {
			val _roomLayoutImages = ArrayList<ProfileDetails>()
			for (img in item.images) {
				if (StringUtils.equalsText(img.firstValue, "02")) {
					// The fallback list holds the same ProfileDetails instances as item.images, so
					// a change made to one of them later shows in both lists.
					_roomLayoutImages.add(img)
				}
			}
			item.roomLayoutImages = _roomLayoutImages
		}

		// Only the Num of each DtlPickOuts element is kept, in order. Each element must be an
		// object.
		dataArray = JsonHelper.toArray(property, "DtlPickOuts")
		if (dataArray != null) {
			val _dtlPickOuts = ArrayList<String>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val dtlPickOut = dataArray.getJSONObject(i)
				_dtlPickOuts.add(JsonHelper.getSafeString(dtlPickOut, "Num"))
			}
			item.dtlPickOuts = _dtlPickOuts
		}

		// ShippingAddress fields are reused for unrelated keys: name holds AreaCode, company holds
		// Lat and title holds Lon, for example. Code fields go through getStringOrEmpty, while
		// display text goes through getSafeString.
		dataArray = JsonHelper.toArray(property, "Locations")
		if (dataArray != null) {
			val _locations = ArrayList<ShippingAddress>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val loc = dataArray.getJSONObject(i)
				val _loc = ShippingAddress()
				_loc.name = JsonHelper.getStringOrEmpty(loc, "AreaCode")
				_loc.phone = JsonHelper.getSafeString(loc, "Area")
				_loc.region = JsonHelper.getSafeString(loc, "Prefecture")
				_loc.province = JsonHelper.getSafeString(loc, "PrefectureShort")
				_loc.country = JsonHelper.getStringOrEmpty(loc, "GroupCode")
				_loc.city = JsonHelper.getStringOrEmpty(loc, "GeoCode")
				// OazaCode and GovernmentCode pass through StringUtils.formatCode before storage,
				// unlike the other codes in this loop.
				_loc.street = StringUtils.formatCode(JsonHelper.getStringOrEmpty(loc, "OazaCode"))
				_loc.door = JsonHelper.getSafeString(loc, "OazaName")
				_loc.state = JsonHelper.getSafeString(loc, "City")
				_loc.line2 = StringUtils.formatCode(JsonHelper.getStringOrEmpty(loc, "GovernmentCode"))
				_loc.line1 = JsonHelper.getSafeString(loc, "Address")
				_loc.company = JsonHelper.getSafeString(loc, "Lat")
				_loc.title = JsonHelper.getSafeString(loc, "Lon")
				_locations.add(_loc)
			}
			item.locations = _locations
		}

		// Each transport row fills one ArticleContent with three groups of keys: the rail line and
		// station keys, the bus keys, and OtherTransport plus Label.
		dataArray = JsonHelper.toArray(property, "Transports")
		if (dataArray != null) {
			val _transports = ArrayList<ArticleContent>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val trans = dataArray.getJSONObject(i)
				val _trans = ArticleContent()
				_trans.title = JsonHelper.getStringOrEmpty(trans, "LineCode")
				_trans.summary = JsonHelper.getSafeString(trans, "LineName")
				_trans.link = JsonHelper.getStringOrEmpty(trans, "StationCode")
				_trans.imageUrl = JsonHelper.getSafeString(trans, "StationName")
				_trans.author = JsonHelper.getStringOrEmpty(trans, "PrefectureCode")
				_trans.date = JsonHelper.getSafeString(trans, "DistanceFromStation")
				_trans.category = JsonHelper.getSafeString(trans, "MinutesFromStation")

				_trans.heading = JsonHelper.getSafeString(trans, "BusLineName")
				_trans.subheading = JsonHelper.getSafeString(trans, "BusStopName")
				_trans.body = JsonHelper.getSafeString(trans, "BusMinutes")
				_trans.buttonText = JsonHelper.getSafeString(trans, "DistanceFromBusStop")
				_trans.keyword = JsonHelper.getSafeString(trans, "MinutesFromBusStop")

				_trans.language = JsonHelper.getSafeString(trans, "OtherTransport")

				_trans.source = JsonHelper.getSafeString(trans, "Label")

				_transports.add(_trans)
			}
			item.transports = _transports
		}

		// The top-level Companies array becomes item.companies of MediaInfo. This is separate from
		// AddDtlData.Companies, which becomes detailCompanies of ApplicationForm.
		dataArray = JsonHelper.toArray(property, "Companies")
		if (dataArray != null) {
			val _companyDetails = ArrayList<MediaInfo>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val companyDetail = dataArray.getJSONObject(i)
				val _companyDetail = MediaInfo()
				_companyDetail.name = JsonHelper.getStringOrEmpty(companyDetail, "Id")
				_companyDetail.description = JsonHelper.getSafeString(companyDetail, "Name")
				_companyDetail.iconUrl = JsonHelper.getStringOrEmpty(companyDetail, "TypeCode")
				_companyDetail.author = JsonHelper.getSafeString(companyDetail, "TypeLabel")
				_companyDetail.category = JsonHelper.getSafeString(companyDetail, "Address")
				_companyDetail.tag = JsonHelper.getSafeString(companyDetail, "License")
				_companyDetail.keyword = JsonHelper.getSafeString(companyDetail, "ContactPersonnel")
				_companyDetail.source = JsonHelper.getSafeString(companyDetail, "TelNum")
				_companyDetail.language = JsonHelper.getSafeString(companyDetail, "Url")
				_companyDetail.region = JsonHelper.getSafeString(companyDetail, "UrlCaption")
				_companyDetail.version = JsonHelper.getSafeString(companyDetail, "SearchFlg")
				_companyDetails.add(_companyDetail)
			}
			item.companies = _companyDetails
		}

		value = JsonHelper.getSafeString(property, "Floor")
		item.floor = value
		value = JsonHelper.getSafeString(property, "AllBlockNum")
		item.allBlockNum = value

		// In the grouped path, parseProperties later overwrites this rating with the outer entry's
		// Rating.
		value = JsonHelper.getSafeString(property, "Rating")
		item.rating = value

		// OptionAgreement may be absent, and the possibly null object is still handed to
		// getStringOrEmpty for the three fields.
		var contract = JsonHelper.optJSONObject(property, "OptionAgreement")
		value = JsonHelper.getStringOrEmpty(contract, "Reserve")
		item.reserve = value
		value = JsonHelper.getStringOrEmpty(contract, "OptionTemplate")
		item.optionTemplate = value
		value = JsonHelper.getStringOrEmpty(contract, "Featured")
		item.featured = value
		// contract is rebound to its Report child, and contractFlg is set only when that key
		// exists; otherwise contractFlg keeps its default.
		if (contract != null && contract.has("Report")) {
			contract = JsonHelper.optJSONObject(contract, "Report")
			item.contractFlg = JsonHelper.getStringOrEmpty(contract, "ContractFlg")
		}

		// Everything up to the end of this block runs only when AddDtlData is an object. Without
		// it, these fields and workDetails keep their SearchResultItem defaults.
		val addDtlDataObject = JsonHelper.optJSONObject(property, "AddDtlData")
		if (addDtlDataObject != null) {
			value = JsonHelper.getSafeString(addDtlDataObject, "PrivateRoadBear")
			item.privateRoadBear = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ConstructCompany")
			item.constructCompany = value
			value = JsonHelper.getSafeString(addDtlDataObject, "PriceRemark")
			item.priceRemark = value

			value = JsonHelper.getSafeString(addDtlDataObject, "PriceRemark")
			item.priceRemark = value
			// A top-level TsuboUnitPriceLabel key wins over the one inside AddDtlData, again
			// decided by key presence rather than value.
			value = if (property.has("TsuboUnitPriceLabel")) {
				JsonHelper.getSafeString(property, "TsuboUnitPriceLabel")
			} else {
				JsonHelper.getSafeString(addDtlDataObject, "TsuboUnitPriceLabel")
			}
			item.tsuboUnitPriceLabel = value
			value = JsonHelper.getSafeString(addDtlDataObject, "FloorLabel")
			item.floorLabel = value

			value = JsonHelper.getSafeString(addDtlDataObject, "ApologyModifySentence")
			item.apologyModifySentence = value

			value = JsonHelper.getSafeString(addDtlDataObject, "MonopolyAreaRemark")
			item.monopolyAreaRemark = value

			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingAreaRemark")
			item.buildingAreaRemark = value

			value = JsonHelper.getSafeString(addDtlDataObject, "LandSlopeArea")
			item.landSlopeArea = value

			value = JsonHelper.getSafeString(addDtlDataObject, "LandLaneArea")
			item.landLaneArea = value

			value = JsonHelper.getSafeString(addDtlDataObject, "LandHighVoltageWireArea")
			item.landHighVoltageWireArea = value

			// These five use getStringOrNull and assign the result directly, so unlike the
			// surrounding fields they can receive null rather than an empty string.
			item.buildingItem = JsonHelper.getStringOrNull(addDtlDataObject, "BuildingItem")
			item.developArea = JsonHelper.getStringOrNull(addDtlDataObject, "DevelopArea")
			item.tradeCondEffectTerm = JsonHelper.getStringOrNull(addDtlDataObject, "TradeCondEffectTerm")
			item.advertisementSiteName = JsonHelper.getStringOrNull(addDtlDataObject, "AdvertisementSiteName")
			item.advertisementUrl = JsonHelper.getStringOrNull(addDtlDataObject, "AdvertisementUrl")

			// AddDtlData.BuyStructures replaces the top-level list read earlier, adding code,
			// name, construction method and floor count to each entry.
			var array = JsonHelper.toArray(addDtlDataObject, "BuyStructures")
			if (array != null) {
				val buyStructures = ArrayList<AddressFields>()
				val arrayN = array.length()
				for (i in 0 until arrayN) {
					val buyStructure = array.getJSONObject(i)
					val _buyStructure = AddressFields()
					_buyStructure.prefecture = JsonHelper.getStringOrEmpty(buyStructure, "Code")
					_buyStructure.city = JsonHelper.getSafeString(buyStructure, "Name")
					_buyStructure.town = JsonHelper.getSafeString(buyStructure, "ConstructionMethodLabel")
					_buyStructure.block = JsonHelper.getSafeString(buyStructure, "FloorNum")
					_buyStructure.building = JsonHelper.getSafeString(buyStructure, "FloorNameLabel")

					buyStructures.add(_buyStructure)
				}
				item.buyStructures = buyStructures
			}

			// SaleBuilding is a single JSON object, but it is stored as a one-element list.
			var detail = JsonHelper.optJSONObject(addDtlDataObject, "SaleBuilding")
			if (detail != null) {
				val saleBuildings = ArrayList<ContactInfo>()
				val saleBuilding = ContactInfo()

				saleBuilding.fifthValue = JsonHelper.getStringOrEmpty(detail, "SaleBlockNumFlg")
				saleBuilding.thirdValue = JsonHelper.getSafeString(detail, "SaleBlockNumName")
				saleBuilding.fourthValue = JsonHelper.getSafeString(detail, "SaleBlockNum")
				saleBuilding.secondValue = JsonHelper.getStringOrEmpty(detail, "SaleStatusCode")
				saleBuilding.sixthValue = JsonHelper.getSafeString(detail, "SaleStatusLabel")
				saleBuilding.seventhValue = JsonHelper.getSafeString(detail, "SaleRemark")
				saleBuilding.eighthValue = JsonHelper.getSafeString(detail, "SalePeriodName")
				saleBuilding.ninthValue = JsonHelper.getSafeString(detail, "MostPriceRange")

				saleBuildings.add(saleBuilding)
				item.saleBuilding = saleBuildings
			}

			// ModelHouse fields are spread over CatalogGroup slots, for example Lat into price and
			// Lon into unit, and its Events become Margins entries.
			detail = JsonHelper.optJSONObject(addDtlDataObject, "ModelHouse")
			if (detail != null) {
				val modelHouse = CatalogGroup()
				modelHouse.code = JsonHelper.getStringOrEmpty(detail, "CompanyId")
				modelHouse.name = JsonHelper.getSafeString(detail, "OpenStatus")
				modelHouse.kind = JsonHelper.getSafeString(detail, "Name")
				modelHouse.size = JsonHelper.getSafeString(detail, "ModelHouseDiv")
				modelHouse.color = JsonHelper.getSafeString(detail, "Address")
				modelHouse.weight = JsonHelper.getSafeString(detail, "Remark")

				modelHouse.price = JsonHelper.getSafeString(detail, "Lat")
				modelHouse.unit = JsonHelper.getSafeString(detail, "Lon")
				modelHouse.memo = JsonHelper.getSafeString(detail, "OpenDate")
				val modelHouseEvents = JsonHelper.toArray(detail, "Events")
				if (modelHouseEvents != null) {
					val modelHouseEvent = ArrayList<Margins>()
					val eventsN = modelHouseEvents.length()
					for (i in 0 until eventsN) {
						val event = modelHouseEvents.getJSONObject(i)
						// Each event entry comes from createEntry on a fresh CatalogGroup rather
						// than on modelHouse. Only the returned Margins is kept and attached
						// through modelHouse.entries.
						val _event = CatalogGroup().createEntry()
						_event.top = JsonHelper.getSafeString(event, "Name")
						_event.left = JsonHelper.getSafeString(event, "StartDate")
						_event.bottom = JsonHelper.getSafeString(event, "EndDate")
						_event.right = JsonHelper.getSafeString(event, "Remark")

						modelHouseEvent.add(_event)
					}
					modelHouse.entries = modelHouseEvent
				}
				item.modelHouse = modelHouse
			}

			// InvestBuyAndSell, Industry and Lease are each optional single objects. Each is
			// mapped into a new model only when present, so the matching item field otherwise
			// keeps its default.
			var invest = JsonHelper.optJSONObject(addDtlDataObject, "InvestBuyAndSell")
			if (invest != null) {
				val buyAndSell = ContactFields()
				buyAndSell.siteUrl = JsonHelper.getStringOrEmpty(invest, "InvestFlg")
				buyAndSell.telLabel = JsonHelper.getSafeString(invest, "BuyAndSellDiv")
				buyAndSell.faxLabel = JsonHelper.getSafeString(invest, "ConditionDiv")
				buyAndSell.address = JsonHelper.getSafeString(invest, "MonthlyIncomePrice")
				buyAndSell.postalCode = JsonHelper.getSafeString(invest, "YieldDiv")
				buyAndSell.contactLabel = JsonHelper.getSafeString(invest, "YieldValue")
				buyAndSell.note = JsonHelper.getSafeString(invest, "IncomeRemark")
				item.investBuyAndSell = buyAndSell
			}

			val industry = JsonHelper.optJSONObject(addDtlDataObject, "Industry")
			if (industry != null) {
				val ind = LabelSet()
				ind.zoneNameLabelText = JsonHelper.getSafeString(industry, "IndustryFlg")
				ind.bigAreaCityNameLabelText = JsonHelper.getSafeString(industry, "BuyAndSellDiv")
				ind.oazaObjNameLabelText = JsonHelper.getSafeString(industry, "UseWayDiv")
				ind.areaObjNameLabelText = JsonHelper.getSafeString(industry, "UseWayRemark")
				ind.areaObjType3NameLabelText = JsonHelper.getSafeString(industry, "TransferStatus")
				item.industry = ind
			}

			val lease = JsonHelper.optJSONObject(addDtlDataObject, "Lease")
			if (lease != null) {
				val le = TextValues()
				le.first = JsonHelper.getSafeString(lease, "Period")
				le.second = JsonHelper.getSafeString(lease, "MonthlyRent")
				le.third = JsonHelper.getSafeString(lease, "RightsCost")
				le.fourth = JsonHelper.getSafeString(lease, "Deposit")
				le.fifth = JsonHelper.getSafeString(lease, "Guaranty")
				item.lease = le
			}

			// privateRoadBearTop reads the same PrivateRoadBear key as privateRoadBear above, so
			// both fields carry the same text.
			value = JsonHelper.getSafeString(addDtlDataObject, "PrivateRoadBear")
			item.privateRoadBearTop = value

			// Each ConnectRoads element becomes a TrackInfo, with the road number, point, kind,
			// width and surface distance stored in title, artist, album, genre and year.
			var cellItems = JsonHelper.toArray(addDtlDataObject, "ConnectRoads")
			if (cellItems != null) {
				val connectRoadItem = ArrayList<TrackInfo>()
				val cellItemsN = cellItems.length()
				for (i in 0 until cellItemsN) {
					val cellItem = cellItems.getJSONObject(i)
					val _cellItem = TrackInfo()
					_cellItem.title = JsonHelper.getSafeString(cellItem, "No")
					_cellItem.artist = JsonHelper.getSafeString(cellItem, "PointDiv")
					_cellItem.album = JsonHelper.getSafeString(cellItem, "ConnectRoadDiv")
					_cellItem.genre = JsonHelper.getSafeString(cellItem, "WidthDistance")
					_cellItem.year = JsonHelper.getSafeString(cellItem, "SurfDistance")

					connectRoadItem.add(_cellItem)
				}
				item.connectRoads = connectRoadItem
			}

			value = JsonHelper.getSafeString(addDtlDataObject, "ConnectRoadStateDiv")
			item.connectRoadStateDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "OpeningDirectionDiv")
			item.openingDirectionDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "CaretakerDiv")
			item.caretakerDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ManageFormDiv")
			item.manageFormDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ManageUnionFlg")
			item.manageUnionFlg = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ManageCompanyName")
			item.manageCompanyName = value
			value = JsonHelper.getSafeString(addDtlDataObject, "LandStateDiv")
			item.landStateDiv = value
			// In the grouped path, parseProperties overwrites this value with the outer entry's
			// AddDtlData.BuildingStateDiv.
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingStateDiv")
			item.buildingStateDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingConditionDiv")
			item.buildingConditionDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ConstructCompanyName")
			item.constructCompanyName = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ParkingAreaLabel")
			item.parkingAreaLabel = value
			value = JsonHelper.getSafeString(addDtlDataObject, "MansionParkingDiv")
			item.mansionParkingDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "HouseParkingDiv")
			item.houseParkingDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ParkingRemark")
			item.parkingRemark = value

			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingPlanPrice")
			item.buildingPlanPrice = value
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingPlanArea")
			item.buildingPlanArea = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ConstructConditionRemark")
			item.constructConditionRemark = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ClassLandDiv")
			item.classLandDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "OptimumUseWayDiv")
			item.optimumUseWayDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ReformPeriod")
			item.reformPeriod = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ReformContent")
			item.reformContent = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ReformConstructCompany")
			item.reformConstructCompany = value
			value = JsonHelper.getSafeString(addDtlDataObject, "HousingHistoryDiv")
			item.housingHistoryDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "QuakeproofPeriodDiv")
			item.quakeproofPeriodDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "QuakeproofPeriod")
			item.quakeproofPeriod = value
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingTestPeriodDiv")
			item.buildingTestPeriodDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingTestPeriod")
			item.buildingTestPeriod = value
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingTestRemark")
			item.buildingTestRemark = value

			// OtherCostItem is optional. When it is present, a SearchFilter is always built, even
			// if ElseCosts is missing.
			val other = JsonHelper.optJSONObject(addDtlDataObject, "OtherCostItem")
			if (other != null) {
				val otherItem = SearchFilter()
				// ElseCosts elements are read as strings by position, and any position for which
				// optString yields null is skipped, so the list can be shorter than the array.
				array = JsonHelper.toArray(other, "ElseCosts", 3)
				if (array != null) {
					val _elseCosts = ArrayList<String>()
					val n = array.length()
					for (i in 0 until n) {
						val elseCost = JsonHelper.optString(array, i)
						if (elseCost != null) {
							_elseCosts.add(elseCost)
						}
					}
					otherItem.elseCosts = _elseCosts
				}
				otherItem.blockAssociateFeeSelectDiv = JsonHelper.getSafeString(other, "BlockAssociateFeeSelectDiv")
				otherItem.blockAssociateFee = JsonHelper.getSafeString(other, "BlockAssociateFee")
				otherItem.usenSelectFlg = JsonHelper.getSafeString(other, "UsenSelectFlg")
				otherItem.usenCost = JsonHelper.getSafeString(other, "UsenCost")
				otherItem.internetSelectFlg = JsonHelper.getSafeString(other, "InternetSelectFlg")
				otherItem.internetCost = JsonHelper.getSafeString(other, "InternetCost")
				otherItem.catvSelectFlg = JsonHelper.getSafeString(other, "CatvSelectFlg")
				otherItem.catvCost = JsonHelper.getSafeString(other, "CatvCost")
				otherItem.hotSpaRentFeeFlg = JsonHelper.getSafeString(other, "HotSpaRentFeeFlg")
				otherItem.hotSpaRightsCostFlg = JsonHelper.getSafeString(other, "HotSpaRightsCostFlg")
				otherItem.hotSpaProvideDiv = JsonHelper.getSafeString(other, "HotSpaProvideDiv")
				otherItem.hotSpaCost = JsonHelper.getSafeString(other, "HotSpaCost")
				item.otherCostItem = otherItem
			}

			// AddDtlData.Companies becomes detailCompanies. Each form's address holds AgentName,
			// which the agent name fallback at the end of this method may copy into
			// item.agentName.
			array = JsonHelper.toArray(addDtlDataObject, "Companies")
			if (array != null) {
				val _companiesInfo = ArrayList<ApplicationForm>()
				val n = array.length()
				for (i in 0 until n) {
					val companyInfo = array.getJSONObject(i)
					val _companyInfo = ApplicationForm()
					_companyInfo.title = JsonHelper.getStringOrEmpty(companyInfo, "CrossId")
					_companyInfo.address = JsonHelper.getSafeString(companyInfo, "AgentName")
					_companyInfo.number = JsonHelper.getSafeString(companyInfo, "AgentTelNum")
					_companyInfo.phone = JsonHelper.getSafeString(companyInfo, "ForwardingTelNum")
					_companyInfo.birthDate = JsonHelper.getSafeString(companyInfo, "InsideBuildingNo")
					_companyInfo.bank = JsonHelper.getSafeString(companyInfo, "BusinessHoursFrom")
					_companyInfo.branch = JsonHelper.getSafeString(companyInfo, "BusinessHoursTo")
					_companyInfo.account = JsonHelper.getSafeString(companyInfo, "BusinessHoursLabel")
					_companyInfo.owner = JsonHelper.getSafeString(companyInfo, "RegularHoliday")
					_companyInfo.reference = JsonHelper.getSafeString(companyInfo, "Address")

					// TransportLabels are appended to the form's existing tags list, or to a new
					// list when it is null. Null labels are skipped.
					val tags = JsonHelper.toArray(companyInfo, "TransportLabels", 3)
					if (tags != null) {
						var _tags = _companyInfo.tags
						if (_tags == null) {
							_tags = ArrayList()
						}
						val n = tags.length()
						for (i in 0 until n) {
							val tag = JsonHelper.optString(tags, i)
							if (tag != null) {
								_tags.add(tag)
							}
						}
						_companyInfo.tags = _tags
					}
					_companyInfo.summary = JsonHelper.getSafeString(companyInfo, "TypeLabel")
					_companyInfo.status = JsonHelper.getSafeString(companyInfo, "License")
					_companyInfo.region = JsonHelper.getSafeString(companyInfo, "RealestateOrganization")
					_companyInfo.district = JsonHelper.getSafeString(companyInfo, "PrComment")
					_companyInfo.room = JsonHelper.getSafeString(companyInfo, "StaffComment")

					_companiesInfo.add(_companyInfo)
				}
				item.detailCompanies = _companiesInfo
			}

			// CompaniesNewly uses a narrower mapping than detailCompanies: address here comes from
			// DisplayName, and there are no business hours or comments.
			array = JsonHelper.toArray(addDtlDataObject, "CompaniesNewly")
			if (array != null) {
				val _companiesInfo = ArrayList<ApplicationForm>()
				val n = array.length()
				for (i in 0 until n) {
					val companyInfo = array.getJSONObject(i)
					val _companyInfo = ApplicationForm()
					_companyInfo.number = JsonHelper.getSafeString(companyInfo, "AgentName")
					_companyInfo.number = JsonHelper.getSafeString(companyInfo, "AgentTelNum")
					_companyInfo.phone = JsonHelper.getSafeString(companyInfo, "ForwardingTelNum")
					_companyInfo.email = JsonHelper.getSafeString(companyInfo, "Remark")
					_companyInfo.summary = JsonHelper.getSafeString(companyInfo, "TypeLabel")
					_companyInfo.address = JsonHelper.getSafeString(companyInfo, "DisplayName")
					_companyInfo.reference = JsonHelper.getSafeString(companyInfo, "Address")
					_companyInfo.status = JsonHelper.getSafeString(companyInfo, "License")
					_companyInfo.region = JsonHelper.getSafeString(companyInfo, "RealestateOrganization")
					_companiesInfo.add(_companyInfo)
				}
				item.companiesNewly = _companiesInfo
			}

			// The NewFlg read at the end of this method assigns newDivision again,
			// unconditionally, so that later value is what the returned item carries.
			value = JsonHelper.getSafeString(addDtlDataObject, "NewDivision")
			item.newDivision = value
			value = JsonHelper.getSafeString(addDtlDataObject, "Direction")
			item.direction = value
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildCondition")
			item.buildCondition = value

			// Facilities and SpecialInstructions keep only the Num strings for which
			// getStringOrNull returns a value. Elements without one are dropped, not kept as
			// blanks.
			array = JsonHelper.toArray(addDtlDataObject, "Facilities")
			if (array != null) {
				val _specialFacilities = ArrayList<String>()
				val n = array.length()
				for (i in 0 until n) {
					val specialFacility = array.getJSONObject(i)
					val temp = JsonHelper.getStringOrNull(specialFacility, "Num")
					if (temp != null) {
						_specialFacilities.add(temp)
					}
				}
				item.facilities = _specialFacilities
			}

			array = JsonHelper.toArray(addDtlDataObject, "SpecialInstructions")
			if (array != null) {
				val _specialInstructions = ArrayList<String>()
				val n = array.length()
				for (i in 0 until n) {
					val specialInstruction = array.getJSONObject(i)
					val temp = JsonHelper.getStringOrNull(specialInstruction, "Num")
					if (temp != null) {
						_specialInstructions.add(temp)
					}
				}
				item.specialInstructions = _specialInstructions
			}

			value = JsonHelper.getSafeString(addDtlDataObject, "Remark")
			item.remark = value
			value = JsonHelper.getSafeString(addDtlDataObject, "Insurance")
			item.insurance = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ContractPeriod")
			item.contractPeriod = value
			value = JsonHelper.getSafeString(addDtlDataObject, "GroupName")
			item.groupName = value

			// A WorkDetails object is always attached when AddDtlData exists, even if none of its
			// keys are present.
			val workDetails = WorkDetails()

			value = JsonHelper.getSafeString(addDtlDataObject, "EasementDiv")
			workDetails.easementDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "EasementArea")
			workDetails.easementArea = value
			value = JsonHelper.getSafeString(addDtlDataObject, "WaterWorkDiv")
			workDetails.waterWorkDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "SewerDiv")
			workDetails.sewerDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "GasAllElectricDiv")
			workDetails.gasAllElectricDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "MainFacilityRemark")
			workDetails.mainFacilityRemark = value
			value = JsonHelper.getSafeString(addDtlDataObject, "SetbackDiv")
			workDetails.setbackDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "SetbackArea")
			workDetails.setbackArea = value
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingPermitReasonDiv")
			workDetails.buildingPermitReasonDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingStandardLawDiv")
			workDetails.buildingStandardLawDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingStandardLawReason")
			workDetails.buildingStandardLawReason = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ExceptResidenseDiv")
			workDetails.exceptResidenseDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ExceptResidenseArea")
			workDetails.exceptResidenseArea = value
			value = JsonHelper.getSafeString(addDtlDataObject, "ElseBuildingOutline")
			workDetails.elseBuildingOutline = value
			value = JsonHelper.getSafeString(addDtlDataObject, "NationalLandLawDiv")
			workDetails.nationalLandLawDiv = value
			value = JsonHelper.getSafeString(addDtlDataObject, "LawRestrict")
			workDetails.lawRestrict = value
			value = JsonHelper.getSafeString(addDtlDataObject, "EtcLawRestrict")
			workDetails.etcLawRestrict = value
			value = JsonHelper.getSafeString(addDtlDataObject, "BuildingConfNum")
			workDetails.buildingConfNum = value
			value = JsonHelper.getSafeString(addDtlDataObject, "FarmlandPermitNum")
			workDetails.farmlandPermitNum = value
			value = JsonHelper.getSafeString(addDtlDataObject, "DevelopPermitNum")
			workDetails.developPermitNum = value

			item.workDetails = workDetails
		}

		// AddSmrData is read outside the AddDtlData block and may be null. It is passed as is to
		// the helper for each of the four reads below.
		val addSmrDataObject = JsonHelper.optJSONObject(property, "AddSmrData")

		var cid = JsonHelper.getStringOrEmpty(addSmrDataObject, "CompanyBuildingId")
		item.companyBuildingId = cid
		cid = JsonHelper.getStringOrEmpty(addSmrDataObject, "CpId")
		item.cpId = cid
		cid = JsonHelper.getStringOrEmpty(addSmrDataObject, "CpBuildingId")
		item.cpBuildingId = cid

		value = JsonHelper.getSafeString(addSmrDataObject, "CancellationDeduction")
		item.cancellationDeduction = value

		value = JsonHelper.getSafeString(property, "ReformFlg")
		// reformFlg is true only when StringUtils.equalsText matches the text "true"; an absent
		// key gives false.
		item.reformFlg = StringUtils.equalsText(value, "true")
		value = JsonHelper.getSafeString(property, "Int_RentFlg")
		item.intRentFlg = value

		// Without an agent name, the first company's name is used
		value = JsonHelper.getSafeString(property, "AgentName")
		// The fallback prefers detailCompanies and uses companiesNewly only when detailCompanies
		// is null or empty. For example, an empty AgentName with three detail companies takes the
		// first one's address and sets companyCount to 3.
		if (TextUtils.isEmpty(value)) {
			var companies: List<ApplicationForm>
			if (item.detailCompanies.isNullOrEmpty()) {
				companies = item.companiesNewly
			} else {
				companies = item.detailCompanies
			}
			if (!companies.isNullOrEmpty()) {
				value = companies[0].address
				// companyCount is set only on this fallback path. When AgentName is non-empty, or
				// both lists are empty, it keeps its default.
				item.companyCount = companies.size
			}
		}
		item.agentName = value
		// This is the last write to newDivision. It replaces the NewDivision read from AddDtlData
		// and yields "" when NewFlg is missing.
		item.newDivision = JsonHelper.getStringOrNull(property, "NewFlg") ?: ""

		return item
	}

	/**
	 * Fills a new RequestState from ResultSet. Without ResultSet it returns the empty state.
	 * Without Result it returns a state holding only the total count. Each section below writes
	 * into collections the state already owns, so sections are independent and missing arrays are
	 * simply skipped.
	 */
	@JvmStatic
	fun parseSearchResult(result: JSONObject): RequestState {
		val state = RequestState()
		val resultSets = JsonHelper.optJSONObject(result, "ResultSet") ?: return state

		var data = JsonHelper.getIntString(resultSets, "TotalResultsAvailable")
		// toInt throws NumberFormatException when the string is not a plain integer, which aborts
		// the whole parse.
		state.priority = data.toInt()
		val results = JsonHelper.optJSONObject(resultSets, "Result") ?: return state
		// The Location section builds a four-level tree: area FormNode, prefecture Settings2,
		// group PackageManifest, then one ItemGroup2 per group holding the geo LinkInfo entries.
		// Each level is appended to the child collection of its parent.
		var dataArray = JsonHelper.toArray(results, "Location")
		if (dataArray != null) {
			// _areas is the state's own items list, so appending here fills the returned state
			// directly; the same pattern holds for children, items and entries below.
			val _areas = state.items
			val n = dataArray.length()
			for (i in 0 until n) {
				val area = dataArray.getJSONObject(i)
				val _subItem = FormNode()
				_subItem.title = JsonHelper.getStringOrEmpty(area, "GovernmentCode")
				_subItem.subtitle = JsonHelper.getSafeString(area, "Name")
				_subItem.code = JsonHelper.getIntString(area, "Count")
				_subItem.key = JsonHelper.getStringOrEmpty(area, "Rank")
				_areas.add(_subItem)

				val subAreas = JsonHelper.toArray(area, "Prefectures")
				if (subAreas != null) {
					val _subAreas = _subItem.children
					val n = subAreas.length()
					for (j in 0 until n) {
						val subArea = subAreas.getJSONObject(j)
						val _subArea = Settings2()
						_subArea.first = JsonHelper.getStringOrEmpty(subArea, "GovernmentCode")
						_subArea.second = JsonHelper.getSafeString(subArea, "Name")
						_subArea.third = JsonHelper.getSafeString(subArea, "NameShort")
						_subArea.count = JsonHelper.getIntString(subArea, "Count")
						_subArea.fourth = JsonHelper.getStringOrEmpty(subArea, "Rank")
						_subAreas.add(_subArea)

						val groups = JsonHelper.toArray(subArea, "Groups")
						if (groups != null) {
							val _groups = _subArea.items
							val n = groups.length()
							for (k in 0 until n) {
								val group = groups.getJSONObject(k)
								// A group is matched to its prefecture by the emptiness of its own
								// GovernmentCode; when it is empty, all four fields come from the
								// prefecture instead.
								val _group = PackageManifest()
								// A group without its own code takes the prefecture's data
								if (JsonHelper.getStringOrEmpty(group, "GovernmentCode").isEmpty()) {
									_group.name = JsonHelper.getStringOrEmpty(subArea, "GovernmentCode")
									_group.description = JsonHelper.getSafeString(subArea, "Name")
									_group.version = JsonHelper.getIntString(subArea, "Count")
									_group.icon = JsonHelper.getStringOrEmpty(subArea, "Rank")
								} else {
									_group.name = JsonHelper.getStringOrEmpty(group, "GovernmentCode")
									_group.description = JsonHelper.getSafeString(group, "Name")
									_group.version = JsonHelper.getIntString(group, "Count")
									_group.icon = JsonHelper.getStringOrEmpty(group, "Rank")
								}
								_groups.add(_group)

								// Every group receives exactly one ItemGroup2 with empty text
								// fields, added before Geos are read. All geos of the group go
								// into that single summary's entries.
								val _summary = ItemGroup2()
								_summary.summary = ""
								_summary.detail = ""
								_summary.sortOrder = ""
								_summary.key = ""
								_group.entries.add(_summary)

								val geos = JsonHelper.toArray(group, "Geos")
								if (geos != null) {
									val _geos = _summary.entries
									val n = geos.length()
									for (l in 0 until n) {
										val geo = geos.getJSONObject(l)
										val _geo = LinkInfo()
										_geo.title = JsonHelper.getStringOrEmpty(geo, "GovernmentCode")
										_geo.link = JsonHelper.getSafeString(geo, "Name")
										_geo.prefix = ""
										_geo.suffix = ""
										_geo.image = ""
										_geo.summary = ""
										_geo.count = JsonHelper.getIntString(geo, "Count")
										_geo.label = JsonHelper.getStringOrEmpty(geo, "Rank")
										_geos.add(_geo)
									}
								}
							}
						}
					}
				}
			}
		}

		// The Transport section builds a tree in state.events: ListingSection per transport,
		// AttributeEntry per line, then each line's locations as a code-to-name map and its
		// stations as Range entries.
		dataArray = JsonHelper.toArray(results, "Transport")
		if (dataArray != null) {
			val _transports = state.events
			val n = dataArray.length()
			for (i in 0 until n) {
				val transport = dataArray.getJSONObject(i)
				val _transport = ListingSection()
				_transport.title = JsonHelper.getStringOrEmpty(transport, "Code")
				_transport.area = JsonHelper.getSafeString(transport, "Name")
				_transports.add(_transport)

				val lines = JsonHelper.toArray(transport, "Lines")
				if (lines != null) {
					val _lines = _transport.subItems
					val n = lines.length()
					for (j in 0 until n) {
						val line = lines.getJSONObject(j)
						val _line = AttributeEntry()
						_line.label = JsonHelper.getStringOrEmpty(line, "Code")
						_line.description = JsonHelper.getSafeString(line, "Name")
						_line.count = JsonHelper.getIntString(line, "Count")
						_line.identifier = JsonHelper.getStringOrEmpty(line, "Rank")
						_lines.add(_line)

						val locations = JsonHelper.toArray(line, "Locations")
						if (locations != null) {
							val _locations = _line.attributes
							val n = locations.length()
							for (k in 0 until n) {
								val location = locations.getJSONObject(k)
								// Locations are keyed by GovernmentCode, so a later location with
								// the same code replaces the earlier name.
								_locations[JsonHelper.getStringOrEmpty(location, "GovernmentCode")] = JsonHelper.getStringOrEmpty(location, "Name")
							}
						}

						val startations = JsonHelper.toArray(line, "Stations")
						if (startations != null) {
							val _startations = _line.entries
							val n = startations.length()
							for (k in 0 until n) {
								val startation = startations.getJSONObject(k)
								// Only the first, second, third, seventh, eighth and ninth slots
								// of each Range are set; the rest keep their defaults.
								val _startation = Range()
								_startation.first = JsonHelper.getStringOrEmpty(startation, "Code")
								_startation.second = JsonHelper.getSafeString(startation, "Name")
								_startation.third = JsonHelper.getStringOrEmpty(startation, "FkcStationCD")
								_startation.eighth = JsonHelper.getIntString(startation, "Count")
								_startation.ninth = JsonHelper.getStringOrEmpty(startation, "Rank")
								_startation.seventh = JsonHelper.getStringOrEmpty(startation, "GovernmentCode")
								_startations.add(_startation)
							}
						}
					}
				}
			}
		}

		// Kinds go into state.headers, keyed by Code with Count as value. An entry is stored only
		// when both strings read as non-empty.
		dataArray = JsonHelper.toArray(results, "Kinds")
		// code and data are reused across every section below; each pass sets both before reading
		// them, so no value leaks between sections.
		var code: String
		if (dataArray != null) {
			val n = dataArray.length()
			for (i in 0 until n) {
				val kind = dataArray.getJSONObject(i)
				code = JsonHelper.getStringOrEmpty(kind, "Code")
				data = JsonHelper.getStringOrEmpty(kind, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					val k = kind.getString("Code")
					val v = kind.getString("Count")
					state.headers.put(k, v!!)
				}
			}
		}

		// Other may be absent, and the possibly null object is passed to toArray for each of its
		// six sections.
		val other = JsonHelper.optJSONObject(results, "Other")
		dataArray = JsonHelper.toArray(other, "DetailRoomLayouts")
		if (dataArray != null) {
			// All the sections below share state.params, and their prefixes keep keys apart.
			// For example, Code "3" with Count "12" becomes "rl_3" = "12".
			val _roomLayouts = state.params
			val n = dataArray.length()
			for (i in 0 until n) {
				val roomLayout = dataArray.getJSONObject(i)
				code = JsonHelper.getStringOrEmpty(roomLayout, "Code")
				data = JsonHelper.getStringOrEmpty(roomLayout, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_roomLayouts.put("rl_$code", data!!)
				}
			}
		}

		dataArray = JsonHelper.toArray(other, "SiteRightsForms")
		if (dataArray != null) {
			val n = dataArray.length()
			for (i in 0 until n) {
				val structure = dataArray.getJSONObject(i)
				code = JsonHelper.getStringOrEmpty(structure, "Code")
				data = JsonHelper.getStringOrEmpty(structure, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					// Of all SiteRightsForms, only Code "10" is kept, under the fixed key
					// srf10flg; every other code is ignored.
					if (code == "10") {
						state.params.put("srf10flg", data!!)
					}
				}
			}
		}

		dataArray = JsonHelper.toArray(other, "Dates")
		if (dataArray != null) {
			val _informationOpens = state.params
			val n = dataArray.length()
			for (i in 0 until n) {
				val informationOpen = dataArray.getJSONObject(i)
				code = JsonHelper.getStringOrEmpty(informationOpen, "Code")
				data = JsonHelper.getStringOrEmpty(informationOpen, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_informationOpens.put("infoopen_$code", data!!)
				}
			}
		}

		dataArray = JsonHelper.toArray(other, "Ages")
		if (dataArray != null) {
			val _ages = state.params
			val n = dataArray.length()
			for (i in 0 until n) {
				val age = dataArray.getJSONObject(i)
				code = JsonHelper.getStringOrEmpty(age, "Code")
				data = JsonHelper.getStringOrEmpty(age, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_ages.put("age_$code", data!!)
				}
			}
		}

		dataArray = JsonHelper.toArray(other, "Minutes")
		if (dataArray != null) {
			val _minutes = state.params
			val n = dataArray.length()
			for (i in 0 until n) {
				val minute = dataArray.getJSONObject(i)
				code = JsonHelper.getStringOrEmpty(minute, "Code")
				data = JsonHelper.getStringOrEmpty(minute, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_minutes.put("minsttime_$code", data!!)
				}
			}
		}

		dataArray = JsonHelper.toArray(other, "AllMinutes")
		if (dataArray != null) {
			val _allMinutes = state.params
			val n = dataArray.length()
			for (i in 0 until n) {
				val allMinute = dataArray.getJSONObject(i)
				code = JsonHelper.getStringOrEmpty(allMinute, "Code")
				data = JsonHelper.getStringOrEmpty(allMinute, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_allMinutes.put("minalltime_$code", data!!)
				}
			}
		}

		dataArray = JsonHelper.toArray(other, "Rents")
		if (dataArray != null) {
			val _rents = state.params
			val n = dataArray.length()
			for (i in 0 until n) {
				val rent = dataArray.getJSONObject(i)
				code = JsonHelper.getStringOrEmpty(rent, "Code")
				data = JsonHelper.getStringOrEmpty(rent, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_rents.put("rentflg_$code", data!!)
				}
			}
		}

		// BuyPickOuts is read from Result itself rather than from Other, and its entries are keyed
		// by Num instead of Code. For example, Num "5" with Count "8" becomes "condition_5" = "8".
		dataArray = JsonHelper.toArray(results, "BuyPickOuts")
		if (dataArray != null) {
			val _conditions = state.params
			val n = dataArray.length()
			for (i in 0 until n) {
				val condition = dataArray.getJSONObject(i)
				code = JsonHelper.getStringOrEmpty(condition, "Num")
				data = JsonHelper.getStringOrEmpty(condition, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_conditions.put("condition_$code", data!!)
				}
			}
		}

		// Sections whose arrays were missing leave their collections in the state as the
		// RequestState constructor created them.
		return state
	}

}
