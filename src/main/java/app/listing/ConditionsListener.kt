package app.listing

import android.widget.TextView
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria

/** The hit count SearchConditionsApiService got for the conditions, with what the request was made for. */
interface ConditionsListener {
    fun onConditionsParsed(articleKind: ArticleKind?, otherCriteria: OtherCriteria, hitCount: Int, countView: TextView?, page: Long)
}
