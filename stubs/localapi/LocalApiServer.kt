// Stands in for the property-search HTTP APIs the app calls (ApiUrls): buy / new-flat / rent search,
// counts and detail, masters, suggestions, place / geocoder / transit search, reviews and scores, rent stats,
// archives, route, facilities, price transition, the personal favourite / condition / alert API,
// appVer.js / appInfo.js, the emergency data, deferred deep links and speech feedback uploads. It answers on 127.0.0.1 under the path of each production URL, computing every answer
// from the data set beside it (estates.tsv) and the request.
package localapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Serves every API from one JDK HttpServer context. handle parses the query, headers and body into
 * a Req, and route picks a handler by the path. A handler reads the shared DataSet and the
 * per-user maps and returns a JSONObject, an HTML String or raw bytes, and handle writes that with
 * a fitting content type. Call start before anything reads baseUrl, because handlers put baseUrl
 * into image, banner and page links.
 */
class LocalApiServer {
    /**
     * Null until start() and again after stop(); baseUrl reads its bound port, so baseUrl throws
     * while this is null.
     */
    private var server: HttpServer? = null
    /**
     * Kept beside the server so stop() can shut the request threads down.
     */
    private var pool: java.util.concurrent.ExecutorService? = null
    /**
     * Loaded once, when the object is made; a missing estates.tsv fails the constructor. The
     * estates list inside it is mutable, and every handler reads the same instance, so a listing
     * removed from it disappears from all later answers.
     */
    val data = DataSet.load()
    /** Personal API state, kept per nologin-id or bearer token. */
    private val favourites = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /**
     * Saved search conditions per user key, written only through store(); each list is locked on
     * itself while it is read or changed.
     */
    private val conditions = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /**
     * Alert registrations per user key, changed only inside alertsApi under a lock on the user's
     * list.
     */
    private val alerts = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /**
     * Per user key, the review comment ids that user marked useful. A comment's useful count is
     * the number of users whose set holds its id.
     */
    private val useful = ConcurrentHashMap<String, MutableSet<String>>()
    /**
     * One counter for favourites (f), conditions (c) and alerts (a), so ids never repeat across
     * kinds: a first favourite gets f1 and a condition saved after it gets c2.
     */
    private val nextId = AtomicInteger(1)

    /**
     * The port is the one the system picked for port 0 at bind time, so the URL is only known
     * after start(); calling this before start() throws "not started".
     */
    val baseUrl: String get() = "http://127.0.0.1:" + (server ?: error("not started")).address.port

