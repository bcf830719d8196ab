/*
 * Shows an alert dialog that lists a search condition set by inflating apply_condition_dialog and
 * letting ConditionsViewBuilder fill the decor view. The builder shares this dialog's openerKeys,
 * so expanded rows stay expanded while the dialog lives.
 */
package app.estate.ui2

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import app.listing2.SearchCondition
import jp.co.weltalin.android.realestate.R

class ConditionDialog(context: Context, private val conditions: SearchCondition?) : AlertDialog(context) {
    private var window: Window? = null
    private val position = 0
    private val openerKeys = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window = super.getWindow()
        if (window == null) {
            return
        }
        window!!.setContentView(R.layout.apply_condition_dialog)
        if (conditions == null) {
            return
        }

        val builder = ConditionsViewBuilder(position, openerKeys)
        // An exception here is caught and ignored, and rows added before it stay shown.
        try {
            builder.bindConditions(window!!.decorView, conditions)
        } catch (e: Exception) {
        }
    }
}
