package app.alert.json

import android.text.TextUtils
import app.endpoints.ImageCategory
import app.extensions.optJSONObject
import app.extensions.optString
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
import app.util2.Formatter
import app.util2.SearchConditionCodec
import collection.CollectionUtils
import org.json.JSONObject
import text.StringUtils

object PropertyJsonParser {

	@JvmStatic
	fun parseProperties(json: JSONObject?): MutableList<SearchResultItem> {
		val items = ArrayList<SearchResultItem>()
		if (json == null) return items
		val result = json.getJSONObject("ResultSet").getJSONArray("Result")
		val n = result.length()
		for (i in 0 until n) {
			var item = SearchResultItem()
			val data = result.getJSONObject(i)
			// Entries carrying AddGroupData take their base fields from
			// AddSmrData.TowerInformation, not from the entry itself. If either object is missing,
			// the item stays blank apart from the fields set below.
			if (data.has("AddGroupData")) {
				val images = ArrayList<ProfileDetails>()
				val includeData = JsonFieldReader.readObject(data, "AddSmrData")
				if (includeData != null) {
					val include = JsonFieldReader.readObject(includeData, "TowerInformation")
					if (include != null) {
						// The blank item made above is dropped here. Everything set on it after
						// this point overrides what parseProperty read from TowerInformation.
						item = parseProperty(include)

						val listImages = JsonFieldReader.toArray(include, "ListImages")
						if (listImages != null) {
							val listImageN = listImages.length()
							for (j in 0 until listImageN) {
								// optObject skips non-object elements instead of throwing.
								val listImage = JsonFieldReader.optObject(listImages, j)
								if (listImage != null) {
									if (listImage.has("YCDNUrl")) {
										val imageURL = JsonFieldReader.readString(listImage, "YCDNUrl")
										// Placeholder images are skipped
										if (!StringUtils.contains(imageURL, "noimage.jpg", false)) {
											val image = ProfileDetails()
											// When the URL reads as null, the third value keeps
											// its default.
											val url = JsonFieldReader.readStringOrNull(listImage, "YCDNUrl")
											if (url != null) {
												image.setThirdValue(url)
											}
											image.setFifthValue(JsonFieldReader.readText(listImage, "Caption"))
											images.add(image)
										}
									}
								}
							}
						}
					}
				}

				val imagesData = JsonFieldReader.toArray(data, "Images")
				if (imagesData != null) {
					val imagesDataN = imagesData.length()
					for (j in 0 until imagesDataN) {
						// Unlike optObject above, getJSONObject throws JSONException on a
						// non-object element, which aborts the whole parse.
						val imagesDatum = imagesData.getJSONObject(j)
						if (imagesDatum.has("YCDNUrl")) {
							val imageURL = JsonFieldReader.readString(imagesDatum, "YCDNUrl")
							if (!StringUtils.contains(imageURL, "noimage.jpg", false)) {
								val image = ProfileDetails()
								val url = JsonFieldReader.readStringOrNull(imagesDatum, "YCDNUrl")
								if (url != null) {
									image.setThirdValue(url)
								}
								image.setFifthValue(JsonFieldReader.readText(imagesDatum, "Caption"))
								image.setSixthValue(JsonFieldReader.readText(imagesDatum, "Caption2"))
								image.setFirstValue(JsonFieldReader.readString(imagesDatum, "ContentClass1"))
								image.setSecondValue(JsonFieldReader.readString(imagesDatum, "ContentClass2"))
								// Only entry images pass through fillStationCode; tower ListImages
								// do not.
								TransitJsonParser.fillStationCode(image)

								images.add(image)
							}
						}
					}
				}
				// This replaces the images parseProperty read from TowerInformation's own
				// "Images". Tower ListImages come first, then entry Images, and the "02" lookup
				// below takes the first match in that order.
				item.setImages(images)
				// Rating and MonopolyAreaLabel come from the entry, replacing the tower's values.
				item.setRating(JsonFieldReader.readText(data, "Rating"))
				item.setMonopolyAreaLabel(JsonFieldReader.readText(data, "MonopolyAreaLabel"))

				val groupDatas = JsonFieldReader.toArray(data, "AddGroupData")
				// An empty AddGroupData leaves addGroupData and kind as parseProperty set them.
				if (groupDatas != null && groupDatas.length() > 0) {
					val groupDataSet = ArrayList<SearchResultItem>()
					val groupDataN = groupDatas.length()
					for (j in 0 until groupDataN) {
						val groupData = groupDatas.getJSONObject(j)

						val groupDataItem = parseProperty(groupData)

						val roomLayoutImages = ArrayList<ProfileDetails>()

						if (groupData.has("RoomLayoutImageYCDNUrl")) {
							val imageURL = JsonFieldReader.readString(groupData, "RoomLayoutImageYCDNUrl")
							if (!StringUtils.contains(imageURL, "noimage.jpg", false)) {
								val roomLayoutImage = ProfileDetails()
								roomLayoutImage.setThirdValue(JsonFieldReader.readString(groupData, "RoomLayoutImageYCDNUrl"))
								// Without its own URL, the first "02" image of the group is used
								if (TextUtils.isEmpty(roomLayoutImage.getThirdValue())) {
									// This searches the combined tower and entry images, in that
									// order.
									for (img in images) {
										if (Formatter.equalsText(img.getFirstValue(), "02")) {
											roomLayoutImage.setThirdValue(img.getThirdValue())
											break
										}
									}
								}
								roomLayoutImages.add(roomLayoutImage)
							}
						}
						// This replaces whatever parseProperty put in roomLayoutImages, including
						// its "02" fallback. A group without RoomLayoutImageYCDNUrl ends up with
						// an empty list.
						groupDataItem.setRoomLayoutImages(roomLayoutImages)
						// NewFlg is read with readString here, replacing the value parseProperty
						// already set.
						groupDataItem.setNewDivision(JsonFieldReader.readString(groupData, "NewFlg"))
						// ShortMonopolyAreaLabel overrides the full MonopolyAreaLabel
						// parseProperty read for this group.
						groupDataItem.setMonopolyAreaLabel(JsonFieldReader.readString(groupData, "ShortMonopolyAreaLabel"))
						groupDataItem.setImageNum(JsonFieldReader.readString(groupData, "ImageNum"))
						groupDataItem.setBuildingConditionDiv(JsonFieldReader.readString(groupData, "BuildingConditionDiv"))

						groupDataSet.add(groupDataItem)
					}
					// Only the first group feeds the parent. Its kind always wins, while price and
					// room layout labels are copied only when the tower left them empty.
					val groupItem = CollectionUtils.firstOrNull(groupDataSet)
					if (groupItem != null) {
						item.setKind(groupItem.getKind())
						if (item.getPriceLabel().isEmpty()) {
							item.setPriceLabel(groupItem.getPriceLabel())
						}
						if (item.getRoomLayoutLabel().isEmpty()) {
							item.setRoomLayoutLabel(groupItem.getRoomLayoutLabel())
						}
					}
					item.setAddGroupData(groupDataSet)
				}

				// Group from the entry is used only when TowerInformation gave none.
				if (data.has("Group") && item.getGroup().isEmpty()) {
					item.setGroup(JsonFieldReader.readString(data, "Group"))
				}
				val addDtlData = optJSONObject(data, "AddDtlData")
				// A missing AddDtlData or field stores "", overwriting the value parseProperty
				// took from TowerInformation.
				item.setBuildingStateDiv(addDtlData?.let { optString(it, "BuildingStateDiv") } ?: "")
				// InformationOpen is overwritten too, with "" when the entry lacks it.
				item.setInformationOpen(optString(data, "InformationOpen") ?: "")
			} else {
				item = parseProperty(data)
			}
			items.add(item)
		}
		return items
	}

