/*
 * Turns search-API JSON into app model objects. parseSearchResult builds the facet tree and the
 * count parameters of one search response. parseMansions maps each element of SearchResult.Mansion
 * to one PropertyDetail. Fields are read through JsonHelper accessors, while the direct org.json
 * getString and getJSONObject calls throw JSONException when a key is missing or holds another
 * type. The facet tree is sorted level by level with the private compare functions, and the object
 * keeps no state between calls.
 */
package app.alert.json

import android.text.TextUtils
import app.alert.json.JsonHelper.getIntString
import app.alert.json.JsonHelper.getSafeString
import app.alert.json.JsonHelper.getStringOrEmpty
import app.alert.json.JsonHelper.getStringOrNull
import app.alert.json.JsonHelper.hasObject
import app.alert.json.JsonHelper.optJSONObject
import app.alert.json.JsonHelper.optObject
import app.alert.json.JsonHelper.toArray
import app.endpoints.PlanType
import app.endpoints.EstateType
import app.extensions.getObjectList
import app.extensions.optList
import app.listing2.AddressFields
import app.listing2.ArticleContent
import app.listing2.AttributeEntry
import app.listing2.CaptionedImage
import app.listing2.CatalogEntry
import app.listing2.FormNode
import app.listing2.ItemGroup2
import app.listing2.LinkInfo
import app.listing2.ListingSection
import app.listing2.MediaInfo
import app.listing2.PackageManifest
import app.listing2.ProfileDetails
import app.listing2.PropertyDetail
import app.listing2.PropertyDetails
import app.listing2.Range
import app.listing2.RequestState
import app.listing2.SectionGroup
import app.listing2.Settings2
import app.listing2.ShippingAddress
import app.search.MansionDigestItem
import app.util2.AnalyticsLogger
import app.util2.StringUtils
import java.util.LinkedList
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

object MansionParser {
  /**
   * True when the URL contains the literal, case-sensitive substring "NoImage". parseMansions uses
   * it together with an emptiness check to drop placeholder images from every image list it
   * builds.
   */
  private fun isNoImage(url: String): Boolean = url.contains("NoImage")

  /**
   * Reads the MansionDigest list of one mansion and keeps only entries whose type is "2" and whose
   * image URL is not blank, each becoming a caption and URL pair. A missing list gives an empty
   * result. A JSONException is logged through AnalyticsLogger and also yields an empty list, so a
   * bad digest does not abort parsing of the surrounding mansion.
   */
  private fun parseDigests(mansionJSONObject: JSONObject): List<CaptionedImage> {
    val list = try {
      mansionJSONObject.getObjectList(MansionDigestItem::class.java, "MansionDigest")
        ?: return emptyList()
    } catch (e: JSONException) {
      val tag = MansionParser::class.java.simpleName
      AnalyticsLogger.logError(tag, "$tag:parse error. ${e.message}", e)
      return emptyList()
    }

    // The source order of the digests is kept, and only entries that pass the filter are turned
    // into CaptionedImage objects.
    return list
      .filter { it.type == "2" && it.imageUrl.isNotBlank() }
      .map { CaptionedImage(it.caption, it.imageUrl) }
  }

