/*
 * Holds a condition key with its check count and the result count and date of its last search.
 */
package jp.co.weltalin.android.realestate.models.entity

import app.listing.Copyable
import java.util.Date

data class CheckedCondition(
    var uniqueKey: String,
    var checkCount: Int = 0,
    var lastSearchCount: Int = 0,
    var lastSearchDate: Date? = null
) : Copyable<CheckedCondition> {
    /**
     * The copy shares the same Date object.
     */
    override fun copy() = CheckedCondition(uniqueKey, checkCount, lastSearchCount, lastSearchDate)
}
