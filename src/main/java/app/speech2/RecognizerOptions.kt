/*
 * Collects optional recognizer settings, each defaulting to null, and serializes them to a
 * JSONObject for RecognizerConfig. Every field goes through putOpt, so an unset option is left out
 * of the JSON instead of being written as null, and a default RecognizerOptions() gives an empty
 * object. domain is written as its name, textNormalizer as its value, and userDic through the
 * toJsonArray extension in the companion.
 */
package app.speech2

import app.speech.RecognizeDomain
import app.speech.TextNormalizer

import org.json.JSONArray
import org.json.JSONObject

class RecognizerOptions(private val domain: RecognizeDomain? = null,
                        private val partialDecoding: Boolean? = null,
                        private val nBestSize: Int? = null,
                        private val textNormalizer: TextNormalizer? = null,
                        private val profanityFilter: Boolean? = null,
                        private val optInLogging: Boolean? = null,
                        private val startTimeOffset: Int? = null,
                        private val wakewordStartTime: Int? = null,
                        private val wakewordEndTime: Int? = null,
                        private val wakewordEndMargin: Int? = null,
                        private val outputDetail: Boolean? = null,
                        private val outputRaw: Boolean? = null,
                        private val userDic: List<Pair<String, String>>? = null,
                        private val extraParams: String? = null
) {

    fun toJson(): JSONObject {
        return JSONObject().apply {
            putOpt("domain", domain?.name)
            putOpt("partialDecoding", partialDecoding)
            putOpt("nBestSize", nBestSize)
            putOpt("textNormalizer", textNormalizer?.value)
            putOpt("profanityFilter", profanityFilter)
            putOpt("optInLogging", optInLogging)
            putOpt("startTimeOffset", startTimeOffset)
            putOpt("wakewordStartTime", wakewordStartTime)
            putOpt("wakewordEndTime", wakewordEndTime)
            putOpt("wakewordEndMargin", wakewordEndMargin)
            putOpt("outputDetail", outputDetail)
            putOpt("outputRaw", outputRaw)
            putOpt("userDic", userDic?.toJsonArray())
            putOpt("extraParams", extraParams)
        }

    }

    companion object {
        /**
         * Turns each pair into its own one-key object, so listOf("a" to "b", "c" to "d") becomes
         * [{"a":"b"},{"c":"d"}]. Repeated first values stay as separate objects. An empty list
         * gives [], which putOpt still writes because it is not null.
         */
        fun List<Pair<String, String>>.toJsonArray(): JSONArray {
            return JSONArray().apply {
                this@toJsonArray
                        .map { (first, second) -> JSONObject().putOpt(first, second) }
                        .forEach(this::put)
            }
        }
    }
}
