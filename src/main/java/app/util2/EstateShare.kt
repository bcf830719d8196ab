/*
 * Turns a property listing into a map of display strings keyed by name, then into share text and
 * an Android share intent. Each build…InfoMap method fills keys such as estateName, price and
 * transports, plus appUrlId, pcUrlId and an optional isAggregation flag. buildShareText reads back
 * the keys listed for the category named by kind, labels them through labelForKey, and appends an
 * app deep link and a web detail URL from buildDetailUrl. A map built for one category but read
 * with another shows empty lines for the keys it lacks. createShareIntent then wraps the text for
 * sending, and two further helpers open search and new-apartment screens in TopActivity.
 */
package app.util2

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.resource.StringIds
import app.search4.SearchConditions
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.WebViewFragment2
import java.util.Locale

/**
 * Holds no mutable state: each member works only on its arguments and the constants shown, so
 * calls can come in any order.
 */
object EstateShare {
    /**
     * A non-empty `def` is the fallback text (the location in the builders) used when `data` is
     * absent. Otherwise the formatter's own placeholder is used. Both results go through
     * formatDisplayText.
     */
    private fun normalize(data: String?, def: String? = null): String? {
        // An empty def is treated like null, so normalize(x, "") and normalize(x) take the same
        // branch.
        val t = if (def != null && def.isNotEmpty()) EstateTextFormatter.orDefault(data, def)
                else EstateTextFormatter.orDefault(data)
        return StringUtils.formatDisplayText(t)
    }

    private fun buildDetailUrl(id: String?, estateKindType: EstateCategory?, isAggregation: Boolean): String {
        // A missing id or category yields an empty URL, and buildShareText still prints that empty
        // URL after its heading.
        if (estateKindType == null || id == null) return ""
        // 新築マンション
        if (EstateCategory.NEW_APARTMENT == estateKindType) {
            // New apartments and rentals ignore isAggregation and always use their fixed path
            // shape.
            return "https://homes.example/new/mansion/dtl/$id/?sc_out=rapp_share_$id"
        }
        // 賃貸
        if (EstateCategory.RENTAL == estateKindType) {
            return "https://homes.example/rent/detail/$id/?ult_out=rent_aps"
        }
        // その他売買
        if (EstateCategory.USED_APARTMENT != estateKindType && EstateCategory.NEW_HOUSE != estateKindType
            && EstateCategory.USED_HOUSE != estateKindType && EstateCategory.LAND != estateKindType) {
            return ""
        }
        // The else branch below is never taken, because the check above lets through only the four
        // cases the when handles.
        var dir = ""
        var type = "ult_out="
        when (estateKindType) {
            EstateCategory.USED_APARTMENT -> { type = "ult_out=um_appsh"; dir = "used/mansion" }
            EstateCategory.NEW_HOUSE      -> { type = "ult_out=nh_appsh"; dir = "new/house" }
            EstateCategory.USED_HOUSE     -> { type = "ult_out=uh_appsh"; dir = "used/house" }
            EstateCategory.LAND           -> { type = "ult_out=ld_appsh"; dir = "land" }
            else -> {}
        }
        // Example: USED_HOUSE, aggregated, id "9" gives the used/house directory, then detail_ag,
        // then /9/ and the query ult_out=uh_appsh; without aggregation the segment is detail_corp.
        return "https://homes.example/$dir/" +
                (if (isAggregation) "detail_ag" else "detail_corp") +
                "/" + id + "/?" + type
    }

    fun formatPrice(srcPrice: String, srcPriceRemark: String?): String? {
        // The remark is wrapped in parentheses, normalized on its own, and appended straight after
        // the price with no separator; a null or empty remark leaves just the normalized price.
        var result = normalize(srcPrice)
        if (srcPriceRemark != null && srcPriceRemark.isNotEmpty()) {
            result += normalize(EstateTextFormatter.wrapInParens(srcPriceRemark))
        }
        return result
    }

