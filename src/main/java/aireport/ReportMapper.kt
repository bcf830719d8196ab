/*
 * Converts report entities into the value objects the report screens show: line rents, review
 * scores and comments, rent history, room-layout bars, a walking route, nearby facilities, a
 * property summary and a school district. Each public mapper stands alone and takes only its own
 * entity, so callers may run them in any order; the private helpers below handle lookups,
 * percentages, labels and date parsing. No state is kept between calls. A missing entity gives
 * null, an empty list or a value object whose fields are null or empty, depending on the mapper,
 * and never an exception from the mapper's own checks.
 */
package aireport

import app.endpoints.LayoutType
import app.util2.DateUtils
import app.util2.StringUtils
import java.text.ParseException
import java.util.Date
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportAroundFacilitiesEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportNearestLineStation
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportRentRouteEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportSummaryContextEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.AreaCommentListEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.AreaScoreListEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.HistoryBuildingPriceEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.PropertyStatsEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.RoomLayoutEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.SchoolDistrictEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.StatsArchiveEntity
import kotlin.math.roundToInt

/**
 * Has no fields or constructor logic; every function sits on the companion object and is called as
 * ReportMapper.mapX without creating an instance.
 */
class ReportMapper {
    companion object {

        /**
         * 路線相場情報
         */
        fun mapTransportLines(
            lnStatsEntity: PropertyStatsEntity?,
            nearestStationMap: List<AIReportNearestLineStation>
        ): LineRentalValueObject? {
            if (lnStatsEntity == null) {
                return null
            }

            // Lines from every transport are flattened in transport order, then lines with a null
            // or zero count or no mean price are dropped. Station lists are built with a limit
            // argument of 5, lines whose station list comes back empty are dropped, and at most
            // the first 3 survivors are kept. The price label formats the Double's toString, e.g.
            // "85000.0".
            val lines = lnStatsEntity.resultSet
                .result.transports?.mapNotNull { it.lines }?.flatten()
                ?.filter { (it.count ?: 0) > 0 }
                ?.filter { it.meanPriceAndManagementCost != null }
                ?.map { line ->
                    LineRentalValueObject.Line(
                        lineCode = line.code,
                        lineName = line.name,
                        stations = buildStationList(line, nearestStationMap, 5),
                        meanPriceLabel = StringUtils.Formatter.formatPrice(line.meanPriceAndManagementCost.toString())
                    )
                }?.filter { it.stations.isNotEmpty() }
                ?.take(3)

            // Null comes back only when the entity or its transports list is null; if every line
            // is filtered out, a value object with an empty list is returned instead.
            return lines?.let { LineRentalValueObject(it) }
        }

        /**
         * 口コミ観点一覧
         */
        fun mapScorePerspectives(areaScoreListEntity: AreaScoreListEntity?): List<ReviewContextValueObject.AreaScore> {
            if (areaScoreListEntity == null) {
                return emptyList()
            }
            // Only the first score group whose perspectiveGroup is "B" is read and all other
            // groups are ignored. A missing group or missing perspectives gives an empty list, and
            // a null average or count becomes 0.
            return areaScoreListEntity.scores?.find {
                it.perspectiveGroup == "B"
            }?.perspectives?.map { perspective ->
                ReviewContextValueObject.AreaScore(
                    perspectiveDiv = perspective.perspectiveDiv,
                    perspectiveLabel = perspective.perspectiveLabel,
                    average = perspective.averageScore ?: 0.0f,
                    count = perspective.scoreCount ?: 0,
                    commentCount = perspective.commentCount ?: 0,
                    eachScores = mapScoreBars(perspective.scoreFacet, perspective.scoreCount ?: 0)
                )
            } ?: emptyList()
        }

        /**
         * 家賃推移
         */
        fun mapPriceTrend(
            statsArchiveList: List<StatsArchiveEntity>?,
            histories: HistoryBuildingPriceEntity?
        ): TransitionContextValueObject? {
            if (statsArchiveList == null) {
                return null
            }
            // Each archive entry becomes one history point, with its building price looked up by
            // fetch date. Points are then sorted by fetch date ascending; compareValues puts
            // points with a null date first.
            val values = statsArchiveList.map { entity ->
                HistoryItem(
                    fetchOn = entity.fetchedOnDate,
                    meanRentPrice = entity.meanPrice,
                    buildingPrice = findAveragePrice(entity, histories)
                )
            }.sortedWith { o1, o2 -> compareValues(o1.fetchOn, o2.fetchOn)}
            val rents = values.mapNotNull { it.meanRentPrice }
            // A change summary needs at least two known rents, so zero or one known rent leaves it
            // null.
            val summary = if (rents.isEmpty() || rents.size == 1) {
                null
            } else {
                // Because values is sorted, these are the earliest and latest known rents; entries
                // with a null rent are skipped, not treated as 0.
                val firstRent = rents.first()
                val lastRent = rents.last()
                val amount = lastRent - firstRent
                // For example, 80000 then 84000 gives amount 4000 and rate 5.0.
                val rate = roundedChangeRate(
                    oldest = firstRent,
                    newest = lastRent
                )
                // first and last cannot throw NoSuchElementException here because rents has at
                // least two entries, and they pick the same entries the two rents came from.
                val start = values.first { it.meanRentPrice != null }.fetchOn
                val end = values.last { it.meanRentPrice != null }.fetchOn
                // The period label is empty when either date is null or when the formatter returns
                // null.
                val diff = if (start != null && end != null) DateUtils.formatYearsMonthsBetween(start, end) ?: "" else ""
                PriceDifference(amount, rate, diff)
            }

            // The full history list is returned even when the summary is null.
            return TransitionContextValueObject(
                priceDifference = summary,
                histories = values
            )
        }

        /**
         * 最大値と最小値の間の値をパーセンテージになるように変換
         * MEMO: 最小値を10として、結果が10〜100の範囲に収まるように調整
         */
        private fun scorePercent(targetPrice: Double, maxPrice: Double, minPrice: Double): Int {
            // Maps the target linearly onto 10..100: the fraction of the min-to-max range is
            // multiplied by 90 and 10 is added. With min 60000, max 100000 and target 80000 this
            // gives 0.5 * 90 + 10 = 55; min gives 10 and max gives 100. When all prices are equal
            // the range is replaced by 1 so there is no division by zero, and a target equal to
            // min still gives 10. A target outside min..max lands outside 10..100, and toInt
            // truncates toward zero.
            val range = maxPrice - minPrice
            val x = if (range > 0) range else 1.0
            val y = 100f
            val per = ((targetPrice - minPrice) / x).toFloat() * y * (1 -10.0f/y) + 10.0f
            return per.toInt()
        }

        /**
         * 間取りグラフアイテム
         */
        fun mapRoomLayouts(
            roomLayoutEntity: RoomLayoutEntity?,
            detailRoomLayoutCode: Int
        ): List<AIReportRoomLayoutValueObject> {

            val detailRoomLayouts = roomLayoutEntity?.detailRoomLayouts ?: emptyList()
            // Layouts are ordered by code ascending, with null codes first; the same order is used
            // for the bars and for the min/max below.
            val sortedOrderRoomLayouts = detailRoomLayouts.sortedWith { o1, o2 ->
                compareValues(o1.code, o2.code)
            }
            // A missing price counts as 0.0 here, so a single layout without a price pulls the
            // lower bound down to 0.
            val prices = sortedOrderRoomLayouts.map { it.meanPriceAndManagementCost ?: 0.0 }
            // With no layouts both bounds are 0.0, so scorePercent sees a zero range and falls
            // back to dividing by 1.
            val lower = prices.minOrNull() ?: 0.0
            val upper = prices.maxOrNull() ?: 0.0

            val roomLayouts = mutableListOf<AIReportRoomLayoutValueObject>()
            // 全体値
            roomLayoutEntity?.let {
                // The overall row takes its mean and count from the station stats when the station
                // entity exists and uses the geo stats only when it is null. A station entity with
                // a null mean does not fall back to geo. The row is scaled against the per-layout
                // min and max, so its bar can fall outside 10..100.
                val station = it.roomLayoutStationEntity
                val stationMean = if (station != null) station.meanPriceAndManagementCost else it.roomLayoutGeoEntity?.meanPriceAndManagementCost
                val stationCount = if (station != null) station.count else it.roomLayoutGeoEntity?.count
                val meanPrice = stationMean ?: 0.0
                roomLayouts.add(
                    AIReportRoomLayoutValueObject(
                        roomLayoutLabel = "全体",
                        roomLayoutCode = null,
                        meanPriceLabel = stationMean?.let { price -> StringUtils.Formatter.formatPrice(price.toString()) } ?: "-",
                        meanPrice = meanPrice,
                        buildingCount = stationCount ?: 0,
                        graphWidth = scorePercent(meanPrice, upper, lower),
                        looking = false
                    )
                )
            }
            // 間取りごとの値
            roomLayouts.addAll(sortedOrderRoomLayouts.map { layout ->
                val price = layout.meanPriceAndManagementCost ?: 0.0
                // A missing layout code is passed as 0.
                val layoutType = LayoutType.fromCode(layout.code ?: 0)
                // Only a layout whose code equals detailRoomLayoutCode is marked as looking; the
                // overall row never is.
                AIReportRoomLayoutValueObject(
                    roomLayoutLabel = layoutType.label,
                    roomLayoutCode = layoutType.code,
                    meanPriceLabel = layout.meanPriceAndManagementCost?.let { price -> StringUtils.Formatter.formatPrice(price.toString()) } ?: "-",
                    meanPrice = layout.meanPriceAndManagementCost ?: 0.0,
                    buildingCount = layout.count ?: 0,
                    graphWidth = scorePercent(price, upper, lower),
                    looking = layout.code == detailRoomLayoutCode
                )
            })
            // The overall row, when present, always comes first, followed by the layouts in code
            // order. A null entity gives an empty list.
            return roomLayouts
        }

        /**
         * ルート情報の整形
         */
        fun mapRentRoute(route: AIReportRentRouteEntity?): AIReportRentRoute {
            // A null coordinate element becomes a CoordinateValue with null lat and lon instead of
            // being dropped, so the list keeps the route's length. A null route gives three empty
            // lists.
            val coordinates = route?.coordinates?.map {
                AIReportRentRoute.CoordinateValue(it?.lat, it?.lon)
            } ?: emptyList()
            // Null facility elements likewise become entries whose fields are all null.
            val facilities = route?.facilities?.map {
                AIReportRentRoute.FacilityValue(
                    coordinate = AIReportRentRoute.CoordinateValue(it?.coordinate?.lat, it?.coordinate?.lon),
                    name = it?.name,
                    genreCode = it?.genreCode,
                    genreName = it?.genreName,
                    distance = it?.distance,
                    walkMinutes = it?.walkMinutes
                )
            } ?: emptyList()
            // Altitude samples keep their order and count, with null elements turned into all-null
            // entries.
            val altitudes = route?.altitudes?.map {
                AIReportRentRoute.AltitudeValue(
                    distance = it?.distance,
                    coordinate = AIReportRentRoute.CoordinateValue(it?.coordinate?.lat, it?.coordinate?.lon),
                    altitude = it?.altitude,
                    walkMinutes = it?.walkMinutes
                )
            } ?: emptyList()
            return AIReportRentRoute(coordinates, facilities, altitudes)
        }

        /**
         * 観点ごとの口コミ一覧
         */
        fun mapAreaComments(areaCommentListEntity: AreaCommentListEntity?): List<ReviewContextValueObject.AreaComment> {
            if (areaCommentListEntity == null) {
                return emptyList()
            }

            val areaComments = mutableListOf<ReviewContextValueObject.AreaComment>()
            // Works in two passes. First, each item becomes a detailed AreaComment with a parsed
            // date, and a missing postedAt is passed as an empty string so that parseDate returns
            // null. Then the items are grouped by perspectiveDiv, and each group becomes one
            // summary AreaComment whose comments list holds the group's items. The summary's label
            // comes from the first item in the group.
            areaComments.addAll(areaCommentListEntity.items?.map {
                ReviewContextValueObject.AreaComment(
                    score = it.score,
                    commentId = it.commentId,
                    perspectiveDiv = it.perspectiveDiv,
                    perspectiveLabel = it.perspectiveLabel,
                    usefulCount = it.usefulCount,
                    postedAt = parseDate(it.postedAt ?: ""),
                    comment = it.comment,
                    reviewerInfo =
                        ReviewContextValueObject.AreaComment.ReviewerInfo(
                            relationWithBuildingLabel = it.reviewerInformation?.relationWithBuildingLabel,
                            userAgeRangeLabel = it.reviewerInformation?.userAgeRangeLabel,
                            userGenderLabel = it.reviewerInformation?.userGenderLabel,
                            userFamilyStructureLabel = it.reviewerInformation?.userFamilyStructureLabel
                        )
                )
            }?.groupBy { it.perspectiveDiv }?.map {
                // A null perspectiveDiv key becomes an empty string. Groups are then sorted by
                // perspectiveDiv as strings, so "10" sorts before "2".
                ReviewContextValueObject.AreaComment(
                    perspectiveDiv = it.key.orEmpty(),
                    perspectiveLabel = it.value.firstOrNull()?.perspectiveLabel ?: "",
                    comments = mapCommentItems(it.value)
                )
            }?.sortedWith { o1, o2 -> compareValues(o1.perspectiveDiv, o2.perspectiveDiv) } ?: emptyList())

            return areaComments
        }

        /**
         * 周辺施設一覧整形
         */
        fun mapAroundFacilities(
            aroundFacilities: List<AIReportAroundFacilitiesEntity.AroundGenreEntity>
        ): List<SurroundingContext.AroundGenre> {

            // Input order is kept. Null codes, names and coordinates become empty strings, and
            // null counts and distances become 0. The group code and group name pass through
            // unchanged, nulls included.
            return aroundFacilities.map {
                SurroundingContext.AroundGenre(
                    genreCode = it.genreCode ?: "",
                    genreGroupCode = it.genreGroupCode,
                    genreGroupName = it.genreGroupName,
                    genreName = it.genreName ?: "",
                    itemCount = it.itemCount ?: 0,
                    items = it.items?.map { associatedAroundGenre ->
                        SurroundingContext.AroundGenre.AroundItem(
                            coordinates = associatedAroundGenre.coordinates ?: "",
                            distance = associatedAroundGenre.distance ?: 0.0,
                            name = associatedAroundGenre.name ?: "",
                            walkMinutes = associatedAroundGenre.walkMinutes ?: 0.0
                        )
                    } ?: listOf()
                )
            }
        }

        /**
         * 物件サマリー
         */
        fun mapSummary(summaryEntity: AIReportSummaryContextEntity): AIReportSummaryContextValueObject {
            // A null detailRoomLayout is looked up as code 0; the lookup runs twice, once for the
            // label and once for the stored layout.
            return AIReportSummaryContextValueObject(
                geoName = summaryEntity.geoName,
                geoCode = summaryEntity.geoCode,
                pfCode = summaryEntity.pfCode,
                roomLayoutLabel = LayoutType.fromCode(summaryEntity.detailRoomLayout ?: 0).label,
                nearestStationName = summaryEntity.nearestStationName,
                nearestStationCode = summaryEntity.nearestStationCode,
                firstStationName = summaryEntity.firstStationName,
                firstStationCode = summaryEntity.firstStationCode,
                price = summaryEntity.price,
                inquiryPath = summaryEntity.inquiryPath,
                detailPath = summaryEntity.detailPath,
                nearestMinutesFromStation = summaryEntity.nearestMinutesFromStation,
                coordinates = summaryEntity.coordinates,
                buildingName = summaryEntity.buildingName,
                oazaName = summaryEntity.oazaName,
                imageUrl = summaryEntity.imageUrl,
                managementCost = summaryEntity.managementCost,
                priceLabel = summaryEntity.priceLabel,
                monopolyAreaLabel = summaryEntity.monopolyAreaLabel,
                totalFloorNum = summaryEntity.totalFloorNum,
                nearestLineName = summaryEntity.nearestLineName,
                isComplementedCoordinates = summaryEntity.isComplementedCoordinates,
                minutesFromStation = summaryEntity.minutesFromStation,
                detailRoomLayout = LayoutType.fromCode(summaryEntity.detailRoomLayout ?: 0)
            )
        }


        /**
         * 校区情報の整形
         */
        fun mapSchoolDistrict(
            schoolDistrictEntity: SchoolDistrictEntity?
        ): SchoolDistrictContextValueObject {
            // With a null entity all four fields are null, but the value object itself is still
            // returned.
            return SchoolDistrictContextValueObject(
                elementarySchoolId = schoolDistrictEntity?.elementarySchoolId,
                elementarySchoolName = schoolDistrictEntity?.elementarySchoolName,
                juniorHighSchoolId = schoolDistrictEntity?.juniorHighSchoolId,
                juniorHighSchoolName = schoolDistrictEntity?.juniorHighSchoolName
            )
        }

        /**
         * Returns the average rent of the first history item whose fetchedDate compares equal to
         * the archive's fetchedOnDate and whose stats list is non-empty. It returns null when
         * histories is null, when nothing matches or when the average is missing.
         */
        private fun findAveragePrice(
            statsArchiveList: StatsArchiveEntity,
            histories: HistoryBuildingPriceEntity?
        ): Double? {
            return histories?.items?.firstOrNull { history ->
                history.fetchedDate.compareTo(statsArchiveList.fetchedOnDate) == 0 &&
                        history.stats.isNotEmpty()
            }?.average?.rent
        }

        /**
         * roundToInt sends exact halves toward positive infinity, so negative changes that land
         * exactly on .05 round toward zero.
         */
        private fun roundedChangeRate(oldest: Double, newest: Double): Double {
            // The change is taken relative to the oldest rent and kept to one decimal place. With
            // oldest 100000 and newest 110000: 10000 / 100000 * 100 = 10.0, times 10 rounds to
            // 100, so 10.0.
            return (((newest - oldest)/ oldest * 100 * 10.0).roundToInt()) / 10.0
        }

        /**
         * 口コミの観点詳細単位の口コミ一覧
         */
        private fun mapCommentItems(commentItems: List<ReviewContextValueObject.AreaComment>): List<ReviewContextValueObject.AreaComment.Comment> {
            // Comments are sorted newest first. Because the comparison is reversed, comments with
            // a null date go to the end.
            return commentItems.sortedWith { o1, o2 ->
                compareValues(o2.postedAt, o1.postedAt)
            }.map {
                // The date label is the formatted year, month and day followed by "に投稿", and it is
                // null when the date is null.
                ReviewContextValueObject.AreaComment.Comment(
                    id = it.commentId,
                    score = it.score,
                    usefulCount = it.usefulCount,
                    comment = it.comment,
                    reviewerInfoLabel = formatReviewer(it.reviewerInfo),
                    postedAtLabel = it.postedAt?.let { date -> DateUtils.formatDateParts(date, yearFlg = true, monthFlg = true, dateFlg = true, weekFlg = false) + "に投稿" }
                )
            }
        }

        /**
         * 口コミのレビュワー属性文字列化
         */
        private fun formatReviewer(reviewer: ReviewContextValueObject.AreaComment.ReviewerInfo?): String {
            // Fixed order: gender, family structure, age range, then relation to the building.
            // Each part is trimmed, and empty parts and "-" are dropped. For example, "A", "", " B
            // " and "-" give "A / B". A null reviewer gives an empty string.
            val values = listOf(
                reviewer?.userGenderLabel,
                reviewer?.userFamilyStructureLabel,
                reviewer?.userAgeRangeLabel,
                reviewer?.relationWithBuildingLabel
            )
            return values
                .map { it.orEmpty().trim() }
                .filter { it.isNotEmpty() && it != "-" }
                .joinToString(" / ")
        }

        /**
         * 口コミスコアのグラフ
         */
        private fun mapScoreBars(scoreFacet: AreaScoreListEntity.AreaScoreFacet?, scoreCount: Int): List<ReviewContextValueObject.AreaScore.EachScore> {
            // A present facet always gives exactly five bars, ordered from score 5 down to score
            // 1. Missing per-score counts become 0.
            if (scoreFacet == null) {
                return emptyList()
            }
            var list = mutableListOf<ReviewContextValueObject.AreaScore.EachScore>()
            list.add(
                createScoreBar(
                    label = "5",
                    count = scoreFacet.score5Count ?: 0,
                    entireCount = scoreCount
                )
            )
            list.add(
                createScoreBar(
                    label = "4",
                    count = scoreFacet.score4Count ?: 0,
                    entireCount = scoreCount
                )
            )
            list.add(
                createScoreBar(
                    label = "3",
                    count = scoreFacet.score3Count ?: 0,
                    entireCount = scoreCount
                )
            )
            list.add(
                createScoreBar(
                    label = "2",
                    count = scoreFacet.score2Count ?: 0,
                    entireCount = scoreCount
                )
            )
            list.add(
                createScoreBar(
                    label = "1",
                    count = scoreFacet.score1Count ?: 0,
                    entireCount = scoreCount
                )
            )
            return list
        }

        private fun createScoreBar(label: String, count: Int, entireCount: Int): ReviewContextValueObject.AreaScore.EachScore {
            // A total of zero or less is replaced by 1 to avoid division by zero. Rates are
            // truncated, so 3 of 7 gives 42.857… and then 42, and the five rates may sum to less
            // than 100.
            val total = if (entireCount > 0) entireCount else 1
            return ReviewContextValueObject.AreaScore.EachScore(
                label = label,
                count = count,
                rate = (count.toFloat() / total * 100).toInt()
            )
        }

        /**
         * 日付のパース
         */
        private fun parseDate(dateStr: String): Date? {
            // Only ParseException is turned into null; any other exception from the parser reaches
            // the caller.
            if (dateStr.isEmpty()) return null
            return try {
                DateUtils.parseDateTime(dateStr)
            } catch (e: ParseException) {
                null
            }
        }
    }
}
