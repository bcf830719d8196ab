/*
 * Describes each push notification kind by a code, a message, a target screen, a notification id,
 * an analytics key, event names, a section and a position. fromCode resolves incoming codes.
 * isRecommendationType tells whether a kind belongs to the recommendation group, and
 * isTrackedEvent and isLoggable return that same answer. message is a var, so assigning it changes
 * the text for every user of that constant for the life of the process.
 */
package app.endpoints

import android.text.TextUtils
import app.util2.DateUtils
import app.util2.StringUtils

/**
 * プッシュ通知種別
 */
enum class PushNotificationType(
        val code: String, private val eventName: String, /** 通知文言 */var message: String,
        /** 種別ごとの遷移画面 */val fragmentType: PageScreen?,
        /** 通知ID */val notificationId: Int,
        val key: String, val eventNameRecv: String, val eventNameOpen: String, val eventNameClose: String, val section: String, val position: String) {
    /**
     * LOGIN, OUT_OF_MEMORY and NONE have id 0 and empty key, event names, section and position.
     */
    LOGIN("L1", "ログイン", "", null, 0, "", "", "", "", "", ""),
    /**
     * For the numeric-coded kinds, notificationId and position repeat the code: for example, code
     * "9" has id 9 and position "9". SAVED_CONDITIONS is the exception, with code "new" but id 4.
     */
    NOTIFICATION_VALUE_10TH("1", "通知選択の起動画面情報 最終起動から10日", "気になる物件をもう一度チェックしてみませんか？", PageScreen.TOP, 1, "pushtype", "push_recv", "push_open", "push_delete", "push", "1"),
    NOTIFICATION_VALUE_5TH_FAVORITE_5OVER("2", "通知選択の起動画面情報 最終起動から５日 かつ お気に入り５件以上", "気になった物件にお問い合わせしてみませんか？", PageScreen.BOOKMARK_LIST, 2, "pushtype", "push_recv", "push_open", "push_delete", "push", "2"),
    NOTIFICATION_VALUE_5TH_FAVORITE_0("3", "通知選択の起動画面情報 最終起動から５日 かつ お気に入り０件", "素敵な物件をみつけてお気に入りに入れてみませんか？", PageScreen.TOP, 3, "pushtype", "push_recv", "push_open", "push_delete", "push", "3"),
    NOTIFICATION_VALUE_SAVED_CONDITIONS("new", "通知選択の起動画面情報 保存された条件", "", PageScreen.SAVE_CONDITION, 4, "pushtype", "push_recv", "push_open", "push_delete", "push", "4"),
    /**
     * The rich kind and the four rich-tap kinds share id 5 and leave section and position empty.
     */
    NOTIFICATION_VALUE_RICH("rich", "リッチ表現の通知", "", null, 5, "pushtype", "push_recv", "push_open", "push_delete", "", ""),
    NOTIFICATION_VALUE_3TH_LAST_SEARCH("8", "最終検索履歴から3日経過している", "3日前に検索した条件でもう一度物件をチェックしてみませんか？", PageScreen.HISTORY_LIST, 8, "pushtype", "push_recv", "push_open", "push_delete", "push", "8"),
    NOTIFICATION_VALUE_3TH_FAVORITE_5OVER("9", "最終起動日から3日経過しているかつお気に入り物件が5件以上", "気になった物件の最新の空室状況を問い合わせしてみませんか？", PageScreen.BOOKMARK_LIST, 9, "pushtype", "push_recv", "push_open", "push_delete", "push", "9"),
    TAP_RICH_NOTIFICATION_SEND_TOP("rich_tap_send_top", "リッチ表現の通知タップ時の動作 - トップ画面を表示", "", PageScreen.TOP, 5, "pushtype", "push_recv", "push_open", "push_delete", "", ""),
    TAP_RICH_NOTIFICATION_SEND_SAVE_CONDITION("rich_tap_send_save_condition", "リッチ表現の通知タップ時の動作 - 保存した検索条件画面を表示", "", PageScreen.SAVE_CONDITION, 5, "pushtype", "push_recv", "push_open", "push_delete", "", ""),
    TAP_RICH_NOTIFICATION_SEND_BOOKMARK_LIST("rich_tap_send_bookmark_list", "リッチ表現の通知タップ時の動作 - お気に入りリスト画面を表示", "", PageScreen.BOOKMARK_LIST, 5, "pushtype", "push_recv", "push_open", "push_delete", "", ""),
    TAP_RICH_NOTIFICATION_DEEPLINK("rich_tap_deeplink", "リッチ表現の通知タップ時の動作 - ディープリンク使用", "", null, 5, "pushtype", "push_recv", "push_open", "push_delete", "", ""),
    NOTIFICATION_COMMON_EVENT("common", "プッシュ関連 - 共通", "", null, 0, "pushtype", "push_recv", "push_open", "push_delete", "", ""),

    OUT_OF_MEMORY("outofmemory", "メモリ不足による再起動", "", null, 0, "", "", "", "", "", ""),
    NONE("-1", "Dummy", "", null, 0, "", "", "", "", "", ""),;

    companion object {
        /**
         * Returns true for the kinds with codes 1, 2, 3, new, 8 and 9 and for the four rich-tap
         * kinds. Null, LOGIN, the plain rich kind, common, OUT_OF_MEMORY and NONE give false.
         */
        fun isRecommendationType(value: PushNotificationType?): Boolean {
            if (value == null) {
                return false
            }
            return when (value) {
                NOTIFICATION_VALUE_10TH -> true
                NOTIFICATION_VALUE_5TH_FAVORITE_5OVER -> true
                NOTIFICATION_VALUE_5TH_FAVORITE_0 -> true
                NOTIFICATION_VALUE_SAVED_CONDITIONS -> true
                NOTIFICATION_VALUE_3TH_LAST_SEARCH -> true
                NOTIFICATION_VALUE_3TH_FAVORITE_5OVER -> true
                TAP_RICH_NOTIFICATION_SEND_TOP -> true
                TAP_RICH_NOTIFICATION_SEND_SAVE_CONDITION -> true
                TAP_RICH_NOTIFICATION_SEND_BOOKMARK_LIST -> true
                TAP_RICH_NOTIFICATION_DEEPLINK -> true
                else -> false
            }
        }

        /**
         * Both delegate to isRecommendationType, so editing that list changes the answer of all
         * three.
         */
        fun isTrackedEvent(value: PushNotificationType?): Boolean = isRecommendationType(value)
        fun isLoggable(value: PushNotificationType?): Boolean = isRecommendationType(value)

        /**
         * Null or empty input returns null through TextUtils.isEmpty; otherwise the first exact
         * match is returned. All codes are distinct, so "-1" gives NONE and " 1" gives null.
         */
        fun fromCode(code: String?): PushNotificationType? {
            if (TextUtils.isEmpty(code)) {
                return null
            }
            PushNotificationType.values().forEach {
                if (it.code == code) {
                    return it
                }
            }
            return null
        }
    }

    /**
     * Appends the yyyyMMdd string from DateUtils.formatNow to notificationId and parses the
     * result. For example, id 9 gives "9" followed by eight digits, a nine-digit value that fits
     * in an Int. Id 0 yields just the date's own value, so all id-0 kinds share one result per
     * day.
     */
    fun indexOfDate(): Int {
        return StringUtils.parseInt("${this.notificationId}${DateUtils.formatNow("yyyyMMdd")}")
    }
}