    fun formatTransports(transports: List<String>?): String? {
        if (transports == null || transports.isEmpty()) {
            // Null and empty lists both give "-", returned without normalize, so a missing list
            // still shows "-" instead of dropping the key.
            return "-"
        }
        val sb = StringBuilder()
        for (sentence in transports) {
            // Entries after the first start on a new line indented by one space, e.g. ["  A駅 ",
            // "B駅"] becomes "A駅\n B駅" before the final normalize.
            if (sb.isNotEmpty()) {
                sb.append("\n")
                sb.append(" ")
            }
            // Two-pointer trim: i moves past leading characters at or below the space code, then j
            // moves back past trailing ones, matching String.trim. A blank or empty entry leaves i
            // at j + 1, so nothing is appended, although the separator before it still is.
            var i = 0
            var j = sentence.length - 1
            var startFound = false
            while (i <= j) {
                val isTrim = sentence[if (!startFound) i else j] <= ' '
                if (!startFound) {
                    if (isTrim.not()) startFound = true else i++
                } else {
                    if (isTrim.not()) break else j--
                }
            }
            sb.append(sentence.subSequence(i, j + 1).toString())
        }
        return normalize(sb.toString())
    }

    fun buildLandInfoMap(bid: String, xid: String, item: PropertyListing?): Map<String, String>? {
        // A null item gives null; otherwise the map always holds pcUrlId and appUrlId, and every
        // other key appears only when its normalized text is non-null.
        if (item == null) return null
        val info = HashMap<String, String>()
        // location is computed first because it also serves as the fallback estateName when name
        // is absent.
        val location = normalize(item.address)
        // The land-area text combines the label with the slope, lane and high-voltage-wire areas;
        // it is normalized here and again when stored below.
        val landArea = normalize(
            EstateTextFormatter.formatLandArea(
                item.landAreaLabel,
                item.landSlopeArea,
                item.landLaneArea,
                item.landHighVoltageWireArea
            )
        )
        if (normalize(item.name, location) != null) {
            info["estateName"] = normalize(item.name, location)!!
        }
        if (formatPrice(item.priceLabel, item.priceRemark) != null) {
            info["price"] = formatPrice(item.priceLabel, item.priceRemark)!!
        }
        if (normalize(item.tsuboUnitPriceLabel) != null) {
            info["tsuboUnitPrice"] = normalize(item.tsuboUnitPriceLabel)!!
        }
        if (normalize(landArea) != null) {
            info["landArea"] = normalize(landArea)!!
        }
        if (formatTransports(item.transports) != null) {
            info["transports"] = formatTransports(item.transports)!!
        }
        if (location != null) {
            info["location"] = location
        }
        // An aggregationType of "2" marks the listing as aggregated: the web id is then bid and
        // buildDetailUrl uses the detail_ag path; other listings use xid under detail_corp. The
        // app link always uses bid.
        if ("2" == item.aggregationType) {
            info["isAggregation"] = "1"
            info["pcUrlId"] = bid
        } else {
            info["pcUrlId"] = xid
        }
        info["appUrlId"] = bid
        return info
    }

    fun buildNewApartmentInfoMap(bid: String, item: PropertyDetail?): Map<String, String>? {
        if (item == null) return null
        val propertyDetails = item.floors
        // Only the first floor entry feeds the map, and a missing or empty floors list returns
        // null, just like a null item.
        if (propertyDetails == null || propertyDetails.isEmpty()) return null
        val pd = propertyDetails[0]
        val info = HashMap<String, String>()
        val location = normalize(item.region)
        // Values are stored under the keys written here, e.g. item.rent feeds estateName (with
        // region as fallback) and pd.address feeds price. buildShareText reads them by key, so
        // renaming a key here means changing the NEW_APARTMENT key list there.
        if (normalize(item.rent, location) != null) {
            info["estateName"] = normalize(item.rent, location)!!
        }
        if (normalize(pd.address) != null) {
            info["price"] = normalize(pd.address)!!
        }
        if (normalize(pd.floor) != null) {
            info["roomLayout"] = normalize(pd.floor)!!
        }
        if (normalize(pd.price) != null) {
            info["monopolyArea"] = normalize(pd.price)!!
        }
        if (normalize(item.buildingYear) != null) {
            info["movableIntoPeriods"] = normalize(item.buildingYear)!!
        }
        if (formatTransports(item.tags) != null) {
            info["transports"] = formatTransports(item.tags)!!
        }
        if (location != null) {
            info["location"] = location
        }
        // No isAggregation key is set; buildDetailUrl ignores aggregation for new apartments in
        // any case.
        info["appUrlId"] = bid
        info["pcUrlId"] = bid
        return info
    }

