/*
 * Keeps small settings as key=value lines in one shared file and, on the first read, moves any
 * value still held in its own per-key file into it. Each read parses the whole file again, and
 * each write rewrites it in full.
 */
package app.util2

import android.content.Context
import android.text.TextUtils

// The setting file holds one "key=value" entry per line
private fun FileUtils.loadSettingMap(context: Context): MutableMap<String,String> {
    // Rows split on CRLF. A row with no '=' or a leading '=' is skipped. The value is everything
    // after the first '=', so "a=b=c" gives key a and value b=c. A later duplicate key wins.
    val result = HashMap<String,String>()
    val textStr = FileUtils.readFileText(context, "setting_info.txt")
    if (!TextUtils.isEmpty(textStr)) {
        for (row in textStr!!.split("\r\n")) {
            val index = row.indexOf("=")
            if (index > 0) {
                val key = row.substring(0, index)
                val value = row.substring(index + 1)
                if (!TextUtils.isEmpty(key)) {
                    result[key] = value
                }
            }
        }
    }
    return result
}

fun FileUtils.readSetting(context: Context?, settingInfo: LocalFileKey): String {
    if (context == null) return ""
    val map = loadSettingMap(context)
    var value = map[settingInfo.key] ?: ""
    // Migrate a value still kept in its own file into the shared setting file
    if (TextUtils.isEmpty(value) && fileExists(settingInfo.fileName, context)) {
        value = readFileText(context, settingInfo.fileName) ?: ""
        writeSetting(context, settingInfo, value)
    }
    return value
}

fun FileUtils.writeSetting(context: Context?, settingInfo: LocalFileKey, value: String) {
    if (context == null) return
    val map = loadSettingMap(context)
    map[settingInfo.key] = value
    val sb = ArrayList<String>()
    // HashMap order is not kept, so the lines may be written back in any order.
    for (entry in map) {
        sb.add(entry.key + "=" + entry.value)
    }
    val write = TextUtils.join("\r\n", sb)
    writeTextFile(context, "setting_info.txt", write)
    // Deleting the per-key file after the shared write means readSetting migrates a value only
    // once.
    if (fileExists(settingInfo.fileName, context)) {
        deleteFile(settingInfo.fileName, context)
    }
}
