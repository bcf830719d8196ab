/*
 * Turns a video-info JSON response into a VideoInfo. parse takes the first Result entry and runs
 * six section parsers that each fill private fields, then builds VideoInfo from those fields and
 * the caller's RequestParams. Basic info, thumbnail and access checks are required, so a missing
 * key there throws JSONException out of parse. Video URLs, ad inserts and the data log are
 * optional: each stops quietly at its first error and keeps whatever it read before it. No field
 * or list is reset between calls, so one instance carries its earlier state into later results.
 */
package app.videoinfo

import org.json.JSONException
import org.json.JSONObject
import request.RequestParams
import yvp.VideoInfo
import yvp.VideoInfo.AdInfo
import yvp.VideoInfo.InvalidReason
import yvp.VideoInfo.DorratorData
import yvp.VideoInfo.VideoFile

class VideoInfoParser {
    private var contentId: Int? = null
    private var title: String? = null
    private var duration: Long = 0
    private var thumbnailUrl: String? = null
    private var targetAspectRatio: String = ""
    private var thumbnailHeight: Int = 0
    private var thumbnailWidth: Int = 0
    private var dataLog: DorratorData? = null
    private val videoUrls = ArrayList<VideoFile>()
    private val adInserts = ArrayList<AdInfo>()
    private val denialReasons = ArrayList<Int>()

    /**
     * Call order only matters for the lists, which are filled in place. Every scalar field is
     * overwritten by its own parser before the constructor runs.
     */
    fun parse(requestParams: RequestParams, json: JSONObject): VideoInfo {
        // Only index 0 is read. An empty Result array or a missing ResultSet throws JSONException
        // to the caller.
        val resultJson = json.getJSONObject("ResultSet").getJSONArray("Result").getJSONObject(0)

        parseVideoUrls(resultJson)
        parseBasicInfo(resultJson)
        parseAdInserts(resultJson)
        parseThumbnail(resultJson)
        parseDataLog(resultJson)
        parseDenialReasons(resultJson)
        // contentId is always set by this point, because parseBasicInfo either assigned it or
        // threw.
        return VideoInfo(contentId?.toString(),
                title,
                duration,
                thumbnailUrl,
                thumbnailWidth,
                thumbnailHeight,
                dataLog,
                videoUrls,
                adInserts,
                denialReasons,
                targetAspectRatio,
                requestParams)
    }

    /**
     * Each non-zero flag adds one code, always in this fixed order. For example, Domestic=1 and
     * Period=2 give [REGION_RESTRICTION_DENIED.code, OUT_OF_TERM.code]. All zeros leave the list
     * empty. Any missing flag throws, with no catch here.
     */
    fun parseDenialReasons(resultJson: JSONObject) {
        val check = resultJson.getJSONObject("Check")
        if (check.getInt("Domestic") != 0) denialReasons.add(InvalidReason.REGION_RESTRICTION_DENIED.code)
        if (check.getInt("Device") != 0) denialReasons.add(InvalidReason.DEVICE_DENIED.code)
        if (check.getInt("Status") != 0) denialReasons.add(InvalidReason.ACCESS_FORBIDDEN.code)
        if (check.getInt("Period") != 0) denialReasons.add(InvalidReason.OUT_OF_TERM.code)
        if (check.getInt("Domain") != 0) denialReasons.add(InvalidReason.DOMAIN_DENIED.code)
    }

    /**
     * Every key is required, and the first missing one throws out of parse. Fields assigned before
     * it keep their new values.
     */
    fun parseBasicInfo(resultJson: JSONObject) {
        contentId = resultJson.getInt("contentid")
        title = resultJson.getString("Title")
        duration = resultJson.getLong("Duration")
        targetAspectRatio = resultJson.getString("TargetAspectRatio")
    }

    /**
     * An empty VideoUrl array gives the empty range 0..-1, so nothing is added. If the third entry
     * lacks bitrate, the first two stay and the loop ends.
     */
    fun parseVideoUrls(resultJson: JSONObject) {
        try {
            val videoUrlSet = resultJson.getJSONObject("VideoUrlSet")
            val videoUrl = videoUrlSet.getJSONArray("VideoUrl")
            val length = videoUrl.length()
            for (i in 0..length - 1) {
                val jsonObject = videoUrl.getJSONObject(i)
                val url = jsonObject.getString("Url")
                val bitrate = jsonObject.getInt("bitrate")
                val delivery = jsonObject.getString("delivery")
                videoUrls.add(VideoFile(url, bitrate, delivery))
            }
        } catch (ignore: JSONException) {
            // パースエラーは無視
        }
    }

    /**
     * Follows the same partial-read rule as parseVideoUrls: ads before a malformed entry are kept.
     * A missing AdSet leaves the list unchanged.
     */
    fun parseAdInserts(resultJson: JSONObject) {
        try {
            val adSet = resultJson.getJSONObject("AdSet")
            val ads = adSet.getJSONArray("Ad")
            val length = ads.length()
            for (i in 0..length - 1) {
                val ad = ads.getJSONObject(i)
                val adInfo = AdInfo(ad.getString("InsertPos"), ad.getInt("InsertTime"), ad.getString("Position"))
                adInserts.add(adInfo)
            }
        } catch (ignore: JSONException) {
            // パースエラーは無視
        }
    }

    /**
     * Required section: a missing Thumbnail or size key throws out of parse.
     */
    fun parseThumbnail(resultJson: JSONObject) {
        val thumbnail = resultJson.getJSONObject("Thumbnail")
        thumbnailUrl = thumbnail.getString("ThumbnailUrl")
        thumbnailWidth = thumbnail.getInt("ThumbnailWidth")
        thumbnailHeight = thumbnail.getInt("ThumbnailHeight")
    }

    /**
     * Only the first entry whose Type is "dlstlog" is used. A failure on any entry before or
     * inside that one leaves dataLog as it was.
     */
    fun parseDataLog(resultJson: JSONObject) {
        try {
            val logDataSet = resultJson.getJSONObject("LogDataSet")
            val logData = logDataSet.getJSONArray("LogData")
            for (i in 0..logData.length() - 1) {
                val jo = logData.getJSONObject(i);
                if ("dlstlog" == jo.getString("Type")) {
                    val token = jo.getString("Token")
                    val project = jo.getString("Project")
                    val dataSet = jo.getString("Dataset")
                    // A LinkedHashMap keeps the keys in the order that jsonData.keys() yields
                    // them.
                    val data = LinkedHashMap<String, String>()
                    val jsonData = jo.getJSONObject("Data")
                    val dataKeys = jsonData.keys()
                    while (dataKeys.hasNext()) {
                        val key = dataKeys.next()
                        val str = jsonData.getString(key)
                        data.put(key, str)
                    }
                    dataLog = DorratorData(token, project, dataSet, data)
                    // Later "dlstlog" entries are ignored.
                    break
                }
            }
        } catch (ignore: JSONException) {
            // パースエラーは無視
        }
    }
}
