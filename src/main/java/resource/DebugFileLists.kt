package resource

/**
 * Files the debug screen can list. FILE_NAMES are the text files the app writes to its internal
 * storage (FileUtils); DEV_EMG_FILE_NAMES are asset files with dummy emergency data, of which the
 * app ships none.
 */
object DebugFileLists {
    val FILE_NAMES: List<String> = listOf(
        "landmark_searched.txt", "recent_crash_log.txt", "displayed_favorite.txt", "my_point.txt", "bid_list.txt"
    )
    val DEV_EMG_FILE_NAMES: List<String> = emptyList()
}
