/*
 * A picker panel that groups the given property items by category, shows one picker entry for each
 * category found, and returns the items of the chosen category. setSelectKinds must run first: it
 * rebuilds selectKindMap and kindNames, then calls updatePicker. getSelectKind reads the picker
 * only when there are two or more categories. The OK and Cancel buttons only forward clicks to
 * listeners supplied by the caller.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import app.endpoints.ApiType
import jp.co.weltalin.android.realestate.R
import app.estate.ui.PropertyItem

/**
 * 種別選択の際に表示されるUI
 * 選択されている種別の情報を取得可能
 *
 * @param context 呼び出し元の[Context]
 */
class SelectKindDataRequestLayout(context: Context, attr: AttributeSet) : RelativeLayout(context, attr, 0) {

    /**
     * Keyed by KindType.index, and each value is the list of items in that category. It is null
     * until setSelectKinds runs.
     */
    private var selectKindMap: SparseArray<MutableList<PropertyItem>>? = null
    /**
     * Picker labels. They are kept in the same order as selectKindMap, so a picker value doubles
     * as a valueAt index.
     */
    private var kindNames: Array<String?>? = null

    /**
     * カテゴリタイプ
     */
    private enum class KindType(val index: Int, val kindName: String) {
        /** 賃貸物件カテゴリ */
        RENTAL(0, "賃貸物件"),
        /** 一戸建て・中古マンション・土地カテゴリ */
        DISTRIBUTION(1, "一戸建て・中古マンション・土地"),
        /** 新築マンションカテゴリ */
        NEW_APARTMENT(2, "新築マンション");

        companion object {
            /**
             * API種別からカテゴリを取得
             *
             * @param kind API種別
             *
             * @return カテゴリタイプ
             */
            fun fromApiKind(kind: String?): KindType? {
                // Any kind that is not one of the three API types, including null, gives null, and
                // the item is then left out of every category.
                val apiKind = ApiType.Companion.fromKind(kind)

                if (apiKind == ApiType.RENTAL_API) {
                    return RENTAL
                } else if (apiKind == ApiType.NEW_API) {
                    return NEW_APARTMENT
                } else if (apiKind == ApiType.USED_API) {
                    return DISTRIBUTION
                } else {
                    return null
                }
            }
        }
    }



    /**
     * 選択された種別を更新
     * NumberPickerを表示のための各種デザイン調整を行う
     */
    private fun updatePicker() {
        val picker = findViewById<NumberPicker>(R.id.kind_picker)
        val len = kindNames?.size
        // With zero or one category there is nothing to choose, so the picker is hidden.
        // getSelectKind does not read the picker in that case.
        if (kindNames == null || len == null || len <= 1) {
            picker.visibility = View.INVISIBLE
            return
        }
        picker.value = 0
        picker.setDisplayedValues(kindNames)
        picker.minValue = 0
        // The range is 0 to len-1, matching the indices of kindNames and of selectKindMap.valueAt.
        picker.maxValue = len - 1
        picker.wrapSelectorWheel = false
        picker.isFocusable = true
        picker.isFocusableInTouchMode = true
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        picker.requestLayout()
        picker.visibility = View.VISIBLE
    }

    /**
     * 種別選択情報をセットするためのメソッド
     *
     * @param checkList 選択対象とする[PropertyItem]を含むMap情報
     *
     * @return 複数カテゴリの選択対象が存在する場合は true
     */
    fun setSelectKinds(checkList: Map<String, PropertyItem>?): Boolean {
        // Each call starts from empty state. A null checkList therefore leaves no categories and
        // hides the picker.
        selectKindMap = SparseArray()
        kindNames = null

        if (checkList != null) {
            val keyNameMap = SparseArray<String>()

            checkList.forEach {
                // The category comes from each item's layout value, and the map key is ignored.
                val kindType = KindType.Companion.fromApiKind(it.value.layout)
                if (kindType != null) {
                    var propertyList = selectKindMap!!.get(kindType.index)

                    // The first item of a category creates its list and records its label under
                    // the same key, so both arrays end up holding the same keys.
                    if (propertyList == null) {
                        propertyList = ArrayList<PropertyItem>()
                        selectKindMap!!.append(kindType.index, propertyList)
                        keyNameMap.append(kindType.index, kindType.kindName)
                    }

                    propertyList.add(it.value)
                }
            }

            // SparseArray keeps its keys in ascending order, so labels follow the KindType index
            // order. For example, rental and new-apartment items give the keys 0 and 2, and labels
            // at positions 0 and 1.
            kindNames = arrayOfNulls(selectKindMap!!.size())

            var nameIndex = 0
            for (index in 0..keyNameMap.size() - 1) {
                if (selectKindMap!!.valueAt(index) != null) {
                    kindNames!![nameIndex] = keyNameMap.valueAt(index)
                    nameIndex++
                }
            }
        }

        updatePicker()

        // True only when at least two categories were found, which is exactly when the picker is
        // shown.
        return selectKindMap!!.size() > 1
    }

    /**
     * 選択されている種別情報をPropertyItemのMap形式として取得可能とする
     *
     * @return 選択されている種別情報のMap
     */
    fun getSelectItemMap(): Map<String, PropertyItem> {
        val propertyMap = HashMap<String, PropertyItem>()
        val selectList: List<PropertyItem>? = getSelectKind()

        if (selectList != null) {
            // Items without a name are dropped. Items sharing a name keep only the last one
            // inserted.
            selectList.filter { it.name != null }.forEach { propertyMap.put(it.name!!, it) }
        }
        return propertyMap
    }

    /**
     * 選択されている種別情報を[List]形式として取得可能とする
     *
     * @return 選択されている種別情報のList
     */
    fun getSelectKind(): List<PropertyItem>? {
        var selectList: List<PropertyItem>? = null
        // Returns null before setSelectKinds runs or when no item matched a category.
        if (selectKindMap == null) {
            return selectList
        }
        if (selectKindMap!!.size() == 0) {
            return selectList
        }
        if (selectKindMap!!.size() == 1) {
            selectList = selectKindMap!!.valueAt(0)
            return selectList
        }

        val picker = findViewById<NumberPicker>(R.id.kind_picker)
        // The picker value is used as a position, not a key. In the rental and new-apartment
        // example, value 1 gives valueAt(1), which is the new-apartment list stored under key 2.
        selectList = selectKindMap!!.valueAt(picker.value)
        return selectList
    }

    /**
     * 種別選択表示UIのキャンセルボタン押下ステータスを受け取るためのメソッド
     *
     * @param clickListener 押下通知受取インターフェース
     */
    fun setCancelButtonOnClickListener(clickListener: OnClickListener) {
        // Assumes the inflated content contains buttonCancel. Otherwise findViewById returns null.
        val cancelButton = findViewById<LinearLayout>(R.id.buttonCancel)
        cancelButton.setOnClickListener(clickListener)
    }

    /**
     * 種別選択表示UIのOKボタン押下ステータスを受け取るためのメソッド
     *
     * @param clickListener 押下通知受取インターフェース
     */
    fun setOkButtonOnClickListener(clickListener: OnClickListener) {
        val okButton = findViewById<LinearLayout>(R.id.buttonOk)
        okButton.setOnClickListener(clickListener)
    }
}
