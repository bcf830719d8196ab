/*
 * Fixed Japanese texts for dialogs, notes and labels, held either as constant vals or as functions
 * that return a constant string.
 */
package app.search4

/**
 * 画面に出す定型の案内文
 */
object NoticeTexts {
    // 通信失敗時の再試行ダイアログ
    val networkRetry = "通信に失敗しました。再試行しますか？"

    // 通信失敗時のエラー表示
    val networkError = "通信エラーが発生しました。通信環境の良い場所で再度お試しください。"

    // 家賃相場の注記 (路線・地域の相場一覧)
    val averageRentNote = "※家賃相場は掲載中の物件の賃料（管理費等を除く）から算出した平均値です。"

    // お気に入り登録上限の案内
    val favoriteLimit = "お気に入りの登録件数が上限に達しました。"
    /**
     * The val favoriteLimit already gets a JVM getter named getFavoriteLimit, so this function
     * needs another JVM name to avoid a signature clash; Java callers use favoriteLimitText().
     */
    @JvmName("favoriteLimitText")
    fun getFavoriteLimit() = favoriteLimit

    // 詳細画面のお気に入りボタン（未登録 / 登録済み）
    val favoriteAdd = "お気に入り登録"
    val favoriteRemove = "お気に入り登録済み"

    // 会社情報の IP 電話番号の見出し（番号の前に付く）
    fun getTipHeaderTel() = "IP電話・携帯電話からは "

    // 会社情報の電話番号の注記（通話料無料の番号 / それ以外）
    val noticeInquiry = "※通話料無料でお問い合わせいただけます。"
    /**
     * The counterpart of noticeInquiry for numbers that are not toll-free.
     */
    val noticeShort = "※通話料はお客様のご負担となります。"

    // 建築条件付土地の注記（備考の前に付く）
    val buildingConditionLand = "※建築条件付土地です。土地の売買契約後、所定の期間内に指定の建築会社と建物の建築請負契約を結ぶことが条件となります。"

    // 投資用物件の注意書き
    fun investCaution() = "※利回りは掲載時点の想定であり、将来の収益を保証するものではありません。"

    // 会社所在地の地図の注記
    fun getMapPinNote() = "※地図上のピンの位置は所在地の目安です。"

    // 詳細画面の会社情報の見出し
    fun getCompanyNote() = "この物件を取り扱う不動産会社"

    // 詳細画面の会社情報の下の注意書き
    val taxNote = "※価格は消費税込みの総額です。"
}
