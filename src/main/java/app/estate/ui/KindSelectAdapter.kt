/*
 * Builds the rows of the kind selection dialog, one per EstateCategory in kinds, each with its
 * label and a check-mark icon. The row equal to selectedKind is bold with the checked icon color,
 * and the rest use the unchecked color.
 */
package app.estate.ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.endpoints.EstateCategory
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * 種別選択ダイアログのアダプタ
 */
internal class KindSelectAdapter(

    // コンテキスト
    private val context: Context,

    // 種別リスト
    private val kinds: List<EstateCategory>,

    // 選択種別
    private val selectedKind: EstateCategory?
) : BaseAdapter() {

    /**
     * Inflates a new row on every call and ignores the recycled view, so the unselected branch can
     * leave text color and typeface at their layout defaults.
     */
    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.keyword_select_kind_dialog_item, viewGroup, false)
        val text = itemView.findViewById(R.id.keyword_kind_text) as TextView
        val icon =
            itemView.findViewById(R.id.keyword_kind_icon) as IconTextView

        // 種別名を設定
        text.text = kinds[position].textLabel

        // アイコンを設定
        icon.text = StringUtils.toIconText(context.resources.getString(R.string.icon_check_mark))
        // Uses == equality, so when selectedKind is null no row is marked.
        if (selectedKind == kinds[position]) {
            text.setTextColor(ContextCompat.getColor(context, R.color.conditions_checkbox_bold))
            text.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            icon.setTextColor(ContextCompat.getColor(context, R.color.keyword_select_kind_check_on))
            itemView.setOnClickListener(null)
        } else {
            icon.setTextColor(ContextCompat.getColor(context, R.color.keyword_select_kind_check_off))
        }
        return itemView
    }

    override fun getCount(): Int = kinds.size

    /**
     * Out-of-range positions give null rather than throwing.
     */
    override fun getItem(position: Int): Any? = if (kinds.isEmpty()) null else kinds.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()
}
