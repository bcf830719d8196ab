/*
 * Serializes the app name, version and SDK version into a JSONObject, leaving out any that are
 * null.
 */
package app.speech2

import org.json.JSONObject

class AppInfo(private val name: String?, private val version: String?, private val sdkVersion: String?) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            putOpt("name", name)
            putOpt("version", version)
            putOpt("sdkVersion", sdkVersion)
        }
    }
}
