package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.search3.CompareListManager

/**
 * お気に入り比較一覧. 保存物件を表示対象行(プリファレンス保存)ごとに並べる.
 */
class BookmarkCompareListFragment : TopChildFragment() {
    val compareListManager = CompareListManager()
    val viewDataList: MutableList<CompareListManager.FavoriteEstateData> = mutableListOf()
    private val showDtlTableRowSet: MutableSet<TableRowType> = linkedSetOf()
    private var table: LinearLayout? = null

    /** 比較表の行. key はプリファレンス保存値. */
    enum class TableRowType(val key: String, val title: String) {
        PRICE("price", "価格"),
        MANAGED_PRICE("managedPrice", "管理費"),
        REPAIR_RESERVE("repairReserve", "修繕積立金"),
        SECURITY_DEPOSIT("securityDeposit", "敷金"),
        KEY_MONEY("keyMoney", "礼金"),
        ADDRESS("address", "住所"),
        TRANSPORTS("transports", "交通"),
        AGE("age", "築年数"),
        MOVABLE_INTO("movableIntoPeriods", "入居時期"),
        ROOM_LAYOUT("roomLayout", "間取り"),
        FLOOR("floor", "階"),
        MONOPOLY_AREA("monopolyArea", "専有面積"),
        STRUCTURE("structureName", "構造"),
        OTHERS("others", "その他"),
        UNDEFINED("", "");

        fun valueOf(data: CompareListManager.FavoriteEstateData): String = when (this) {
            PRICE -> data.price
            MANAGED_PRICE -> data.managedPrice
            REPAIR_RESERVE -> data.repairReserve
            SECURITY_DEPOSIT -> data.securityDeposit
            KEY_MONEY -> data.keyMoney
            ADDRESS -> data.address
            TRANSPORTS -> data.transports
            AGE -> data.age
            MOVABLE_INTO -> data.movableIntoPeriods
            ROOM_LAYOUT -> data.roomLayout
            FLOOR -> data.floor
            MONOPOLY_AREA -> data.monopolyArea
            STRUCTURE -> data.structureName
            OTHERS -> data.others
            UNDEFINED -> ""
        }

        companion object {
            fun fromKey(key: String): TableRowType = values().firstOrNull { it.key == key && it != UNDEFINED } ?: UNDEFINED
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        table = content
        return ScrollView(context).apply { addView(content) }
    }

    override fun onResume() {
        super.onResume()
        val activity = topActivity ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        showDtlTableRowSet.clear()
        CompareListManager.loadVisibleRows(activity, prefs, showDtlTableRowSet,
            TableRowType.values().filter { it != TableRowType.UNDEFINED })
        compareListManager.loadFavoriteEstates(activity) { result ->
            activity.runOnUiThread {
                viewDataList.clear()
                viewDataList.addAll(result.list)
                showTable(result.resultType.message)
            }
        }
    }

    private fun showTable(errorMessage: String) {
        val content = table ?: return
        val context = content.context
        content.removeAllViews()
        if (viewDataList.isEmpty()) {
            content.addView(TextView(context).apply { text = errorMessage })
            return
        }
        for (data in viewDataList) {
            content.addView(TextView(context).apply { text = data.estateName })
            for (row in showDtlTableRowSet) {
                content.addView(TextView(context).apply { text = row.title + " " + row.valueOf(data) })
            }
        }
    }
}
