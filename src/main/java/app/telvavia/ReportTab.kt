/*
 * Lists the two report tabs; each carries a drawable ID and reads its label from a string resource
 * through the given Context.
 */
package app.telvavia

import android.content.Context
import jp.co.weltalin.android.realestate.R

/** タブの種類（iconRes は drawable リソース ID） */
enum class ReportTab(val iconRes: Int) {
    MARKET_INFO(2131231330) {
        override fun getLabel(context: Context): String = context.getString(R.string.ai_report_market_tab_title)
    },
    SERVICE_INFO(2131231374) {
        override fun getLabel(context: Context): String = context.getString(R.string.ai_report_service_tab_title)
    };
    abstract fun getLabel(context: Context): String
}
