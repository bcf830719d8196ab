/*
 * Composes the nested JSON sent under "config". audioFormat is required and always written, while
 * application, device and recognizerConf are omitted when null because putOpt skips them.
 */
package app.speech2

import org.json.JSONObject

class RecognizerConfig(private val audioFormat: AudioFormat,
                       private val application: AppInfo?,
                       private val device: DeviceInfo?,
                       private val recognizerConf: RecognizerOptions?) {

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("audioFormat", audioFormat.toJson())
            putOpt("application", application?.toJson())
            putOpt("device", device?.toJson())
            putOpt("recognizerConf", recognizerConf?.toJson())
        }
    }
}
