package app.endpoints

/**
 * プッシュ通知の各種イベント
 */
enum class NotificationEvent(private val kind: String, private val label: String) {
    /** 受信 */
    RECV("2", "通知受信"),

    /** 開封 */
    OPEN("3", "通知開封"),

    /** 消失 */
    DISMISS("4", "通知消失");
}
