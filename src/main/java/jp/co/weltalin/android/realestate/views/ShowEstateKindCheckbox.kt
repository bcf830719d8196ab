/*
 * Holds one estate-kind checkbox's views, together with the list of estate types that the single
 * checkbox stands for.
 */
package jp.co.weltalin.android.realestate.views

import android.widget.LinearLayout
import android.widget.TextView
import app.endpoints.EstateType
import jp.co.weltalin.android.realestate.views.widget.IconTextView

data class ShowEstateKindCheckbox(
    val estateKindList: List<EstateType>,
    val wrapperView: LinearLayout,
    val checkboxView: IconTextView,
    val textView: TextView
)