    fun buildNewHouseInfoMap(bid: String, item: PropertyListing?): Map<String, String>? {
        if (item == null) return null
        val info = HashMap<String, String>()
        // Unlike the other sale builders, location comes from item.location rather than
        // item.address.
        val location = normalize(item.location)
        if (normalize(item.name, location) != null) {
            info["estateName"] = normalize(item.name, location)!!
        }
        if (formatPrice(item.priceLabel, item.priceRemark) != null) {
            info["price"] = formatPrice(item.priceLabel, item.priceRemark)!!
        }
        if (normalize(item.roomLayoutLabel) != null) {
            info["roomLayout"] = normalize(item.roomLayoutLabel)!!
        }
        if (normalize(EstateTextFormatter.formatBuildingArea(item.buildingAreaValue, item.buildingAreaUnit)) != null) {
            info["buildingArea"] = normalize(
                EstateTextFormatter.formatBuildingArea(
                    item.buildingAreaValue,
                    item.buildingAreaUnit
                )
            )!!
        }
        if (formatTransports(item.transports) != null) {
            info["transports"] = formatTransports(item.transports)!!
        }
        if (location != null) {
            info["location"] = location
        }
        // The aggregation flag is recorded, but pcUrlId stays bid either way; only the path
        // segment chosen by buildDetailUrl changes.
        if ("2" == item.aggregationType) info["isAggregation"] = "1"
        info["appUrlId"] = bid
        info["pcUrlId"] = bid
        return info
    }

