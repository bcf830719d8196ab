/*
 * Keeps the ad summary and nine independent results in fields shared by every callback, then maps
 * them into one AIReportValueObject. Control runs from searchByPropertyId through the ad request
 * to requestContexts. That method stores the summary, sets the counter and starts all nine
 * requests. Each callback stores its result and calls done(). The fields are only ever assigned,
 * never cleared, so one instance serves one search.
 */
package app.altador.api

import aireport.AIReportValueObject
import aireport.ReportMapper
import aireport.StatsContext
import aireport.SurroundingContext
import aireport.ReviewContextValueObject
import aireport.response.ResponseParser
import android.content.Context
import app.endpoints.ApiUrls
import app.listing.LoadStatus
import app.listing.PropertyListener
import java.util.Date
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportAroundFacilitiesEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportRentRouteEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportSummaryContextEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.AreaCommentListEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.AreaScoreListEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.HistoryBuildingPriceEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.PropertyStatsEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.RoomLayoutEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.SchoolDistrictEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.StatsArchiveEntity
import listeners.AreaCommentListener
import listeners.AreaScoreListener
import listeners.AroundFacilitiesListener
import listeners.RentRouteListener
import listeners.RoomLayoutStatListener
import listeners.SchoolDistrictListener
import org.json.JSONObject

/**
 * Builds a rental property's AI report: the property's ad gives the summary, then the stats, layout,
 * archive, building price, route, facility, school district, score and comment requests run side by
 * side, each answer (or failure, as null) counted in; the last one maps them into the report. Only a
 * failed ad request reaches the listener as an error.
 */
class AddressSearch(private val context: Context, private val listener: PropertyListener<AIReportValueObject?>?) {
    private var summary: AIReportSummaryContextEntity? = null
    /**
     * This and the fields below stay null when their request fails; the mappers then receive null,
     * or an empty list for facilities.
     */
    private var stats: PropertyStatsEntity? = null
    private var roomLayout: RoomLayoutEntity? = null
    /**
     * Set only when the archive request reports LoadStatus.SUCCESS, unlike the other callbacks,
     * which store whatever result arrives.
     */
    private var archives: List<StatsArchiveEntity>? = null
    private var buildingPrices: HistoryBuildingPriceEntity? = null
    private var route: AIReportRentRouteEntity? = null
    private var facilities: List<AIReportAroundFacilitiesEntity.AroundGenreEntity>? = null
    private var schoolDistrict: SchoolDistrictEntity? = null
    private var scores: AreaScoreListEntity? = null
    private var comments: AreaCommentListEntity? = null
    /**
     * Requests still outstanding. It is set to 9 before the first request starts, so a callback
     * that answers at once counts down from 9 rather than reaching 0 early.
     */
    private var pending = 0

    /**
     * A parsed ad continues to requestContexts. An ad that is missing or cannot be parsed reaches
     * the listener as a null report, not as an error.
     */
    fun searchByPropertyId(propertyId: String) {
        object : ApiRequest(context) {
            override fun parseResponse(json: JSONObject?) {
                val entity = json?.let { ResponseParser.parseAdsSummary(it) }
                if (entity == null) listener?.onReportLoaded(null) else requestContexts(entity)
            }

            /**
             * A null result is replaced with an empty Result, so onError always receives a value.
             */
            override fun handleError(result: OkHttpCommonManager.Result?) {
                listener?.onError(result ?: OkHttpCommonManager.Result())
            }

            override fun getApiName(): String = "AddressSearch"

            fun request() {
                // The URL and appid come from the rent ads entry of ApiUrls.
                val info = ApiUrls.RENT_ADS_API_URL.toRequestInfo()
                createJsonObjectRequest(mapOf("url" to info.url, "appid" to info.appId, "property_id" to propertyId,
                    "results" to "1", ".src" to "rest_app_android"))
            }
        }.request()
    }

