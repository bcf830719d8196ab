/*
 * Reads and writes small text files and bitmaps in the app's private internal storage, and splits
 * comma-separated preference strings into arrays or settings objects. Text reads go through
 * readFileText, which reads the whole stream into one buffer and decodes it as UTF-8, and text
 * writes go through writeTextFile, which replaces the file in MODE_PRIVATE. Favorites, landmarks
 * and points are saved joined with "," and loaded by splitting on ",", so each save/load pair must
 * keep the same separator. Bitmap reads decode on the IO dispatcher and hand the result back on
 * the Main dispatcher.
 */
package app.util2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import app.listing2.ReminderSettings
import app.realestate.core.CrashReporter
import jp.co.weltalin.android.realestate.managers.entity.MyPointInfo
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object FileUtils {
    private val TAG = FileUtils::class.java.simpleName

    private const val LANDMARK_FILE_NAME = "landmark_searched.txt"

    /**
     * Exposes the same name that saveLandmarks and loadLandmarks use, so other code can refer to
     * that file.
     */
    val landmarkFileName: String
        get() {
            return LANDMARK_FILE_NAME
        }

    /**
     * Returns the default ReminderSettings when context is null or fewer than four fields remain;
     * "a,b,c,d,e" fills the first four and ignores the fifth, while "a,b,c," leaves three fields
     * and keeps the defaults.
     */
    fun loadSearchCondition(context: Context?): ReminderSettings {
        val reminderSettings = ReminderSettings()
        context ?: return reminderSettings
        val text = AppPrefs.getReviewModule(context)
        val lst = text.split(",".toRegex())

        // Dropping trailing empty strings makes "x,y," yield two entries instead of three.
        val list = lst.dropLastWhile { it.isEmpty() }

        if (list.size >= 4) {
            reminderSettings.enabled = list[0]
            reminderSettings.maxItems = list[1]
            reminderSettings.notifications = list[2]
            reminderSettings.retryCount = list[3]
        }

        return reminderSettings
    }

    /**
     * Null only for a null context; an empty preference splits to [""], which the trailing-empty
     * drop turns into an empty array.
     */
    fun loadPrefStringArray(context: Context?): Array<String>? {
        context ?: return null
        return AppPrefs.getMyUnsupportedDate(context)
            .split(",".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
    }

    @Throws(IOException::class)
    fun existsInAssets(context: Context, fullPath: String): Boolean {
        // Lists only the root of the assets folder, so a nested path such as "dir/a.txt" never
        // matches; IOException from the listing propagates to callers.
        return context.assets.list("").contains(fullPath)
    }

    /**
     * Checks a file in the app's internal files directory; a null or empty name, or a null
     * context, gives false without touching storage.
     */
    fun fileExists(fullPath: String?, context: Context?): Boolean {
        if (fullPath == null || TextUtils.isEmpty(fullPath) || context == null) {
            return false
        }

        var ret = false
        val extFile = context.getFileStreamPath(fullPath)
        if (extFile != null) {
            ret = extFile.exists()
        }
        return ret
    }

    /**
     * Null when context is null or the name is not a root asset; the buffer is sized by
     * available() and decoded as UTF-8.
     */
    fun readAssetText(context: Context?, fileName: String): String? {
        if (context != null && existsInAssets(context, fileName)) {
            context.assets.open(fileName)?.use { input ->
                val buffer = ByteArray(input.available());
                input.read(buffer)
                return String(buffer, Charsets.UTF_8)
            }
        }
        return null
    }

    fun readRecentCrashLog(context: Context): String? {
        return try {
            // readFileText already maps a missing file to null, so only other IO errors reach the
            // catch.
            readFileText(context, "recent_crash_log.txt")
        } catch (e: IOException) {
            CrashReporter.recordException(e)
            null
        }
    }

    /**
     * "12,34," gives ["12","34"]; a missing file or an IO error gives an empty list.
     */
    fun readDisplayedFavorites(context: Context): List<String> {
        try {
            val rawFavoriteIds = readFileText(context, "displayed_favorite.txt")
            if (rawFavoriteIds != null) {
                return rawFavoriteIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            }
        } catch (e: IOException) {
            CrashReporter.recordException(e)
        }
        return emptyList()
    }

    /**
     * A missing file or null context returns null; other IOExceptions propagate, which is why
     * several callers catch IOException.
     */
    fun readFileText(context: Context?, fileName: String): String? {
        try {
            context?.openFileInput(fileName)?.use { input ->
                val buffer = ByteArray(input.available())
                input.read(buffer)
                return String(buffer, Charsets.UTF_8)
            }
        } catch (ignored: FileNotFoundException) {
            // ignore
        }
        return null
    }

    /**
     * For a null context or empty name the callback runs at once on the caller's thread; otherwise
     * it runs on Main with the decoded bitmap, or null when the file is missing, unreadable or not
     * decodable.
     */
    fun readImageAsync(context: Context?, fileName: String, completed: (Bitmap?) -> Unit) {
        context ?: return completed(null)
        if (fileName.isEmpty()) {
            return completed(null)
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                var bitmap: Bitmap?
                context.openFileInput(fileName).use { input ->
                    bitmap = BitmapFactory.decodeStream(input)
                }
                withContext(Dispatchers.Main) {
                    completed(bitmap)
                }

            } catch (e: FileNotFoundException) {
                // file not found
                withContext(Dispatchers.Main) {
                    completed(null)
                }
            } catch (e: IOException) {
                // error due to IO
                withContext(Dispatchers.Main) {
                    completed(null)
                }
            }
        }
    }

    /**
     * Null for a null context, a missing file, or text with no entries; duplicate names collapse
     * in the returned set.
     */
    fun loadLandmarks(context: Context?): Set<String>? {
        context ?: return null
        try {
            val text = readFileText(context, LANDMARK_FILE_NAME)
            if (text != null) {
                val decodedText = text.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                // An empty file splits to [""], which becomes empty after the trailing drop and so
                // returns null.
                if (decodedText.isNotEmpty()) {
                    return decodedText.toSet()
                }
            }
        } catch (e: IOException) {
            CrashReporter.recordException(e)
        }
        return null
    }

    /**
     * Needs at least two fields: "13,Tokyo" gives ["13","Tokyo"], "13" gives ["",""]; more than
     * two fields are all returned.
     */
    fun loadPrefPair(context: Context?): Array<String> {
        var result: Array<String>? = null
        if (context != null) {
            val pair = AppPrefs.getLastSelectPrefecture(context)
            val list1 = pair.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            if (list1.size > 1) {
                result = list1.toTypedArray()
            }
        }

        if (result == null) {
            return arrayOf("", "")
        }

        return result
    }

    /**
     * The result has as many elements as fields found: "a,b" gives two elements; only the fallback
     * always has six.
     */
    fun loadPrefSixValues(context: Context?): Array<String> {
        var result: Array<String>? = null
        if (context != null) {
            val sixValues = AppPrefs.getLastSelectStation(context)
            val list2 = sixValues.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            if (list2.size > 1) {
                result = list2.toTypedArray()
            }
        }

        if (result == null) {
            return arrayOf("", "", "", "", "", "")
        }

        return result
    }

    /**
     * Entries are read in groups of four as lon, lat, memo, pinImage;
     * "139.7,35.6,home,2,140.1,35.7,work,3" gives two points, and a missing or empty file gives
     * null.
     */
    fun readMyPoints(context: Context): List<MyPointInfo>? {
        try {
            val prefFavorites: String? = readFileText(context, "my_point.txt")
            if (prefFavorites != null) {
                val decodedFavorites =
                    prefFavorites.split(",".toRegex()).dropLastWhile { it.isEmpty() }

                if (decodedFavorites.isNotEmpty()) {
                    val myPointInfoList: MutableList<MyPointInfo> = ArrayList()
                    var i = 0
                    while (i < decodedFavorites.size) {
                        val info = MyPointInfo()
                        info.lon = decodedFavorites[i]
                        // Missing trailing fields in the last group default to "" for lat and
                        // memo.
                        info.lat = decodedFavorites.getOrElse(i + 1) { "" }
                        info.memo = decodedFavorites.getOrElse(i + 2) { "" }
                        // With three or fewer entries a single point is built with pinImage "1";
                        // "139.7,35.6" gives lon 139.7, lat 35.6, memo "".
                        if (decodedFavorites.size <= 3) {
                            info.pinImage = "1"
                            myPointInfoList.add(info)
                            break
                        }
                        // A last group of four-plus entries lacking its fourth field also gets
                        // pinImage "1".
                        info.pinImage = decodedFavorites.getOrElse(i + 3) { "1" }
                        myPointInfoList.add(info)
                        i += 4
                    }
                    return myPointInfoList
                }
            }

        } catch (e: IOException) {
            CrashReporter.recordException(e)
        }
        return null
    }

    /**
     * Deletes every internal file whose name contains match as a substring; nothing happens if
     * either argument is null.
     */
    fun deleteFilesContaining(match: String?, context: Context?) {
        if (match != null && context != null) {
            context.fileList()?.let {
                it.forEach {
                    if (it.contains(match)) {
                        deleteFile(it, context)
                    }
                }
            }
        }

    }

    /**
     * Read-modify-write of displayed_favorite.txt: adding appends even if the id is already
     * present, and removing drops only its first occurrence.
     */
    fun updateFavorite(context: Context, favoriteId: String?, isFavorite: Boolean) {
        if (favoriteId == null) {
            return
        }

        val favoriteIdList =
            readDisplayedFavorites(
                context
            ).toMutableList()
        if (isFavorite) {
            favoriteIdList.add(favoriteId)
        } else {
            favoriteIdList.remove(favoriteId)
        }

        saveFavoriteIds(context, favoriteIdList)
    }

    fun saveBidList(context: Context?, bidList: List<String>) {
        context ?: return
        // Joined with "\r\n" rather than "," unlike the other list files.
        writeTextFile(context, "bid_list.txt", TextUtils.join("\r\n", bidList))
    }

    fun saveCrashLog(context: Context, stackTrace: List<String>) {
        // Stores List.toString, so ["a","b"] is written as "[a, b]" and readRecentCrashLog returns
        // that text unchanged.
        writeTextFile(context, "recent_crash_log.txt", stackTrace.toString())
    }

    fun saveFavoriteIds(context: Context?, idList: List<String>) {
        writeTextFile(context, "displayed_favorite.txt", TextUtils.join(",", idList))
    }

    /**
     * A null text leaves any existing file untouched and a null context does nothing; a non-null
     * text overwrites the whole file.
     */
    fun writeTextFile(context: Context?, fileName: String, text: String?) {
        if (text == null) {
            return;
        }
        try {
            context?.openFileOutput(fileName, Context.MODE_PRIVATE)?.use { out ->
                out.write(text.toByteArray(Charsets.UTF_8))
            }
        } catch (ignored: FileNotFoundException) {
        }
    }

    /**
     * The format is picked from the extension, ignoring case: "photo.PNG" is saved as PNG,
     * "photo.jpg" or any other name as JPEG at quality 100.
     */
    @Throws(FileNotFoundException::class)
    fun saveBitmap(context: Context?, fileName: String, bitmap: Bitmap?) {
        context ?: return
        bitmap?.let {
            context.openFileOutput(fileName, Context.MODE_PRIVATE).use { out ->
                bitmap.compress(
                    if (fileName.uppercase().endsWith(".PNG")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    100,
                    out
                )
            }
        }
    }

    fun saveLandmarks(context: Context?, landMark: Set<String>) {
        context ?: return
        // Names that contain a comma would be split into several entries when loadLandmarks reads
        // them back.
        val text = TextUtils.join(",", landMark)
        writeTextFile(context, LANDMARK_FILE_NAME, text)
    }


    /**
     * お気に入り登録情報
     *
     * @param context context.
     * @param myPointInfo List
     */
    fun saveMyPoints(context: Context?, myPointInfo: List<String>) {
        // Callers must pass the points flattened four values per point in the order readMyPoints
        // expects.
        writeTextFile(context, "my_point.txt", TextUtils.join(",", myPointInfo).toString())
    }

    /**
     * These four delegates forward unchanged to fileExists, readFileText and writeTextFile.
     */
    fun exists(fullPath: String?, context: Context?): Boolean = fileExists(fullPath, context)
    fun readFile(context: Context?, fileName: String): String? = readFileText(context, fileName)
    fun write(context: Context?, fileName: String, text: String?) = writeTextFile(context, fileName, text)
    fun writeFile(context: Context?, fileName: String, text: String?) = writeTextFile(context, fileName, text)

    /**
     * Removes one file from internal storage by exact name; null arguments are ignored.
     */
    fun deleteFile(fileName: String?, context: Context?) {
        if (fileName != null && context != null) {
            context.deleteFile(fileName)
        }
    }

    /**
     * Never null: a null context or a null stored value both yield an empty string.
     */
    fun getSavedValue(context: Context?): String {
        val value: String? = if (context != null)
            AppPrefs.getUserNum(context)
        else
            ""

        return if (value != null) {
            value
        } else {
            ""
        }

    }
}
