/*
 * Parses a JSON string into EmergencyData, which holds the raw JSONObject and up to three optional
 * entries read from the EMG, EMG2 and EMG3 objects. Each section is parsed on its own. A missing
 * section or Result gives null. A section with a missing or mistyped field is logged and also
 * gives null, so one bad section does not drop the others. Input that JSONObject cannot parse
 * fails the whole call as EmgException.invalidFormat.
 */
package emergency

import emergency2.EmergencyData
import emergency2.EmergencyInfo
import emergency2.MapImage
import jp.co.weltalin.android.appnativeemg.appnativeemg.exception.EmgException
import app.logging.Logger
import app.logging.LoggerRegistry
import org.json.JSONObject

class EmgJsonParser(
    private val logger : Logger = LoggerRegistry.logger
) : Parser<String, EmergencyData> {

    @Throws(EmgException::class)
    override fun parse(input: String): EmergencyData {
        try {
            return JSONObject(input).let { json ->
                EmergencyData(
                    json = json,
                    earthquakeEmergency = parseEmgResult(json),
                    levelEmergency = parseEmg2Result(json),
                    articleEmergency = parseEmg3Result(json)
                )
            }
        } catch (e: Exception) {
            // The raw input string goes into the exception along with the cause, so the rejected
            // payload travels with it.
            throw EmgException.invalidFormat(input, e)
        }
    }

    /**
     * 地震情報（EMG）のパースを行う
     *
     * @param json パース対象のJSONオブジェクト
     *
     * @return パースした結果のEmergencyInfo
     */
    private fun parseEmgResult(json: JSONObject): EmergencyInfo.EarthquakeEmergency? {
        // optJSONObject yields null for an absent or non-object key, so a missing level at either
        // depth makes this section null without logging.
        val result = json.optJSONObject("EMG")?.optJSONObject("Result") ?: return null
        return try {
            var entity: EmergencyInfo.EarthquakeEmergency? = null

            // 画像情報が存在しない場合を考慮
            var mapImage: MapImage? = null

            // getInt and getString throw JSONException when a key is missing or cannot be coerced,
            // and the catch below turns that into a null section.
            val dataMode = result.getInt("DataMode")
            val prodRefTime = result.getString("ProdRefTime")
            val refTime = result.getString("RefTime")
            val observationTime = result.getString("ObservationTime")
            val category = result.getInt("Category")
            val maxSeismicIntensity = result.getString("MaxSeismicIntensity")
            val epicenterAreaName = result.getString("EpicenterAreaName")
            val urlSmartPhone = result.getString("UrlSmartphone")
            val text = result.getString("Text")

            // The image array is optional; without it, or without a matching entry, image stays
            // null.
            result.optJSONArray("Image")?.let { array ->
                for (i in 0 until array.length()) {
                    // Entries are scanned in order and each one whose Area is "99" overwrites
                    // mapImage, so with two matches the later one is kept. All five image fields
                    // are required, and a missing one throws and nulls the whole section.
                    if (array.getJSONObject(i).getString("Area") == "99") {
                        mapImage = MapImage(
                            area = array.getJSONObject(i).getString("Area"),
                            refTime = array.getJSONObject(i).getString("RefTime"),
                            url = array.getJSONObject(i).getString("Url"),
                            width = array.getJSONObject(i).getString("Width"),
                            height = array.getJSONObject(i).getString("Height")
                        )
                    }
                }
            }

            entity = EmergencyInfo.EarthquakeEmergency(
                dataMode = dataMode,
                prodRefTime = prodRefTime,
                refTime = refTime,
                observationTime = observationTime,
                category = category,
                maxSeismicIntensity = maxSeismicIntensity,
                epicenterAreaName = epicenterAreaName,
                urlSmartphone = urlSmartPhone,
                text = text,
                image = mapImage
            )

            return entity
        } catch (e: Exception) {
            // Logs with the JSON object's simple class name as the tag, then drops only this
            // section.
            logger.logError(json.javaClass.simpleName, e)
            return null
        }
    }

    /**
     * レベル情報（EMG2）のパースを行う
     *
     * @param json パース対象のJSONオブジェクト
     *
     * @return パースした結果のEmergencyInfo
     */
    private fun parseEmg2Result(json: JSONObject): EmergencyInfo.LevelEmergency? {
        // Same steps as the EMG section, but reads Level in place of the earthquake fields.
        val result = json.optJSONObject("EMG2")?.optJSONObject("Result") ?: return null
        return try {
            var entity: EmergencyInfo.LevelEmergency? = null
            var mapImage: MapImage? = null

            val dataMode = result.getInt("DataMode")
            val prodRefTime = result.getString("ProdRefTime")
            val refTime = result.getString("RefTime")
            val level = result.getInt("Level")
            val urlSmartPhone = result.getString("UrlSmartphone")

            result.optJSONArray("Image")?.let { array ->
                for (i in 0 until array.length()) {
                    // Here the wanted image entry has Area "1"; as above, the last matching entry
                    // wins.
                    if (array.getJSONObject(i).getString("Area") == "1") {
                        mapImage = MapImage(
                            area = array.getJSONObject(i).getString("Area"),
                            refTime = array.getJSONObject(i).getString("RefTime"),
                            url = array.getJSONObject(i).getString("Url"),
                            width = array.getJSONObject(i).getString("Width"),
                            height = array.getJSONObject(i).getString("Height")
                        )
                    }
                }
            }

            entity = EmergencyInfo.LevelEmergency(
                dataMode = dataMode,
                prodRefTime = prodRefTime,
                refTime = refTime,
                level = level,
                urlSmartphone = urlSmartPhone,
                image = mapImage
            )

            return entity
        } catch (e: Exception) {
            logger.logError(json.javaClass.simpleName, e)
            return null
        }
    }

    /**
     * 記事情報（EMG3）のパースを行う
     *
     * @param json パース対象のJSONオブジェクト
     *
     * @return パースした結果のEmergencyInfo
     */
    private fun parseEmg3Result(json: JSONObject): EmergencyInfo.ArticleEmergency? {
        val result = json.optJSONObject("EMG3")?.optJSONObject("Result") ?: return null
        return try {
            var entity: EmergencyInfo.ArticleEmergency? = null
            val prodRefTime = result.getString("ProdRefTime")
            val template = result.getInt("Template")
            val title = result.getString("Title")
            val heading = result.getString("Heading")
            // isNull is true for a JSON null or an absent key, so a missing Article or Url becomes
            // an empty string and does not fail the section. The other four fields are required.
            val article = if (result.isNull("Article")) "" else result.getString("Article")
            val url = if (result.isNull("Url")) "" else result.getString("Url")

            // Arguments are positional here, so their order must match the ArticleEmergency
            // constructor.
            entity = EmergencyInfo.ArticleEmergency(
                prodRefTime,
                template,
                title,
                heading,
                article,
                url
            )

            return entity
        } catch (e: Exception) {
            logger.logError(json.javaClass.simpleName, e)
            null
        }
    }
}