  /**
   * Builds a RequestState from a search response. priority takes HitCount. items gets the area
   * hierarchy (area, prefecture, group, middle, geo), and events gets the transport hierarchy
   * (group, line, station). params collects count strings for pick-out and other-query options
   * under prefixed keys. A JSONException from getJSONObject on a non-object element propagates to
   * the caller.
   */
  @Throws(JSONException::class)
  fun parseSearchResult(json: JSONObject): RequestState {
    val result = RequestState()
    // toInt throws NumberFormatException, not JSONException, when the HitCount string is not a
    // plain decimal integer, for example "1,200".
    result.priority = getIntString(json, "HitCount").toInt()
    // Without SearchResult only the hit count is filled in; items, events and params stay as a new
    // RequestState has them.
    val searchResult = optJSONObject(json, "SearchResult") ?: return result

    // Area level: each Location entry becomes a FormNode whose title is the area code. Every lower
    // level hangs off it through nested children, items and entries lists that are filled while
    // walking the JSON depth first.
    toArray(searchResult, "Location", 2)?.let { locations ->
      for (i in 0 until locations.length()) {
        val item = locations.getJSONObject(i)
        val area = FormNode().apply {
          title = getStringOrEmpty(item, "AreaCD")
          subtitle = getSafeString(item, "AreaName")
          code = getIntString(item, "Count")
        }
        result.items.add(area)

        toArray(item, "Prefecture", 2)?.let { prefectures ->
          for (j in 0 until prefectures.length()) {
            val prefectureItem = prefectures.getJSONObject(j)
            // Prefecture level: PrefectureCD goes in first, which is the key comparePrefecture
            // sorts by; the full and short names go in second and third.
            val prefecture = Settings2().apply {
              first = getStringOrEmpty(prefectureItem, "PrefectureCD")
              second = getSafeString(prefectureItem, "PrefectureName")
              third = getSafeString(prefectureItem, "PrefectureNameShort")
              count = getIntString(prefectureItem, "Count")
            }
            area.children.add(prefecture)

            toArray(prefectureItem, "Group", 2)?.let { groups ->
              for (k in 0 until groups.length()) {
                val groupItem = groups.getJSONObject(k)
                val group = PackageManifest().apply {
                  name = getStringOrEmpty(groupItem, "GroupCD")
                  description = getSafeString(groupItem, "GroupName")
                  version = getIntString(groupItem, "Count")
                }
                prefecture.items.add(group)

                toArray(groupItem, "Middle", 2)?.let { middles ->
                  for (l in 0 until middles.length()) {
                    val middleItem = middles.getJSONObject(l)
                    // Middle level: the code goes in summary, the name in detail and the count in
                    // sortOrder; its geo entries are later sorted by GeoCD.
                    val middle = ItemGroup2().apply {
                      summary = getStringOrEmpty(middleItem, "MiddleCD")
                      detail = getSafeString(middleItem, "MiddleName")
                      sortOrder = getIntString(middleItem, "Count")
                    }
                    group.entries.add(middle)

                    toArray(middleItem, "Geo", 2)?.let { geos ->
                      for (m in 0 until geos.length()) {
                        val geoItem = geos.getJSONObject(m)
                        val geo = LinkInfo().apply {
                          title = getStringOrEmpty(geoItem, "GeoCD")
                          link = getSafeString(geoItem, "GeoName")
                          count = getIntString(geoItem, "Count")
                          prefix = ""
                          suffix = ""
                          image = ""
                          summary = ""
                        }
                        middle.entries.add(geo)
                      }

                      // Sorting happens once per level, after all children have been added, and
                      // only when hasObject reports the key on the parent. Codes compare as
                      // strings, so "13101" comes before "13102", but "9" sorts after "10".
                      if (hasObject(middleItem, "Geo")) {
                        middle.entries.sortWith { a, b -> compareGeo(a, b) }
                      }
                    }
                  }
                }
              }
            }
          }

          // Prefectures within an area are sorted by code after all their groups are attached;
          // groups and middles keep their JSON order because no sort is applied to them.
          if (hasObject(item, "Prefecture")) {
            area.children.sortWith { a, b -> comparePrefecture(a, b) }
          }
        }
      }

      // Areas are sorted by AreaCD last, after every subtree is complete.
      if (hasObject(searchResult, "Location")) {
        result.items.sortWith { a, b -> compareArea(a, b) }
      }
    }

    // Transport level: each Transport entry becomes a ListingSection with GroupCD as its title and
    // holds AttributeEntry lines. Each line carries a prefecture map and an ordered station list.
    toArray(searchResult, "Transport", 2)?.let { transports ->
      for (i in 0 until transports.length()) {
        val transportItem = transports.getJSONObject(i)
        val transport = ListingSection().apply {
          title = getStringOrEmpty(transportItem, "GroupCD")
          area = getSafeString(transportItem, "GroupName")
        }
        result.events.add(transport)

        toArray(transportItem, "Train", 2)?.let { trains ->
          for (j in 0 until trains.length()) {
            val trainItem = trains.getJSONObject(j)
            val train = AttributeEntry().apply {
              label = getStringOrEmpty(trainItem, "LineCD")
              description = getSafeString(trainItem, "LineName")
              count = getIntString(trainItem, "Count")
            }
            transport.subItems.add(train)

            toArray(trainItem, "LineLocation", 2)?.let { lineLocations ->
              for (k in 0 until lineLocations.length()) {
                val lineLocationItem = lineLocations.getJSONObject(k)
                // Prefectures that a line passes through are keyed by PrefectureCD. A repeated
                // code overwrites the earlier name.
                train.attributes[getStringOrEmpty(lineLocationItem, "PrefectureCD")] = getStringOrEmpty(lineLocationItem, "PrefectureName")
              }
            }

            // Stations go into a TreeMap keyed by FkcStationCD (stored in third), so they are
            // added to the line in ascending string order of that code. Stations with the same
            // code collapse into one, and the later one wins. For example, codes "200", "100",
            // "200" give two entries, ordered "100" then "200".
            toArray(trainItem, "Station", 2)?.let { stations ->
              val sorted = TreeMap<String, Range>()
              for (k in 0 until stations.length()) {
                val stationItem = stations.getJSONObject(k)
                // StationCD goes in first, the name in second, FkcStationCD in third, the count in
                // eighth and GeoCD in seventh.
                val sub = Range().apply {
                  first = getStringOrEmpty(stationItem, "StationCD")
                  second = getSafeString(stationItem, "StationName")
                  third = getStringOrEmpty(stationItem, "FkcStationCD")
                  eighth = getIntString(stationItem, "Count")
                  seventh = getStringOrEmpty(stationItem, "GeoCD")
                }
                sorted[sub.third] = sub
              }
              for ((_, value) in sorted.entries) {
                train.entries.add(value)
              }
            }
          }

          // Lines are sorted by LineCD only after their stations and prefectures are filled; the
          // stations keep their TreeMap order.
          if (hasObject(transportItem, "Train")) {
            transport.subItems.sortWith { a, b -> compareLine(a, b) }
          }
        }
      }

      // Transport groups are sorted by GroupCD once all of them are built.
      if (hasObject(searchResult, "Transport")) {
        result.events.sortWith { a, b -> compareTrain(a, b) }
      }
    }

    // Each PickOut member is expected to be an object with a Count, and its key becomes
    // params["condition_<key>"]. Members with an empty key or an empty count are skipped, and
    // getJSONObject throws if a member is not an object. Example: {"5":{"Count":"42"}} adds
    // condition_5 = "42".
    optJSONObject(searchResult, "PickOut")?.let { pickOut ->
      for (key in pickOut.keys().asSequence()) {
        val obj = pickOut.getJSONObject(key)
        val count = getStringOrEmpty(obj, "Count")
        if (key.isNotEmpty() && count.isNotEmpty()) {
          result.params["condition_$key"] = count
        }
      }
    }

    // The four OtherQuery groups below use the same loop as PickOut, each with its own key prefix:
    // rl_, minsttime_, minalltime_ and mip_.
    val otherQuery = optJSONObject(searchResult, "OtherQuery")
    optJSONObject(otherQuery, "RoomLayout")?.let { roomLayouts ->
      for (key in roomLayouts.keys().asSequence()) {
        val obj = roomLayouts.getJSONObject(key)
        val count = getStringOrEmpty(obj, "Count")
        if (key.isNotEmpty() && count.isNotEmpty()) {
          result.params["rl_$key"] = count
        }
      }
    }

    optJSONObject(otherQuery, "MinFromStation")?.let { minFromStation ->
      for (key in minFromStation.keys().asSequence()) {
        val obj = minFromStation.getJSONObject(key)
        val count = getStringOrEmpty(obj, "Count")
        if (key.isNotEmpty() && count.isNotEmpty()) {
          result.params["minsttime_$key"] = count
        }
      }
    }

    optJSONObject(otherQuery, "BusInclude")?.let { busInclude ->
      for (key in busInclude.keys().asSequence()) {
        val obj = busInclude.getJSONObject(key)
        val count = getStringOrEmpty(obj, "Count")
        if (key.isNotEmpty() && count.isNotEmpty()) {
          result.params["minalltime_$key"] = count
        }
      }
    }

    optJSONObject(otherQuery, "MovableIntoPeriod")?.let { movablePeriods ->
      for (key in movablePeriods.keys().asSequence()) {
        val obj = movablePeriods.getJSONObject(key)
        val count = getStringOrEmpty(obj, "Count")
        if (key.isNotEmpty() && count.isNotEmpty()) {
          // Key "0" is renamed to "99" in the parameter name. Example: MovableIntoPeriod
          // {"0":{"Count":"7"}} gives mip_99 = "7", while key "3" gives mip_3.
          result.params["mip_${if (key == "0") "99" else key}"] = count
        }
      }
    }
    return result
  }

