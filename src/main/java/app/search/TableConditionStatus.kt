package app.search

import app.endpoints.EstateType
import app.endpoints.SearchKindType

// 比較リスト
data class TableConditionStatus(
    var conditionCompareItem: String ? = null, // 比較条件
    var estateKind: EstateType ? = null, // 区分
    var searchType: SearchKindType ? = null, // みつかる種別
    var createDate: String ?= null, // 作成日
    var searchCount: Int = 0 // みつかる数
)
