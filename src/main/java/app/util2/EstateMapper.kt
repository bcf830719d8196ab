/*
 * Reshapes parsed search data for the screens. formatMember rewrites a JSON member fragment in
 * array form, and toCheckItems flattens the count API's area tree into header and city rows.
 * nextPageIndex wraps a looping pager position, and appendConverted turns parsed new-apartment
 * details into search result items.
 */
package app.util2

import app.alert.json.JsonHelper
import app.endpoints.RowType
import app.estate.ui.TreeItem
import app.endpoints.EstateCategory
import app.listing2.PropertyDetail
import app.listing2.RequestState
import app.listing2.SearchResultItem
import org.json.JSONObject

/**
 * 検索結果の変換処理
 */
object EstateMapper {

    // "Location":{...} / "Location":[...] の断片を、配列形式の "Location":[...] に整える
    fun formatLocation(member: String): String = formatMember(member, "Location")

    // "Transport" の断片を同様に配列形式に整える
    fun formatTransport(member: String): String = formatMember(member, "Transport")

    // 件数APIの地域ツリーを、市区町村グループの見出し行と市区町村行の一覧にする (selectedIds の行はチェック済み)
    fun toCheckItems(state: RequestState, selectedIds: List<String>): List<TreeItem> {
        // Rows come out in tree order, each group header followed by its cities, which point back
        // to it through parent.
        val rows = ArrayList<TreeItem>()
        for (area in state.items) {
            for (prefecture in area.children) {
                for (group in prefecture.items) {
                    val header = TreeItem()
                    header.category = RowType.TITLE_L
                    header.code = group.name
                    header.key = group.description
                    // The group count is parsed from its version text; text that is not a number
                    // gives null.
                    header.count = group.version.toIntOrNull()
                    rows.add(header)
                    for (summary in group.entries) {
                        for (geo in summary.entries) {
                            val row = TreeItem()
                            row.category = RowType.ITEM_1
                            row.summary = geo.title
                            row.key = geo.link
                            row.description = geo.link
                            // For example, link "A" with count "12" gives the text "A(12)"; the
                            // raw count is also kept in subtitle and, when numeric, as an Int in
                            // count.
                            row.text = "${geo.link}(${geo.count})"
                            row.subtitle = geo.count
                            row.count = geo.count.toIntOrNull()
                            // The checked state goes in isExpanded and matches selectedIds by
                            // title, not by link.
                            row.isExpanded = selectedIds.contains(geo.title)
                            row.parent = header
                            rows.add(row)
                        }
                    }
                }
            }
        }
        return rows
    }

    // ループするメイン画像ページャーの位置を、画像枚数内のプレビュー位置に直す
    fun nextPageIndex(position: Int, size: Int): Int = if (size <= 0) 0 else position % size

    // 新築マンションの解析結果を、売買の検索結果と同じ形にして out に足す
    fun appendConverted(mansions: List<PropertyDetail>, out: MutableList<SearchResultItem>) {
        for (mansion in mansions) {
            val item = SearchResultItem()
            item.kind = EstateCategory.NEW_APARTMENT.type
            item.crossId = mansion.estateId
            item.buildingId = mansion.subtitle
            item.name = mansion.buildingName
            item.priceFrom = mansion.summaryText
            item.priceTo = mansion.headline
            // 先頭の販売棟の表示 (価格・専有面積・間取り)
            item.priceLabel = mansion.area
            // With no floors this label is an empty string.
            item.monopolyAreaLabel = mansion.floors.firstOrNull()?.price ?: ""
            item.monopolyAreaFrom = mansion.rightsNote
            item.monopolyAreaTo = mansion.statusNote
            item.roomLayoutLabel = mansion.footnote
            item.images.addAll(mansion.blockList)
            item.locations.addAll(mansion.locations)
            // 交通 (MansionParser の rooms) と通勤時間の分 (CommutableMinutes: zipCode)
            item.transports.addAll(mansion.rooms)
            item.commutableMinutes = mansion.zipCode
            out.add(item)
        }
    }

    /**
     * The fragment is wrapped in braces and parsed as an object, so malformed text makes the
     * JSONObject constructor throw a JSONException. If JsonHelper.toArray gives null, the fragment
     * comes back unchanged; otherwise the result is the quoted key, a colon and the array's JSON,
     * e.g. "Location":[...].
     */
    private fun formatMember(member: String, key: String): String {
        val json = JSONObject("{$member}")
        val array = JsonHelper.toArray(json, key, 2) ?: return member
        return JSONObject.quote(key) + ":" + array.toString()
    }
}