    fun buildRentalInfoMap(context: Context, bid: String, item: PropertyListing?, buildingName: String): Map<String, String>? {
        // The four values are assigned on both branches below before any use.
        val securityDepositKind: String?
        val securityDepositMonth: String?
        val keyMoneyKind: String?
        val keyMonthCount: String?
        if (item == null) return null
        val info = HashMap<String, String>()
        val location = normalize(item.address)
        // Stays "-" unless the resource lookup below succeeds, so rentals always carry a
        // roomLayout line.
        var roomLayout = "-"
        // Deposit and key money read only the first application form; with no forms all four parts
        // are "-", which stores "-／-" under both keys.
        if (item.applicationForms.isEmpty()) {
            securityDepositKind = "-"
            securityDepositMonth = "-"
            keyMoneyKind = "-"
            keyMonthCount = "-"
        } else {
            // The form's kind and area make the deposit pair, and its price and deposit make the
            // key-money pair; each pair is joined with a full-width slash below.
            securityDepositKind = normalize(item.applicationForms[0].kind)
            securityDepositMonth = normalize(item.applicationForms[0].area)
            keyMoneyKind = normalize(item.applicationForms[0].price)
            keyMonthCount = normalize(item.applicationForms[0].deposit)
        }
        // The caller-supplied buildingName is used instead of an item field, with location as
        // fallback.
        if (normalize(buildingName, location) != null) {
            info["estateName"] = normalize(buildingName, location)!!
        }
        if (normalize(item.priceLabel) != null) {
            info["rentalPrice"] = normalize(item.priceLabel)!!
        }
        if (normalize(item.monthlyManagementCostLabel) != null) {
            info["managedPrice"] = normalize(item.monthlyManagementCostLabel)!!
        }
        info["securityDeposit"] = "$securityDepositKind／$securityDepositMonth"
        info["keyMoney"] = "$keyMoneyKind／$keyMonthCount"
        if (normalize(item.floorNameLabel) != null) {
            info["floor"] = normalize(item.floorNameLabel)!!
        }
        if (item.detailRoomLayout.isNotEmpty()) {
            val res = context.resources
            try {
                val rFieldName = "other_criteria_rl_dtl_" + item.detailRoomLayout
                // Looks up a string resource id by field name on StringIds, e.g. detailRoomLayout "3"
                // reads field other_criteria_rl_dtl_3. A missing field or resource throws, and
                // roomLayout keeps "-".
                val mo = res.getString(StringIds::class.java.getField(rFieldName).getInt(null))
                roomLayout = mo
            } catch (e: Exception) {
                // 該当する文字列リソースがない場合は既定値のまま
            }
        }
        if (normalize(roomLayout) != null) {
            info["roomLayout"] = normalize(roomLayout)!!
        }
        if (normalize(item.monopolyAreaLabel) != null) {
            info["monopolyArea"] = normalize(item.monopolyAreaLabel)!!
        }
        if (normalize(EstateTextFormatter.formatYearsOld(item)) != null) {
            info["age"] = normalize(EstateTextFormatter.formatYearsOld(item))!!
        }
        if (formatTransports(item.transportLabels) != null) {
            info["transports"] = formatTransports(item.transportLabels)!!
        }
        if (location != null) {
            info["location"] = location
        }
        // More than one application form counts as aggregated. The detail URL then uses the bare
        // bid; otherwise the id is prefixed with urlPath, e.g. urlPath "a" and bid "9" give "a/9". The rent answer
        // (RentalParser) carries no urlPath, and the bid then stands alone.
        if (item.applicationForms.size > 1) {
            info["isAggregation"] = "1"
            info["pcUrlId"] = bid
        } else {
            info["pcUrlId"] = if (item.urlPath.isEmpty()) bid else item.urlPath + "/" + bid
        }
        info["appUrlId"] = bid
        return info
    }

    /**
     * Follows the same pattern as buildUsedHouseInfoMap, adding floor, monopolyArea from
     * formatAddress(item, false), and allBlock from the block names and note joined by joinSlash.
     */
    fun buildUsedApartmentInfoMap(bid: String, item: PropertyListing?): Map<String, String>? {
        if (item == null) return null
        val info = HashMap<String, String>()
        val location = normalize(item.address)
        if (normalize(item.name, location) != null) {
            info["estateName"] = normalize(item.name, location)!!
        }
        if (formatPrice(item.priceLabel, item.priceRemark) != null) {
            info["price"] = formatPrice(item.priceLabel, item.priceRemark)!!
        }
        if (normalize(EstateTextFormatter.formatFloors(item)) != null) {
            info["floor"] = normalize(EstateTextFormatter.formatFloors(item))!!
        }
        if (normalize(item.roomLayoutLabel) != null) {
            info["roomLayout"] = normalize(item.roomLayoutLabel)!!
        }
        if (normalize(EstateTextFormatter.formatAddress(item, false)) != null) {
            info["monopolyArea"] = normalize(EstateTextFormatter.formatAddress(item, false))!!
        }
        if (normalize(EstateTextFormatter.formatBuildingDate(item)) != null) {
            info["age"] = normalize(EstateTextFormatter.formatBuildingDate(item))!!
        }
        if (normalize(StringUtils.joinSlash(item.blockNames, item.blockNote)) != null) {
            info["allBlock"] = normalize(StringUtils.joinSlash(item.blockNames, item.blockNote))!!
        }
        info["transports"] = formatTransports(item.transports)!!
        if (location != null) {
            info["location"] = location
        }
        if ("2" == item.aggregationType) info["isAggregation"] = "1"
        info["appUrlId"] = bid
        info["pcUrlId"] = bid
        return info
    }

