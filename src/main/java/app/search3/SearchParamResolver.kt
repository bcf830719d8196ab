/*
 * Fills in names for the prefecture, line/station pairs, cities and area held on the application's
 * IntentManager, then reports the deep-link query parameters. A pass starts at retry.
 * fetchMissingStations first asks for the lines of stations that have no line, and onLinesLoaded
 * expands those pairs. fetchMissingNames then issues one name request for each category that still
 * lacks a name and counts it in pendingCount. Each onSearchParams call writes the returned names
 * into the shared entities, reports codes it could not name and decrements the counter; at zero it
 * either restarts the session or calls onResolved.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.listing.DeepLinkListener
import app.listing.EstateSearchCallback
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.Line
import jp.co.weltalin.android.realestate.managers.entity.LineStations

/**
 * 検索パラメータの補完・都道府県名解決ロジック
 * EstateSearchCallback を実装して一括補完ループを管理する
 */
class SearchParamResolver(
    private val mContext: Context,
    private val deepLinkListener: DeepLinkListener,
    private val uriQueryParams: HashMap<String, String>
) : EstateSearchCallback {
    /**
     * The application object itself; the entities it returns are edited in place, so changes here
     * are seen by every other user of the manager.
     */
    private val manager: IntentManager = mContext.applicationContext as IntentManager
    /**
     * Raised once for each request in fetchMissingNames and lowered once in each onSearchParams
     * call; only the call that brings it to zero sends the final report.
     */
    private var pendingCount: Int = 0
    /**
     * Set whenever a category reports missing names; at the end it selects initNewSession over
     * onResolved.
     */
    private var hasUpdates = false
    /**
     * True only while a line lookup started by fetchMissingStations is outstanding; tryResolve
     * reads it to defer name lookups to onLinesLoaded.
     */
    private var hasStations = false

    /**
     * 路線が未設定の駅について、駅に紐付く路線を取得するAPIを呼び出す
     */
    private fun fetchMissingStations() {
        // Reset first so that a lookup from an earlier pass does not suppress name lookups now.
        hasStations = false
        val context = mContext.applicationContext
        val lineStationsList = (context as IntentManager).lineStations
        val codes = ArrayList<String>()
        if (lineStationsList != null && lineStationsList.size > 0) {
            for (stations in lineStationsList) {
                val mLine = stations.line
                val mStation = stations.station
                // Pairs whose line already has a code are skipped. Line and station codes must be
                // non-null here, or the !! throws.
                if (mLine != null && mLine.code!!.isNotEmpty()) continue
                // E.g. pairs (line "", station "S1") and (line "L2", station "S2") collect only
                // ["S1"].
                if (mStation != null && mStation.code!!.isNotEmpty()) {
                    hasStations = true
                    codes.add(mStation.code!!)
                }
            }
            // With no codes collected, no request starts and hasStations stays false, so
            // tryResolve goes straight on to names.
            if (hasStations) {
                val getLineForStationApiService = GetLineForStationApiService(mContext, this)
                getLineForStationApiService.stationCodes = codes
                getLineForStationApiService.startRequest()
            }
        }
    }

    /**
     * Line lookup runs before name lookup. If a line request was started, onLinesLoaded fetches
     * the names once the lines arrive. If neither step issued a
     * request, the result is reported at once.
     */
    private fun tryResolve() {
        fetchMissingStations()
        if (!hasStations) fetchMissingNames()
        // When name requests were issued, the report comes instead from onSearchParams once the
        // counter returns to zero.
        if (!hasStations && pendingCount == 0) deepLinkListener.onResolved(uriQueryParams)
    }

    /**
     * Each map goes from code to name. type decides, through StringUtils.Formatter.isMatch, which
     * maps this call applies.
     */
    override fun onSearchParams(prefMap: Map<String, String>, lnMap: Map<String, String>, stMap: Map<String, String>, geoMap: Map<String, String>, estateName: String, estateid: String, type: String) {
        var missingNames: MutableMap<String, String>
        if (prefMap.isNotEmpty() && StringUtils.Formatter.isMatch("pf", type)) {
            val parentAreaObject = manager.prefecture
            // If the reply lacks the prefecture's code, that code plus a fixed suffix is reported
            // as missing. A null prefecture makes the !! throw.
            if (prefMap.containsKey(parentAreaObject?.code)) {
                parentAreaObject?.name = prefMap[parentAreaObject?.code]
            } else {
                missingNames = HashMap()
                missingNames["pf"] = parentAreaObject?.code!! + " (都道府県パラメータの名称が取得できませんでした)"
                deepLinkListener.onMissingNames(missingNames)
                hasUpdates = true
            }
        }
        // Line names are applied under the "st" type, the same type as station names, matching the
        // single "st" request in fetchMissingNames.
        if (!lnMap.isEmpty() && StringUtils.Formatter.isMatch("st", type)) {
            val missingLineCodes = ArrayList<String>()
            val lineStationList = manager.lineStations!!
            for (lineStation in lineStationList) {
                val line = lineStation.line
                // Named lines are skipped. A pair with no line gets past this check and then fails
                // at line!!, so every pair must carry a line here.
                if (line != null && line.name!!.isNotEmpty()) continue
                if (lnMap.containsKey(lineStation.line!!.code)) {
                    lineStation.line!!.name = lnMap[lineStation.line!!.code]
                    continue
                }
                // E.g. lnMap {"L1": "A"} with unnamed lines L1 and L2 names L1 and reports "L2"
                // followed by the suffix.
                if (lineStation.line!!.code != null) {
                    missingLineCodes.add(lineStation.line!!.code!!)
                }
            }
            if (missingLineCodes.size > 0) {
                missingNames = HashMap()
                missingNames["ln"] = TextUtils.join(" ", missingLineCodes) + " (路線情報パラメータの名称が取得できませんでした)"
                deepLinkListener.onMissingNames(missingNames)
                hasUpdates = true
            }
        }
        if (!stMap.isEmpty() && StringUtils.Formatter.isMatch("st", type)) {
            val missingStationCodes = ArrayList<String>()
            val lineStationList = manager.lineStations!!
            for (lineStation in lineStationList) {
                val station = lineStation.station
                // Unlike the line loop, pairs without a station are skipped here instead of
                // reaching the !!.
                if (station == null || station.name!!.isNotEmpty()) continue
                if (stMap.containsKey(lineStation.station!!.code)) {
                    lineStation.station!!.name = stMap[lineStation.station!!.code]
                    continue
                }
                if (lineStation.station!!.code!!.isNotEmpty()) {
                    missingStationCodes.add(lineStation.station!!.code!!)
                }
            }
            if (missingStationCodes.size > 0) {
                missingNames = HashMap()
                missingNames["st"] = TextUtils.join(" ", missingStationCodes) + " (駅情報パラメータの名称が取得できませんでした)"
                deepLinkListener.onMissingNames(missingNames)
                hasUpdates = true
            }
        }
        if (!geoMap.isEmpty() && StringUtils.Formatter.isMatch("geo", type)) {
            val missingCityCodes = ArrayList<String>()
            val cities = manager.cities!!
            for (city in cities) {
                // Cities are renamed without checking for an existing name, so any city whose code
                // is in geoMap takes the new name.
                if (geoMap.containsKey(city.code)) {
                    city.name = geoMap[city.code]
                    continue
                }
                if (city.code != null) {
                    missingCityCodes.add(city.code!!)
                }
            }
            if (missingCityCodes.size > 0) {
                missingNames = HashMap()
                missingNames["geo"] = TextUtils.join(" ", missingCityCodes) + " (市区町村情報パラメータの名称が取得できませんでした)"
                deepLinkListener.onMissingNames(missingNames)
                hasUpdates = true
            }
        }
        if (estateName.isNotEmpty()) {
            // Setting areaId stops fetchMissingNames from issuing another "bid" request, since
            // that request needs areaId to be null.
            manager.areaId = estateName
        }
        if (estateid.isNotEmpty()) {
            // estateid only fills an empty municipalityId and never overwrites an existing one.
            val currentMunicipalityId = manager.municipalityId
            if (currentMunicipalityId == null || currentMunicipalityId.isEmpty()) {
                manager.municipalityId = estateid
            }
        }
        val cityCode = manager.municipalityId
        // For the "bid" type, a null municipalityId becomes an empty string.
        if (cityCode == null && StringUtils.Formatter.isMatch("bid", type)) {
            manager.municipalityId = ""
        }
        // 発行済みの名称取得リクエストがすべて完了したら結果を通知する
        if (--pendingCount == 0) {
            // E.g. with two requests pending, the first reply takes the counter from 2 to 1 and
            // does nothing more; the second takes it to 0 and finishes the pass.
            if (hasUpdates) manager.initNewSession() else deepLinkListener.onResolved(uriQueryParams)
        }
    }

    /**
     * stLineMap maps a station code to its lines, and stMap maps a station code to its name.
     */
    override fun onLinesLoaded(stLineMap: Map<String, List<Line>>, stMap: Map<String, String>) {
        val context = mContext
        val manager = context.applicationContext as IntentManager
        val lineStationList = manager.lineStations
        val newStationLines = ArrayList<LineStations>()
        for (lineStation in lineStationList!!) {
            val station = lineStation.station
            if (station != null && station.code!!.isNotEmpty() && stMap.containsKey(station.code!!)) {
                station.name = stMap[station.code!!]
            }
            // A station with N lines is replaced by N pairs that share the same station object,
            // each with a copied Line. E.g. S1 with [L1, L2] becomes (L1, S1) and (L2, S1).
            if (station != null && station.code!!.isNotEmpty() && stLineMap.containsKey(station.code!!)) {
                val lines = stLineMap[station.code!!]!!
                for (line in lines) {
                    val lineStations = LineStations()
                    val line1 = Line()
                    line1.code = line.code
                    line1.name = line.name
                    lineStations.station = station
                    lineStations.line = line1
                    newStationLines.add(lineStations)
                }
            } else {
                // Pairs with no lines in the reply keep their original entry unchanged.
                newStationLines.add(lineStation)
            }
        }
        // The whole list is replaced, so the expanded pairs are what fetchMissingNames scans next.
        manager.lineStations = newStationLines
        // Stations still without lines are not requested again; the pass moves on to name lookups.
        fetchMissingNames()
        // If no name request went out, the parameters are reported here, because no onSearchParams
        // call will follow.
        if (pendingCount == 0) deepLinkListener.onResolved(uriQueryParams)
    }

    override fun onDone() {
        // The session restarts first, and then the listener gets a null missing-names map.
        manager.initNewSession()
        deepLinkListener.onMissingNames(null)
    }

    /**
     * 路線・駅・市区町村・都道府県など名称未取得のIDに対してAPIリクエストを発行
     */
    fun fetchMissingNames() {
        val prefecture = manager.prefecture
        // Every check in this method dereferences code and name with !!, so neither may be null on
        // a present entity.
        if (prefecture != null && prefecture.code!!.isNotEmpty() && prefecture.name!!.isEmpty()) {
            pendingCount++
            val apiService = LocationNameApiService(mContext, this)
            apiService.setType("pf")
            apiService.execute()
        }
        val lineStations = manager.lineStations
        if (lineStations != null && lineStations.size > 0) {
            for (ls in lineStations) {
                val line = ls.line
                val station = ls.station
                // The break means at most one "st" request per call, for the first pair lacking
                // either name. Within a pair, a nameless line is checked before the station.
                if (line != null && line.code!!.isNotEmpty() && line.name!!.isEmpty()) {
                    pendingCount++
                    val apiService = LocationNameApiService(mContext, this)
                    apiService.setType("st")
                    apiService.execute()
                    break
                } else if (station != null && station.code!!.isNotEmpty() && station.name!!.isEmpty()) {
                    pendingCount++
                    val apiService = LocationNameApiService(mContext, this)
                    apiService.setType("st")
                    apiService.execute()
                    break
                }
            }
        }
        val clist = manager.cities
        if (clist != null && clist.size > 0) {
            for (city in clist) {
                // At most one "geo" request per call, for the first city with a code but no name;
                // so a call adds at most four to pendingCount.
                if (city.code!!.isNotEmpty() && city.name!!.isEmpty()) {
                    pendingCount++
                    val apiService = LocationNameApiService(mContext, this)
                    apiService.setType("geo")
                    apiService.execute()
                    break
                }
            }
        }
        val lineCode = manager.routeId
        // The routeId is lowercased before it is matched against "detail". The request is sent
        // only while areaId is still null.
        if (StringUtils.Formatter.isMatch("detail", lineCode?.lowercase()) && manager.areaId == null) {
            pendingCount++
            val apiService = LocationNameApiService(mContext, this)
            apiService.setType("bid")
            apiService.execute()
        }
    }

    /**
     * Public entry point; it runs the whole pass again from the line lookup.
     */
    fun retry() {
        tryResolve()
    }
}