	/**
	 * Builds one item from a property object. Most fields are read as text and stored in the
	 * generic slots the model types provide.
	 */
	private fun parseProperty(property: JSONObject): SearchResultItem {
		val item = SearchResultItem()
		item.setKind(JsonFieldReader.readString(property, "Kind"))
		item.setCrossId(JsonFieldReader.readString(property, "CrossId"))
		item.setBuildingId(JsonFieldReader.readString(property, "BuildingId"))
		item.setAggregationId(JsonFieldReader.readString(property, "AggregationId"))
		item.setAggregationFlg(JsonFieldReader.readString(property, "AggregationFlg") == "1")
		item.setAggregationCode(JsonFieldReader.readString(property, "AggregationCode"))
		item.setGroupId(JsonFieldReader.readString(property, "GroupId"))
		item.setGroup(JsonFieldReader.readString(property, "Group"))
		var title = JsonFieldReader.readText(property, "Name")
		// Without a name, the first location's address is used
		if (title.isEmpty()) {
			val locations = JsonFieldReader.toArray(property, "Locations")
			if (locations != null) {
				val location = JsonFieldReader.optObject(locations, 0)
				if (location != null) {
					title = JsonFieldReader.readText(location, "Address")
				}
			}
		}
		item.setName(title)
		// PriceLabel is preferred over Price. Both may be absent, so price can be null and is
		// passed to the reader as is.
		val price = JsonFieldReader.readObject(property, "PriceLabel") ?: JsonFieldReader.readObject(property, "Price")

		var value = JsonFieldReader.readText(price, "Label")
		item.setPriceLabel(value)
		// Top-level PriceFrom wins over the price object's From, and neither yields "". For
		// example, PriceFrom "3000" with Price.From "2800" gives "3000".
		if (property.has("PriceFrom")) {
			value = JsonFieldReader.readText(property, "PriceFrom")
		} else if (price != null && price.has("From")) {
			value = JsonFieldReader.readText(price, "From")
		} else {
			value = ""
		}
		item.setPriceFrom(value)
		// The precedence matches PriceFrom: top-level PriceTo, then price.To, otherwise "".
		if (property.has("PriceTo")) {
			value = JsonFieldReader.readText(property, "PriceTo")
		} else if (price != null && price.has("To")) {
			value = JsonFieldReader.readText(price, "To")
		} else {
			value = ""
		}
		item.setPriceTo(value)

		value = JsonFieldReader.readText(price, "UpdateNoticeDate")
		item.setUpdateNoticeDate(value)

		value = JsonFieldReader.readText(property, "MonthlyManagementCost")
		item.setMonthlyManagementCost(value)
		value = JsonFieldReader.readText(property, "MonthlyRepairReserve")
		item.setMonthlyRepairReserve(value)

		value = JsonFieldReader.readText(property, "MonopolyAreaLabel")
		item.setMonopolyAreaLabel(value)
		// Without MonopolyAreaFrom, the short label text fills the From value, not a bare number.
		if (property.has("MonopolyAreaFrom")) {
			value = JsonFieldReader.readText(property, "MonopolyAreaFrom")
		} else if (property.has("ShortMonopolyAreaLabel")) {
			value = JsonFieldReader.readText(property, "ShortMonopolyAreaLabel")
		} else {
			value = ""
		}
		item.setMonopolyAreaFrom(value)
		value = JsonFieldReader.readText(property, "MonopolyAreaTo")
		item.setMonopolyAreaTo(value)

		value = JsonFieldReader.readText(property, "AgeYYYY")
		item.setAgeYYYY(value)
		value = JsonFieldReader.readText(property, "AgeMM")
		item.setAgeMM(value)

		value = JsonFieldReader.readText(property, "RoomLayout")
		item.setRoomLayout(value)
		value = JsonFieldReader.readText(property, "RoomLayoutLabel")
		item.setRoomLayoutLabel(value)

		value = if (property.has("ShortLandAreaLabel")) {
			JsonFieldReader.readText(property, "ShortLandAreaLabel")
		} else {
			JsonFieldReader.readText(property, "LandAreaLabel")
		}
		item.setLandAreaLabel(value)

		value = JsonFieldReader.readText(property, "LandAreaFrom")
		item.setLandAreaFrom(value)
		value = JsonFieldReader.readText(property, "LandAreaTo")
		item.setLandAreaTo(value)

		value = if (property.has("ShortBuildingAreaLabel")) {
			JsonFieldReader.readText(property, "ShortBuildingAreaLabel")
		} else {
			JsonFieldReader.readText(property, "BuildingAreaLabel")
		}
		item.setBuildingAreaLabel(value)

		value = JsonFieldReader.readText(property, "BuildingAreaFrom")
		item.setBuildingAreaFrom(value)
		value = JsonFieldReader.readText(property, "BuildingAreaTo")
		item.setBuildingAreaTo(value)

		value = JsonFieldReader.readText(property, "AllBlockLabel")
		item.setAllBlockLabel(value)
		value = JsonFieldReader.readText(property, "SalesPoint")
		item.setSalesPoint(value)

		value = JsonFieldReader.readText(property, "UseWayArea")
		item.setUseWayArea(value)

		value = JsonFieldReader.readText(property, "SiteRightsFormLabel")
		item.setSiteRightsFormLabel(value)

		value = JsonFieldReader.readText(property, "BuildingCapacityPerLand")
		item.setBuildingCapacityPerLand(value)

		value = JsonFieldReader.readText(property, "YearsOld")
		item.setYearsOld(value)

		value = JsonFieldReader.readText(property, "InformationOpen")
		item.setInformationOpen(value)

		value = JsonFieldReader.readText(property, "InformationUpdate")
		item.setInformationUpdate(value)

		value = JsonFieldReader.readText(property, "NextUpdate")
		item.setNextUpdate(value)

		value = JsonFieldReader.readText(property, "CpName")
		item.setCpName(value)

		value = JsonFieldReader.readText(property, "RoomLayoutImageUrl")
		item.setRoomLayoutImageUrl(value)

		val structures = JsonFieldReader.toArray(property, "Structures")
		if (structures != null) {
			val _structures = ArrayList<NameSet>()
			val n = structures.length()
			for (i in 0 until n) {
				val structure = structures.getJSONObject(i)
				val _structure = NameSet()
				_structure.setFirst(JsonFieldReader.readString(structure, "Code"))
				_structure.setSecond(JsonFieldReader.readText(structure, "Name"))
				_structure.setThird(JsonFieldReader.readText(structure, "FloorNum"))
				_structure.setFourth(JsonFieldReader.readText(structure, "FloorNameLabel"))
				_structures.add(_structure)
			}
			item.setStructures(_structures)
		}

		// CompletePeriods falls back to AddSmrData.TowerInformation only when the top level has no
		// such array. An empty top-level array still wins.
		var dataArray = JsonFieldReader.toArray(property, "CompletePeriods")
		if (dataArray == null) {
			val addSmrData = JsonFieldReader.readObject(property, "AddSmrData")
			if (addSmrData != null) {
				val towerInformation = JsonFieldReader.readObject(addSmrData, "TowerInformation")
				dataArray = if (towerInformation != null) JsonFieldReader.toArray(towerInformation, "CompletePeriods") else null
			}
		}

		if (dataArray != null) {
			val _completePeriods = ArrayList<TaggedEntry>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val completePeriod = dataArray.getJSONObject(i)
				val _completePeriod = TaggedEntry()
				// The key holds Label, the value holds RemarkLabel, and the label holds Date.
				_completePeriod.setKey(JsonFieldReader.readText(completePeriod, "Label"))
				_completePeriod.setValue(JsonFieldReader.readText(completePeriod, "RemarkLabel"))
				_completePeriod.setLabel(JsonFieldReader.readText(completePeriod, "Date"))
				_completePeriods.add(_completePeriod)
			}
			item.setCompletePeriods(_completePeriods)
		}

