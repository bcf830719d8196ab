/*
 * Serializes device name, OS, termId, access line and mesh code for RecognizerConfig. putOpt skips
 * every null field, so a DeviceInfo with all fields null yields an empty object.
 */
package app.speech2

import org.json.JSONObject

class DeviceInfo(private val name: String?,
                 private val os: String?,
                 private val termId: String?,
                 private val accessLine: String?,
                 private val meshCode: String?) {

    fun toJson(): JSONObject {
        return JSONObject().apply {
            putOpt("name", name)
            putOpt("os", os)
            putOpt("termId", termId)
            putOpt("accessLine", accessLine)
            putOpt("meshCode", meshCode)
        }
    }
}
