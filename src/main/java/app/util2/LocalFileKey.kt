/*
 * Names each locally stored value by a key and the text file that holds it. In every entry the
 * file name is the key followed by ".txt".
 */
package app.util2

/**
 * All keys and all file names are distinct, so a lookup by either field matches at most one
 * constant.
 */
enum class LocalFileKey(val key: String, val fileName: String) {
    // バージョン管理
    VERSION("version", "version.txt"),

    LAST_ACCESS_DAY("last_access_day", "last_access_day.txt"),

    // レビュー促進
    REVIEW_MODULE("review_module", "review_module.txt"),

    // 都道府県選択履歴
    LAST_SELECT_PREFECTURE("last_select_prefecture", "last_select_prefecture.txt"),

    // 駅選択履歴
    LAST_SELECT_STATION("last_select_station", "last_select_station.txt"),

    USER_NUM("user_num", "user_num.txt"),

    APPEAR_SWIPE_TOAST("appear_swipe_toast", "appear_swipe_toast.txt"),

    // オプトアウト
    OPT_OUT("opt_out", "opt_out.txt"),

    APPEAR_REQUEST_HISTORY("appear_request_history", "appear_request_history.txt"),

    MY_FAVORITE_ONETIME_YID("my_favorite_onetime_yid", "my_favorite_onetime_yid.txt"),

    MY_UNSUPPORTED_DATE("my_unsupported_date", "my_unsupported_date.txt"),

    // お気に入りワンタップ削除
    BOOKMARK_LIST_ONETAP_DELETE("bookmark_list_onetap_delete", "bookmark_list_onetap_delete.txt"),
}
