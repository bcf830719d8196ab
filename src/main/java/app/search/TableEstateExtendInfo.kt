/*
 * Holds one row keyed by crossId and estateKind; getCompositeKeys returns them in that order, and
 * isKeyComplete is true only when both are non-empty, so a default-constructed row reports
 * incomplete.
 */
package app.search

/**
 * 物件追加情報TABLE情報
 */
data class TableEstateExtendInfo(
    /** 物件番号 */
    var crossId: String = "",
    /** 区分 */
    var estateKind: String = "",
    /** 保存件数 */
    var starCount: Int = 0,
    /** 閲覧数 */
    var viewCount: Long = 0,
    /** 二度と見ないに追加された場合 1 以外は0 */
    var notShowAgainFlg: Int = 0,
    /** 表示文字列 */
    var extraText: String = "",
    /** 作成日時 */
    var createDateTime: Long = 0,
    /** 更新日時 */
    var updateDateTime: Long = 0
) {

    companion object

    /**
     * 複合キー条件を返す
     */
    fun getCompositeKeys() = arrayOf(crossId, estateKind)

    /**
     * キーが全て設定されているかどうか
     */
    fun isKeyComplete() : Boolean = getCompositeKeys().all { it.isNotEmpty() }
}