    private fun requestContexts(entity: AIReportSummaryContextEntity) {
        summary = entity
        // A missing room layout becomes 0, which the archive, building price and room-layout
        // mapping all use.
        val layout = entity.detailRoomLayout ?: 0
        pending = 9
        // The status is ignored here, so stats holds whatever result arrives, including null.
        PropertyStatsApi(context) { _, result -> stats = result; done() }
            .requestPropertyStats(entity.nearestStationMap.map { it.lineCode })
        RoomLayoutStatApi(context, object : RoomLayoutStatListener<RoomLayoutEntity> {
            override fun onRoomLayoutStatLoaded(result: RoomLayoutEntity?) { roomLayout = result; done() }
            // Error callbacks only count down and leave their field null, so one failure does not
            // stop the report.
            override fun onRoomLayoutStatError(result: OkHttpCommonManager.Result?) = done()
        }).requestRoomLayoutStats(listOf(entity.nearestStationCode), listOf(entity.geoCode))
        PriceTransitionArchiveApi(context) { status, result -> if (status == LoadStatus.SUCCESS) archives = result; done() }
            .requestPriceArchive(entity.geoCode, layout)
        BuildingPriceTransitionApi(context) { _, result -> buildingPrices = result; done() }
            .requestPriceHistory(entity.structureId, layout, Date())
        RentRouteApi(context, object : RentRouteListener<AIReportRentRouteEntity> {
            override fun onRentRouteLoaded(result: AIReportRentRouteEntity?) { route = result; done() }
            override fun onRentRouteError(result: OkHttpCommonManager.Result?) = done()
        }).requestRoute(entity.nearestStationCode, entity.coordinates)
        AroundFacilitiesApi(context, object : AroundFacilitiesListener<List<AIReportAroundFacilitiesEntity.AroundGenreEntity>> {
            override fun onAroundFacilitiesLoaded(result: List<AIReportAroundFacilitiesEntity.AroundGenreEntity>?) { facilities = result; done() }
            override fun onAroundFacilitiesError(result: OkHttpCommonManager.Result?) = done()
        }).requestAroundFacilities(entity.coordinates)
        SchoolDistrictApi(context, object : SchoolDistrictListener<SchoolDistrictEntity> {
            override fun onSchoolDistrictLoaded(result: SchoolDistrictEntity?) { schoolDistrict = result; done() }
            override fun onSchoolDistrictError(result: OkHttpCommonManager.Result?) = done()
        }).requestSchoolDistrict(entity.structureId)
        AreaScoreApi(context, object : AreaScoreListener<AreaScoreListEntity> {
            override fun onAreaScoreLoaded(result: AreaScoreListEntity?) { scores = result; done() }
            override fun onAreaScoreError(result: OkHttpCommonManager.Result?) = done()
        }).requestScores(entity.coordinates)
        AreaReviewCommentApi(context, object : AreaCommentListener<AreaCommentListEntity> {
            override fun onAreaCommentLoaded(result: AreaCommentListEntity?) { comments = result; done() }
            override fun onAreaCommentError(result: OkHttpCommonManager.Result?) = done()
        }).requestComments(entity.coordinates)
    }

    /**
     * Every callback, success or error, counts down by one. With 9 pending, the first eight calls
     * leave 8 down to 1 and return; the ninth reaches 0 and builds the report.
     */
    private fun done() {
        if (--pending > 0) return
        // Returns silently if no summary was stored.
        val entity = summary ?: return
        // Transport lines, price trend (archive plus building prices) and room layouts form the
        // stats part.
        val statsContext = StatsContext(
            lnStatsContext = ReportMapper.mapTransportLines(stats, entity.nearestStationMap),
            transitionContext = ReportMapper.mapPriceTrend(archives, buildingPrices),
            roomLayoutStatsContext = ReportMapper.mapRoomLayouts(roomLayout, entity.detailRoomLayout ?: 0),
        )
        // Route and school district are mapped only when present and otherwise stay null. Missing
        // facilities are mapped as an empty list.
        val surroundingContext = SurroundingContext(
            route = route?.let { ReportMapper.mapRentRoute(it) },
            schoolDistrictContext = schoolDistrict?.let { ReportMapper.mapSchoolDistrict(it) },
            aroundFacilities = ReportMapper.mapAroundFacilities(facilities ?: emptyList()),
            reviewContext = ReviewContextValueObject(
                commentPerspectives = ReportMapper.mapAreaComments(comments),
                scorePerspectives = ReportMapper.mapScorePerspectives(scores),
            ),
        )
        listener?.onReportLoaded(AIReportValueObject(statsContext, surroundingContext, ReportMapper.mapSummary(entity)))
    }
}