    fun buildUsedHouseInfoMap(bid: String, item: PropertyListing?): Map<String, String>? {
        if (item == null) return null
        val info = HashMap<String, String>()
        val location = normalize(item.address)
        if (normalize(item.name, location) != null) {
            info["estateName"] = normalize(item.name, location)!!
        }
        if (formatPrice(item.priceLabel, item.priceRemark) != null) {
            info["price"] = formatPrice(item.priceLabel, item.priceRemark)!!
        }
        if (normalize(item.roomLayoutLabel) != null) {
            info["roomLayout"] = normalize(item.roomLayoutLabel)!!
        }
        if (normalize(EstateTextFormatter.formatBuildingArea(item.buildingAreaValue, item.buildingAreaUnit)) != null) {
            info["buildingArea"] = normalize(
                EstateTextFormatter.formatBuildingArea(
                    item.buildingAreaValue,
                    item.buildingAreaUnit
                )
            )!!
        }
        if (normalize(EstateTextFormatter.formatBuildingDate(item)) != null) {
            info["age"] = normalize(EstateTextFormatter.formatBuildingDate(item))!!
        }
        if (formatTransports(item.transports) != null) {
            info["transports"] = formatTransports(item.transports)!!
        }
        if (location != null) {
            info["location"] = location
        }
        if ("2" == item.aggregationType) info["isAggregation"] = "1"
        info["appUrlId"] = bid
        info["pcUrlId"] = bid
        return info
    }

    /* アプリのダウンロード案内のシェアメッセージ */
    val shareMessage: String
        get() = " [ExampleHomes]アプリをダウンロード\n https://app.adjust.com/ADJUST_TRACKER_TOKEN"

    /**
     * Chooses between the two new-apartment search URLs in openSearchFragment; other estate types
     * ignore it.
     */
    enum class Destination {
        PREFECTURE_TOP,
        SEARCH_LIST;
    }

    /**
     * Picks a base URL, adds a per-type suffix for types other than new apartments, and opens the
     * result in a WebViewFragment2 through FragmentNavigator. A null estateType falls into both
     * else branches, so it opens textL with no suffix. An empty base URL opens nothing, and any
     * exception while building or navigating is swallowed.
     */
    fun openSearchFragment(activity: TopActivity, estateType: EstateType?, destination: Destination) {
        var url: String
        if (estateType == EstateType.NEW_APARTMENT) {
            url = when (destination) {
                Destination.PREFECTURE_TOP -> SearchConditions.textF
                Destination.SEARCH_LIST -> SearchConditions.textK
            }
        } else {
            url = SearchConditions.textL
        }
        if (url.isNotEmpty()) {
            try {
                if (estateType !== EstateType.NEW_APARTMENT) {
                    // e.g. USED_HOUSE gives textL + "uh_rpt_apd".
                    url += when (estateType) {
                        EstateType.USED_APARTMENT -> "um_rpt_apd"
                        EstateType.NEW_HOUSE -> "nh_rpt_apd"
                        EstateType.USED_HOUSE -> "uh_rpt_apd"
                        EstateType.LAND -> "ld_rpt_apd"
                        else -> ""
                    }
                }
                val fragment = WebViewFragment2.newInstance(webViewUrl = url)
                FragmentNavigator.replaceFragment(activity, fragment, null, true)
            } catch (ignore: Exception) {
            }
        }
    }

    fun showNewApartmentView(newApartObject: PropertyDetail, topActivity: TopActivity) {
        // Passes price, subtitle, title and rent positionally, so this order must match the
        // parameters of newInstance.
        val fragment = EstateDetailFragment4.newInstance(
            newApartObject.price,
            newApartObject.subtitle,
            newApartObject.title,
            newApartObject.rent
        )
        FragmentNavigator.replaceFragment(topActivity, fragment, null, false)
    }