  /**
   * Maps every SearchResult.Mansion element to a PropertyDetail, in array order. Each mansion is
   * read section by section (images, facilities, environment, room layouts, locations, sale
   * buildings, periods, transport, model room, events, structure, companies, life information,
   * appeals, digests, campaign), and every result lands on one detail object. A missing
   * SearchResult or Mansion array returns an empty list. A JSONException from a direct getString
   * or getJSONObject call propagates and discards the whole result.
   */
  fun parseMansions(jsonObject: JSONObject?): MutableList<PropertyDetail> {
    val details = LinkedList<PropertyDetail>()
    val searchResult = optJSONObject(jsonObject, "SearchResult") ?: return details
    val mansions = toArray(searchResult, "Mansion") ?: return details

    // Sale period used in the estate id; kept from the last parsed sale building data
    var salePeriodId = "01"
    for (i in 0 until mansions.length()) {
      val mansion = mansions.getJSONObject(i)
      // estateType is fixed to the new-apartment code for every mansion and is also stored as the
      // detail's title.
      val estateType = EstateType.NEW_APARTMENT.code
      val buildingId = getStringOrEmpty(mansion, "BuildingID")
      val detail = PropertyDetail().apply {
        title = estateType
        subtitle = buildingId
        availability = getStringOrEmpty(mansion, "GradeFlg")
      }

      // Image choice: gallery images come first, and if none pass the filters, the Image array is
      // used instead. Each kept block has the URL in thirdValue, the file name in fourthValue and
      // the caption in fifthValue.
      val imageBlocks = ArrayList<ProfileDetails>()
      toArray(mansion, "MansionGallery")?.let { mansionGallery ->
        val blocks = ArrayList<ProfileDetails>()
        for (j in 0 until mansionGallery.length()) {
          val item = mansionGallery.getJSONObject(j)
          val imageUrl = getSafeString(item, "MansionGalleryImageUrl")
          if (imageUrl.isNotEmpty() && !isNoImage(imageUrl)) {
            blocks.add(ProfileDetails().apply {
              fifthValue = getSafeString(item, "MansionGalleryImageCaption")
              fourthValue = getSafeString(item, "MansionGalleryImageUrlFileName")
              thirdValue = imageUrl
            })
          }
        }
        imageBlocks.addAll(blocks)
      }

      val mainImageUrl = getSafeString(mansion, "MainImageUrl")
      // The main image is appended after the gallery images only when the gallery already produced
      // more than one block. Example: 3 gallery images give 4 blocks, while 1 gallery image gives
      // 1 block.
      if (mainImageUrl.isNotEmpty() && !isNoImage(mainImageUrl)) {
        val mainBlocks = ArrayList<ProfileDetails>()
        mainBlocks.add(ProfileDetails().apply {
          thirdValue = mainImageUrl
        })
        if (imageBlocks.size > 1) {
          imageBlocks.addAll(mainBlocks)
        }
      }

      // The fallback runs only when both the gallery step and the main-image step left the list
      // empty.
      if (imageBlocks.isEmpty()) {
        toArray(mansion, "Image")?.let { array ->
          for (j in 0 until array.length()) {
            val item = array.getJSONObject(j)
            val imageUrl = getSafeString(item, "ImageUrl")
            if (imageUrl.isNotEmpty() && !isNoImage(imageUrl)) {
              imageBlocks.add(ProfileDetails().apply {
                fifthValue = getSafeString(item, "ImageCaption")
                fourthValue = getSafeString(item, "ImageUrlFileName")
                thirdValue = imageUrl
              })
            }
          }
        }
      }
      detail.blockList = imageBlocks

      val mapField = getStringOrEmpty(mansion, "RoomLayoutFlg")
      // isMapAvailable is derived from RoomLayoutFlg through StringUtils.isFlagSet.
      detail.isMapAvailable = StringUtils.isFlagSet(mapField)

      val facilities = ArrayList<ProfileDetails>()
      // Facilities are flattened: items from every facility group go into one list in
      // group-then-item order, skipping empty and placeholder URLs. The name goes to fifthValue
      // and the detail to sixthValue.
      toArray(mansion, "Facilities")?.let { facilitiesArray ->
        for (j in 0 until facilitiesArray.length()) {
          val facilityGroup = facilitiesArray.getJSONObject(j)
          toArray(facilityGroup, "FacilitiesItem")?.let { facilityItems ->
            for (k in 0 until facilityItems.length()) {
              val item = facilityItems.getJSONObject(k)
              val imageUrl = getSafeString(item, "FacilitiesImageUrl")
              if (imageUrl.isNotEmpty() && !isNoImage(imageUrl)) {
                facilities.add(ProfileDetails().apply {
                  fifthValue = getSafeString(item, "FacilitiesName")
                  sixthValue = getSafeString(item, "FacilitiesDetail")
                  thirdValue = imageUrl
                })
              }
            }
          }
        }
      }
      detail.detailBlocks = facilities

      val environments = ArrayList<ProfileDetails>()
      toArray(mansion, "EnvironmentItem")?.let { environmentItems ->
        for (j in 0 until environmentItems.length()) {
          val item = environmentItems.getJSONObject(j)
          val imageUrl = getSafeString(item, "EnvironmentImageUrl")
          if (imageUrl.isNotEmpty() && !isNoImage(imageUrl)) {
            environments.add(ProfileDetails().apply {
              fifthValue = getSafeString(item, "EnvironmentImageCaption")
              sixthValue = getSafeString(item, "EnvironmentDetail")
              thirdValue = imageUrl
            })
          }
        }
      }
      detail.summaryBlocks = environments

      // Room layout images, keyed by building label and layout name so that they come out sorted
      val layoutImages = ArrayList<ProfileDetails>()
      val layoutImageMap = HashMap<String, ProfileDetails>()
      toArray(mansion, "SaleBuildingData")?.let { saleBuildings ->
        for (j in 0 until saleBuildings.length()) {
          val saleBuilding = saleBuildings.getJSONObject(j)
          val saleBuildingName = getStringOrEmpty(saleBuilding, "SaleBuildingName")
          var buildingLabel = if (StringUtils.lengthOf(saleBuildingName) > 0) {
            val prefix = if (StringUtils.lengthOf("") > 0) "" + " " else ""
            prefix + saleBuildingName
          } else {
            ""
          }
          val salePeriodName = getStringOrEmpty(saleBuilding, "SalePeriodName")
          if (StringUtils.lengthOf(salePeriodName) > 0) {
            if (StringUtils.lengthOf(buildingLabel) > 0) {
              buildingLabel += " "
            }
            buildingLabel += salePeriodName
          }
          if (StringUtils.lengthOf(buildingLabel) > 0) {
            buildingLabel += "\u3000"
          }

          toArray(saleBuilding, "RoomLayoutItem")?.let { roomLayouts ->
            for (k in 0 until roomLayouts.length()) {
              val roomLayout = roomLayouts.getJSONObject(k)
              val layoutName = getStringOrEmpty(roomLayout, "RoomLayoutName")
              // typeText and layoutText are display strings with fixed labels. layoutText puts
              // layout, exclusive area, balcony area and price on separate lines.
              val typeText = "タイプ : $buildingLabel$layoutName"
              val layoutText = "間取り : " + getStringOrEmpty(roomLayout, "RoomLayoutDisplay") +
                "\n専有面積 : " + getStringOrEmpty(roomLayout, "MonopolyAreaDisplay") +
                "\nバルコニー面積 : " + getStringOrEmpty(roomLayout, "BalconyAreaDisplay") +
                "\n価格 : " + getStringOrEmpty(roomLayout, "PriceDisplay")

              toArray(roomLayout, "Image")?.let { layoutImageArray ->
                for (m in 0 until layoutImageArray.length()) {
                  val imageItem = layoutImageArray.getJSONObject(m)
                  val layoutImage = ProfileDetails().apply {
                    // Unlike the other reads, getString throws JSONException when an image lacks
                    // ImageUrl, which ends the whole parseMansions call.
                    thirdValue = imageItem.getString("ImageUrl")
                    fifthValue = typeText
                    sixthValue = layoutText
                    seventhValue = getStringOrEmpty(roomLayout, "RoomLayoutName")
                    eighthValue = getStringOrEmpty(roomLayout, "RoomLayoutDisplay")
                    ninthValue = getStringOrEmpty(roomLayout, "MonopolyAreaDisplay")
                    tenthValue = getStringOrEmpty(roomLayout, "BalconyAreaDisplay")
                    eleventhValue = getStringOrEmpty(roomLayout, "PriceDisplay")
                    twelfthValue = buildingLabel
                  }
                  if (StringUtils.lengthOf(layoutImage.seventhValue) > 0) {
                    layoutImageMap[layoutImage.twelfthValue + layoutImage.seventhValue] = layoutImage
                  }
                }
              }
            }
          }
        }
      }
      // toSortedMap orders the keys by natural String order, so images come out grouped by
      // building label and then by layout name, whatever the JSON order.
      for ((_, value) in layoutImageMap.toSortedMap().entries) {
        layoutImages.add(value)
      }
      detail.roomLayoutImages = layoutImages

      var buildingName = getSafeString(mansion, "BuildingName")
      val locations = ArrayList<ShippingAddress>()
      var fullAddress = ""
      // The first Location supplies latitude, longitude and full address, and also the building
      // name from Address when BuildingName is empty. Every entry, the first included, is still
      // copied into a ShippingAddress.
      toArray(mansion, "Location")?.let { locationArray ->
        for (j in 0 until locationArray.length()) {
          val item = locationArray.getJSONObject(j)
          val lat = getSafeString(item, "Latitude")
          val lon = getSafeString(item, "Longitude")
          val addressFull = getSafeString(item, "AddressFull")
          if (j == 0) {
            if (buildingName.isEmpty()) {
              buildingName = getSafeString(item, "Address")
            }
            detail.latitude = lat
            detail.longitude = lon
            fullAddress = addressFull
          }
          val location = ShippingAddress()
          location.name = getSafeString(item, "AreaCD")
          location.phone = getSafeString(item, "Area")
          // zip holds the prefecture code that StringUtils.prefectureCodeOf derives from the
          // prefecture name, while region keeps the name itself.
          location.zip = StringUtils.prefectureCodeOf(getSafeString(item, "Prefecture"))
          location.region = getSafeString(item, "Prefecture")
          location.province = getSafeString(item, "PrefectureShort")
          // geoCode is reassigned on every iteration, so it ends with the GeoCD of the last
          // Location entry.
          detail.geoCode = getSafeString(item, "GeoCD")
          location.city = getSafeString(item, "GeoCD")
          location.state = getSafeString(item, "City")
          location.door = getSafeString(item, "Town")
          location.company = lat
          location.title = lon
          location.line1 = addressFull
          locations.add(location)
        }
      }
      detail.locations = locations
      detail.buildingName = buildingName
      detail.fullAddress = fullAddress
      detail.isNew = StringUtils.isFlagSet(getSafeString(mansion, "InformationNewFlg"))
      detail.isUpdated = StringUtils.isFlagSet(getSafeString(mansion, "InformationUpFlg"))
      detail.isNewAppearance = StringUtils.isFlagSet(getSafeString(mansion, "NewAppearanceFlg"))
      detail.salesPoint = getSafeString(mansion, "SalesPoint")

      // This is a second pass over SaleBuildingData. It produces one PropertyDetails per sale
      // building, the price range across them, and summary fields taken from the first entry.
      val roomDetails = ArrayList<PropertyDetails>()
      var minPrice = Long.MAX_VALUE
      var maxPrice = 0L
      toArray(mansion, "SaleBuildingData")?.let { rooms ->
        for (j in 0 until rooms.length()) {
          val room = rooms.getJSONObject(j)
          val property = PropertyDetails().apply {
            title = getSafeString(room, "SalePeriodID")
            subtitle = getSafeString(room, "SalePeriodName")
            address = getSafeString(room, "PriceDisplay")
          }

          // A PriceUndecidedFlg of "1" marks both the entry (detailShown) and the whole detail
          // (isPrintable). It also leaves the from/to prices unset and keeps the entry out of the
          // min/max price calculation below.
          if ("1" == getStringOrEmpty(room, "PriceUndecidedFlg")) {
            property.detailShown = true
            detail.isPrintable = true
          } else {
            property.area = getStringOrEmpty(room, "PriceFrom")
            property.rent = getStringOrEmpty(room, "PriceTo")
          }

          property.layout = getSafeString(room, "SaleBuildingName")
          property.deposit = getSafeString(room, "SaleStatus")
          property.station = getSafeString(room, "SalePeriodComment")
          property.buildYear = getSafeString(room, "MostPriceRange")
          property.floor = getSafeString(room, "RoomLayoutDisplay")

          // images collects one RoomLayoutDisplay string per sale building, not image URLs.
          detail.images.add(getSafeString(room, "RoomLayoutDisplay"))

          property.direction = getStringOrEmpty(room, "RoomLayout")
          property.price = getSafeString(room, "MonopolyAreaDisplay")
          property.managementFee = getStringOrEmpty(room, "MonopolyAreaFrom")
          property.totalUnits = getStringOrEmpty(room, "MonopolyAreaTo")
          property.note = getSafeString(room, "SaleBlockNumDisplay")
          property.contact = getSafeString(room, "MonthlyManageCost")
          property.website = getSafeString(room, "MonthlyRepairReserve")
          property.parking = getSafeString(room, "RepairReserveFund")
          property.notice = getSafeString(room, "OtherCost")
          roomDetails.add(property)

          if (!property.detailShown) {
            // Prices are parsed with 0 as the fallback, so an unparseable or empty PriceFrom pulls
            // minPrice down to 0. Example: priced rooms of 3000 to 4500 and 2800 to 5000 give
            // minPrice 2800 and maxPrice 5000.
            val priceFrom = StringUtils.parseLongOrDefault(getStringOrEmpty(room, "PriceFrom"), 0)
            if (minPrice > priceFrom) {
              minPrice = priceFrom
            }
            val priceTo = StringUtils.parseLongOrDefault(getStringOrEmpty(room, "PriceTo"), 0)
            if (maxPrice < priceTo) {
              maxPrice = priceTo
            }
          }

          // The first sale building supplies the summary fields. area falls back to a fixed
          // placeholder string when PriceDisplay is empty, and salePeriodId takes its SalePeriodID
          // for the estate id below.
          if (j == 0) {
            if (property.address.isEmpty()) {
              detail.area = "未定"
            } else {
              detail.area = property.address
            }
            detail.rightsNote = property.managementFee
            detail.statusNote = property.totalUnits
            detail.footnote = property.floor
            salePeriodId = property.title
          }
        }
      }
      detail.floors = roomDetails
      // These are sentinel checks: summaryText is set only if at least one priced entry was seen,
      // and headline only if the largest PriceTo is above zero. Otherwise both keep their previous
      // values.
      if (minPrice != Long.MAX_VALUE) {
        detail.summaryText = minPrice.toString()
      }
      if (maxPrice != 0L) {
        detail.headline = maxPrice.toString()
      }

      // Estate id: prefix by estate type, new apartments also carry the sale period
      val estateKind = EstateType.fromCode(estateType)
      // The estate id is empty when BuildingID is empty. Otherwise a one-letter prefix chosen by
      // estate kind goes before the building id, and new apartments also append the sale period.
      // Example: BuildingID "12345" with a first SalePeriodID of "02" gives "n1234502".
      val estateId = if (!TextUtils.isEmpty(buildingId)) {
        if (estateKind == EstateType.NEW_APARTMENT) {
          "n$buildingId$salePeriodId"
        } else if (estateKind == EstateType.USED_APARTMENT || estateKind == EstateType.USED_HOUSE ||
          estateKind == EstateType.LAND || estateKind == EstateType.NEW_HOUSE ||
          estateKind == EstateType.LAND_SELL
        ) {
          "b$buildingId"
        } else if (estateKind == EstateType.RENTAL) {
          "r$buildingId"
        } else {
          buildingId
        }
      } else {
        ""
      }
      detail.estateId = estateId

      toArray(mansion, "MovableIntoPeriodItem")?.let { movableIntoPeriodItem ->
        val sb = StringBuilder()
        // buildingType captures the builder after the first item only, while buildingYear gets all
        // displays joined by " / ". Example: displays "A" and "B" give buildingType "A" and
        // buildingYear "A / B". A separator is added only once the builder is non-empty.
        for (j in 0 until movableIntoPeriodItem.length()) {
          if (sb.isNotEmpty()) {
            sb.append(" / ")
          }

          val item = movableIntoPeriodItem.getJSONObject(j)
          sb.append(getSafeString(item, "MovableIntoPeriodDisplay"))
          if (j == 0) {
            detail.buildingType = sb.toString()
          }
        }
        if (sb.isNotEmpty()) {
          detail.buildingYear = sb.toString()
        }
      }

      toArray(mansion, "CompletePeriodItem")?.let { completePeriodItem ->
        val sb = StringBuilder()
        // direction gets all CompletePeriodDisplay values joined by " / ", while features receives
        // each raw CompletePeriod value, one per item, empty values included.
        for (j in 0 until completePeriodItem.length()) {
          if (sb.isNotEmpty()) {
            sb.append(" / ")
          }

          val item = completePeriodItem.getJSONObject(j)
          sb.append(getSafeString(item, "CompletePeriodDisplay"))
          detail.features.add(getSafeString(item, "CompletePeriod"))
        }

        if (sb.isNotEmpty()) {
          detail.direction = sb.toString()
        }
      }

      val tags = ArrayList<String>()
      val rooms = ArrayList<ArticleContent>()
      // Each Transport item yields one ArticleContent with line, station, walking and bus fields.
      // tags gets TransportDisplay only from items that contain that key, and caption takes the
      // StationCD of the first item.
      toArray(mansion, "Transport")?.let { transport ->
        for (j in 0 until transport.length()) {
          val transportItem = transport.getJSONObject(j)

          if (transportItem.has("TransportDisplay")) {
            tags.add(getSafeString(transportItem, "TransportDisplay"))
          }
          val room = ArticleContent().apply {
            title = getStringOrEmpty(transportItem, "TrainCD")
            summary = getStringOrEmpty(transportItem, "TrainName")
            link = getStringOrEmpty(transportItem, "StationCD")
            imageUrl = getStringOrEmpty(transportItem, "StationName")
            author = getStringOrEmpty(transportItem, "TrainPrefectureCD")
            date = getStringOrEmpty(transportItem, "DistanceFromStation")
            category = getStringOrEmpty(transportItem, "MinutesFromStation")
            heading = ""
            subheading = getStringOrEmpty(transportItem, "BusStopName")
            body = getStringOrEmpty(transportItem, "BusMinutes")
            buttonText = getStringOrEmpty(transportItem, "DistanceFromBusStop")
            keyword = getStringOrEmpty(transportItem, "MinutesFromBusStop")
            language = getStringOrEmpty(transportItem, "OtherTransport")
            source = getStringOrEmpty(transportItem, "TransportDisplay")
          }
          rooms.add(room)
        }

        optObject(transport, 0)?.let { first ->
          detail.caption = getSafeString(first, "StationCD")
        }
      }
      detail.tags = tags
      detail.rooms = rooms

      detail.zipCode = getStringOrEmpty(mansion, "CommutableMinutes")

      // A LinkedHashMap keeps the IconPickOut order. A repeated IconPickOutNum overwrites the flag
      // but keeps its first position.
      val iconMap = LinkedHashMap<String, String>()
      toArray(mansion, "IconPickOut")?.let { array ->
        for (j in 0 until array.length()) {
          val obj = array.getJSONObject(j)
          iconMap[getSafeString(obj, "IconPickOutNum")] = getSafeString(obj, "IconFlg")
        }
      }
      detail.extraInfo = iconMap

      detail.detailText = getSafeString(mansion, "ModelRoomFlg")
      detail.ageInfo = getSafeString(mansion, "ModelRoomLat")
      detail.structure = getSafeString(mansion, "ModelRoomLon")
      detail.hallInfo = getSafeString(mansion, "ModelRoomStatusName")
      detail.parkingInfo = getSafeString(mansion, "ModelRoomRemark")

      // Only the first model room image of type "2" is used
      toArray(mansion, "ModelRoomImage")?.let { modelImages ->
        for (j in 0 until modelImages.length()) {
          val item = modelImages.getJSONObject(j)
          // Images of other types are skipped; if none matches, primaryBlock keeps whatever value
          // it had.
          if ("2" != getStringOrEmpty(item, "ModelRoomImageType")) continue
          detail.primaryBlock = ProfileDetails().apply {
            fifthValue = getSafeString(item, "ModelRoomImageCaption")
            thirdValue = getSafeString(item, "ModelRoomImageUrl")
          }
          break
        }
      }

      // Each event becomes a two-element array holding the name then the detail. tables is always
      // assigned and is empty when there is no Event array.
      val events = ArrayList<Array<String>>()
      toArray(mansion, "Event")?.let { mansionEvents ->
        for (j in 0 until mansionEvents.length()) {
          val eventItem = mansionEvents.getJSONObject(j)
          events.add(arrayOf(
            getSafeString(eventItem, "EventName"),
            getSafeString(eventItem, "EventDetail")
          ))
        }
      }
      detail.tables = events

      detail.subHeading = getSafeString(mansion, "AllBlockDisplay")

      val routes = ArrayList<AddressFields>()
      val routeDisplay = StringBuilder()
      // routes is assigned only when a Structure array exists, but contact is always set, to ""
      // when the array is absent. The display joins name plus floor name per structure with " / ",
      // so "RC" + "15F" and "S" + "3F" give "RC15F / S3F".
      toArray(mansion, "Structure")?.let { structures ->
        for (j in 0 until structures.length()) {
          val structureItem = structures.getJSONObject(j)
          routes.add(AddressFields().apply {
            prefecture = getStringOrEmpty(structureItem, "StructureCD")
            city = getStringOrEmpty(structureItem, "StructureName")
            town = ""
            block = getStringOrEmpty(structureItem, "StructureFloorNum")
            building = getStringOrEmpty(structureItem, "StructureFloorName")
          })

          val routeName = getSafeString(structureItem, "StructureName")
          val floorText = getSafeString(structureItem, "StructureFloorName")
          routeDisplay.run {
            if (isNotEmpty()) {
              append(" / ")
            }
            append(routeName)
            append(floorText)
          }
        }
        detail.routes = routes
      }
      detail.contact = routeDisplay.toString()

      detail.legalNote = getSafeString(mansion, "Floor")

      detail.phone = getSafeString(mansion, "SiteArea")
      detail.fax = getSafeString(mansion, "SiteRightsForm")
      detail.mailAddress = getSafeString(mansion, "ManagementForm")
      detail.agency = getSafeString(mansion, "ManagementCompany")
      detail.company = getSafeString(mansion, "ConstructCompany")
      detail.openingHours = getSafeString(mansion, "OtherComment")

      val openHouses = ArrayList<MediaInfo>()
      val openHousesSb = StringBuilder()
      // Companies are stored two ways: one MediaInfo each in openHouses, assigned only when the
      // array exists, and a text block in remarks, which is always set. Blocks are separated by a
      // blank line. Each block reads "[type] name", then a newline, then address, a full-width
      // space, and the license and group run together.
      toArray(mansion, "Company")?.let { companies ->
        for (j in 0 until companies.length()) {
          val company = companies.getJSONObject(j)
          openHouses.add(MediaInfo().apply {
            name = getStringOrEmpty(company, "CompanyID")
            description = getSafeString(company, "CompanyName")
            iconUrl = getStringOrEmpty(company, "CompanyTypeCD")
            author = getStringOrEmpty(company, "CompanyType")
            category = getSafeString(company, "CompanyAddress")
            tag = getSafeString(company, "CompanyLicense")
            keyword = ""
            source = ""
            language = ""
            region = ""
            version = getSafeString(company, "CompanySearchFlg")
          })

          val type = getSafeString(company, "CompanyType")
          val name = getSafeString(company, "CompanyName")
          val address = getSafeString(company, "CompanyAddress")
          val license = getSafeString(company, "CompanyLicense")
          val group = getSafeString(company, "CompanyGroup")
          openHousesSb.run {
            if (isNotEmpty()) {
              append("\n\n")
            }
            append("[").append(type).append("] ").append(name).append("\n")
            append(address).append("　").append(license).append(group)
          }
        }
        detail.openHouses = openHouses
      }
      detail.remarks = openHousesSb.toString()

      detail.moveInDate = getSafeString(mansion, "OfficialUrl")
      detail.deposit = getSafeString(mansion, "InformationOpen")
      detail.keyMoney = getSafeString(mansion, "InformationUpdate")
      detail.managementFee = getSafeString(mansion, "NextUpdate")
      detail.updatedDate = getSafeString(mansion, "AgentName")
      detail.landmark = getSafeString(mansion, "AgentTelNum")
      detail.zone = getSafeString(mansion, "AgentRemark")
      detail.videoUrl = getSafeString(mansion, "ReserveReceiptClass")
      detail.shareUrl = getSafeString(mansion, "AppointmentUrl")

      val amenities = ArrayList<String>()
      val notes = ArrayList<String>()
      val facilities2 = ArrayList<String>()
      val nearbyItems = ArrayList<String>()
      val schools = ArrayList<String>()
      val transportLines = ArrayList<String>()
      // LifeInformation names are sorted into six lists by type "1" to "6", and other types are
      // dropped. The lists are assigned only when the array exists; otherwise the detail keeps its
      // previous lists.
      toArray(mansion, "LifeInformation")?.let { lifeInformation ->
        for (j in 0 until lifeInformation.length()) {
          val item = lifeInformation.getJSONObject(j)
          val type = getStringOrEmpty(item, "LifeInformationType")
          val name = getStringOrEmpty(item, "LifeInformationName")
          when (type) {
            "1" -> amenities.add(name)
            "2" -> notes.add(name)
            "3" -> facilities2.add(name)
            "4" -> nearbyItems.add(name)
            "5" -> schools.add(name)
            "6" -> transportLines.add(name)
          }
        }
        detail.amenities = amenities
        detail.notes = notes
        detail.facilities = facilities2
        detail.nearbyItems = nearbyItems
        detail.schools = schools
        detail.transportLines = transportLines
      }

      val comments = ArrayList<SectionGroup>()
      // Appeals form two levels: each Appeal becomes a SectionGroup, with an empty label when
      // AppealTitle is missing, and each AppealItem becomes a CatalogEntry. comments is assigned
      // only when the Appeal array exists.
      toArray(mansion, "Appeal")?.let { appeals ->
        for (j in 0 until appeals.length()) {
          val appealItem = appeals.getJSONObject(j)
          val group = SectionGroup().apply {
            label = getStringOrNull(appealItem, "AppealTitle") ?: ""
          }

          val sectionGroups = ArrayList<CatalogEntry>()
          toArray(appealItem, "AppealItem")?.let { appealItems ->
            for (k in 0 until appealItems.length()) {
              val innerAppealItem = appealItems.getJSONObject(k)
              val catalogEntry = CatalogEntry().apply {
                title = getSafeString(innerAppealItem, "AppealTemplate")
              }

              toArray(innerAppealItem, "AppealImage")?.let { appealImages ->
                val imageUrls = ArrayList<String>()
                val imageCaptions = ArrayList<String>()
                // URLs and captions are added in the same iteration, so index i of genres pairs
                // with index i of actors; the same holds for slogans and details below.
                for (m in 0 until appealImages.length()) {
                  val imageItem = appealImages.getJSONObject(m)
                  imageUrls.add(getSafeString(imageItem, "AppealImageUrl"))
                  imageCaptions.add(getSafeString(imageItem, "AppealImageCaption"))
                }
                catalogEntry.genres = imageUrls
                catalogEntry.actors = imageCaptions
              }

              toArray(innerAppealItem, "AppealText")?.let { appealTexts ->
                val slogans = ArrayList<String>()
                val details2 = ArrayList<String>()
                for (m in 0 until appealTexts.length()) {
                  val textItem = appealTexts.getJSONObject(m)
                  slogans.add(getSafeString(textItem, "AppealSlogan"))
                  details2.add(getSafeString(textItem, "AppealDetail"))
                }
                catalogEntry.directors = slogans
                catalogEntry.languages = details2
              }

              // Missing content-id or movie-URL lists become empty lists rather than null.
              catalogEntry.suggestions = innerAppealItem.optList<String>("AppealContentsId") ?: emptyList()
              catalogEntry.related = innerAppealItem.optList<String>("AppealMovieUrl") ?: emptyList()

              sectionGroups.add(catalogEntry)
            }
          }

          group.sections = sectionGroups
          comments.add(group)
        }
        detail.comments = comments
      }

      detail.routeGuides = parseDigests(mansion)
      // isEmphasized is true when FeatureShowFlg matches "1".
      detail.isEmphasized = StringUtils.matchesFlag(getSafeString(mansion, "FeatureShowFlg"), "1")
      val campaignData = optJSONObject(mansion, "CampaignData")
      // When CampaignData exists it must contain ContractCampaignFlg, because getString throws
      // JSONException otherwise; when CampaignData is absent, a null flag is passed to
      // matchesFlag.
      detail.isSold = StringUtils.matchesFlag(campaignData?.getString("ContractCampaignFlg"), "1")

      // A missing CampaignData and a missing grade both end up as "" for PlanType.ofValue.
      val planString = if (campaignData == null) {
        ""
      } else {
        getStringOrNull(campaignData, "ContractCampaignGradeDiv")
      }
      detail.statusType = PlanType.ofValue(planString ?: "")
      // A detail is added only after all of its sections have parsed, so the list keeps JSON
      // order.
      details.add(detail)
    }

    // The LinkedList is returned as a MutableList, so callers can add or remove entries.
    return details
  }