    /**
     * Synchronized with stop() so two callers cannot both see a null server and bind two servers.
     */
    @Synchronized
    fun start(): String {
        // A second start() keeps the running server and returns the same URL.
        if (server == null) {
            // Idle keep-alive connections stay open 10 minutes, longer than the app's OkHttp pool keeps them (5), so the
            // app never sends on one the server has closed (the JDK's default closes them after 30 s). The JDK reads
            // this once, when its server classes load, so it is set before the first server is made.
            System.setProperty("sun.net.httpserver.idleInterval", "600")
            // Binds only the loopback address; port 0 lets the system choose a free port, and a
            // backlog of 0 takes the system default.
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                // One context for every path, so all dispatch happens in route(). The exchange is
                // closed in finally, so the connection is released even if writing the answer
                // throws.
                createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
                // Four daemon threads: up to four requests run at once, which is why the per-user
                // state sits in concurrent maps and locked lists. Daemon threads do not keep the
                // JVM alive; main() has to block for that.
                executor = java.util.concurrent.Executors.newFixedThreadPool(4) { r -> Thread(r, "local-api").apply { isDaemon = true } }
                    .also { pool = it }
                // The JDK requires the executor to be set before start(), hence this order inside
                // apply.
                start()
            }
        }
        return baseUrl
    }

    /**
     * Synchronized with start(), so a stop cannot interleave with a start that is still making its
     * server.
     */
    @Synchronized
    fun stop() {
        // A delay of 0 closes the listener and exchanges without waiting for requests in progress.
        server?.stop(0)
        // Shuts down the executor's threads, then clears the server so a later start() binds a new
        // server and makes a new pool.
        pool?.shutdown()
        server = null
    }

    /**
     * One parsed request. q keeps every value of a repeated key, body is the UTF-8 text of raw
     * (raw is kept for binary uploads), and user is the key the personal state is stored under.
     */
    private class Req(val method: String, val path: String, val q: Map<String, List<String>>, val body: String, val user: String, val raw: ByteArray = ByteArray(0)) {
        /** A key the app sends as featured_<key> (the PR rows' place: pf, geo, ln, st as line_station) reads as the key. */
        fun p(k: String): String = (q[k] ?: q["featured_$k"])?.firstOrNull() ?: ""
        /**
         * Splits every value of the key on space, comma and '+', then drops empty pieces: "a,b c"
         * gives [a, b, c]. URLDecoder has already made a '+' into a space, so a literal '+' only
         * arrives as %2B. For st each piece keeps only what follows its first '_': "L1_S5" gives
         * "S5".
         */
        fun words(k: String): List<String> = (q[k] ?: q["featured_$k"]).orEmpty().flatMap { it.split(' ', ',', '+') }.filter { it.isNotEmpty() }
            .map { if (k == "st") it.substringAfter('_') else it }
        /**
         * A missing or non-numeric value gives the default: int("start", 1) is 1 for start=abc.
         */
        fun int(k: String, d: Int): Int = p(k).toIntOrNull() ?: d
        /**
         * Only positive numbers count: 0 or a negative reads as absent, so p_from=0 sets no lower
         * bound.
         */
        fun num(k: String): Double? = p(k).toDoubleOrNull()?.takeIf { it > 0 }
    }

    /**
     * Thrown by handlers (through notFound) to end a request at once with this status and body;
     * handle catches it.
     */
    private class HttpError(val code: Int, val body: JSONObject) : Exception()

    /**
     * Parses the request into a Req, routes it, and turns the result or an exception into the
     * status, content type and body.
     */
    private fun handle(ex: HttpExchange) {
        /**
         * LinkedHashMap keeps keys in the order sent; a repeated key collects all its values, so
         * bk=2&bk=3 gives bk=[2, 3].
         */
        val q = LinkedHashMap<String, MutableList<String>>()
        /**
         * Splits the raw query so an encoded '&' or '=' inside a value does not split it; empty
         * pieces from "&&" are dropped.
         */
        ex.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val k = URLDecoder.decode(it.substringBefore('='), "UTF-8")
            // A piece without '=' gets an empty value: "flag" gives flag=[""], and p("flag") then
            // reads as absent.
            q.getOrPut(k) { ArrayList() }.add(URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
        }
        val h = ex.requestHeaders
        /**
         * The Bearer token if sent, else the nologin-id header, else "anonymous"; every caller
         * without either header shares the anonymous state. removePrefix leaves an Authorization
         * value without "Bearer " whole.
         */
        val user = h.getFirst("Authorization")?.removePrefix("Bearer ") ?: h.getFirst("nologin-id") ?: "anonymous"
        /**
         * The whole body is read before routing, so raw bytes are there for speech feedback and
         * text for the JSON handlers.
         */
        val raw = ex.requestBody.readBytes()
        val req = Req(ex.requestMethod, ex.requestURI.path, q, raw.toString(Charsets.UTF_8), user, raw)
        /**
         * Stays 200 unless a catch below sets another status.
         */
        var code = 200
        /**
         * route gives a JSONObject, a String (an emergency page) or a ByteArray (image or sound).
         */
        val out: Any = try {
            route(req)
        } catch (e: HttpError) {
            // A handler's own status and error body, such as a 404 from notFound.
            code = e.code; e.body
        } catch (e: Exception) {
            // Any other exception, such as a malformed JSON body or a bad number in a data row,
            // becomes a 400 whose message is the exception's text.
            code = 400; error("E400", e.toString())
        }
        /**
         * A JSONObject is written compactly via toString, and text as UTF-8 bytes.
         */
        val bytes = if (out is ByteArray) out else out.toString().toByteArray()
        /**
         * Bytes under /video/ are WAV sound, all other bytes PNG images; a String is HTML;
         * everything else is JSON.
         */
        ex.responseHeaders.add("Content-Type", if (out is ByteArray) (if (req.path.startsWith("/video/")) "audio/wav" else "image/png") else if (out is String) "text/html; charset=utf-8" else "application/json; charset=utf-8")
        /**
         * The length is sent in advance because every answer is fully built in memory first.
         */
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /**
     * Gives {"Error":{"Code","Message"}}. This two-argument error shadows Kotlin's error() inside
     * the class for two-argument calls only; baseUrl's one-argument error(...) is still the
     * standard one that throws.
     */
    private fun error(code: String, message: String) =
        JSONObject().put("Error", JSONObject().put("Code", code).put("Message", message))

    /**
     * Returns Nothing, so it can follow ?: or stand as a branch value; the code names the API, for
     * example B40401 for a buy building.
     */
    private fun notFound(code: String, what: String): Nothing = throw HttpError(404, error(code, "$what not found"))

    /**
     * The first matching branch wins, so order matters. Any topics path also contains the plain
     * reviews prefix, so topics must stay above it. endsWith lets the handlers ignore whatever
     * prefix precedes the API path, and /properties/count does not end with /properties, so the
     * count branch is still reached.
     */
    private fun route(r: Req): Any {
        val p = r.path
        return when {
            // Images and sound are matched by prefix first, so their file paths never reach the
            // API branches.
            p.startsWith("/img/") -> image(p)
            p.startsWith("/video/") -> video(p)
            p.endsWith("/RealestateBuy/V1/searchBuilding") -> buySearch(r, buyKinds(r))
            p.endsWith("/RealestateBuy/V1/recommend/item2item") -> buyRecommend(r)
            p.endsWith("/RealestateBuy/V1/searchCountBuilding") -> buyCount(r)
            // Buy stats use the same filter and kinds as the buy search, grouped per city by
            // stats().
            p.endsWith("/RealestateBuy/V1/searchStatsBuilding") -> stats(r, filter(r, buyKinds(r)))
            // Both new-flat search paths answer the same way, over kind 1 only.
            p.endsWith("/RealestateNew/v3/searchBuilding") -> newSearch(r, filter(r, listOf("1")))
            p.endsWith("/RealestateNew/v3/searchNewAreaRailPr") -> newSearch(r, filter(r, listOf("1")))
            p.endsWith("/Realestate/v3/searchNewCountBuilding") -> newCount(r)
            p.endsWith("/RealestateNew/v3/searchKeywordSuggest") -> suggest(r)
            p.endsWith("/RealestateRent/v3/properties") -> rentProperties(r)
            // count and stats share one handler; the flag adds price figures to the facets.
            p.endsWith("/RealestateRent/v3/properties/count") -> rentCount(r, false)
            p.endsWith("/RealestateRent/v3/properties/stats") -> rentCount(r, true)
            p.endsWith("/RealestateRent/v3/ads") -> rentAds(r)
            p.endsWith("/rent/v1/stats/archives") -> archives(r)
            p.endsWith("/rent/v1/route-search/route") -> rentRoute(r)
            p.endsWith("/v3/naviSearch") -> navi(r)
            p.endsWith("/rent/v1/route-search/around-facilities") -> facilities(r)
            // Must stay above the next branch: a vote path also contains the plain reviews prefix.
            p.contains("/catalog/v1/reviews/appli/topics/") -> usefulVote(r)
            p.contains("/catalog/v1/reviews/appli/") -> reviews(r)
            p.endsWith("/catalog/v1/buildings") -> catalogBuildings(r)
            p.endsWith("/catalog/v1/history/price-transition/buildings") -> priceTransition(r)
            p.endsWith("/master/v2/addresses") -> addresses(r)
            p.endsWith("/lip/searcher/V3/search") -> places(r)
            p.endsWith("/V1/localsuggest") -> localSuggest(r)
            p.endsWith("/geocode/V2/geoCoder") -> geocode(r)
            p.endsWith("/geoapi/V1/reverseGeocoder") -> reverseGeocode(r)
            p.endsWith("/personal/v2/favorite/buildings/count") -> favouriteCount(r)
            p.endsWith("/personal/v2/favorite/buildings") -> favouritesApi(r)
            // Saved conditions use the generic store under the JSON key "conditions".
            p.endsWith("/personal/v2/favorite/conditions") -> store(r, conditions, "conditions")
            p.endsWith("/personal/v2/alerts/conditions") -> alertsApi(r)
            p.endsWith("/appVer.js") -> appVer()
            p.endsWith("/appInfo.js") -> appInfo()
            p.endsWith("/V1/lot/geturl") -> lotUrl(r)
            p.endsWith("/v1/data/emg") -> emergency()
            // Emergency pages are served by their own path, the last column of an emergency row.
            p.startsWith("/emg/") -> emergencyPage(p)
            p.endsWith("/rd/deferred") -> deferredClick(r)
            p.endsWith("/v1/deferred") -> deferredLink(r)
            p.endsWith("/SpeechService/v3/feedback") -> speechFeedback(r)
            // Checked last; any path containing /v1/content/ that no branch above took is read as
            // a video-info request.
            p.contains("/v1/content/") -> videoInfo(r)
            else -> notFound("E404", p)
        }
    }

    // ---- search -------------------------------------------------------------------------------

    private fun buyKinds(r: Req): List<String> = r.words("bk").ifEmpty { listOf("2", "3", "4", "5", "6") }

    /** Applies every filter the request carries to the estates of the given kinds. */
    private fun filter(r: Req, kinds: List<String>): List<Estate> {
        // Group ids compare with Estate.group, which only the kinds 2, 3 and 6 carry.
        val groups = r.words("group")
        val cities = r.words("geo")
        val oaza = r.words("oaza")
        // ln and lnc are one list of line codes.
        val lines = r.words("ln") + r.words("lnc")
        val stations = r.words("st")
        // rl_dtl and rl are checked against searchLayoutCode, which already uses the table of each
        // kind.
        val layouts = (r.words("rl_dtl") + r.words("rl")).toSet()
        // Every word from all these keys must appear in the estate's text, so "A B" requires both
        // A and B.
        val keyword = (r.words("query") + r.words("p") + r.words("name") + r.words("bld_name") + r.words("b_name"))
        // The first of these keys with a value from 1 to 98 sets the walk limit; 0 and 99 mean no
        // limit, so min_st_time=99&min=10 gives 10.
        val walk = listOf("min_st_time", "min_all_time", "min", "min_st").map { r.int(it, 0) }.firstOrNull { it in 1..98 }
        // age 0 or 99 means any age. Otherwise years must be between 0 and age, which leaves out
        // estates whose built is "-" (years -1).
        val age = r.int("age", 0)
        // An id matches a listing id, an ad id or a building id.
        val ids = (r.words("bid") + r.words("id") + r.words("ad_id") + r.words("property_id")).toSet()
        val structures = r.words("structure_id").toSet()
        val center = center(r)
        // radius, else dist, in km; it only applies together with a center.
        val km = r.num("radius") ?: r.num("dist")
        // Ids or buildings to leave out, for example the listing a detail screen is showing.
        val excluded = (r.words("structure_id_ex") + r.words("property_id_ex")).toSet()
        // info_open=N: listed within the last N days (1 = today)
        val openedSince = r.int("info_open", 0).takeIf { it in 1..98 }?.let { n ->
            java.time.LocalDate.now().minusDays(n - 1L).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE).toInt() } ?: 0
        // All conditions are ANDed, and an absent key passes. With trans_or=1, a match on the line
        // or on the station is enough; otherwise both given lists must match. Prices compare in
        // yen as stored (rent_* for kind 7, p_* for the others), and land compares land area or
        // the floor area when there is none. A box needs lat_max (lat_min defaults to 0, lon_min
        // to 0, lon_max to 180), and openDate is compared as a yyyyMMdd number, which orders like
        // the dates.
        return data.estates.filter { e ->
            e.bk in kinds &&
                (groups.isEmpty() || e.group in groups) &&
                (r.p("grid").isEmpty() || e.building == r.p("grid")) &&
                (r.p("pf").isEmpty() || e.city.pref.code in r.words("pf")) &&
                (cities.isEmpty() || e.city.code in cities) &&
                (oaza.isEmpty() || e.oaza.code in oaza) &&
                (if (r.p("trans_or") == "1") (lines.isEmpty() && stations.isEmpty()) || e.station.line.code in lines || e.station.code in stations
                 else (lines.isEmpty() || e.station.line.code in lines) && (stations.isEmpty() || e.station.code in stations)) &&
                within(e.price.toDouble(), if (e.bk == "7") r.num("rent_from") else r.num("p_from"), if (e.bk == "7") r.num("rent_to") else r.num("p_to")) &&
                within(e.area, r.num("ma_from") ?: r.num("ba_from"), r.num("ma_to") ?: r.num("ba_to")) &&
                within(if (e.land > 0) e.land else e.area, r.num("la_from"), r.num("la_to")) &&
                (layouts.isEmpty() || e.searchLayoutCode in layouts) &&
                (walk == null || e.walk <= walk) &&
                (age <= 0 || age >= 99 || e.years in 0..age) &&
                keyword.all { k -> e.text.contains(k) } &&
                (ids.isEmpty() || e.id in ids || e.adId in ids || e.building in ids) &&
                (structures.isEmpty() || e.building in structures) &&
                (r.num("lat_max") == null || e.lat in (r.num("lat_min") ?: 0.0)..r.num("lat_max")!! && e.lon in (r.num("lon_min") ?: 0.0)..(r.num("lon_max") ?: 180.0)) &&
                (center == null || km == null || e.near(center.first, center.second) <= km * 1000) &&
                e.id !in excluded && e.building !in excluded &&
                e.openDate >= maxOf(r.int("info_open_from", 0), openedSince) &&
                (commuteTo(r) == null || within(commute(e, commuteTo(r)!!).toDouble(), r.num("cmt_from"), r.num("cmt_to")))
        }
    }

    /** The point a request searches around: lat/lon, latlon ("lat,lon") or the middle of the map bounds. */
    private fun center(r: Req): Pair<Double, Double>? = when {
        // Both lat and lon have to be positive numbers; otherwise the next forms are tried.
        r.num("lat") != null && r.num("lon") != null -> r.num("lat")!! to r.num("lon")!!
        // latlon without exactly two numbers gives null, so there is no center.
        r.p("latlon").isNotEmpty() -> point(r.p("latlon"))
        // The middle of the bounds: lat_min 35.0 and lat_max 35.2 give 35.1. A missing min counts
        // as 0, so lon_max alone gives half of lon_max.
        r.num("lat_max") != null -> ((r.num("lat_min") ?: 0.0) + r.num("lat_max")!!) / 2 to ((r.num("lon_min") ?: 0.0) + (r.num("lon_max") ?: 0.0)) / 2
        else -> null
    }

    /**
     * The station of st_cmt; no code or an unknown code gives null, which turns off the commute
     * filter, sort and fields.
     */
    private fun commuteTo(r: Req): Station? = data.stations.firstOrNull { it.code == r.p("st_cmt") }

    /** Minutes from the property to a station: the walk, then the ride (about 30 km/h, 2 minutes to board). */
    private fun commute(e: Estate, to: Station) = e.walk + if (e.station.name == to.name) 0 else (e.station.near(to.lat, to.lon) / 500).toInt() + 2

    /**
     * Both bounds are inclusive, and a null bound is open: within(5.0, null, 5.0) is true.
     */
    private fun within(v: Double, from: Double?, to: Double?) = (from == null || v >= from) && (to == null || v <= to)

    /** Sorts by the +key/-key list the app sends (price, area, age, walk, date, center), then pages. */
    private fun page(r: Req, list: List<Estate>): List<Estate> {
        // Tokens from sort and s together, in that order, so sort keys come first in priority.
        val sorted = order(r, r.words("sort") + r.words("s"), list)
        // results or n sets the page size; the default is 20.
        val size = (r.q["results"] ?: r.q["n"])?.firstOrNull()?.toIntOrNull() ?: 20
        // The new-flat API pages by page number b instead of a start position.
        val start = maxOf(1, r.int("start", (r.int("b", 1) - 1) * size + 1))
        // Starts past the end give an empty page, not an error.
        return sorted.drop(start - 1).take(size)
    }

    /**
     * Builds one comparator from the tokens: the first usable token sorts, and each later one
     * breaks ties. "-price,+area" gives descending price, then ascending area. Unknown keys are
     * skipped, and sortedWith is stable, so fully equal estates keep their data order.
     */
    private fun order(r: Req, tokens: List<String>, list: List<Estate>): List<Estate> {
        var cmp: Comparator<Estate>? = null
        val c = center(r)
        for (token in tokens) {
            val key = token.trimStart('+', '-')
            val sel: ((Estate) -> Double)? = when {
                // Tested first, so a key starting with "price" or "rent" always sorts by price,
                // even if it also contains "area".
                key.startsWith("price") || key.startsWith("rent") -> { e -> e.price.toDouble() }
                key.contains("area") -> { e -> e.area }
                key.startsWith("age") -> { e -> e.years.toDouble() }
                key.startsWith("built") -> { e -> e.built.toDoubleOrNull() ?: 0.0 }
                // The mean review score of the estate's building, 0 without reviews. It is worked
                // out afresh for each comparison by scanning all reviews.
                key == "rating" -> { e -> data.reviews.filter { it.building == e.building }.let { l -> if (l.isEmpty()) 0.0 else l.sumOf { it.score }.toDouble() / l.size } }
                // Only usable when st_cmt names a station; otherwise "cmt" falls through to the
                // later branches and is ignored.
                key == "cmt" && commuteTo(r) != null -> { e -> commute(e, commuteTo(r)!!).toDouble() }
                key.startsWith("min") || key.contains("walk") -> { e -> e.walk.toDouble() }
                key.contains("open") || key.contains("date") || key == "new" -> { e -> e.openDate.toDouble() }
                // Distance from the request's center; without a center the key is skipped.
                key == "center" && c != null -> { e -> e.near(c.first, c.second) }
                else -> null
            }
            if (sel != null) {
                // This c is the comparator; it hides the center c inside this block.
                val c = if (token.startsWith("-")) compareByDescending(sel) else compareBy(sel)
                cmp = cmp?.then(c) ?: c
            }
        }
        // No usable key leaves the list in data order.
        return if (cmp != null) list.sortedWith(cmp) else list
    }

    /**
     * Counts go out as strings. TotalResultsReturned is the length of a JSONArray result and 0 for
     * a facet object. FirstResultPosition echoes start (at least 1), even when the page came from
     * b.
     */
    private fun resultSet(total: Int, r: Req, result: Any) = JSONObject().put("ResultSet", JSONObject()
        .put("TotalResultsAvailable", total.toString())
        .put("TotalResultsReturned", ((result as? JSONArray)?.length() ?: 0).toString())
        .put("FirstResultPosition", maxOf(1, r.int("start", 1)).toString())
        .put("Result", result))

    private fun buySearch(r: Req, kinds: List<String>): JSONObject {
        val found = filter(r, kinds)
        // A bid that matches nothing is a 404 B40401; any other empty search answers with a total
        // of 0.
        if (r.p("bid").isNotEmpty() && found.isEmpty()) notFound("B40401", "bid " + r.p("bid"))
        return resultSet(found.size, r, JSONArray(page(r, found).map { buyJson(it) }))
    }

    private fun buyRecommend(r: Req): JSONObject {
        // The listing to recommend around; an unknown bid is a 404.
        val base = data.estates.firstOrNull { it.id == r.p("bid") } ?: notFound("B40401", "bid " + r.p("bid"))
        // Every other estate of the same kind, nearest first; the total counts them all.
        val near = data.estates.filter { it.bk == base.bk && it != base }.sortedBy { it.near(base.lat, base.lon) }
        // recommend_count, else results, else 10 estates are returned.
        return resultSet(near.size, r, JSONArray(near.take(r.int("recommend_count", r.int("results", 10))).map { buyJson(it) }))
    }

    private fun buyCount(r: Req): JSONObject {
        val found = filter(r, buyKinds(r))
        // The result is a facet object, not a list, so TotalResultsReturned is set to "0" for it.
        return resultSet(found.size, r, facets(found, r)).apply {
            getJSONObject("ResultSet").put("TotalResultsReturned", "0")
        }
    }

    /** The towns (oaza) of a city with the counts of the set in each, asked for with type=oaza. */
    private fun oazaFacet(c: City, found: List<Estate>) = JSONArray(data.oazas.filter { it.city == c }.map { o ->
        JSONObject().put("GovernmentCode", o.code).put("RawGovernmentCode", o.code).put("Name", o.name).put("Count", found.count { it.oaza == o }.toString())
    })

    /** Location / Transport / Kinds / Other facets of a set, as the count APIs give them. */
    private fun facets(list: List<Estate>, r: Req, mean: Boolean = false): JSONObject {
        // Sets Count as a string; on the stats path it also adds the price figures with
        // capitalised keys (case "").
        fun cnt(sub: List<Estate>, o: JSONObject) = o.put("Count", sub.size.toString()).apply { if (mean) priceStats(sub, this, "") }
        // Nests area, prefecture, one group per prefecture (code "", named after the prefecture),
        // then cities, each with its count. Cities add their oazas only when type=oaza.
        val loc = JSONArray(list.groupBy { it.city.pref.area }.map { (area, a) ->
            cnt(a, JSONObject().put("GovernmentCode", area.first).put("Name", area.second)).put("Prefectures",
                JSONArray(a.groupBy { it.city.pref }.map { (pf, b) ->
                    cnt(b, JSONObject().put("GovernmentCode", pf.code).put("Name", pf.name).put("NameShort", pf.short)).put("Groups",
                        JSONArray(listOf(cnt(b, JSONObject().put("GovernmentCode", "").put("Name", pf.name)).put("Geos",
                            JSONArray(b.groupBy { it.city }.map { (c, d) -> cnt(d, JSONObject().put("GovernmentCode", c.code).put("Name", c.name)).apply { if (r.p("type") == "oaza") put("Oazas", oazaFacet(c, d)) } })))))
                }))
        })
        // Groups by line company, then line. Each line lists every station of the data set on it,
        // so stations without any matching estate still appear with Count "0". In stats mode with
        // st given, only the stations asked for are listed.
        val trans = JSONArray(list.groupBy { it.station.line.company }.map { (company, a) ->
            JSONObject().put("Code", company).put("Name", company).put("Lines", JSONArray(a.groupBy { it.station.line }.map { (ln, b) ->
                cnt(b, JSONObject().put("Code", ln.code).put("Name", ln.name))
                    // every prefecture the line runs through, as its stations below are every station of the line
                    .put("Locations", JSONArray(data.stations.filter { it.line == ln }.map { it.city.pref }.distinct().map { JSONObject().put("GovernmentCode", it.code).put("Name", it.name) }))
                    // The stats API (mean) answers for the stations asked only: the report reads the first as its station.
                    .put("Stations", JSONArray(data.stations.filter { it.line == ln && (!mean || r.words("st").isEmpty() || it.code in r.words("st")) }.map { st ->
                        cnt(b.filter { it.station == st }, JSONObject().put("Code", st.code).put("Name", st.name).put("FkcStationCD", st.code).put("GovernmentCode", st.city.code)
                            .put("GeoName", st.city.name).put("AreaCode", st.city.pref.area.first).put("PrefectureCode", st.city.pref.code)
                            .put("PrefectureName", st.city.pref.name).put("PrefectureNameShort", st.city.pref.short))
                    }))
            }))
        })
        // One Code/Count pair per value present in the set; a value that no estate has gets no
        // row.
        fun counts(sel: (Estate) -> String) = JSONArray(list.groupBy(sel).map { (k, v) -> JSONObject().put("Code", k).put("Count", v.size.toString()) })
        // The singular and plural keys hold the same arrays.
        return JSONObject().put("Location", loc).put("Locations", loc).put("Transport", trans).put("Transports", trans)
            .put("Kinds", counts { it.bk })
            .put("Other", JSONObject().put("DetailRoomLayouts", counts { it.layoutCode }).put("Ages", counts { it.ageBand })
                .put("Minutes", counts { it.walkBand }).put("AllMinutes", counts { it.walkBand }))
            .apply { if (mean) put("OtherView", JSONObject().put("DetailRoomLayouts", JSONArray(list.groupBy { it.layoutCode }.map { (k, v) ->
                priceStats(v, JSONObject().put("code", k.toInt()).put("count", v.size), "lower") }))) }
    }

    /** Min / max / mean rent, with and without the management cost (rent / 20), in the key case asked. */
    private fun priceStats(l: List<Estate>, o: JSONObject, case: String): JSONObject {
        // An empty set adds nothing, which also keeps the means below from dividing by zero.
        if (l.isEmpty()) return o
        val all = l.map { it.priceAndManagementCost }
        // With case "lower", "MinPrice" becomes "minPrice"; any other case keeps the key as it is.
        fun k(name: String) = if (case == "lower") name.replaceFirstChar { it.lowercase() } else name
        // Means are integer (Long) division: rents of 70000 and 75001 give 72500.
        return o.put(k("MinPrice"), l.minOf { it.price }).put(k("MaxPrice"), l.maxOf { it.price }).put(k("MeanPrice"), l.sumOf { it.price } / l.size)
            .put(k("MinPriceAndManagementCost"), all.min()).put(k("MaxPriceAndManagementCost"), all.max()).put(k("MeanPriceAndManagementCost"), all.sum() / all.size)
    }

    private fun newSearch(r: Req, found: List<Estate>): JSONObject {
        // A detail request (bid) with no match is a 404 N40401, as in the buy API.
        if (r.p("bid").isNotEmpty() && found.isEmpty()) notFound("N40401", "building " + r.p("bid"))
        // HitCount is the whole set; Mansion holds only the page.
        return JSONObject().put("HitCount", found.size.toString())
            .put("SearchResult", JSONObject().put("Mansion", JSONArray(page(r, found).map { e ->
                newJson(e).put("SaleBuildingData", saleBuildings(e)).apply { commuteTo(r)?.let { put("CommutableMinutes", commute(e, it).toString()) }
                    // Commute minutes are added only with st_cmt, and the appeal video only on a
                    // detail request.
                    if (r.p("bid").isNotEmpty()) put("Appeal", appeal(e)) } })))
    }

    private fun newCount(r: Req): JSONObject {
        // New flats are kind 1 only; this is the count tree of the new-flat API.
        val found = filter(r, listOf("1"))
        fun c(sub: List<Estate>, o: JSONObject) = o.put("Count", sub.size.toString())
        // Area, prefecture, one Group and one Middle node (both under the prefecture's code), then
        // cities. Unlike facets(), a line's locations and stations here come only from the estates
        // found.
        return JSONObject().put("HitCount", found.size.toString()).put("SearchResult", JSONObject()
            .put("Location", JSONArray(found.groupBy { it.city.pref.area }.map { (area, a) ->
                c(a, JSONObject().put("AreaCD", area.first).put("AreaName", area.second)).put("Prefecture", JSONArray(a.groupBy { it.city.pref }.map { (pf, b) ->
                    c(b, JSONObject().put("PrefectureCD", pf.code).put("PrefectureName", pf.name).put("PrefectureNameShort", pf.short)).put("Group", JSONArray(listOf(
                        c(b, JSONObject().put("GroupCD", pf.code).put("GroupName", pf.name)).put("Middle", JSONArray(listOf(
                            c(b, JSONObject().put("MiddleCD", pf.code).put("MiddleName", pf.name)).put("Geo",
                                JSONArray(b.groupBy { it.city }.map { (ci, d) -> c(d, JSONObject().put("GeoCD", ci.code).put("GeoName", ci.name)) }))))))))
                }))
            }))
            .put("Transport", JSONArray(found.groupBy { it.station.line.company }.map { (company, a) ->
                JSONObject().put("GroupCD", company).put("GroupName", company).put("Train", JSONArray(a.groupBy { it.station.line }.map { (ln, b) ->
                    c(b, JSONObject().put("LineCD", ln.code).put("LineName", ln.name))
                        .put("LineLocation", JSONArray(b.map { it.city.pref }.distinct().map { JSONObject().put("PrefectureCD", it.code).put("PrefectureName", it.name) }))
                        .put("Station", JSONArray(b.groupBy { it.station }.map { (st, d) ->
                            c(d, JSONObject().put("StationCD", st.code).put("StationName", st.name).put("FkcStationCD", st.code).put("GeoCD", st.city.code))
                        }))
                }))
            }))
            .put("PickOut", JSONObject())
            .put("OtherQuery", JSONObject().put("RoomLayout", JSONObject().apply {
                // Keyed by layoutCode (the rl_dtl code), not by the searchLayoutCode a new flat is
                // searched by.
                found.groupBy { it.layoutCode }.forEach { (k, v) -> put(k, JSONObject().put("Count", v.size.toString())) }
            }).put("MinFromStation", JSONObject().apply {
                // Walk bands 5, 10, 15 and 20 minutes, as walkBand gives them.
                found.groupBy { it.walkBand }.forEach { (k, v) -> put(k, JSONObject().put("Count", v.size.toString())) }
            }))
            .put("Theme", JSONObject()))
            // The app's client re-arranges this body by its key order (HitCount, SearchResult with Location,
            // Transport, PickOut, OtherQuery, Theme, then LastBuildDate and Benchmark), so all of them are given.
            .put("LastBuildDate", java.time.LocalDate.now().toString()).put("Benchmark", "0")
    }

    /** searchKeywordSuggest?p=&match=&type=st&pf=&geo=: stations (type st) or any place or building name starting with / containing the word. */
    private fun suggest(r: Req): JSONObject {
        // The word comes from p, else from query.
        val k = r.p("p").ifEmpty { r.p("query") }
        // An empty word matches nothing; match=1 asks for names that start with it, anything else
        // for names that contain it.
        fun hit(name: String) = k.isNotEmpty() && if (r.p("match") == "1") name.startsWith(k) else name.contains(k)
        val pf = r.words("pf"); val geo = r.words("geo")
        // Stations are limited by pf and geo; the cities and buildings added below are not.
        val stations = data.stations.filter { hit(it.name) && (pf.isEmpty() || it.city.pref.code in pf) && (geo.isEmpty() || it.city.code in geo) }
            .map { listOf(it.name, it.code, it.line.name, it.city.pref.name) }
        // type=st answers with stations only. Otherwise the list is stations, then cities, then
        // new-flat (kind 1) building names, in that order before the cut.
        val words = if (r.p("type") == "st") stations else stations + data.cities.filter { hit(it.name) }.map { listOf(it.name, it.code, "市区町村", it.pref.name) } +
            data.estates.filter { it.bk == "1" && hit(it.name) }.map { listOf(it.name, it.id, "物件名", it.city.pref.name) }
        // At most n rows (default 20); HitCount is the number shown, not the number matched.
        val shown = words.take(r.int("n", 20))
        return JSONObject().put("HitCount", shown.size.toString()).put("SearchResult", JSONArray(shown.map {
            // Keyword and Code, with the line name (or the kind of word) in Remark and the
            // prefecture in Remark2.
            JSONObject().put("Keyword", it[0]).put("Code", it[1]).put("Remark", it[2]).put("Remark2", it[3])
        }))
    }

    // ---- rent -----------------------------------------------------------------------------------

    private fun rentProperties(r: Req): JSONObject {
        val found = filter(r, listOf("7"))
        // Rooms are grouped by building only with structure_grp_flg=true, in group.sort order, then by price (its first
        // room stands for the building in the sort and heads GroupProperties); otherwise each room stands alone.
        val groups = if (r.p("structure_grp_flg") == "true") found.groupBy { it.building }.values.map { order(r, r.words("group.sort"), it.sortedBy(Estate::price)) } else found.map { listOf(it) }
        // Pages over the lead room of each group, then maps each lead back to its group. Each room
        // sits in exactly one group, so the lookup finds the right one.
        val shown = page(r, groups.map { it.first() }).map { lead -> groups.first { it.first() == lead } }
        // With grouping, the total counts buildings, not rooms.
        return resultSet(groups.size, r, JSONArray(shown.map { units ->
            rentJson(units.first()).put("PropertyCount", units.size.toString())
                .apply { commuteTo(r)?.let { put("CommuteMinutes", commute(units.first(), it).toString()) } }
                .put("AdIds", JSONArray(units.map { it.adId })).put("ContractCompanyGroupIds", JSONArray(listOf("cg" + units.first().city.code)))
                .put("GroupProperties", JSONArray(units.take(r.int("prop_cnt", units.size)).map { rentJson(it).put("AdIds", JSONArray(listOf(it.adId))) }))
        }))
    }

    private fun rentCount(r: Req, mean: Boolean): JSONObject {
        // Only rentals (kind 7); mean is true on the stats path.
        val found = filter(r, listOf("7"))
        return resultSet(found.size, r, facets(found, r, mean))
    }

    private fun rentAds(r: Req): JSONObject {
        val found = filter(r, listOf("7"))
        val asked = (r.words("ad_id") + r.words("property_id") + r.words("structure_id"))
        // Asking for ids that match nothing is a 404 R40401; a plain empty search answers with a
        // total of 0.
        if (asked.isNotEmpty() && found.isEmpty()) notFound("R40401", asked.joinToString(" "))
        // results=0 asks only for the count.
        if (r.p("results") == "0") return resultSet(found.size, r, JSONArray())
        // type=structure gives one row per building with every unit under AddGroupData keyed by
        // the building id; it is not paged.
        if (r.p("type") == "structure") {
            val groups = found.groupBy { it.building }
            return resultSet(groups.size, r, JSONArray(groups.map { (b, units) ->
                rentJson(units.first()).put("AddGroupData", JSONObject().put(b, JSONArray(units.map { rentJson(it) })))
            }))
        }
        // Asked without data (dtl, custom), the summary the AI report reads: its Price is the month's rent plus management
        // cost, the figure the stats' PriceAndManagementCost averages are of.
        return resultSet(found.size, r, JSONArray(page(r, found).map { e -> rentJson(e).apply { if (r.p("data").isEmpty()) put("Price", e.priceAndManagementCost.toString()) } }))
    }

    /**
     * One row per city: the count, integer mean price and mean area to one decimal.
     */
    private fun stats(r: Req, found: List<Estate>) = resultSet(found.size, r, JSONArray(found.groupBy { it.city }.map { (c, l) ->
        JSONObject().put("GovernmentCode", c.code).put("Name", c.name).put("Count", l.size.toString())
            .put("MeanPrice", (l.sumOf { it.price } / l.size).toString()).put("MeanArea", "%.1f".format(l.sumOf { it.area } / l.size))
    }))

    /** stats/archives?areaCode=&condCode=: monthly rent of the city (and layout) over the last year, drifting up to today's figures. */
    private fun archives(r: Req): JSONObject {
        // The city's rentals; a city without any is a 404.
        val area = data.estates.filter { it.bk == "7" && it.city.code == r.p("areaCode") }.ifEmpty { notFound("R40401", "area " + r.p("areaCode")) }
        // condCode is a layout band (condType=rl): 1 = 1R, 2 = 1K/1DK, 3 = 1LDK/2K/2DK, 4 = 2LDK/3K/3DK, 5 = 3LDK and more
        val band = when (r.int("condCode", 0)) { 1 -> 1..1; 2 -> 2..3; 3 -> 4..6; 4 -> 7..9; 5 -> 10..14; else -> null }
        // A band that matches no room falls back to the city's whole set.
        val cond = area.filter { band == null || (it.layoutCode.toIntOrNull() ?: 0) in band }.ifEmpty { area }
        // Months run from 11 months back up to this month; limit keeps the first ones, so limit=3
        // gives the three oldest (i = 11, 10, 9).
        return JSONObject().put("items", JSONArray((11 downTo 0).take(r.int("limit", 12)).map { i ->
            fun f(v: Long) = (v - v * i / 150).toDouble()
            JSONObject().put("areaCode", r.p("areaCode")).put("areaType", r.p("areaType").ifEmpty { "geo" })
                .put("minPrice", f(cond.minOf { it.price })).put("maxPrice", f(cond.maxOf { it.price })).put("meanPrice", f(cond.sumOf { it.price } / cond.size))
                .put("minPriceAll", f(area.minOf { it.price })).put("maxPriceAll", f(area.maxOf { it.price })).put("meanPriceAll", f(area.sumOf { it.price } / area.size))
                .put("fetchedOn", java.time.LocalDate.now().withDayOfMonth(1).minusMonths(i.toLong()).toString())
        }))
    }

    /**
     * "lat,lon" with exactly two numbers; spaces around them are trimmed, and anything else gives
     * null.
     */
    private fun point(v: String): Pair<Double, Double>? = v.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 }?.let { it[0] to it[1] }

    /**
     * A code, a name, or a name with 駅 picks the first such station; otherwise a point picks the
     * nearest station. Anything else is a 404 T40401.
     */
    private fun stationOf(v: String): Station = data.stations.firstOrNull { it.code == v || it.name == v || it.name + "駅" == v }
        ?: point(v)?.let { (lat, lon) -> data.stations.minByOrNull { it.near(lat, lon) } } ?: notFound("T40401", "station $v")

    /** naviSearch?from=&to=: one route, walk to the nearest station and ride to the other. */
    private fun navi(r: Req): JSONObject {
        val from = stationOf(r.p("from")); val to = stationOf(r.p("to"))
        // The same station given twice is listed once.
        val stations = listOf(from, to).distinct()
        // The same estimate as commute(): 500 m a minute plus 2, so 5 km gives 12 minutes. Two
        // stations with the same name count as 0.
        val ride = if (from.name == to.name) 0 else (from.near(to.lat, to.lon) / 500).toInt() + 2
        // Coordinates are written as "lon,lat". The route has a single edge on the from station's
        // line.
        return JSONObject().put("Dictionary", JSONObject().put("Station", JSONArray(stations.map {
            JSONObject().put("Id", it.code).put("Name", it.name).put("StationCode", it.code).put("Type", "train")
                .put("Geometry", JSONObject().put("Coordinates", "${it.lon},${it.lat}"))
        }))).put("Feature", JSONArray(listOf(JSONObject().put("Id", "1").put("RouteInfo", JSONObject().put("Edge", JSONArray(listOf(
            JSONObject().put("Property", JSONObject().put("TimeOnBoard", ride.toString()).put("InnerRailNameCode", from.line.code)
                .put("RailName", from.line.name).put("RailDisplayName", from.line.name))
                .put("Vertex", JSONArray(stations.map { JSONObject().put("Property", JSONObject().put("Station", JSONObject().put("Target", it.code))) }))
        )))).put("Geometry", JSONObject().put("Coordinates", "${from.lon},${from.lat} ${to.lon},${to.lat}")))))
    }

    /**
     * Distance in whole metres; walking time at 80 m a minute, rounded up, so 250 m gives 4
     * minutes.
     */
    private fun facilityJson(f: Facility, lat: Double, lon: Double) = f.near(lat, lon).let { d ->
        JSONObject().put("name", f.name).put("distance", d.toInt().toDouble()).put("walk_minutes", Math.ceil(d / 80))
    }

    /** around-facilities?coordinates=lat,lon: the data set's facilities within 1.5 km, by genre. */
    private fun facilities(r: Req): JSONObject {
        // Missing or unreadable coordinates are a 404 E40001.
        val (lat, lon) = point(r.p("coordinates")) ?: notFound("E40001", "coordinates")
        // Nearest first. groupBy keeps that order inside each genre, and genres appear in the
        // order of their nearest facility.
        val near = data.facilities.filter { it.near(lat, lon) <= 1500 }.sortedBy { it.near(lat, lon) }
        // Genre and group names come from the first facility of each genre.
        return JSONObject().put("genres", JSONArray(near.groupBy { it.genre }.map { (g, l) ->
            JSONObject().put("genre_code", g).put("genre_name", l[0].genreName).put("genre_group_code", l[0].group).put("genre_group_name", l[0].groupName)
                .put("item_count", l.size).put("items", JSONArray(l.map { facilityJson(it, lat, lon).put("coordinates", "${it.lat},${it.lon}") }))
        }))
    }

    /**
     * route-search/route?st=&coordinates=: the walk from the property to the station, with the facilities passed on the way and
     * the height at each point of the path (a gently rolling ground), its distance the length walked to there.
     */
    private fun rentRoute(r: Req): JSONObject {
        // Without coordinates, a 404 E40001.
        val (lat, lon) = point(r.p("coordinates")) ?: notFound("E40001", "coordinates")
        val st = stationOf(r.p("st"))
        // Six steps give seven points, the property and the station included.
        val steps = 6
        // Straight-line interpolation in degrees: point i lies i/6 of the way.
        val path = (0..steps).map { i -> lat + (st.lat - lat) * i / steps to lon + (st.lon - lon) * i / steps }
        fun c(p: Pair<Double, Double>) = JSONObject().put("lat", p.first.toString()).put("lon", p.second.toString())
        // A facility within 300 m of any path point counts as passed; its distance is still
        // measured from the property.
        val passed = data.facilities.filter { f -> path.any { f.near(it.first, it.second) <= 300 } }
        // Distances walked up to each point: seven values starting at 0, aligned with path's
        // indices.
        val walked = path.zipWithNext { a, b -> meters(a.first, a.second, b.first, b.second) }.runningFold(0.0, Double::plus)
        return JSONObject().put("coordinates", JSONArray(path.map { c(it) }))
            .put("facilities", JSONArray(passed.map { facilityJson(it, lat, lon).put("coordinate", c(it.lat to it.lon)).put("genre_code", it.genre).put("genre_name", it.genreName) }))
            .put("altitudes", JSONArray(path.indices.map { i ->
                JSONObject().put("altitude", Math.round(200 + 100 * Math.sin(path[i].first * 200) * Math.cos(path[i].second * 200)) / 10.0)
                    .put("coordinate", c(path[i])).put("distance", walked[i]).put("walk_minutes", Math.ceil(walked[i] / 80))
            }))
    }

    /** history/price-transition/buildings?id=&since=&until=&interval=: monthly rent of the building's units (by layout). */
    private fun priceTransition(r: Req): JSONObject {
        // An alias id is translated to the building it names; the answer's id is the translated
        // one.
        val id = data.alias[r.p("id")] ?: r.p("id")
        // A building without estates is a 404 B40401.
        val units = data.estates.filter { it.building == id }.ifEmpty { notFound("B40401", "building $id") }
        // until is yyyyMMdd, today when absent; another form fails the parse and gives a 400.
        val until = java.time.LocalDate.parse(r.p("until").ifEmpty { java.time.LocalDate.now().toString().replace("-", "") }, java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
        // interval is months between points, at least 1.
        val step = maxOf(1, r.int("interval", 1)).toLong()
        // At most 24 points, each interval months before the last, starting on the first of
        // until's month, oldest first: results=3, interval=2 gives until-4, until-2, until.
        val months = (0 until r.int("results", 12).coerceAtMost(24)).map { until.withDayOfMonth(1).minusMonths(it * step) }.reversed()
        return JSONObject().put("total_results", months.size.toString()).put("items_per_page", months.size.toString()).put("start_index", "1")
            .put("type", r.p("type").ifEmpty { "rent" }).put("id", id).put("items", JSONArray(months.mapIndexed { i, m ->
                val back = months.size - 1 - i
                // Room count is the layout's leading digit, or 0 when it is not a digit.
                val stats = units.map { u -> JSONObject().put("layout_type", u.layout).put("room_count", u.layout.first().digitToIntOrNull() ?: 0)
                    .put("on_floor", u.floor).put("rent", (u.price - u.price * back / 200).toDouble()) }
                JSONObject().put("fetched_on", m.toString()).put("stats", JSONArray(stats))
                    .put("average", JSONObject().put("rent", (0 until stats.size).sumOf { stats[it].getDouble("rent") } / stats.size))
            }))
    }

    // ---- reviews --------------------------------------------------------------------------------

    /** reviews/appli/{rent_buildings|buy_buildings|buildings}/{id}/{score|comments} */
    private fun reviews(r: Req): JSONObject {
        // Path parts after the prefix: [kind, id, "score" or "comments"].
        val parts = r.path.substringAfter("/reviews/appli/").split('/')
        val id = parts.getOrElse(1) { "" }
        // The kind only changes which 404 code is used.
        val rent = parts[0] == "rent_buildings"
        // A point only when lat is given; lon defaults to 0.
        val at = r.num("lat")?.let { it to (r.num("lon") ?: 0.0) }
        // a building id, or the BuildingId of a listing (its own id), which names its building
        val building = data.alias[id] ?: data.estates.firstOrNull { it.id == id }?.building ?: id
        // Id "-" collects the reviews of every building with an estate in geo (if given) and
        // within dist of the point (default 1500 m, if a point is given).
        val list = if (id == "-") data.reviews.filter { rv -> data.estates.any { it.building == rv.building && (r.words("geo").isEmpty() || it.city.code in r.words("geo")) &&
                (at == null || it.near(at.first, at.second) <= (r.num("dist") ?: 1500.0)) } }
            else data.reviews.filter { it.building == building }
        // Checked after the list is built: a named building without any estate is a 404, even if
        // reviews exist for it.
        if (id != "-" && data.estates.none { it.building == building }) notFound(if (rent) "R40401" else "B40401", "building $id")
        // Filters for the comments answer only; the score answer below uses the unfiltered list.
        // An empty perspective_group is a prefix of every perspective.
        val filtered = list.filter { (r.p("perspective_div").isEmpty() || it.perspective == r.p("perspective_div")) && it.perspective.startsWith(r.p("perspective_group")) }
        // Score answer: totals, then perspectives grouped by the first character of their code,
        // each with its mean and its counts of scores 1 to 5.
        return if (parts.getOrElse(2) { "" } == "score") JSONObject()
            .put("total_comment_count", list.size.toString()).put("total_score_count", list.size.toString())
            .put("total_average_score", avg(list)).put("scores", JSONArray(data.perspectives.entries.groupBy { it.key.take(1) }.map { (group, ps) -> JSONObject().put("perspective_group", group).put("perspectives",
                JSONArray(ps.map { (div, label) ->
                    val sub = list.filter { it.perspective == div }
                    JSONObject().put("perspective_label", label).put("average_score", avg(sub)).put("comment_count", sub.size.toString()).put("perspective_div", div)
                        .put("score_count", sub.size).put("score_facet", JSONObject().apply { (1..5).forEach { n -> put("score${n}_count", sub.count { it.score == n }) } })
                })) }))
        else {
            // Newest first unless sort says otherwise; dates compare as strings.
            val sorted = when (r.p("sort")) {
                "oldest" -> filtered.sortedBy { it.date }
                "score" -> filtered.sortedByDescending { it.score }
                "score_asc" -> filtered.sortedBy { it.score }
                else -> filtered.sortedByDescending { it.date }
            }
            // The caller's own votes, which set has_my_useful.
            val votes = useful[r.user].orEmpty()
            // start (at least 1) and results (default 10) page the sorted list.
            val page = JSONArray(sorted.drop(maxOf(1, r.int("start", 1)) - 1).take(r.int("results", 10)).map { rv ->
                    JSONObject().put("comment_id", rv.id).put("score", rv.score.toString()).put("topic_perspective_id", rv.perspective)
                        .put("perspective_label", data.perspectives[rv.perspective]).put("comment", rv.comment).put("posted_at", rv.date + "T10:00:00")
                        .put("useful_count", (useful.values.count { rv.id in it }).toString()).put("has_my_useful", (rv.id in votes).toString())
                        .put("inflow_source", "app").put("perspective_div", rv.perspective).put("reviewer_information", JSONObject().put("user_age_range_label", rv.age)
                            .put("relation_with_building_label", "居住者"))
                })
            // comments and items carry the same array.
            JSONObject().put("topic_id", "t" + id).put("total_comment_count", filtered.size.toString()).put("comments", page).put("items", page)
        }
    }

    /**
     * One decimal as a string: scores 4, 5 and 5 give "4.7"; no reviews give "0.0".
     */
    private fun avg(l: List<Review>) = if (l.isEmpty()) "0.0" else "%.1f".format(l.sumOf { it.score }.toDouble() / l.size)

    private fun usefulVote(r: Req): JSONObject {
        // The comment id is the path segment after /comments/.
        val comment = r.path.substringAfter("/comments/").substringBefore('/')
        // Votes on an unknown comment are a 404 C40401.
        if (data.reviews.none { it.id == comment }) notFound("C40401", "comment $comment")
        // A concurrent set per user, so a vote is stored once however often it is sent.
        val mine = useful.getOrPut(r.user) { ConcurrentHashMap.newKeySet() }
        // DELETE removes the vote; every other method adds it.
        if (r.method == "DELETE") mine.remove(comment) else mine.add(comment)
        // The new count over all users.
        return JSONObject().put("comment_id", comment).put("useful_count", useful.values.count { comment in it }.toString())
    }

    /** catalog/v1/buildings: review summaries of the buildings asked (rentBuildingId / buyGroupId). */
    private fun catalogBuildings(r: Req): JSONObject {
        // rentBuildingId present means rent buildings; otherwise buyGroupId is read.
        val rent = r.p("rentBuildingId").isNotEmpty()
        val ids = r.words(if (rent) "rentBuildingId" else "buyGroupId")
        // One item per id asked, in order; an unknown id still gets an item with zero counts.
        return JSONObject().put("items", JSONArray(ids.map { id ->
            val l = data.reviews.filter { it.building == (data.alias[id] ?: id) }
            // The average goes out as a number here, parsed from avg's one-decimal text.
            JSONObject().put("review", JSONObject().put("total_review_count", l.size).put("total_score_count", l.size)
                .put("total_average_score", avg(l).toDouble()))
                .put(if (rent) "rent_building_id" else "used_mansion_building_id", JSONArray(listOf(id)))
                .apply { schools(id)?.let { put("schools", it) } }
        }))
    }

    /** The nearest elementary and junior high school of the building's estate. */
    private fun schools(id: String): JSONObject? {
        // The first estate of the building (after alias) stands for it; none gives null, so the
        // item has no schools key.
        val e = data.estates.firstOrNull { it.building == (data.alias[id] ?: id) } ?: return null
        // The nearest school of that genre code; none gives null.
        fun nearest(genre: String) = data.schools.filter { it.genre == genre }.minByOrNull { it.near(e.lat, e.lon) }
        val es = nearest("0701001"); val js = nearest("0702001")
        // org.json drops a key whose value is null, so a missing school leaves out its id and
        // name.
        return JSONObject().put("elementary_school_id", es?.id).put("elementary_school_name", es?.name)
            .put("junior_high_school_id", js?.id).put("junior_high_school_name", js?.name)
    }

    // ---- masters --------------------------------------------------------------------------------

    /** master/v2/addresses?a5c=city codes: the cities and their neighbours in the same prefecture. */
    private fun addresses(r: Req): JSONObject {
        // Only city codes the data set knows; unknown ones are dropped.
        val asked = r.words("a5c").mapNotNull { c -> data.cities.firstOrNull { it.code == c } }
        // With no known a5c, every city of the prefectures in pf is listed instead.
        val prefs = (asked.ifEmpty { r.words("pf").flatMap { p -> data.cities.filter { it.pref.code == p } } }).groupBy { it.pref }
        fun city(c: City) = JSONObject().put("address5Code", c.code).put("address5Name", c.pref.name + c.name).put("address5NameShort", c.name)
        // Each city lists its prefecture's cities by the sum of their degree differences, itself
        // first (difference 0), capped by results (default 20).
        return JSONObject().put("localList", JSONArray(listOf(JSONObject().put("prefectureList", JSONArray(prefs.map { (pf, cs) ->
            JSONObject().put("prefectureCode", pf.code).put("prefectureName", pf.name).put("address5List", JSONArray(cs.map { c ->
                city(c).put("nearByAddress5List", JSONArray(data.cities.filter { it.pref == pf }
                    .sortedBy { abs(it.lat - c.lat) + abs(it.lon - c.lon) }.take(r.int("results", 20)).map { city(it) }))
            }))
        })))))
    }

    /** A place of the data set (station, facility, city or oaza) for the geo APIs. */
    private class Place(val name: String, val city: City, val lat: Double, val lon: Double, val genre: String, val genreName: String, val station: Station?)

    /**
     * Built on the first geo request and kept. Stations are named with 駅, and oazas take their
     * city's point.
     */
    private val placesAll: List<Place> by lazy {
        data.stations.map { Place(it.name + "駅", it.city, it.lat, it.lon, "0306006", "駅", it) } +
            (data.facilities + data.schools).map { f -> data.cities.first { it.code == f.city }.let { Place(f.name, it, f.lat, f.lon, f.genre, f.genreName, null) } } +
            data.cities.map { Place(it.pref.name + it.name, it, it.lat, it.lon, "0000000", "市区町村", null) } +
            data.oazas.map { Place(it.city.pref.name + it.city.name + it.name, it.city, it.city.lat, it.city.lon, "0000000", "地名", null) }
    }

    /**
     * A place matches when its name contains the query, or the query contains the name without 駅,
     * so "X駅前" finds "X駅". gc keeps genre-code prefixes, ac a city-code prefix, and dist (km)
     * applies only with lat. With a point the places are sorted nearest first; without one they
     * keep placesAll's order. results defaults to 10.
     */
    private fun findPlaces(r: Req, q: String = r.p("query")): List<Place> {
        val at = r.num("lat")?.let { it to (r.num("lon") ?: 0.0) }
        val gc = r.words("gc")
        return placesAll.filter { pl -> (q.isEmpty() || pl.name.contains(q) || q.contains(pl.name.removeSuffix("駅"))) &&
                (gc.isEmpty() || gc.any { pl.genre.startsWith(it) }) && (r.p("ac").isEmpty() || pl.city.code.startsWith(r.p("ac"))) &&
                (at == null || r.num("dist") == null || meters(pl.lat, pl.lon, at.first, at.second) <= r.num("dist")!! * 1000) }
            .sortedBy { pl -> at?.let { meters(pl.lat, pl.lon, it.first, it.second) } ?: 0.0 }.take(r.int("results", 10))
    }

    /**
     * Geometry here is one "lon,lat" string; places() replaces it at the top level.
     */
    private fun feature(pl: Place) = JSONObject().put("Name", pl.name).put("GovernmentCode", pl.city.code).put("Yomi", "")
        .put("Address", pl.city.pref.name + pl.city.name).put("Geometry", JSONObject().put("Coordinates", "${pl.lon},${pl.lat}"))
        .put("Property", JSONObject().put("Address", pl.city.pref.name + pl.city.name).put("GovernmentCode", pl.city.code))

    /** lip searcher: places by word, genre and distance, with their stations and genre; a feature's Geometry is a list of points ([lon, lat]), its children's one point. */
    private fun places(r: Req): JSONObject {
        val found = findPlaces(r)
        // Count is the number returned after the results cap.
        return JSONObject().put("ResultInfo", JSONObject().put("Count", found.size.toString())).put("Feature", JSONArray(found.map { pl ->
            feature(pl).put("Geometry", JSONArray(listOf(JSONObject().put("Coordinates", JSONArray(listOf(pl.lon.toString(), pl.lat.toString()))))))
                .put("Station", JSONArray(listOfNotNull(pl.station).map { JSONObject().put("Name", it.name).put("Railway", it.line.name) }))
                .put("GenreInfo", JSONArray(listOf(JSONObject().put("Code", pl.genre).put("Name", pl.genreName))))
                .put("Children", JSONArray(listOf(JSONObject().put("Feature", feature(pl)))))
        }))
    }

    /** local suggest: the app encodes the word before its URL builder encodes the query, so it is decoded once more. */
    private fun localSuggest(r: Req): JSONObject {
        // The query is decoded a second time here, on top of handle's decoding.
        val found = findPlaces(r, URLDecoder.decode(r.p("query"), "UTF-8"))
        return JSONObject().put("ResultSet", JSONObject().put("totalResultsReturned", found.size.toString()).put("Results", JSONObject().put("Result",
            JSONArray(found.map { pl -> JSONObject().put("title", pl.name).put("type", if (pl.station != null) "station" else "address")
                .put("address", pl.city.pref.name + pl.city.name).put("ac", pl.city.code).put("geometry", JSONObject().put("lat", pl.lat.toString()).put("lon", pl.lon.toString())) }))))
    }

    private fun geocode(r: Req): JSONObject {
        // Only places with the genre given to cities and oazas in placesAll, filtered by name and
        // by a city-code prefix.
        val found = placesAll.filter { it.genre == "0000000" && (r.p("query").isEmpty() || it.name.contains(r.p("query"))) && (r.p("ac").isEmpty() || it.city.code.startsWith(r.p("ac"))) }
            .take(r.int("results", 10))
        return JSONObject().put("ResultInfo", JSONObject().put("Count", found.size.toString())).put("Feature", JSONArray(found.map { feature(it) }))
    }

    private fun reverseGeocode(r: Req): JSONObject {
        // Both lat and lon must be positive numbers, otherwise a 404 E40001.
        val lat = r.num("lat") ?: notFound("E40001", "lat"); val lon = r.num("lon") ?: notFound("E40001", "lon")
        // The city whose center is nearest answers; the count is always "1".
        val c = data.cities.minByOrNull { meters(it.lat, it.lon, lat, lon) }!!
        return JSONObject().put("ResultInfo", JSONObject().put("Count", "1")).put("Feature", JSONArray(listOf(JSONObject().put("Name", c.pref.name + c.name)
            .put("Property", JSONObject().put("Address", c.pref.name + c.name).put("AddressElement", JSONArray(listOf(
                JSONObject().put("Name", c.pref.name).put("Code", c.pref.code).put("Level", "prefecture"),
                JSONObject().put("Name", c.name).put("Code", c.code).put("Level", "city"))))))))
    }

    // ---- personal API ---------------------------------------------------------------------------

    private fun favouritesApi(r: Req): JSONObject {
        // The caller's list, made on first use. It is locked below because the four request
        // threads may reach the same user's list at once.
        val mine = favourites.getOrPut(r.user) { ArrayList() }
        synchronized(mine) {
            when (r.method) {
                "POST", "PUT" -> {
                    val added = JSONArray()
                    // Body {"buildings":[...]}; without that key nothing is added.
                    val list = JSONObject(r.body).optJSONArray("buildings") ?: JSONArray()
                    for (i in 0 until list.length()) {
                        val b = list.getJSONObject(i)
                        // A favourite is known by adId, else propertyId; one already kept is
                        // skipped, so sending it twice adds it once.
                        val key = b.optString("adId").ifEmpty { b.optString("propertyId") }
                        if (mine.none { it.optString("adId").ifEmpty { it.optString("propertyId") } == key }) {
                            // The sent object itself gets the new id and is both stored and
                            // reported as added.
                            mine.add(b.put("id", "f" + nextId.getAndIncrement())); added.put(b)
                        }
                    }
                    // All the user's buildings come back with their ids, so the app can match the ones it sent.
                    return JSONObject().put("ResultSet", JSONObject().put("buildings", JSONArray(mine.toList())).put("added", added.length().toString())
                        .put("count", mine.size.toString()))
                }
                "DELETE" -> {
                    // An empty body reads as "{}"; the ids are favourite ids (f1, f2...) from the
                    // body, plus any del_bid words.
                    val ids = JSONObject(r.body.ifEmpty { "{}" }).optJSONArray("buildings") ?: JSONArray()
                    val del = (0 until ids.length()).map { ids.getString(it) }.toSet() + r.words("del_bid")
                    // Entries are removed by their id field, not by adId.
                    mine.removeAll { it.optString("id") in del }
                    return JSONObject().put("ResultSet", JSONObject().put("count", mine.size.toString()))
                }
            }
            // Any other method lists. Each favourite whose listing still exists gets that
            // listing's JSON; a removed listing goes under deleted.
            val live = JSONArray(); val gone = JSONArray()
            for (b in mine) {
                val key = b.optString("adId").ifEmpty { b.optString("propertyId") }
                val e = data.estates.firstOrNull { it.id == key || it.adId == key }
                // A copy gets buildingInfo, so the stored entry stays as it was sent. Kind 7 uses
                // the rent shape, kind 1 the new-flat shape, the rest the buy shape.
                if (e == null) gone.put(b) else live.put(JSONObject(b.toString()).put("buildingInfo", when (e.bk) {
                    "7" -> rentJson(e); "1" -> newJson(e); else -> buyJson(e)
                }))
            }
            return JSONObject().put("ResultSet", JSONObject().put("buildings", live).put("deleted", gone))
        }
    }

    /** favorite/buildings/count?adId=&bk=: how many users keep that building; without adId, the caller's own count. */
    private fun favouriteCount(r: Req): JSONObject {
        // Without adId, the caller's own count. With adId, the number of users keeping that ad
        // (each user counted once), with bk matched when given.
        val n = if (r.p("adId").isEmpty()) favourites[r.user].orEmpty().size
            else favourites.values.count { l -> l.any { it.optString("adId") == r.p("adId") && (r.p("bk").isEmpty() || it.optString("bk") == r.p("bk")) } }
        return JSONObject().put("ResultSet", JSONObject().put("count", n.toString()))
    }

    /**
     * Saved lists per user under key: POST and PUT add entries with new c ids (PUT does not
     * replace), DELETE removes by id, and every method answers with the whole list.
     */
    private fun store(r: Req, state: ConcurrentHashMap<String, MutableList<JSONObject>>, key: String): JSONObject {
        val mine = state.getOrPut(r.user) { ArrayList() }
        synchronized(mine) {
            val body = if (r.body.isBlank()) JSONObject() else JSONObject(r.body)
            // Accepts {key:[...]} or a single object, which counts as one item; an empty body has
            // no items.
            val items = body.optJSONArray(key) ?: if (body.length() > 0) JSONArray().put(body) else JSONArray()
            when (r.method) {
                "POST", "PUT" -> for (i in 0 until items.length()) mine.add(items.getJSONObject(i).put("id", "c" + nextId.getAndIncrement()))
                "DELETE" -> {
                    // Ids come from objects' id fields or from plain strings, plus the id query
                    // words.
                    val ids = (0 until items.length()).map { items.optJSONObject(it)?.optString("id") ?: items.getString(it) }.toSet() + r.words("id")
                    mine.removeAll { it.optString("id") in ids }
                }
            }
            return JSONObject().put("ResultSet", JSONObject().put(key, JSONArray(mine.toList())).put("count", mine.size.toString())
                .put("Result", JSONArray(mine.map { JSONObject().put("Id", it.optString("id")) })))
        }
    }

    /**
     * alerts/conditions: POST {"alerts":{kind:[{id, deliveryMask, ...}]}} registers, PUT {"alerts":{table:[{alertId:{deliveryMask, ...}}]}}
     * changes those alerts' settings, GET lists, DELETE {"alerts":[alertId, ...]} removes.
     */
    private fun alertsApi(r: Req): JSONObject {
        // The caller's alerts, locked while they are changed and listed.
        val mine = alerts.getOrPut(r.user) { ArrayList() }
        synchronized(mine) {
            val body = if (r.body.isBlank()) JSONObject() else JSONObject(r.body)
            val groups = body.optJSONObject("alerts") ?: JSONObject()
            val made = JSONArray()
            // POST: each key of alerts is a kind, holding a list of new alerts.
            if (r.method == "POST") for (bk in groups.keys()) {
                val arr = groups.getJSONArray(bk)
                for (i in 0 until arr.length()) {
                    val a = arr.getJSONObject(i)
                    val id = "a" + nextId.getAndIncrement()
                    // The list names each kind by its alert table: nm, nh, ld, um, uh, ld, rent for kinds 1 to 7.
                    val table = mapOf("1" to "nm", "2" to "nh", "3" to "ld", "4" to "um", "5" to "uh", "6" to "ld", "7" to "rent")[bk] ?: bk
                    // The stored copy gets a fresh a id; its bk holds the table name and its table
                    // the kind key.
                    mine.add(JSONObject(a.toString()).put("alertId", id).put("bk", table).put("table", bk))
                    // The sent id is echoed so the app can pair it with the new alertId.
                    made.put(JSONObject().put("AlertId", id).put("alertId", id).put("id", a.optString("id")).put("table", bk))
                }
            }
            // PUT: each entry maps an alertId to its changed settings; the outer key is not
            // checked.
            if (r.method == "PUT") for (table in groups.keys()) {
                val arr = groups.getJSONArray(table)
                for (i in 0 until arr.length()) {
                    val change = arr.getJSONObject(i)
                    for (alertId in change.keys()) {
                        // Alert ids the caller does not have are skipped silently.
                        val a = mine.firstOrNull { it.optString("alertId") == alertId } ?: continue
                        val settings = change.getJSONObject(alertId)
                        // Each setting overwrites or adds a key of the stored alert; keys not sent
                        // keep their values.
                        settings.keys().forEach { a.put(it, settings.get(it)) }
                        made.put(JSONObject().put("AlertId", alertId).put("alertId", alertId).put("id", a.optString("id")).put("table", a.optString("table")))
                    }
                }
            }
            // DELETE takes a plain list of alert ids, plus any alertId words.
            if (r.method == "DELETE") {
                val list = body.optJSONArray("alerts") ?: JSONArray()
                val ids = (0 until list.length()).map { list.getString(it) }.toSet() + r.words("alertId")
                mine.removeAll { it.optString("alertId") in ids }
            }
            // Result holds only what this POST or PUT made or changed; it is empty for GET and
            // DELETE.
            return JSONObject().put("ResultSet", JSONObject().put("alerts", JSONArray(mine.toList())).put("Result", made))
        }
    }

    // ---- version files, emergency, images -------------------------------------------------------

    /** appVer.js from the data's version rows; a system property localapi.version.<key> replaces a row (e.g. to ask for an update). */
    private fun appVer(): JSONObject {
        // System properties are read on each request, so a test can change a row while the server
        // runs.
        val v = data.version.mapValues { (k, d) -> System.getProperty("localapi.version.$k") ?: d }
        val banner = JSONObject()
        // Banner rows: page, label, link path and space-separated areas. Images are numbered by
        // their order within the page, so a page's second row gets <page>1.png, which image()
        // draws.
        data.banners.groupBy { it[0] }.forEach { (page, list) ->
            banner.put(page, JSONObject().put("show", "true").put("interval", "5").put("show2", "false").put("data", JSONArray(list.mapIndexed { i, b ->
                JSONObject().put("image", "$baseUrl/img/banner/$page$i.png").put("label", b[1]).put("url", baseUrl + b[2]).put("area", JSONArray(b[3].split(' ')))
            })))
        }
        // A version key missing from the data gives null, and org.json then leaves the key out;
        // the same happens to campaign when there are no campaign rows.
        return JSONObject().put("android_required", v["android_required"]).put("android_store_url", v["android_store_url"])
            .put("android_end_of_support", JSONObject().apply { listOf("new_support_version_lower_limit", "dialog_title", "dialog_message").forEach { put(it, v[it]) } })
            .put("banner", banner)
            // the lottery campaign: its banner shows over the saved conditions, linked to what V1/lot/geturl answers
            .put("campaign", data.campaigns.firstOrNull()?.let { c -> JSONObject().put("zubatoku", JSONObject()
                .put("active", JSONObject().put("android", false)).put("banner_active", JSONObject().put("android", true))
                .put("start", daysFromToday(c[1])).put("end", daysFromToday(c[2])).put("banner", "$baseUrl/img/campaign/${c[0]}.png").put("campaign_id", c[0])) })
    }

    /** Midnight (yyyy/MM/dd HH:mm:ss) of the day that many days from today. */
    private fun daysFromToday(days: String) = java.time.LocalDate.now().plusDays(days.toLong()).format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 00:00:00"

    /** V1/lot/geturl?campaign_id=: the link of that lottery campaign of the data. */
    private fun lotUrl(r: Req): JSONObject {
        // An unknown campaign id is a 404; the link is the base URL plus the row's path.
        val c = data.campaigns.firstOrNull { it[0] == r.p("campaign_id") } ?: notFound("E404", "campaign")
        return JSONObject().put("ResultSet", JSONObject().put("Result", JSONObject().put("Url", baseUrl + c[3])))
    }

    /** appInfo.js: the notices (newest first, dates as yyyy/MM/dd). */
    private fun appInfo() = JSONObject().put("information", JSONArray(data.notices.sortedByDescending { it[0] }.map {
        // yyyy/MM/dd dates sort as strings in date order; the id is "i" with the date's eight
        // digits, so notices of the same day share an id.
        JSONObject().put("id", "i" + it[0].filter(Char::isDigit)).put("date", it[0]).put("title", it[1]).put("text", it[2])
    }))

    /** v1/data/emg: each emergency notice of the data under its kind (EMG earthquake, EMG2 tsunami, EMG3 article), linked to its page. */
    private fun emergency(): JSONObject = JSONObject().apply {
        // Rows are put by kind, so a later row of the same kind replaces an earlier one.
        data.emergency.forEach { e ->
            val at = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.JAPAN).parse(e[1])!!
            val iso = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.JAPAN).format(at)
            // The link points to emergencyPage, which serves the row by this same path.
            val url = baseUrl + e.last()
            // the map image of an earthquake (Area 99) or a tsunami (Area 1) notice: a plain image of the server's
            fun image(area: String) = JSONArray().put(JSONObject().put("Area", area).put("RefTime", iso).put("Url", "$baseUrl/img/emg/${e[0]}.png").put("Width", "64").put("Height", "48"))
            // Earthquake and tsunami rows read their level or category from the third column as a
            // number; other kinds are articles.
            put(e[0], JSONObject().put("Result", when (e[0]) {
                "EMG" -> JSONObject().put("DataMode", 1).put("ProdRefTime", iso).put("RefTime", iso).put("ObservationTime", iso).put("Category", e[2].toInt())
                    .put("MaxSeismicIntensity", e[3]).put("EpicenterAreaName", e[4]).put("Text", e[5]).put("UrlSmartphone", url).put("Image", image("99"))
                "EMG2" -> JSONObject().put("DataMode", 1).put("ProdRefTime", iso).put("RefTime", iso).put("Level", e[2].toInt()).put("UrlSmartphone", url).put("Image", image("1"))
                // ProdRefTime of an article notice is epoch milliseconds (EmergencyInfo.ArticleEmergency.date).
                else -> JSONObject().put("ProdRefTime", at.time.toString()).put("Template", e[2].toInt()).put("Title", e[3]).put("Heading", e[4]).put("Article", e[5]).put("Url", url)
            }))
        }
    }

    /** The page an emergency notice links to: its texts. */
    private fun emergencyPage(path: String): String {
        // The path must equal a row's last column exactly.
        val e = data.emergency.firstOrNull { it.last() == path } ?: notFound("E404", path)
        // The page shows each column between the time and the path as a paragraph.
        return "<html><body>" + e.drop(2).dropLast(1).joinToString("") { "<p>$it</p>" } + "</body></html>"
    }

    /** Deferred deep links: the link a person opened on the web, kept per app until the installed app asks once. */
    private val deferred = ConcurrentHashMap<String, Pair<String, Long>>()

    /** /rd/deferred?app_identifier=&deeplink=: the web side records the link that was opened. */
    private fun deferredClick(r: Req): JSONObject {
        // One link per app identifier: a newer click replaces an older one and restarts its time.
        deferred[r.p("app_identifier")] = r.p("deeplink") to System.currentTimeMillis()
        return JSONObject().put("app_identifier", r.p("app_identifier")).put("deeplink", r.p("deeplink"))
    }

    /** Speech feedback uploads taken, newest last: each as its answer. */
    val speechFeedbacks = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    /**
     * SpeechService/v3/feedback?event=feedback/<codec>;utt_id=..;r=..: the recorded utterance as the body. A FLAC
     * body is read from its STREAMINFO block (sample rate, channels, bits, samples, so its length).
     */
    private fun speechFeedback(r: Req): JSONObject {
        val event = r.p("event")
        val b = r.raw
        // A FLAC body needs the fLaC mark and 42 bytes: the mark, the 4-byte block header and the
        // 34-byte STREAMINFO block, which FLAC puts first.
        if (event.startsWith("feedback/flac") && (b.size < 42 || String(b, 0, 4, Charsets.ISO_8859_1) != "fLaC")) {
            throw HttpError(400, error("E400", "not a FLAC stream"))
        }
        // Reads count bits big-endian from bit offset from, counting from the high bit of byte 0;
        // up to 63 bits fit the Long.
        fun bits(from: Int, count: Int): Long = (from until from + count).fold(0L) { v, i -> (v shl 1) or ((b[i / 8].toLong() shr (7 - i % 8)) and 1) }
        val answer = JSONObject().put("event", event).put("bytes", b.size)
        if (event.startsWith("feedback/flac")) {
            // STREAMINFO starts at byte 8, and after its 10 bytes of block and frame sizes comes
            // the 20-bit sample rate.
            val rate = bits(18 * 8, 20)
            // Total samples: 36 bits, after 3 bits of channels minus one and 5 of bits per sample
            // minus one.
            val samples = bits(21 * 8 + 4, 36)
            // Channels and bits are stored minus one, hence + 1. millis: 48000 samples at 16000 Hz
            // give 3000; a rate of 0 gives 0.
            answer.put("sampleRate", rate).put("channels", bits(20 * 8 + 4, 3) + 1).put("bitsPerSample", bits(20 * 8 + 7, 5) + 1)
                .put("samples", samples).put("millis", if (rate > 0) samples * 1000 / rate else 0)
        }
        // Other codecs are stored with only event and bytes; their body is not checked.
        speechFeedbacks.add(answer)
        return answer
    }

    /** /v1/deferred?app_identifier=&expire=: the link recorded for the app within expire seconds, handed out once. */
    private fun deferredLink(r: Req): JSONObject {
        // The link is removed before the age check, so it is handed out at most once even when it
        // is too old.
        val (link, at) = deferred.remove(r.p("app_identifier")) ?: notFound("E404", "deferred link")
        // expire is in seconds, default 0: a link older than expire seconds is a 404, and it is
        // already gone.
        if (System.currentTimeMillis() - at > r.int("expire", 0) * 1000L) notFound("E404", "deferred link")
        return JSONObject().put("deeplink", link)
    }

    /** /img/<id>/<n>.png: one solid colour per image, told apart by id and number. */
    private fun image(path: String): ByteArray {
        // The colour is the low 24 bits of the path's hash, so the same path always gives the same
        // colour.
        val h = path.hashCode()
        val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics(); g.color = java.awt.Color(h and 0xFFFFFF); g.fillRect(0, 0, 64, 48); g.dispose()
        // The whole PNG is built in memory, and handle writes it with its length.
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- JSON of one estate, per API shape --------------------------------------------------------

    private fun images(e: Estate) = JSONArray((1..e.imageCount).map { n ->
        JSONObject().put("YCDNUrl", "$baseUrl/img/${e.id}/$n.png").put("Caption", listOf("外観", "間取り", "室内", "周辺")[(n - 1) % 4])
            .put("Caption2", "").put("ContentClass1", listOf("01", "02", "04", "05")[(n - 1) % 4]).put("ContentClass2", "")
    })

    /**
     * The buy API shape of one estate; every number goes out as a string.
     */
    private fun buyJson(e: Estate): JSONObject {
        val label = e.priceLabel
        // Each area label goes to the key of its kind: MonopolyArea for 4 and 1, BuildingArea for
        // 5 and 2, LandArea for 6 and 3, or else the land area when there is one.
        return JSONObject().put("Kind", e.bk).put("BuildingId", e.id).put("CrossId", e.id).put("Group", e.group).put("Name", e.name)
            .put("PriceLabel", JSONObject().put("Label", label)).put("Price", JSONObject().put("Label", label).put("From", e.price.toString()))
            .put("PriceFrom", e.price.toString()).put("PriceTo", e.price.toString())
            .put("MonopolyAreaLabel", if (e.bk == "4" || e.bk == "1") e.areaLabel else "").put("MonopolyAreaFrom", e.area.toString())
            .put("BuildingAreaLabel", if (e.bk == "5" || e.bk == "2") e.areaLabel else "").put("LandAreaLabel", if (e.bk == "6" || e.bk == "3") e.areaLabel else if (e.land > 0) "%.2f㎡".format(e.land) else "")
            .put("RoomLayout", e.layoutCode).put("RoomLayoutLabel", e.layout.replace("-", ""))
            .put("AgeYYYY", e.built.take(4)).put("AgeMM", e.built.drop(4)).put("YearsOld", e.years.toString()).put("Floor", e.floor.toString())
            .put("InformationOpen", e.openDate.toString()).put("CpName", "ローカル不動産" + e.city.name + "店")
            .put("SalesPoint", e.name + "。" + e.station.name + "駅徒歩" + e.walk + "分。")
            .put("Locations", JSONArray(listOf(JSONObject().put("AreaCode", e.city.pref.area.first).put("Area", e.city.pref.area.second)
                .put("Prefecture", e.city.pref.name).put("PrefectureShort", e.city.pref.short).put("GeoCode", e.city.code).put("City", e.city.name)
                .put("OazaCode", e.oaza.code).put("OazaName", e.oaza.name).put("GovernmentCode", e.city.code)
                .put("Address", e.city.pref.name + e.city.name + e.oaza.name).put("Lat", e.lat.toString()).put("Lon", e.lon.toString()))))
            .put("Transports", JSONArray(listOf(JSONObject().put("LineCode", e.station.line.code).put("LineName", e.station.line.name)
                .put("StationCode", e.station.code).put("StationName", e.station.name).put("PrefectureCode", e.city.pref.code)
                .put("MinutesFromStation", e.walk.toString()).put("Label", e.transportLabel))))
            .put("Images", images(e)).put("DtlPickOuts", JSONArray()).put("MovableIntoPeriods", JSONArray(listOf(JSONObject().put("Label", "相談").put("RemarkLabel", ""))))
            .put("Structures", JSONArray(listOf(JSONObject().put("Code", "RC").put("Name", "鉄筋コンクリート").put("FloorNum", e.floor.toString()).put("FloorNameLabel", "${e.floor}階"))))
            .put("Companies", JSONArray(listOf(JSONObject().put("Id", "c" + e.city.code).put("Name", "ローカル不動産" + e.city.name + "店").put("TypeCode", "1")
                .put("TypeLabel", "仲介").put("Address", e.city.pref.name + e.city.name).put("TelNum", "0120-000-" + e.city.code.takeLast(3)).put("License", "知事(1)第" + e.city.code + "号"))))
            // a used flat's group is its building; each listing is its own aggregation (a detail leaves itself out of its recommendations by it)
            .put("AddDtlData", addDtlData(e)).put("GroupId", if (e.bk == "4") e.building else e.group).put("AggregationId", e.id)
            .put("CompletePeriods", JSONArray(listOf(JSONObject().put("Label", builtLabel(e)).put("RemarkLabel", ""))))
            .put("AddSmrData", JSONObject().put("TowerInformation", JSONObject().put("BuyStructures",
                JSONArray(listOf(JSONObject().put("FloorNameLabel", "地上${e.floor + 3}階建"))))))
    }

    /** 建物状況 (the app's table: 1 新築, 2 未入居, 3 中古): built within a year of today is new, older is used. */
    private fun buildingState(e: Estate) = when { e.years < 0 -> ""; e.years <= 1 -> "1"; else -> "3" }

    /**
     * "YYYY03" gives "YYYY年3月"; "-" gives "".
     */
    private fun builtLabel(e: Estate) = if (e.built == "-") "" else e.built.take(4) + "年" + e.built.drop(4).trimStart('0') + "月"

    /** The detail block the buy detail parser reads for used flats (keys it requires; the estate's own values where it has them). */
    private fun addDtlData(e: Estate): JSONObject {
        // The agent name used for every company field below.
        val company = "ローカル不動産" + e.city.name + "店"
        // TsuboUnitPriceLabel, for kinds 6 and 3 only: 30,000,000 yen over 100 ㎡ (30.25 tsubo of
        // 3.305785 ㎡) is about 99.17 万, so "99万円".
        val d = JSONObject().put("NewDivision", if (e.years <= 1) "1" else "2").put("BuildingStateDiv", buildingState(e)).put("FloorLabel", "${e.floor}階").put("ManageCompanyName", "ローカル管理" + e.city.name)
            .put("ConstructCompanyName", "ローカル建設").put("MansionParkingDiv", "1").put("CaretakerDiv", "1").put("ManageFormDiv", "1")
            .put("TsuboUnitPriceLabel", if (e.bk == "6" || e.bk == "3") "${Math.round(e.price / (e.area / 3.305785) / 10000)}万円" else "")
        // Each listed key not set above is filled with "", so the detail parser finds every key it
        // needs.
        listOf("PriceRemark", "LandSlopeArea", "LandLaneArea", "LandHighVoltageWireArea", "MonopolyAreaRemark", "OpeningDirectionDiv",
            "BuildingConditionDiv", "ManageUnionFlg", "ParkingRemark", "ReformPeriod", "ReformContent", "ReformConstructCompany",
            "HousingHistoryDiv", "QuakeproofPeriodDiv", "QuakeproofPeriod", "BuildingTestPeriodDiv", "BuildingTestPeriod", "BuildingTestRemark",
            "ApologyModifySentence", "ElseBuildingOutline", "EasementDiv", "EasementArea", "ExceptResidenseDiv", "ExceptResidenseArea",
            "WaterWorkDiv", "SewerDiv", "GasAllElectricDiv", "SetbackDiv", "SetbackArea", "NationalLandLawDiv", "BuildingPermitReasonDiv",
            "BuildingStandardLawDiv", "BuildingStandardLawReason", "LawRestrict", "EtcLawRestrict", "BuildingConfNum", "FarmlandPermitNum",
            "DevelopPermitNum", "BuildingAreaRemark", "HouseParkingDiv", "PrivateRoadBear", "ConnectRoadStateDiv", "ClassLandDiv", "LandStateDiv",
            "OptimumUseWayDiv", "ConstructConditionRemark", "BuildingPlanArea", "BuildingPlanPrice").forEach { if (!d.has(it)) d.put(it, "") }
        // At least one floor is shown: floor 0 gives "1階建". Reserve is "1" only for cities in the
        // viewing rows.
        return d.put("BuyStructures", JSONArray(listOf(JSONObject().put("ConstructionMethodLabel", "鉄筋コンクリート造").put("FloorNameLabel", "${maxOf(e.floor, 1)}階建"))))
            .put("ConnectRoads", JSONArray()).put("CompaniesNewly", JSONArray())
            .put("SaleBuilding", JSONObject().put("MostPriceRange", e.priceLabel).put("SaleBlockNumName", "1棟").put("SaleRemark", "")
                .put("SaleStatusCode", "1").put("SaleStatusLabel", "販売中"))
            .put("Lease", JSONObject().put("Period", "").put("MonthlyRent", "").put("RightsCost", "").put("Deposit", "").put("Guaranty", ""))
            .put("Industry", JSONObject().put("IndustryFlg", "0")).put("InvestBuyAndSell", JSONObject().put("InvestFlg", "0"))
            .put("ModelHouse", JSONObject().put("ModelHouseDiv", "").put("Name", "").put("Remark", "").put("OpenStatus", "").put("Address", "")
                .put("OpenDate", "").put("Events", JSONArray()))
            .put("OtherCostItem", JSONObject().put("ElseCosts", JSONArray()).apply {
                // Every cost flag and amount is given as "".
                listOf("BlockAssociateFeeSelectDiv", "BlockAssociateFee", "UsenSelectFlg", "UsenCost", "InternetSelectFlg", "InternetCost",
                    "CatvSelectFlg", "CatvCost", "HotSpaRentFeeFlg", "HotSpaRightsCostFlg", "HotSpaProvideDiv", "HotSpaCost").forEach { put(it, "") } })
            .put("Companies", JSONArray(listOf(JSONObject().put("Id", "c" + e.city.code).put("AgentName", company).put("DocCompanyName", company)
                .put("AgentTelNum", "0120-000-" + e.city.code.takeLast(3)).put("InsideBuildingNo", "").put("BusinessHoursFrom", "0900")
                .put("BusinessHoursTo", "1800").put("BusinessHoursLabel", "9:00～18:00").put("RegularHoliday", "水曜日")
                .put("Address", e.city.pref.name + e.city.name).put("TypeLabel", "仲介").put("License", "知事(1)第" + e.city.code + "号")
                .put("RealestateOrganization", "").put("PrComment", e.name + "をご案内します。").put("StaffComment", "")
                .put("TransportLabels", JSONArray(listOf(e.transportLabel))).put("PriceLabel", e.priceLabel)
                .put("Reserve", if (e.city.code in data.viewing) "1" else "0"))))
    }

    /**
     * The new-flat API shape of one estate; both period labels are made from built.
     */
    private fun newJson(e: Estate): JSONObject = JSONObject().put("BuildingID", e.id).put("BuildingName", e.name)
        .put("PriceDisplay", e.priceLabel).put("PriceFrom", e.price.toString()).put("PriceTo", e.price.toString())
        .put("MonopolyAreaDisplay", e.areaLabel).put("MonopolyAreaFrom", e.area.toString()).put("MonopolyAreaTo", e.area.toString())
        .put("RoomLayoutDisplay", e.layout).put("CompletePeriodDisplay", e.built.take(4) + "年" + e.built.drop(4).trimStart('0') + "月")
        .put("MovableIntoPeriodDisplay", e.built.take(4) + "年" + e.built.drop(4).trimStart('0') + "月予定").put("SalesPoint", e.name + "、" + e.station.name + "駅徒歩" + e.walk + "分")
        .put("MainImageUrl", "$baseUrl/img/${e.id}/1.png").put("Image", JSONArray((1..e.imageCount).map {
            // Captions cycle every four images: image 5 is 外観 again.
            JSONObject().put("ImageUrl", "$baseUrl/img/${e.id}/$it.png").put("ImageCaption", listOf("外観", "間取り", "室内", "周辺")[(it - 1) % 4]).put("ImageUrlFileName", "$it.png")
        }))
        .put("Location", JSONArray(listOf(JSONObject().put("Prefecture", e.city.pref.name).put("PrefectureShort", e.city.pref.short).put("City", e.city.name)
            .put("Town", e.oaza.name).put("Address", e.oaza.name).put("AddressFull", e.city.pref.name + e.city.name + e.oaza.name)
            .put("GeoCD", e.city.code).put("Latitude", e.lat.toString()).put("Longitude", e.lon.toString()))))
        .put("Transport", JSONArray(listOf(JSONObject().put("TrainCD", e.station.line.code).put("TrainName", e.station.line.name)
            .put("StationCD", e.station.code).put("StationName", e.station.name).put("MinutesFromStation", e.walk.toString()).put("TransportDisplay", e.transportLabel))))

    /** A new apartment's detail (asked by bid) appeals with its introduction video: content id = the id's digits. */
    private fun appeal(e: Estate) = JSONArray(listOf(JSONObject().put("AppealTitle", "紹介動画").put("AppealItem", JSONArray(listOf(
        JSONObject().put("AppealTemplate", "movie").put("AppealContentsId", JSONArray(listOf(videoId(e)))))))))

    /** A new apartment's detail (asked by bid) sells in one period: its price, layout and area. */
    private fun saleBuildings(e: Estate) = JSONArray(listOf(JSONObject().put("SalePeriodID", "01").put("SalePeriodName", "第1期")
        .put("PriceDisplay", e.priceLabel).put("PriceFrom", e.price.toString()).put("PriceTo", e.price.toString()).put("SaleBuildingName", e.name)
        .put("RoomLayoutDisplay", e.layout).put("MonopolyAreaDisplay", e.areaLabel).put("MonopolyAreaFrom", e.area.toString()).put("MonopolyAreaTo", e.area.toString())))

    /**
     * The id's digits without leading zeros: "n00012" gives "12". Ids with the same digits share a
     * content id, and videoInfo then takes the first.
     */
    private fun videoId(e: Estate) = e.id.filter { it.isDigit() }.trimStart('0')

    /** v1/content/<id>: the video info of a new apartment's introduction video (ResultSet.Result as the player reads it). */
    private fun videoInfo(r: Req): JSONObject {
        // The content id is the path segment after /v1/content/.
        val cid = r.path.substringAfter("/v1/content/").substringBefore('/')
        // Only kind-1 estates have a video; an unknown id is a 404 V40401.
        val e = data.estates.firstOrNull { it.bk == "1" && videoId(it) == cid } ?: notFound("V40401", "content $cid")
        // Duration is 30 seconds plus the walk minutes, the same length video() makes the sound.
        return JSONObject().put("ResultSet", JSONObject().put("Result", JSONArray(listOf(JSONObject()
            .put("contentid", cid.toInt()).put("Title", e.name + " 紹介動画").put("Duration", 30 + e.walk).put("TargetAspectRatio", "16:9")
            .put("Thumbnail", JSONObject().put("ThumbnailUrl", "$baseUrl/img/${e.id}/1.png").put("ThumbnailWidth", 64).put("ThumbnailHeight", 48))
            .put("VideoUrlSet", JSONObject().put("VideoUrl", JSONArray(listOf(JSONObject().put("Url", "$baseUrl/video/${e.id}.wav").put("bitrate", 800).put("delivery", "progressive")))))
            .put("Check", JSONObject().put("Domestic", 0).put("Device", 0).put("Status", 0).put("Period", 0).put("Domain", 0))))))
    }

    /** video/<id>.wav: the introduction video's sound track, as long as its video info says (silence, 8 kHz mono 8-bit PCM). */
    private fun video(path: String): ByteArray {
        // The estate id is the file name before its extension.
        val id = path.removePrefix("/video/").substringBefore('.')
        // An id that is not a kind-1 estate is a 404 V40402.
        val e = data.estates.firstOrNull { it.id == id && it.bk == "1" } ?: notFound("V40402", "video $id")
        // One byte per sample at 8000 samples a second: a 5-minute walk gives 35 s, so 280000
        // bytes.
        val n = 8000 * (30 + e.walk)
        // A 44-byte RIFF header, then the samples, little-endian as WAV requires.
        val b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // RIFF size 36 + n, fmt chunk of 16 bytes, PCM, one channel, 8000 Hz, 8000 bytes a second,
        // 1-byte blocks, 8 bits, then the data chunk of n bytes.
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        // In unsigned 8-bit PCM, 0x80 is the zero level, so the track is silent.
        repeat(n) { b.put(0x80.toByte()) }
        // The buffer is exactly full, so its whole backing array is the file.
        return b.array()
    }

    /**
     * The rent API shape of one room. Management cost is a twentieth of the rent; deposit and key
     * money are months times rent, so 80000 with 1 month gives 80000, and the cost is 4000.
     */
    private fun rentJson(e: Estate): JSONObject = JSONObject().put("Kind", "1").put("KindName", "マンション").put("AdId", e.adId).put("PropertyId", e.id)
        .put("StructureId", e.building).put("CompanyId", "c" + e.city.code).put("Price", e.price.toString()).put("PriceLabel", e.priceLabel)
        .put("PriceFrom", e.price.toString()).put("PriceTo", e.price.toString())
        .put("MonthlyManagementCost", (e.price / 20).toString()).put("MonthlyManagementCostLabel", "%,d円".format(e.price / 20))
        .put("MonthlyManagementCostFrom", (e.price / 20).toString()).put("MonthlyManagementCostTo", (e.price / 20).toString())
        .put("SecurityDeposit", (e.price * e.deposit).toString()).put("SecurityDepositLabel", e.depositLabel).put("KeyMoney", (e.price * e.keyMoney).toString()).put("KeyMoneyLabel", e.keyMoneyLabel)
        .put("MonopolyArea", e.area.toString()).put("IntMonopolyArea", e.area.toInt().toString()).put("MonopolyAreaLabel", e.areaLabel)
        .put("DetailRoomLayout", e.layoutCode).put("BuiltOn", e.built).put("YearsOld", e.years.toString()).put("IsNewlyBuilt", (e.years <= 1).toString())
        .put("InfoOpenDate", e.openDate.toString()).put("CoordinatesWgs", "${e.lat},${e.lon}").put("StructureDiv", "1")
        .put("RoomLayoutImageUrl", "$baseUrl/img/${e.id}/2.png").put("ExternalImageUrl", "$baseUrl/img/${e.id}/1.png")
        .put("ImageView", JSONObject().put("ImageInformations", JSONArray((1..e.imageCount).map {
            // Captions cycle every four images, as in the other shapes.
            JSONObject().put("Url", "$baseUrl/img/${e.id}/$it.png").put("Caption", listOf("外観", "間取り", "室内", "周辺")[(it - 1) % 4])
        })))
        .put("StructureView", JSONObject().put("BuildingName", e.name).put("TotalFloorNum", (e.floor + 3).toString())
            .put("FloorNum", e.floor.toString()).put("FloorNameLabel", "${e.floor}階"))
        .put("LocationView", JSONObject().put("AddressName", e.city.pref.name + e.city.name + e.oaza.name).put("PrefectureName", e.city.pref.name)
            .put("GeoCode", e.city.code).put("GeoName", e.city.name))
        .put("DetailsView", JSONObject().put("Direction", e.direction).put("ParkingAreaLabel", e.parking).put("SecurityDepositLabel", e.depositLabel).put("KeyMoneyLabel", e.keyMoneyLabel))
        .put("Transports", JSONArray(listOf(JSONObject().put("LineCode", e.station.line.code).put("LineName", e.station.line.name)
            .put("StationCode", e.station.code).put("StationName", e.station.name).put("MinutesFromStation", e.walk.toString()).put("Label", e.transportLabel))))
        .put("Pickouts", JSONArray())

    /**
     * main runs the server in a process of its own.
     */
    companion object {
        /** Starts the server alone and prints its base URL: the app's API base for the dev/staging setting. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = LocalApiServer()
            println(s.start())
            // The request threads are daemons, so main's thread has to block forever to keep the
            // JVM serving.
            Thread.currentThread().join()
        }
    }
}

/**
 * area is the (code, name) pair of the region a prefecture belongs to.
 */
class Pref(val code: String, val name: String, val short: String, val area: Pair<String, String>)
/**
 * lat and lon are the city's center, used for nearest-city and neighbour answers.
 */
class City(val code: String, val pref: Pref, val name: String, val lat: Double, val lon: Double)
class Oaza(val code: String, val city: City, val name: String)
/**
 * company is the key the transport facets group lines by.
 */
class Line(val code: String, val name: String, val company: String)
/**
 * A station, placed in a city, with its point for distance and route answers.
 */
class Station(val code: String, val line: Line, val name: String, val city: City, val lat: Double, val lon: Double) {
    fun near(lat2: Double, lon2: Double) = meters(lat, lon, lat2, lon2)
}
/**
 * city holds a city code, not a City; placesAll looks the City up by it.
 */
class Facility(val id: String, val group: String, val groupName: String, val genre: String, val genreName: String, val city: String, val name: String, val lat: Double, val lon: Double) {
    fun near(lat2: Double, lon2: Double) = meters(lat, lon, lat2, lon2)
}

/**
 * Flat-earth distance: 111 km per degree, with longitude shrunk by the cosine of the first point's
 * latitude. 0.01° of latitude is 1110 m, and 0.01° of longitude at 35° is about 909 m.
 */
fun meters(lat: Double, lon: Double, lat2: Double, lon2: Double): Double {
    val dy = (lat - lat2) * 111_000
    val dx = (lon - lon2) * 111_000 * cos(Math.toRadians(lat))
    return sqrt(dx * dx + dy * dy)
}
/**
 * date is compared as a string when reviews are sorted; score is counted in the facets for 1 to 5.
 */
class Review(val id: String, val building: String, val date: String, val score: Int, val perspective: String, val age: String, val comment: String)

/**
 * One listing of any kind. Every derived value below is computed once, when the data set is
 * loaded, including the ones based on today's date.
 */
class Estate(
    val id: String, val bk: String, val name: String, val city: City, val oaza: Oaza, val station: Station, val walk: Int,
    val price: Long, val area: Double, val layout: String, val built: String, val floor: Int, building: String, val lat: Double, val lon: Double,
    /** A house's land area (㎡); 0 for the other kinds. */
    val land: Double,
    /** A rental's deposit and key money (months of rent), its facing and parking; 0 and "" for the other kinds. */
    val deposit: Int, val keyMoney: Int, val direction: String, val parking: String
) {
    /**
     * A building of "-" makes the listing its own building.
     */
    val building = if (building == "-") id else building
    /** Rent ads have numeric ids of 8 or more characters ("700" and the property's number, p00002 -> 70000002) and their
     *  properties shorter ones, as the app tells them apart and sends a numeric favourite id as an ad id. */
    val adId = if (bk == "7") "700" + id.drop(1) else id
    /** A rental's rent plus its management cost (a twentieth of the rent), the figure the rent stats and the AI report compare. */
    val priceAndManagementCost = price + price / 20
    /** Group ids the buy API filters new houses (31/33) and land (35) by. */
    val group = when (bk) { "2" -> if (id.last().code % 2 == 0) "31" else "33"; "3" -> "32"; "6" -> "35"; else -> "" }
    /**
     * Whole years from the built year to the current year, never below 0; -1 when built is "-".
     */
    val years = if (built == "-") -1 else maxOf(0, java.time.Year.now().value - built.take(4).toInt())
    /** Listed 0 to 300 days before today (yyyyMMdd), so "new since" searches find recent ones. */
    val openDate: Int = java.time.LocalDate.now().minusDays((id.hashCode() and 0x7fffffff) % 11 * 30L)
        .format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE).toInt()
    /**
     * 2 to 4 images, fixed by the id's hash, so an id always has the same count.
     */
    val imageCount = 2 + (id.hashCode() and 0x7fffffff) % 3
    /** rl_dtl code, as the app's table: 1 = 1R, 2 = 1K, 3 = 1DK, 4 = 1LDK, 5 = 2K ... 13 = 4LDK, 14 = 5 rooms or more. */
    val layoutCode: String = if (layout == "-") "" else {
        // Rooms are read from the leading digit, which a layout has to start with. "2LDK" gives (2
        // - 1) * 3 + 4 = 7, "3DK" gives 9, "1K" gives 2, and five rooms or more give 14.
        val rooms = layout.first().digitToInt()
        (if (layout == "1R") 1 else if (rooms >= 5) 14 else (rooms - 1) * 3 + if (layout.endsWith("LDK")) 4 else if (layout.endsWith("DK")) 3 else 2).toString()
    }
    /**
     * The layout code the kind's API searches by, in the app's table of that kind: a rental's rl_dtl code, a new flat's
     * rl band (1 = 1R, 2 = 1K-1LDK ... 5 = 4 rooms or more), the other kinds' rl_dtl_distribute band (1 = 1R, 2 = 1K/1DK,
     * 3 = 1LDK, 4 = 2K/2DK ... 9 = 4LDK or more).
     */
    val searchLayoutCode: String = if (layout == "-" || bk == "7") layoutCode else {
        // A new flat: rooms + 1, capped at 5, so "2LDK" gives 3. Other kinds: (rooms - 1) * 2 + 3
        // for LDK or + 2 otherwise, capped at 9, so "2LDK" gives 5 and "2DK" gives 4.
        val rooms = layout.first().digitToInt()
        (if (layout == "1R") 1 else if (bk == "1") minOf(5, rooms + 1) else minOf(9, (rooms - 1) * 2 + if (layout.endsWith("LDK")) 3 else 2)).toString()
    }
    /**
     * The upper limits of each band: 3 years gives "5", and an unknown age gives "".
     */
    val ageBand = when { years < 0 -> ""; years <= 1 -> "1"; years <= 5 -> "5"; years <= 10 -> "10"; years <= 20 -> "20"; else -> "99" }
    /**
     * A 7-minute walk gives "10"; over 15 minutes gives "20".
     */
    val walkBand = when { walk <= 5 -> "5"; walk <= 10 -> "10"; walk <= 15 -> "15"; else -> "20" }
    /**
     * Rent in 万 to one decimal: 85000 gives "8.5万円". Other kinds in whole 万, with 億 from 10000 万
     * up: 123,450,000 yen gives "1億2345万円".
     */
    val priceLabel = if (bk == "7") "%.1f万円".format(price / 10000.0) else (price / 10000).let { m -> if (m >= 10000) "${m / 10000}億${(m % 10000).takeIf { it > 0 } ?: ""}万円" else "${m}万円" }
    val areaLabel = "%.2f㎡".format(area)
    val depositLabel = if (deposit == 0) "なし" else "${deposit}ヶ月"
    val keyMoneyLabel = if (keyMoney == 0) "なし" else "${keyMoney}ヶ月"
    /**
     * Line, station and walk, as every shape shows them.
     */
    val transportLabel = "${station.line.name} ${station.name}駅 徒歩${walk}分"
    /**
     * The names a keyword must be a substring of, joined with spaces.
     */
    val text = listOf(name, city.pref.name, city.name, oaza.name, station.name, station.line.name, layout).joinToString(" ")
    fun near(lat2: Double, lon2: Double) = meters(lat, lon, lat2, lon2)
}

/** The data set in estates.tsv beside this class. */
class DataSet(private val rows: List<List<String>>) {
    /**
     * The rows of one kind with their first column dropped. The vals below are declared in
     * dependency order (areas, prefs, cities, oazas, lines, stations), because each reads the ones
     * above it while the object is being built.
     */
    private fun of(kind: String) = rows.filter { it[0] == kind }.map { it.drop(1) }
    /**
     * An area code maps to its (code, name) pair; getValue fails the load for a prefecture that
     * names an unknown area.
     */
    private val areas = of("area").associate { it[0] to (it[0] to it[1]) }
    val prefs = of("pref").map { Pref(it[0], it[1], it[2], areas.getValue(it[3])) }
    /**
     * first() fails the load when a row names a code that is not defined above it.
     */
    val cities = of("city").map { c -> City(c[0], prefs.first { it.code == c[1] }, c[2], c[3].toDouble(), c[4].toDouble()) }
    val oazas = of("oaza").map { o -> Oaza(o[0], cities.first { it.code == o[1] }, o[2]) }
    val lines = of("line").map { Line(it[0], it[1], it[2]) }
    /**
     * Each station row names its line and city by code.
     */
    val stations = of("station").map { s -> Station(s[0], lines.first { it.code == s[1] }, s[2], cities.first { it.code == s[3] }, s[4].toDouble(), s[5].toDouble()) }
    /** A list a test may take a listing off, as when it ends. */
    val estates = of("estate").mapTo(ArrayList()) { e ->
        Estate(e[0], e[1], e[2], cities.first { it.code == e[3] }, oazas.first { it.code == e[4] }, stations.first { it.code == e[5] }, e[6].toInt(),
            e[7].toLong() * (if (e[1] == "7") 1 else 10000), e[8].toDouble(), e[9], e[10], e[11].toInt(), e[12], e[13].toDouble(), e[14].toDouble(), e.getOrNull(15)?.toDoubleOrNull() ?: 0.0,
            e.getOrNull(16)?.toInt() ?: 0, e.getOrNull(17)?.toInt() ?: 0, e.getOrNull(18) ?: "", e.getOrNull(19) ?: "")
    }
    /** Building ids that name a building of the set under another id. */
    val alias = of("alias").associate { it[0] to it[1] }
    /**
     * Ids cm1, cm2... follow the order of the review rows.
     */
    val reviews = of("review").mapIndexed { i, v -> Review("cm" + (i + 1), v[0], v[1], v[2].toInt(), v[3], v[4], v[5]) }
    /**
     * Facilities and schools share one shape; their id prefixes, fc and sc, keep them apart.
     */
    val facilities = of("facility").mapIndexed { i, f -> Facility("fc" + (i + 1), f[0], f[1], f[2], f[3], f[4], f[5], f[6].toDouble(), f[7].toDouble()) }
    val schools = of("school").mapIndexed { i, f -> Facility("sc" + (i + 1), f[0], f[1], f[2], f[3], f[4], f[5], f[6].toDouble(), f[7].toDouble()) }
    /**
     * associate keeps row order, which sets the order of the perspectives in the score answer.
     */
    val perspectives = of("perspective").associate { it[0] to it[1] }
    /**
     * Notice rows: date, title, text.
     */
    val notices = of("notice")
    /**
     * Banner rows: page, label, link path, areas.
     */
    val banners = of("banner")
    /** Lottery campaigns: id, start and end (days from today), link path. */
    val campaigns = of("campaign")
    /** Cities whose local agent takes viewing appointments. */
    val viewing = of("viewing").map { it[0] }.toSet()
    /**
     * Version key to value; appVer lets system properties replace them.
     */
    val version = of("version").associate { it[0] to it[1] }
    /** Emergency notices: the kind (EMG, EMG2, EMG3) first, the path of the notice's page last. */
    val emergency = of("emergency")

    companion object {
        // The relative name resolves against DataSet's own package. Blank lines and lines starting
        // with '#' are skipped, and the rest are split on tabs with empty trailing fields kept.
        fun load(): DataSet = DataSet(
            (DataSet::class.java.getResource("estates.tsv") ?: error("estates.tsv missing")).readText()
                .lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') })
    }
}