    /* マップのキーに対応する表示ラベルを返します。 */
    private fun labelForKey(key: String?): String? =
        when (key) {
            // 物件共通
            "estateName" -> "物件名"
            "price" -> "価格"
            "location" -> "所在地"
            "transports" -> "交通"
            // 中古マンション
            "floor" -> "建物階"
            "roomLayout" -> "間取り"
            "monopolyArea" -> "専有面積"
            "allBlock" -> "総戸数"
            "age" -> "築年数"
            // 賃貸
            "rentalPrice" -> "賃料"
            "managedPrice" -> "管理費等"
            "securityDeposit" -> "敷金／保証金"
            "keyMoney" -> "礼金／敷引"
            // 一戸建て共通
            "buildingArea" -> "建物面積"
            // 土地
            "tsuboUnitPrice" -> "坪単価"
            "landArea" -> "土地面積"
            // 新築マンション
            "movableIntoPeriods" -> "入居時期"
            else -> null}

    /**
     * Builds the share body: one line per key for the category, then the app link, the web link
     * and a closing bar. Every failure path returns the same error sentence rather than throwing.
     */
    fun buildShareText(kind: String?, estateInfoMap: Map<String, String>?): String {
        /* 物件情報を取得できない場合は早期リターン */
        if (estateInfoMap == null || estateInfoMap.isEmpty()) return "物件情報を取得することができませんでした。"

        // Only the presence of the key matters; the builders always store "1".
        val isAggregation = estateInfoMap["isAggregation"] != null

        /* アプリで物件を開くためのURL用パラメータ */
        val appUrlParam = estateInfoMap["appUrlId"]
        /* PC／スマートフォンで物件を開くためのURL用パラメータ */
        val pcUrlParam = estateInfoMap["pcUrlId"]

        /* 物件カテゴリー */
        val estateKindType = EstateCategory.fromKind(kind)
        // Both ids must be non-empty and kind must map to a category; otherwise the error text is
        // returned.
        if (TextUtils.isEmpty(appUrlParam)
            || TextUtils.isEmpty(pcUrlParam)
            || estateKindType == null) {
            return "物件情報を取得することができませんでした。"
        }

        // Rejects any category that has no key list below; NEW_APARTMENT is served by the when's
        // else branch.
        if (!(estateKindType === EstateCategory.RENTAL
            || estateKindType === EstateCategory.USED_APARTMENT
            || estateKindType === EstateCategory.NEW_HOUSE
            || estateKindType === EstateCategory.USED_HOUSE
            || estateKindType === EstateCategory.LAND
            || estateKindType === EstateCategory.NEW_APARTMENT)) {
            return "物件情報を取得することができませんでした。"
        }

        /* 物件カテゴリーごとの表示項目 */
        val shareBodyItems: Array<String> = when (estateKindType) {
            // The key order here is the line order of the shared text, and a key without a label
            // in labelForKey is skipped.
            EstateCategory.RENTAL -> arrayOf("estateName", "rentalPrice", "managedPrice", "securityDeposit",
                "keyMoney", "floor", "roomLayout", "monopolyArea", "age", "transports", "location")
            EstateCategory.USED_APARTMENT -> arrayOf("estateName", "price", "floor", "roomLayout", "monopolyArea",
                "age", "allBlock", "transports", "location")
            EstateCategory.NEW_HOUSE -> arrayOf("estateName", "price", "roomLayout", "buildingArea", "transports",
                "location")
            EstateCategory.USED_HOUSE -> arrayOf("estateName", "price", "roomLayout", "buildingArea", "age",
                "transports", "location")
            EstateCategory.LAND -> arrayOf("estateName", "price", "tsuboUnitPrice", "landArea", "transports",
                "location")
            else -> arrayOf("estateName", "price", "roomLayout", "monopolyArea", "movableIntoPeriods",
                "transports", "location")
        }

        /* 値が一つもない場合は物件情報を取得できなかったものとする */
        var isEstateInfoMissing = true
        val sb = StringBuilder()
        // A key with no value still prints its label with an empty value, e.g. "管理費等：", but does
        // not clear isEstateInfoMissing.
        for (label in shareBodyItems) {
            val labelName = labelForKey(label)
            var labelValue = estateInfoMap[label]
            if (labelName == null) continue
            if (labelValue == null) {
                labelValue = ""
            } else {
                isEstateInfoMissing = false
            }

            if (sb.isNotEmpty()) sb.append("\n")
            // estateName is printed as a bracketed heading with no label, e.g. 【Sample】.
            if (StringUtils.isEqual(label, "estateName")) {
                sb.append("【")
                sb.append(labelValue)
                sb.append("】")
            } else {
                sb.append(labelName)
                sb.append("：")
                sb.append(labelValue)
            }
        }

        // The text is discarded only when none of the listed keys had a value; a single value is
        // enough to share.
        if (isEstateInfoMissing) return "物件情報を取得することができませんでした。"

        /* アプリで物件を開くためのURL */
        val staticAppUrl = "https://app.adjust.com/ADJUST_TRACKER_TOKEN?deep_link=" +
                StringUtils.buildDeepLink(appUrlParam, estateKindType)
        /* PC／スマートフォンで物件を開くためのURL */
        val staticPcUrl = buildDetailUrl(pcUrlParam, estateKindType, isAggregation)

        // Example with only estateName "A" and rentalPrice "5万円" in a rental map: the body starts
        // "【A】\n賃料：5万円\n管理費等：", continues with the remaining empty labels, then adds the two link
        // sections.
        var shareBody = sb.toString()
        shareBody += "\n\n●アプリで物件を見る：\n$staticAppUrl"
        shareBody += "\n\n●PC／スマートフォンで見る：\n$staticPcUrl"
        shareBody += "\n\n■■■■■■■■■■■■\n\n"

        return shareBody
    }