  /**
   * All five comparators share one shape: non-null sorts before null, two nulls are equal, and
   * otherwise the code strings are compared lexicographically, so "10" sorts before "9". Geo
   * entries compare by title, which holds GeoCD.
   */
  private fun compareGeo(a: LinkInfo?, b: LinkInfo?): Int {
    if (a != null && b == null) {
      return -1
    } else if (a == null && b == null) {
      return 0
    } else if (a == null && b != null) {
      return 1
    }
    return a!!.title.compareTo(b!!.title)
  }

  /**
   * Prefectures are ordered by first, which holds PrefectureCD.
   */
  private fun comparePrefecture(a: Settings2?, b: Settings2?): Int {
    if (a != null && b == null) {
      return -1
    } else if (a == null && b == null) {
      return 0
    } else if (a == null && b != null) {
      return 1
    }
    return a!!.first.compareTo(b!!.first)
  }

  /**
   * Areas are ordered by title, which holds AreaCD.
   */
  private fun compareArea(a: FormNode?, b: FormNode?): Int {
    if (a != null && b == null) {
      return -1
    } else if (a == null && b == null) {
      return 0
    } else if (a == null && b != null) {
      return 1
    }
    return a!!.title.compareTo(b!!.title)
  }

  /**
   * Lines are ordered by label, which holds LineCD.
   */
  private fun compareLine(a: AttributeEntry?, b: AttributeEntry?): Int {
    if (a != null && b == null) {
      return -1
    } else if (a == null && b == null) {
      return 0
    } else if (a == null && b != null) {
      return 1
    }
    return a!!.label.compareTo(b!!.label)
  }

  /**
   * Transport sections are ordered by title, which holds the transport GroupCD.
   */
  private fun compareTrain(a: ListingSection?, b: ListingSection?): Int {
    if (a != null && b == null) {
      return -1
    } else if (a == null && b == null) {
      return 0
    } else if (a == null && b != null) {
      return 1
    }
    return a!!.title.compareTo(b!!.title)
  }
}