		// Only FloorNameLabel is kept here. A BuyStructures array inside AddDtlData later replaces
		// this list with fuller entries.
		dataArray = JsonFieldReader.toArray(property, "BuyStructures")
		if (dataArray != null) {
			val _buyStructures = ArrayList<AddressFields>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val buyStructure = dataArray.getJSONObject(i)
				val _buyStructure = AddressFields()
				_buyStructure.setBuilding(JsonFieldReader.readText(buyStructure, "FloorNameLabel"))
				_buyStructures.add(_buyStructure)
			}
			item.setBuyStructures(_buyStructures)
		}

		dataArray = JsonFieldReader.toArray(property, "MovableIntoPeriods")
		if (dataArray != null) {
			val _movableIntoPeriods = ArrayList<LabelPair>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val movableIntoPeriod = dataArray.getJSONObject(i)
				val _movableIntoPeriod = LabelPair()
				_movableIntoPeriod.setFirst(JsonFieldReader.readText(movableIntoPeriod, "Label"))
				_movableIntoPeriod.setSecond(JsonFieldReader.readText(movableIntoPeriod, "RemarkLabel"))
				_movableIntoPeriod.setThird(JsonFieldReader.readText(movableIntoPeriod, "Date"))
				_movableIntoPeriods.add(_movableIntoPeriod)
			}
			item.setMovableIntoPeriods(_movableIntoPeriods)
		}

		// Unlike the images in parseProperties, ContentClass is read with readText here, and
		// fillStationCode is not applied.
		dataArray = JsonFieldReader.toArray(property, "Images")
		if (dataArray != null) {
			val _images = ArrayList<ProfileDetails>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val image = dataArray.getJSONObject(i)
				if (image.has("YCDNUrl")) {
					val imageURL = JsonFieldReader.readString(image, "YCDNUrl")
					if (!StringUtils.contains(imageURL, "noimage.jpg", false)) {
						val _image = ProfileDetails()
						val url = JsonFieldReader.readStringOrNull(image, "YCDNUrl")
						if (url != null) {
							_image.setThirdValue(url)
						}
						_image.setFifthValue(JsonFieldReader.readText(image, "Caption"))
						_image.setSixthValue(JsonFieldReader.readText(image, "Caption2"))
						_image.setFirstValue(JsonFieldReader.readText(image, "ContentClass1"))
						_image.setSecondValue(JsonFieldReader.readText(image, "ContentClass2"))
						_images.add(_image)
					}
				}
			}
			item.setImages(_images)
		}

		// Every room layout image gets the ROOMLAYOUT code and "01" as its class pair, whatever
		// the JSON says.
		dataArray = JsonFieldReader.toArray(property, "RoomLayoutImages")
		if (dataArray != null) {
			val _roomLayoutImages = ArrayList<ProfileDetails>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val image = dataArray.getJSONObject(i)
				if (image.has("YCDNUrl")) {
					val imageURL = JsonFieldReader.readString(image, "YCDNUrl")
					if (!StringUtils.contains(imageURL, "noimage.jpg", false)) {
						val _image = ProfileDetails()
						val url = JsonFieldReader.readStringOrNull(image, "YCDNUrl")
						if (url != null) {
							_image.setThirdValue(url)
						}
						_image.setFifthValue(JsonFieldReader.readText(image, "Caption"))
						_image.setSixthValue(JsonFieldReader.readText(image, "Caption2"))
						_image.setFirstValue(ImageCategory.ROOMLAYOUT.code)
						_image.setSecondValue("01")

						TransitJsonParser.fillStationCode(_image)

						_roomLayoutImages.add(_image)
					}
				}
			}
			item.setRoomLayoutImages(_roomLayoutImages)
		}

		// Without room layout images, the "02" images are used instead
		if (item.getRoomLayoutImages().isEmpty()) {
			// The fallback list holds the same ProfileDetails objects as images, not copies. It
			// also runs when RoomLayoutImages existed but every entry was a placeholder.
			val _roomLayoutImages = ArrayList<ProfileDetails>()
			for (img in item.getImages()) {
				if (Formatter.equalsText(img.getFirstValue(), "02")) {
					_roomLayoutImages.add(img)
				}
			}
			item.setRoomLayoutImages(_roomLayoutImages)
		}

		dataArray = JsonFieldReader.toArray(property, "DtlPickOuts")
		if (dataArray != null) {
			val _dtlPickOuts = ArrayList<String>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val dtlPickOut = dataArray.getJSONObject(i)
				_dtlPickOuts.add(JsonFieldReader.readText(dtlPickOut, "Num"))
			}
			item.setDtlPickOuts(_dtlPickOuts)
		}

		// Location fields are stored in ShippingAddress slots by position: name=AreaCode,
		// company=Lat, title=Lon and so on. Readers must use the same slots.
		dataArray = JsonFieldReader.toArray(property, "Locations")
		if (dataArray != null) {
			val _locations = ArrayList<ShippingAddress>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val loc = dataArray.getJSONObject(i)
				val _loc = ShippingAddress()
				_loc.setName(JsonFieldReader.readString(loc, "AreaCode"))
				_loc.setPhone(JsonFieldReader.readText(loc, "Area"))
				_loc.setRegion(JsonFieldReader.readText(loc, "Prefecture"))
				_loc.setProvince(JsonFieldReader.readText(loc, "PrefectureShort"))
				_loc.setCountry(JsonFieldReader.readString(loc, "GroupCode"))
				_loc.setCity(JsonFieldReader.readString(loc, "GeoCode"))
				// Only OazaCode and GovernmentCode go through formatCode; the other codes are
				// stored raw.
				_loc.setStreet(Formatter.formatCode(JsonFieldReader.readString(loc, "OazaCode")))
				_loc.setDoor(JsonFieldReader.readText(loc, "OazaName"))
				_loc.setState(JsonFieldReader.readText(loc, "City"))
				_loc.setLine2(Formatter.formatCode(JsonFieldReader.readString(loc, "GovernmentCode")))
				_loc.setLine1(JsonFieldReader.readText(loc, "Address"))
				_loc.setCompany(JsonFieldReader.readText(loc, "Lat"))
				_loc.setTitle(JsonFieldReader.readText(loc, "Lon"))
				_locations.add(_loc)
			}
			item.setLocations(_locations)
		}

		// Transport fields map onto ArticleContent slots. For example, link=StationCode and
		// category=MinutesFromStation; bus fields follow in heading through keyword.
		dataArray = JsonFieldReader.toArray(property, "Transports")
		if (dataArray != null) {
			val _transports = ArrayList<ArticleContent>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val trans = dataArray.getJSONObject(i)
				val _trans = ArticleContent()
				_trans.setTitle(JsonFieldReader.readString(trans, "LineCode"))
				_trans.setSummary(JsonFieldReader.readText(trans, "LineName"))
				_trans.setLink(JsonFieldReader.readString(trans, "StationCode"))
				_trans.setImageUrl(JsonFieldReader.readText(trans, "StationName"))
				_trans.setAuthor(JsonFieldReader.readString(trans, "PrefectureCode"))
				_trans.setDate(JsonFieldReader.readText(trans, "DistanceFromStation"))
				_trans.setCategory(JsonFieldReader.readText(trans, "MinutesFromStation"))

				_trans.setHeading(JsonFieldReader.readText(trans, "BusLineName"))
				_trans.setSubheading(JsonFieldReader.readText(trans, "BusStopName"))
				_trans.setBody(JsonFieldReader.readText(trans, "BusMinutes"))
				_trans.setButtonText(JsonFieldReader.readText(trans, "DistanceFromBusStop"))
				_trans.setKeyword(JsonFieldReader.readText(trans, "MinutesFromBusStop"))

				_trans.setLanguage(JsonFieldReader.readText(trans, "OtherTransport"))

				_trans.setSource(JsonFieldReader.readText(trans, "Label"))

				_transports.add(_trans)
			}
			item.setTransports(_transports)
		}

		dataArray = JsonFieldReader.toArray(property, "Companies")
		if (dataArray != null) {
			val _companyDetails = ArrayList<MediaInfo>()
			val n = dataArray.length()
			for (i in 0 until n) {
				val companyDetail = dataArray.getJSONObject(i)
				val _companyDetail = MediaInfo()
				_companyDetail.setName(JsonFieldReader.readString(companyDetail, "Id"))
				_companyDetail.setDescription(JsonFieldReader.readText(companyDetail, "Name"))
				_companyDetail.setIconUrl(JsonFieldReader.readString(companyDetail, "TypeCode"))
				_companyDetail.setAuthor(JsonFieldReader.readText(companyDetail, "TypeLabel"))
				_companyDetail.setCategory(JsonFieldReader.readText(companyDetail, "Address"))
				_companyDetail.setTag(JsonFieldReader.readText(companyDetail, "License"))
				_companyDetail.setKeyword(JsonFieldReader.readText(companyDetail, "ContactPersonnel"))
				_companyDetail.setSource(JsonFieldReader.readText(companyDetail, "TelNum"))
				_companyDetail.setLanguage(JsonFieldReader.readText(companyDetail, "Url"))
				_companyDetail.setRegion(JsonFieldReader.readText(companyDetail, "UrlCaption"))
				_companyDetail.setVersion(JsonFieldReader.readText(companyDetail, "SearchFlg"))
				_companyDetails.add(_companyDetail)
			}
			item.setCompanies(_companyDetails)
		}

		value = JsonFieldReader.readText(property, "Floor")
		item.setFloor(value)
		value = JsonFieldReader.readText(property, "AllBlockNum")
		item.setAllBlockNum(value)

		value = JsonFieldReader.readText(property, "Rating")
		item.setRating(value)

		// contract may be null; the reader is given it directly, so each value comes back as the
		// reader's empty result.
		var contract = JsonFieldReader.readObject(property, "OptionAgreement")
		value = JsonFieldReader.readString(contract, "Reserve")
		item.setReserve(value)
		value = JsonFieldReader.readString(contract, "OptionTemplate")
		item.setOptionTemplate(value)
		value = JsonFieldReader.readString(contract, "Featured")
		item.setFeatured(value)
		// contract now points to the Report object, and only ContractFlg is read from it.
		if (contract != null && contract.has("Report")) {
			contract = JsonFieldReader.readObject(contract, "Report")
			item.setContractFlg(JsonFieldReader.readString(contract, "ContractFlg"))
		}

		// Everything below applies only when AddDtlData exists; otherwise these fields keep their
		// defaults.
		val addDtlDataObject = JsonFieldReader.readObject(property, "AddDtlData")
		if (addDtlDataObject != null) {
			value = JsonFieldReader.readText(addDtlDataObject, "PrivateRoadBear")
			item.setPrivateRoadBear(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ConstructCompany")
			item.setConstructCompany(value)
			value = JsonFieldReader.readText(addDtlDataObject, "PriceRemark")
			item.setPriceRemark(value)

			value = JsonFieldReader.readText(addDtlDataObject, "PriceRemark")
			item.setPriceRemark(value)
			// A top-level TsuboUnitPriceLabel wins over the one in AddDtlData.
			value = if (property.has("TsuboUnitPriceLabel")) {
				JsonFieldReader.readText(property, "TsuboUnitPriceLabel")
			} else {
				JsonFieldReader.readText(addDtlDataObject, "TsuboUnitPriceLabel")
			}
			item.setTsuboUnitPriceLabel(value)
			value = JsonFieldReader.readText(addDtlDataObject, "FloorLabel")
			item.setFloorLabel(value)

			value = JsonFieldReader.readText(addDtlDataObject, "ApologyModifySentence")
			item.setApologyModifySentence(value)

			value = JsonFieldReader.readText(addDtlDataObject, "MonopolyAreaRemark")
			item.setMonopolyAreaRemark(value)

			value = JsonFieldReader.readText(addDtlDataObject, "BuildingAreaRemark")
			item.setBuildingAreaRemark(value)

			value = JsonFieldReader.readText(addDtlDataObject, "LandSlopeArea")
			item.setLandSlopeArea(value)

			value = JsonFieldReader.readText(addDtlDataObject, "LandLaneArea")
			item.setLandLaneArea(value)

			value = JsonFieldReader.readText(addDtlDataObject, "LandHighVoltageWireArea")
			item.setLandHighVoltageWireArea(value)

			item.setBuildingItem(optString(addDtlDataObject, "BuildingItem"))
			item.setDevelopArea(optString(addDtlDataObject, "DevelopArea"))
			item.setTradeCondEffectTerm(optString(addDtlDataObject, "TradeCondEffectTerm"))
			item.setAdvertisementSiteName(optString(addDtlDataObject, "AdvertisementSiteName"))
			item.setAdvertisementUrl(optString(addDtlDataObject, "AdvertisementUrl"))

			// When AddDtlData has BuyStructures, this list replaces the top-level one, which
			// carried only FloorNameLabel.
			var array = JsonFieldReader.toArray(addDtlDataObject, "BuyStructures")
			if (array != null) {
				val buyStructures = ArrayList<AddressFields>()
				val arrayN = array.length()
				for (i in 0 until arrayN) {
					val buyStructure = array.getJSONObject(i)
					val _buyStructure = AddressFields()
					_buyStructure.setPrefecture(JsonFieldReader.readString(buyStructure, "Code"))
					_buyStructure.setCity(JsonFieldReader.readText(buyStructure, "Name"))
					_buyStructure.setTown(JsonFieldReader.readText(buyStructure, "ConstructionMethodLabel"))
					_buyStructure.setBlock(JsonFieldReader.readText(buyStructure, "FloorNum"))
					_buyStructure.setBuilding(JsonFieldReader.readText(buyStructure, "FloorNameLabel"))

					buyStructures.add(_buyStructure)
				}
				item.setBuyStructures(buyStructures)
			}

			// SaleBuilding is a single object, stored as a one-element list.
			var detail = JsonFieldReader.readObject(addDtlDataObject, "SaleBuilding")
			if (detail != null) {
				val saleBuildings = ArrayList<ContactInfo>()
				val saleBuilding = ContactInfo()

				saleBuilding.setFifthValue(JsonFieldReader.readString(detail, "SaleBlockNumFlg"))
				saleBuilding.setThirdValue(JsonFieldReader.readText(detail, "SaleBlockNumName"))
				saleBuilding.setFourthValue(JsonFieldReader.readText(detail, "SaleBlockNum"))
				saleBuilding.setFifthValue2(JsonFieldReader.readString(detail, "SaleStatusCode"))
				saleBuilding.setSixthValue(JsonFieldReader.readText(detail, "SaleStatusLabel"))
				saleBuilding.setSeventhValue(JsonFieldReader.readText(detail, "SaleRemark"))
				saleBuilding.setEighthValue(JsonFieldReader.readText(detail, "SalePeriodName"))
				saleBuilding.setNinthValue(JsonFieldReader.readText(detail, "MostPriceRange"))

				saleBuildings.add(saleBuilding)
				item.setSaleBuilding(saleBuildings)
			}

			detail = JsonFieldReader.readObject(addDtlDataObject, "ModelHouse")
			if (detail != null) {
				val modelHouse = CatalogGroup()
				modelHouse.setCode(JsonFieldReader.readString(detail, "CompanyId"))
				modelHouse.setName(JsonFieldReader.readText(detail, "OpenStatus"))
				modelHouse.setKind(JsonFieldReader.readText(detail, "Name"))
				modelHouse.setSize(JsonFieldReader.readText(detail, "ModelHouseDiv"))
				modelHouse.setColor(JsonFieldReader.readText(detail, "Address"))
				modelHouse.setWeight(JsonFieldReader.readText(detail, "Remark"))

				modelHouse.setPrice(JsonFieldReader.readText(detail, "Lat"))
				modelHouse.setUnit(JsonFieldReader.readText(detail, "Lon"))
				modelHouse.setMemo(JsonFieldReader.readText(detail, "OpenDate"))
				val modelHouseEvents = JsonFieldReader.toArray(detail, "Events")
				if (modelHouseEvents != null) {
					val modelHouseEvent = ArrayList<Margins>()
					val eventsN = modelHouseEvents.length()
					for (i in 0 until eventsN) {
						val event = modelHouseEvents.getJSONObject(i)
						val _event = CatalogGroup().createEntry()
						_event.setTop(JsonFieldReader.readText(event, "Name"))
						_event.setLeft(JsonFieldReader.readText(event, "StartDate"))
						_event.setBottom(JsonFieldReader.readText(event, "EndDate"))
						_event.setRight(JsonFieldReader.readText(event, "Remark"))

						modelHouseEvent.add(_event)
					}
					modelHouse.setEntries(modelHouseEvent)
				}
				item.setModelHouse(modelHouse)
			}

			var invest = JsonFieldReader.readObject(addDtlDataObject, "InvestBuyAndSell")
			if (invest != null) {
				val buyAndSell = ContactFields()
				buyAndSell.setMobileNumber(JsonFieldReader.readString(invest, "InvestFlg"))
				buyAndSell.setPhone(JsonFieldReader.readText(invest, "BuyAndSellDiv"))
				buyAndSell.setFax(JsonFieldReader.readText(invest, "ConditionDiv"))
				buyAndSell.setAddress(JsonFieldReader.readText(invest, "MonthlyIncomePrice"))
				buyAndSell.setPostalCode(JsonFieldReader.readText(invest, "YieldDiv"))
				buyAndSell.setContactName(JsonFieldReader.readText(invest, "YieldValue"))
				buyAndSell.setEmail(JsonFieldReader.readText(invest, "IncomeRemark"))
				item.setInvestBuyAndSell(buyAndSell)
			}

			val industry = JsonFieldReader.readObject(addDtlDataObject, "Industry")
			if (industry != null) {
				val ind = LabelSet()
				ind.setStationName(JsonFieldReader.readText(industry, "IndustryFlg"))
				ind.setLineName(JsonFieldReader.readText(industry, "BuyAndSellDiv"))
				ind.setCityName(JsonFieldReader.readText(industry, "UseWayDiv"))
				ind.setAreaName(JsonFieldReader.readText(industry, "UseWayRemark"))
				ind.setPrefectureName(JsonFieldReader.readText(industry, "TransferStatus"))
				item.setIndustry(ind)
			}

			val lease = JsonFieldReader.readObject(addDtlDataObject, "Lease")
			if (lease != null) {
				val le = TextValues()
				le.setFirst(JsonFieldReader.readText(lease, "Period"))
				le.setSecond(JsonFieldReader.readText(lease, "MonthlyRent"))
				le.setThird(JsonFieldReader.readText(lease, "RightsCost"))
				le.setFourth(JsonFieldReader.readText(lease, "Deposit"))
				le.setFifth(JsonFieldReader.readText(lease, "Guaranty"))
				item.setLease(le)
			}

			// The same PrivateRoadBear text is stored a second time in its own field.
			value = JsonFieldReader.readText(addDtlDataObject, "PrivateRoadBear")
			item.setPrivateRoadBearTop(value)

			var cellItems = JsonFieldReader.toArray(addDtlDataObject, "ConnectRoads")
			if (cellItems != null) {
				val connectRoadItem = ArrayList<TrackInfo>()
				val cellItemsN = cellItems.length()
				for (i in 0 until cellItemsN) {
					val cellItem = cellItems.getJSONObject(i)
					val _cellItem = TrackInfo()
					_cellItem.setTitle(JsonFieldReader.readText(cellItem, "No"))
					_cellItem.setArtist(JsonFieldReader.readText(cellItem, "PointDiv"))
					_cellItem.setAlbum(JsonFieldReader.readText(cellItem, "ConnectRoadDiv"))
					_cellItem.setGenre(JsonFieldReader.readText(cellItem, "WidthDistance"))
					_cellItem.setYear(JsonFieldReader.readText(cellItem, "SurfDistance"))

					connectRoadItem.add(_cellItem)
				}
				item.setConnectRoads(connectRoadItem)
			}

			value = JsonFieldReader.readText(addDtlDataObject, "ConnectRoadStateDiv")
			item.setConnectRoadStateDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "OpeningDirectionDiv")
			item.setOpeningDirectionDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "CaretakerDiv")
			item.setCaretakerDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ManageFormDiv")
			item.setManageFormDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ManageUnionFlg")
			item.setManageUnionFlg(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ManageCompanyName")
			item.setManageCompanyName(value)
			value = JsonFieldReader.readText(addDtlDataObject, "LandStateDiv")
			item.setLandStateDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildingStateDiv")
			item.setBuildingStateDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildingConditionDiv")
			item.setBuildingConditionDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ConstructCompanyName")
			item.setConstructCompanyName(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ParkingAreaLabel")
			item.setParkingAreaLabel(value)
			value = JsonFieldReader.readText(addDtlDataObject, "MansionParkingDiv")
			item.setMansionParkingDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "HouseParkingDiv")
			item.setHouseParkingDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ParkingRemark")
			item.setParkingRemark(value)

			value = JsonFieldReader.readText(addDtlDataObject, "BuildingPlanPrice")
			item.setBuildingPlanPrice(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildingPlanArea")
			item.setBuildingPlanArea(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ConstructConditionRemark")
			item.setConstructConditionRemark(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ClassLandDiv")
			item.setClassLandDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "OptimumUseWayDiv")
			item.setOptimumUseWayDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ReformPeriod")
			item.setReformPeriod(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ReformContent")
			item.setReformContent(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ReformConstructCompany")
			item.setReformConstructCompany(value)
			value = JsonFieldReader.readText(addDtlDataObject, "HousingHistoryDiv")
			item.setHousingHistoryDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "QuakeproofPeriodDiv")
			item.setQuakeproofPeriodDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "QuakeproofPeriod")
			item.setQuakeproofPeriod(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildingTestPeriodDiv")
			item.setBuildingTestPeriodDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildingTestPeriod")
			item.setBuildingTestPeriod(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildingTestRemark")
			item.setBuildingTestRemark(value)

			val other = JsonFieldReader.readObject(addDtlDataObject, "OtherCostItem")
			if (other != null) {
				val otherItem = SearchFilter()
				// Null elements are skipped, so the list can be shorter than the array.
				array = JsonFieldReader.toArray(other, "ElseCosts", 3)
				if (array != null) {
					val _elseCosts = ArrayList<String>()
					val n = array.length()
					for (i in 0 until n) {
						val elseCost = JsonFieldReader.optString(array, i)
						if (elseCost != null) {
							_elseCosts.add(elseCost)
						}
					}
					otherItem.setKeywords(_elseCosts)
				}
				otherItem.setPrefecture(JsonFieldReader.readText(other, "BlockAssociateFeeSelectDiv"))
				otherItem.setCity(JsonFieldReader.readText(other, "BlockAssociateFee"))
				otherItem.setWard(JsonFieldReader.readText(other, "UsenSelectFlg"))
				otherItem.setDistrict(JsonFieldReader.readText(other, "UsenCost"))
				otherItem.setMinRent(JsonFieldReader.readText(other, "InternetSelectFlg"))
				otherItem.setMaxRent(JsonFieldReader.readText(other, "InternetCost"))
				otherItem.setMinArea(JsonFieldReader.readText(other, "CatvSelectFlg"))
				otherItem.setMaxArea(JsonFieldReader.readText(other, "CatvCost"))
				otherItem.setMinAge(JsonFieldReader.readText(other, "HotSpaRentFeeFlg"))
				otherItem.setMaxAge(JsonFieldReader.readText(other, "HotSpaRightsCostFlg"))
				otherItem.setSortOrder(JsonFieldReader.readText(other, "HotSpaProvideDiv"))
				otherItem.setLayout(JsonFieldReader.readText(other, "HotSpaCost"))
				item.setOtherCostItem(otherItem)
			}

			// These are the AddDtlData companies, kept apart from the top-level Companies parsed
			// into MediaInfo above.
			array = JsonFieldReader.toArray(addDtlDataObject, "Companies")
			if (array != null) {
				val _companiesInfo = ArrayList<ApplicationForm>()
				val n = array.length()
				for (i in 0 until n) {
					val companyInfo = array.getJSONObject(i)
					val _companyInfo = ApplicationForm()
					_companyInfo.setTitle(JsonFieldReader.readString(companyInfo, "CrossId"))
					// The agent name goes into the address slot; the AgentName fallback near the
					// end of this method reads it back from there as the agent name.
					_companyInfo.setAddress(JsonFieldReader.readText(companyInfo, "AgentName"))
					_companyInfo.setAgentTelNum(JsonFieldReader.readText(companyInfo, "AgentTelNum"))
					_companyInfo.setPhone(JsonFieldReader.readText(companyInfo, "ForwardingTelNum"))
					_companyInfo.setBirthDate(JsonFieldReader.readText(companyInfo, "InsideBuildingNo"))
					_companyInfo.setBank(JsonFieldReader.readText(companyInfo, "BusinessHoursFrom"))
					_companyInfo.setBranch(JsonFieldReader.readText(companyInfo, "BusinessHoursTo"))
					_companyInfo.setAccount(JsonFieldReader.readText(companyInfo, "BusinessHoursLabel"))
					_companyInfo.setOwner(JsonFieldReader.readText(companyInfo, "RegularHoliday"))
					_companyInfo.setReference(JsonFieldReader.readText(companyInfo, "Address"))

					val tags = JsonFieldReader.toArray(companyInfo, "TransportLabels", 3)
					if (tags != null) {
						// getTags may return null; a new list is used then.
						var _tags = _companyInfo.getTags()
						if (_tags == null) {
							_tags = ArrayList()
						}
						val n = tags.length()
						for (i in 0 until n) {
							val tag = JsonFieldReader.optString(tags, i)
							if (tag != null) {
								_tags.add(tag)
							}
						}
						_companyInfo.setTags(_tags)
					}
					_companyInfo.setSummary(JsonFieldReader.readText(companyInfo, "TypeLabel"))
					_companyInfo.setStatus(JsonFieldReader.readText(companyInfo, "License"))
					_companyInfo.setRegion(JsonFieldReader.readText(companyInfo, "RealestateOrganization"))
					_companyInfo.setDistrict(JsonFieldReader.readText(companyInfo, "PrComment"))
					_companyInfo.setRoom(JsonFieldReader.readText(companyInfo, "StaffComment"))

					_companiesInfo.add(_companyInfo)
				}
				item.setDetailCompanies(_companiesInfo)
			}

			array = JsonFieldReader.toArray(addDtlDataObject, "CompaniesNewly")
			if (array != null) {
				val _companiesInfo = ArrayList<ApplicationForm>()
				val n = array.length()
				for (i in 0 until n) {
					val companyInfo = array.getJSONObject(i)
					val _companyInfo = ApplicationForm()
					_companyInfo.setNumber(JsonFieldReader.readText(companyInfo, "AgentName"))
					_companyInfo.setAgentTelNum(JsonFieldReader.readText(companyInfo, "AgentTelNum"))
					_companyInfo.setPhone(JsonFieldReader.readText(companyInfo, "ForwardingTelNum"))
					_companyInfo.setEmail(JsonFieldReader.readText(companyInfo, "Remark"))
					_companyInfo.setSummary(JsonFieldReader.readText(companyInfo, "TypeLabel"))
					// DisplayName also goes into the address slot, so the AgentName fallback gets
					// the display name when only CompaniesNewly is present.
					_companyInfo.setAddress(JsonFieldReader.readText(companyInfo, "DisplayName"))
					_companyInfo.setReference(JsonFieldReader.readText(companyInfo, "Address"))
					_companyInfo.setStatus(JsonFieldReader.readText(companyInfo, "License"))
					_companyInfo.setRegion(JsonFieldReader.readText(companyInfo, "RealestateOrganization"))
					_companiesInfo.add(_companyInfo)
				}
				item.setCompaniesNewly(_companiesInfo)
			}

			value = JsonFieldReader.readText(addDtlDataObject, "NewDivision")
			item.setNewDivision(value)
			value = JsonFieldReader.readText(addDtlDataObject, "Direction")
			item.setDirection(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildCondition")
			item.setBuildCondition(value)

			array = JsonFieldReader.toArray(addDtlDataObject, "Facilities")
			if (array != null) {
				val _specialFacilities = ArrayList<String>()
				val n = array.length()
				for (i in 0 until n) {
					val specialFacility = array.getJSONObject(i)
					// Entries without Num are skipped rather than stored as empty.
					val temp = JsonFieldReader.readStringOrNull(specialFacility, "Num")
					if (temp != null) {
						_specialFacilities.add(temp)
					}
				}
				item.setFacilities(_specialFacilities)
			}

			array = JsonFieldReader.toArray(addDtlDataObject, "SpecialInstructions")
			if (array != null) {
				val _specialInstructions = ArrayList<String>()
				val n = array.length()
				for (i in 0 until n) {
					val specialInstruction = array.getJSONObject(i)
					val temp = JsonFieldReader.readStringOrNull(specialInstruction, "Num")
					if (temp != null) {
						_specialInstructions.add(temp)
					}
				}
				item.setSpecialInstructions(_specialInstructions)
			}

			value = JsonFieldReader.readText(addDtlDataObject, "Remark")
			item.setRemark(value)
			value = JsonFieldReader.readText(addDtlDataObject, "Insurance")
			item.setInsurance(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ContractPeriod")
			item.setContractPeriod(value)
			value = JsonFieldReader.readText(addDtlDataObject, "GroupName")
			item.setGroupName(value)

			// workDetails is set whenever AddDtlData exists, even when every field is empty.
			val workDetails = WorkDetails()

			value = JsonFieldReader.readText(addDtlDataObject, "EasementDiv")
			workDetails.setFifthValue(value)
			value = JsonFieldReader.readText(addDtlDataObject, "EasementArea")
			workDetails.setEasementArea(value)
			value = JsonFieldReader.readText(addDtlDataObject, "WaterWorkDiv")
			workDetails.setWaterWorkDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "SewerDiv")
			workDetails.setSewerDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "GasAllElectricDiv")
			workDetails.setGasAllElectricDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "MainFacilityRemark")
			workDetails.setMainFacilityRemark(value)
			value = JsonFieldReader.readText(addDtlDataObject, "SetbackDiv")
			workDetails.setSetbackDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "SetbackArea")
			workDetails.setSetbackArea(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildingPermitReasonDiv")
			workDetails.setBuildingPermitReasonDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildingStandardLawDiv")
			workDetails.setBuildingStandardLawDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildingStandardLawReason")
			workDetails.setBuildingStandardLawReason(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ExceptResidenseDiv")
			workDetails.setExceptResidenseDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ExceptResidenseArea")
			workDetails.setExceptResidenseArea(value)
			value = JsonFieldReader.readText(addDtlDataObject, "ElseBuildingOutline")
			workDetails.setElseBuildingOutline(value)
			value = JsonFieldReader.readText(addDtlDataObject, "NationalLandLawDiv")
			workDetails.setNationalLandLawDiv(value)
			value = JsonFieldReader.readText(addDtlDataObject, "LawRestrict")
			workDetails.setLawRestrict(value)
			value = JsonFieldReader.readText(addDtlDataObject, "EtcLawRestrict")
			workDetails.setEtcLawRestrict(value)
			value = JsonFieldReader.readText(addDtlDataObject, "BuildingConfNum")
			workDetails.setBuildingConfNum(value)
			value = JsonFieldReader.readText(addDtlDataObject, "FarmlandPermitNum")
			workDetails.setFarmlandPermitNum(value)
			value = JsonFieldReader.readText(addDtlDataObject, "DevelopPermitNum")
			workDetails.setDevelopPermitNum(value)

			item.setWorkDetails(workDetails)
		}

		// AddSmrData may be absent; the reader receives null and each id reads as empty.
		val addSmrDataObject = JsonFieldReader.readObject(property, "AddSmrData")

		var cid = JsonFieldReader.readString(addSmrDataObject, "CompanyBuildingId")
		item.setCompanyBuildingId(cid)
		cid = JsonFieldReader.readString(addSmrDataObject, "CpId")
		item.setCpId(cid)
		cid = JsonFieldReader.readString(addSmrDataObject, "CpBuildingId")
		item.setCpBuildingId(cid)

		value = JsonFieldReader.readText(addSmrDataObject, "CancellationDeduction")
		item.setCancellationDeduction(value)

		value = JsonFieldReader.readText(property, "ReformFlg")
		// Only the exact text "true" counts as reformed; "1" or "TRUE" (if equalsText is
		// case-sensitive) do not.
		item.setReformFlg(Formatter.equalsText(value, "true"))
		value = JsonFieldReader.readText(property, "Int_RentFlg")
		item.setIntRentFlg(value)

		// Without an agent name, the first company's name is used
		value = JsonFieldReader.readText(property, "AgentName")
		if (TextUtils.isEmpty(value)) {
			var companies: List<ApplicationForm>
			// Detail companies win over CompaniesNewly. The company count is set only on this
			// path, so a property with its own AgentName keeps the default count.
			if (SearchConditionCodec.isNullOrEmptyList(item.getDetailCompanies())) {
				companies = item.getCompaniesNewly()
			} else {
				companies = item.getDetailCompanies()
			}
			if (!SearchConditionCodec.isNullOrEmptyList(companies)) {
				value = companies[0].getAddress()
				item.setCompanyCount(companies.size)
			}
		}
		item.setAgentName(value)
		// This runs last and unconditionally, so it replaces the NewDivision read from AddDtlData.
		// A missing NewFlg stores an empty string.
		item.setNewDivision(optString(property, "NewFlg") ?: "")

		return item
	}

	@JvmStatic
	fun parseSearchResult(result: JSONObject): RequestState {
		val state = RequestState()
		val resultSets = JsonFieldReader.readObject(result, "ResultSet") ?: return state

		var data = JsonFieldReader.readNumber(resultSets, "TotalResultsAvailable")
		state.setPriority(data.toInt())
		val results = JsonFieldReader.readObject(resultSets, "Result") ?: return state
		var dataArray = JsonFieldReader.toArray(results, "Location")
		if (dataArray != null) {
			// Entries are appended to lists owned by state, so anything already there stays.
			val _areas = state.getItems()
			val n = dataArray.length()
			for (i in 0 until n) {
				val area = dataArray.getJSONObject(i)
				val _subItem = FormNode()
				_subItem.setTitle(JsonFieldReader.readString(area, "GovernmentCode"))
				_subItem.setSubtitle(JsonFieldReader.readText(area, "Name"))
				_subItem.setCode(JsonFieldReader.readNumber(area, "Count"))
				_subItem.setKey(JsonFieldReader.readString(area, "Rank"))
				_areas.add(_subItem)

				val subAreas = JsonFieldReader.toArray(area, "Prefectures")
				if (subAreas != null) {
					val _subAreas = _subItem.getChildren()
					val n = subAreas.length()
					for (j in 0 until n) {
						val subArea = subAreas.getJSONObject(j)
						val _subArea = Settings2()
						_subArea.setFirst(JsonFieldReader.readString(subArea, "GovernmentCode"))
						_subArea.setSecond(JsonFieldReader.readText(subArea, "Name"))
						_subArea.setThird(JsonFieldReader.readText(subArea, "NameShort"))
						_subArea.setCount(JsonFieldReader.readNumber(subArea, "Count"))
						_subArea.setFourth(JsonFieldReader.readString(subArea, "Rank"))
						_subAreas.add(_subArea)

						val groups = JsonFieldReader.toArray(subArea, "Groups")
						if (groups != null) {
							val _groups = _subArea.getItems()
							val n = groups.length()
							for (k in 0 until n) {
								val group = groups.getJSONObject(k)
								val _group = PackageManifest()
								// A group without its own code takes the prefecture's data
								if (JsonFieldReader.readString(group, "GovernmentCode").isEmpty()) {
									_group.setName(JsonFieldReader.readString(subArea, "GovernmentCode"))
									_group.setDescription(JsonFieldReader.readText(subArea, "Name"))
									_group.setVersion(JsonFieldReader.readNumber(subArea, "Count"))
									_group.setIcon(JsonFieldReader.readString(subArea, "Rank"))
								} else {
									_group.setName(JsonFieldReader.readString(group, "GovernmentCode"))
									_group.setDescription(JsonFieldReader.readText(group, "Name"))
									_group.setVersion(JsonFieldReader.readNumber(group, "Count"))
									_group.setIcon(JsonFieldReader.readString(group, "Rank"))
								}
								_groups.add(_group)

								// Each group gets exactly one blank ItemGroup2 holding its Geos,
								// even when Geos is missing.
								val _summary = ItemGroup2()
								_summary.setSummary("")
								_summary.setDetail("")
								_summary.setSortOrder("")
								_summary.setKey("")
								_group.getEntries().add(_summary)

								val geos = JsonFieldReader.toArray(group, "Geos")
								if (geos != null) {
									val _geos = _summary.getEntries()
									val n = geos.length()
									for (l in 0 until n) {
										val geo = geos.getJSONObject(l)
										val _geo = LinkInfo()
										_geo.setTitle(JsonFieldReader.readString(geo, "GovernmentCode"))
										_geo.setLink(JsonFieldReader.readText(geo, "Name"))
										_geo.setPrefix("")
										_geo.setSuffix("")
										_geo.setImage("")
										_geo.setSummary("")
										_geo.setCount(JsonFieldReader.readNumber(geo, "Count"))
										_geo.setLabel(JsonFieldReader.readString(geo, "Rank"))
										_geos.add(_geo)
									}
								}
							}
						}
					}
				}
			}
		}

		// Transport entries go into state's events; each line holds its locations map and stations
		// list.
		dataArray = JsonFieldReader.toArray(results, "Transport")
		if (dataArray != null) {
			val _transports = state.getEvents()
			val n = dataArray.length()
			for (i in 0 until n) {
				val transport = dataArray.getJSONObject(i)
				val _transport = ListingSection()
				_transport.setCode(JsonFieldReader.readString(transport, "Code"))
				_transport.setName(JsonFieldReader.readText(transport, "Name"))
				_transports.add(_transport)

				val lines = JsonFieldReader.toArray(transport, "Lines")
				if (lines != null) {
					val _lines = _transport.getSubItems()
					val n = lines.length()
					for (j in 0 until n) {
						val line = lines.getJSONObject(j)
						val _line = AttributeEntry()
						_line.setCode(JsonFieldReader.readString(line, "Code"))
						_line.setName(JsonFieldReader.readText(line, "Name"))
						_line.setCount(JsonFieldReader.readNumber(line, "Count"))
						_line.setRank(JsonFieldReader.readString(line, "Rank"))
						_lines.add(_line)

						val locations = JsonFieldReader.toArray(line, "Locations")
						if (locations != null) {
							val _locations = _line.getAttributes()
							val n = locations.length()
							for (k in 0 until n) {
								val location = locations.getJSONObject(k)
								// The map is keyed by GovernmentCode, so a repeated code keeps the
								// last name.
								_locations[JsonFieldReader.readString(location, "GovernmentCode")] = JsonFieldReader.readString(location, "Name")
							}
						}

						val startations = JsonFieldReader.toArray(line, "Stations")
						if (startations != null) {
							val _startations = _line.getEntries()
							val n = startations.length()
							for (k in 0 until n) {
								val startation = startations.getJSONObject(k)
								val _startation = Range()
								_startation.setFirst(JsonFieldReader.readString(startation, "Code"))
								_startation.setSecond(JsonFieldReader.readText(startation, "Name"))
								_startation.setThird(JsonFieldReader.readString(startation, "FkcStationCD"))
								_startation.setEighth(JsonFieldReader.readNumber(startation, "Count"))
								_startation.setNinth(JsonFieldReader.readString(startation, "Rank"))
								_startation.setSeventh(JsonFieldReader.readString(startation, "GovernmentCode"))
								_startations.add(_startation)
							}
						}
					}
				}
			}
		}

		dataArray = JsonFieldReader.toArray(results, "Kinds")
		var code: String
		if (dataArray != null) {
			val n = dataArray.length()
			for (i in 0 until n) {
				val kind = dataArray.getJSONObject(i)
				code = JsonFieldReader.readString(kind, "Code")
				data = JsonFieldReader.readString(kind, "Count")
				// Entries with an empty Code or Count are skipped; the guard means getString below
				// never misses. A repeated code overwrites the earlier count.
				if (code.isNotEmpty() && data.isNotEmpty()) {
					val k = kind.getString("Code")
					val v = kind.getString("Count")
					state.getHeaders().put(k, v!!)
				}
			}
		}

		// other may be null; toArray is given null and every section reading from it is skipped.
		val other = JsonFieldReader.readObject(results, "Other")
		dataArray = JsonFieldReader.toArray(other, "DetailRoomLayouts")
		if (dataArray != null) {
			// All the sections below share state.getParams(), and their prefixes keep keys apart.
			// For example, Code "3" with Count "12" becomes "rl_3" = "12".
			val _roomLayouts = state.getParams()
			val n = dataArray.length()
			for (i in 0 until n) {
				val roomLayout = dataArray.getJSONObject(i)
				code = JsonFieldReader.readString(roomLayout, "Code")
				data = JsonFieldReader.readString(roomLayout, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_roomLayouts.put("rl_$code", data!!)
				}
			}
		}

		dataArray = JsonFieldReader.toArray(other, "SiteRightsForms")
		if (dataArray != null) {
			val n = dataArray.length()
			for (i in 0 until n) {
				val structure = dataArray.getJSONObject(i)
				code = JsonFieldReader.readString(structure, "Code")
				data = JsonFieldReader.readString(structure, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					// Only code "10" is recorded, as "srf10flg"; other site rights codes are
					// ignored.
					if (code == "10") {
						state.getParams().put("srf10flg", data!!)
					}
				}
			}
		}

		dataArray = JsonFieldReader.toArray(other, "Dates")
		if (dataArray != null) {
			val _informationOpens = state.getParams()
			val n = dataArray.length()
			for (i in 0 until n) {
				val informationOpen = dataArray.getJSONObject(i)
				code = JsonFieldReader.readString(informationOpen, "Code")
				data = JsonFieldReader.readString(informationOpen, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_informationOpens.put("infoopen_$code", data!!)
				}
			}
		}

		dataArray = JsonFieldReader.toArray(other, "Ages")
		if (dataArray != null) {
			val _ages = state.getParams()
			val n = dataArray.length()
			for (i in 0 until n) {
				val age = dataArray.getJSONObject(i)
				code = JsonFieldReader.readString(age, "Code")
				data = JsonFieldReader.readString(age, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_ages.put("age_$code", data!!)
				}
			}
		}

		dataArray = JsonFieldReader.toArray(other, "Minutes")
		if (dataArray != null) {
			val _minutes = state.getParams()
			val n = dataArray.length()
			for (i in 0 until n) {
				val minute = dataArray.getJSONObject(i)
				code = JsonFieldReader.readString(minute, "Code")
				data = JsonFieldReader.readString(minute, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_minutes.put("minsttime_$code", data!!)
				}
			}
		}

		dataArray = JsonFieldReader.toArray(other, "AllMinutes")
		if (dataArray != null) {
			val _allMinutes = state.getParams()
			val n = dataArray.length()
			for (i in 0 until n) {
				val allMinute = dataArray.getJSONObject(i)
				code = JsonFieldReader.readString(allMinute, "Code")
				data = JsonFieldReader.readString(allMinute, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_allMinutes.put("minalltime_$code", data!!)
				}
			}
		}

		dataArray = JsonFieldReader.toArray(other, "Rents")
		if (dataArray != null) {
			val _rents = state.getParams()
			val n = dataArray.length()
			for (i in 0 until n) {
				val rent = dataArray.getJSONObject(i)
				code = JsonFieldReader.readString(rent, "Code")
				data = JsonFieldReader.readString(rent, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_rents.put("rentflg_$code", data!!)
				}
			}
		}

		// BuyPickOuts is read from Result, not from Other, and is keyed by Num instead of Code.
		dataArray = JsonFieldReader.toArray(results, "BuyPickOuts")
		if (dataArray != null) {
			val _conditions = state.getParams()
			val n = dataArray.length()
			for (i in 0 until n) {
				val condition = dataArray.getJSONObject(i)
				code = JsonFieldReader.readString(condition, "Num")
				data = JsonFieldReader.readString(condition, "Count")
				if (code.isNotEmpty() && data.isNotEmpty()) {
					_conditions.put("condition_$code", data!!)
				}
			}
		}

		return state
	}

}
