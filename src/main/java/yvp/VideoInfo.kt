/*
 * Holds one video's metadata: identity, duration, thumbnail, tracking data, candidate files, ad
 * slots and playability codes. Construction sets isValid from whether any invalid-reason codes
 * exist and parses the target aspect ratio. errors maps those codes to PlayerError values each
 * time it is read, and selectVideoFile picks a source for a bitrate cap. The nested data classes
 * carry the list items and the parsed ratio.
 */
package yvp

import request.RequestParams
import yvp.player.error.PlayerError

open class VideoInfo(
    // Identity
    val contentId: String?,
    val title: String?,

    // Timing
    val duration: Long,

    // Presentation
    private val thumbnailUrl: String?,
    private val thumbnailWidth: Int,
    private val thumbnailHeight: Int,
    val dorratorData: DorratorData?,
    val videoFiles: List<VideoFile>,
    val ads: List<AdInfo>,

    // Playable?
    private val invalidReasons: List<Int>,
    targetAspectRatio: String,

    val requestParams: RequestParams) {

    companion object {}

    /**
     * These are the numeric codes stored in invalidReasons; errors compares each stored Int
     * against code, not against the enum constant.
     */
    enum class InvalidReason(val code: Int) {
        REGION_RESTRICTION_DENIED(1),
        DEVICE_DENIED(2),
        ACCESS_FORBIDDEN(3),
        OUT_OF_TERM(4),
        DOMAIN_DENIED(5)
    }

    data class DorratorData(val token: String, val project: String, val dataSet: String,
                         val dataList: Map<String, String>) {
        override fun toString(): String {
            return "YvpDorratorData(token=$token, project=$project, dataSet=$dataSet, dataList=$dataList)"
        }
    }

    data class VideoFile(val url: String, val bitrate: Int, val delivery: String) {
        override fun toString(): String {
            return "YvpVideoFile(url=$url, bitrate=$bitrate, delivery=$delivery)"
        }
    }

    data class AdInfo(val insertPos: String, val insertTime: Int, val position: String) {
        override fun toString(): String {
            return "YvpAdInfo(insertPos=$insertPos, insertTime=$insertTime, position=$position)"
        }
    }

    data class AspectRatio(private val originalStringValue: String) {
        /**
         * The 16:9 defaults remain when parsing fails. These initializers are declared before the
         * init block, so they run first and parse overwrites them, not the reverse.
         */
        var width: Int = 16
            private set
        var height: Int = 9
            private set
        val isValid: Boolean
        init {
            isValid = parse(this.originalStringValue)
        }

        /**
         * Accepts exactly one colon with integer parts: "4:3" sets 4 and 3 and returns true. Width
         * is assigned before height is parsed, so "4:x" leaves width 4 and height 9 and returns
         * false. "16:9:1" or "wide" keep both defaults. A later call can still change width and
         * height.
         */
        fun parse(xy: String): Boolean {
            val list = xy.split(":")
            if (list.size == 2) {
                try {
                    width = Integer.parseInt(list[0])
                    height = Integer.parseInt(list[1])
                    return true
                } catch (e: Exception) {
                    return false
                }
            }
            return false
        }

        override fun toString(): String {
            return "YvpAspectRatio(originalStringValue=$originalStringValue)"
        }
    }

    val isValid: Boolean

    val aspectRatio: AspectRatio

    val errors: List<PlayerError>
        get() {
            val errors = ArrayList<PlayerError>()
            for (invalidReason in invalidReasons) {
                if (invalidReason == InvalidReason.REGION_RESTRICTION_DENIED.code) {
                    errors.add(PlayerError.INVALID_VIDEO_REGION_RESTRICTION_DENIED)
                    continue
                }

                if (invalidReason == InvalidReason.DEVICE_DENIED.code) {
                    errors.add(PlayerError.INVALID_VIDEO_DEVICE_DENIED)
                    continue
                }

                if (invalidReason == InvalidReason.ACCESS_FORBIDDEN.code) {
                    errors.add(PlayerError.INVALID_VIDEO_ACCESS_FORBIDDEN)
                    continue
                }

                if (invalidReason == InvalidReason.OUT_OF_TERM.code) {
                    errors.add(PlayerError.INVALID_VIDEO_OUT_OF_TERM)
                    continue
                }

                if (invalidReason == InvalidReason.DOMAIN_DENIED.code) {
                    errors.add(PlayerError.INVALID_VIDEO_DOMAIN_DENIED)
                }
            }
            return errors
        }

    init {
        // Validity depends only on the reason list; a malformed aspect ratio does not make the
        // video invalid.
        this.isValid = invalidReasons.isEmpty()
        this.aspectRatio = AspectRatio(targetAspectRatio)
    }

    /**
     * Scans videoFiles in order. An HLS entry with a url and bitrate 0 returns at once, even if
     * progressive files came before it. Progressive entries with a url are keyed by bitrate; a
     * later file with the same bitrate replaces the value but keeps the earlier slot.
     */
    fun selectVideoFile(maxBitrate: Int): VideoFile? {
        // Select Video Source with matching bitrate
        val fileMap = LinkedHashMap<Int, VideoFile>()
        for (file in videoFiles) {
            if (!file.url.isEmpty() && file.delivery == "hls" && file.bitrate == 0) {
                return file // HLS Player: hlsを優先
            }
            if (!file.url.isEmpty() && file.delivery == "progressive") {
                // 複数bitrateのP-PlayerからBitrateでソート
                fileMap.put(file.bitrate, file)
            }
        }
        if (!fileMap.isEmpty()) {
            // the sorted copy is not used; fileMap keeps insertion order
            fileMap.toSortedMap(naturalOrder())
            for ((key, value) in fileMap) {
                // Each key is multiplied by 1000 before comparison. Example: keys 800 then 400
                // with maxBitrate 500000 skip 800 (800000) and return the 400 file (400000).
                if (key * 1000 <= maxBitrate) {
                    return value
                }
            }
            // If no entry fits the cap, the file in the last slot is returned.
            return fileMap.values.last()
        }
        // Reached when there is no matching HLS entry and no progressive file with a url.
        return null
    }
}