    /**
     * Below Android 10 (API 29), builds a chooser of explicit per-app intents so that mail apps
     * also receive mailTitle as the subject; if that throws, a plain chooser is used instead. From
     * API 29 on, returns the bare ACTION_SEND carrying the text, with no chooser and no subject.
     */
    fun createShareIntent(context: Context, shareText: String, mailTitle: String): Intent {
        var intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    // apply is inline, so both returns exit createShareIntent itself; the intent
                    // stored in intent is returned only on the API 29 and later branch.
                    return buildMailChooser(context, shareText, mailTitle, this)
                } catch (e: Exception) {
                    return buildFallbackChooser(shareText, this)
                }
            } else {
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
        }
        return intent
    }

    private fun buildMailChooser(context: Context, shareText: String, mailTitle: String, actionSendIntent: Intent): Intent {
        val pm: PackageManager = context.packageManager
        // Lists every activity that accepts the text/plain ACTION_SEND and makes an explicit clone
        // for each, carrying the text and, when the package name contains "mail" in any letter
        // case, the subject.
        val launchables = pm.queryIntentActivities(actionSendIntent, 0)
                .map {
                    (actionSendIntent.clone() as Intent).apply {
                        val packageName = it.activityInfo.packageName
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        // メール系アプリの場合は件名を設定する
                        if (packageName.lowercase(Locale.ROOT).contains("mail")) {
                            putExtra(Intent.EXTRA_SUBJECT, mailTitle)
                        }
                        setPackage(packageName)
                        // setClassName pins the exact activity, so the clone opens that app
                        // directly instead of being resolved again.
                        setClassName(packageName, it.activityInfo.name)
                    }
                }
                .toMutableList()
        // With no matching activity, falls back to the generic chooser.
        if (launchables.isEmpty()) return buildFallbackChooser(shareText, actionSendIntent)

        // The first clone becomes the chooser's main target and the rest become initial intents;
        // e.g. three apps give one target plus an array of two. removeAt runs before toTypedArray,
        // so the first app is not listed twice.
        return Intent.createChooser(launchables.removeAt(0), "シェア").apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, launchables.toTypedArray())
        }
    }

    private fun buildFallbackChooser(shareText: String, actionSendIntent: Intent): Intent {
        // Writes the text into the passed intent itself, then wraps that intent in an
        // ACTION_CHOOSER with no title.
        return actionSendIntent.apply {
            putExtra(Intent.EXTRA_TEXT, shareText)
        }.let {
            Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, actionSendIntent)
            }
        }
    }
}
