package app.util2

import app.endpoints.EstateType
import app.search2.ConditionLabels

/**
 * The label of one condition value, from ConditionLabels ("5万円以上", "1億円以下", "10分以内",
 * "築年数" choices ...); a key or value without a label (a keyword) shows the value itself.
 */
object ConditionTextBuilder {
    fun buildLabel(key: String, value: String, kind: EstateType): String =
        ConditionLabels.build()[key]?.get(value) ?: value
}
