/*
 * Mutable commuting-time condition that can be copied field by field and compared by value. The
 * class is not a data class, so `==` compares identity, and `hasSameValue` is the field-wise
 * check.
 */
package jp.co.weltalin.android.realestate.managers.entity

class CommutingTime() {
    var stName: String? = ""
    var stCmt: String? = ""
    var cmtFrom: String? = ""
    var cmtTo: String? = ""
    var cmtName: String? = ""
    var estateKind: String? = ""

    /**
     * Copies all six fields from `commutingTime`, so the new object holds the same values but is a
     * separate instance.
     */
    constructor(commutingTime: CommutingTime) : this() {
        stName = commutingTime.stName
        stCmt = commutingTime.stCmt
        cmtFrom = commutingTime.cmtFrom
        cmtTo = commutingTime.cmtTo
        cmtName = commutingTime.cmtName
        estateKind = commutingTime.estateKind
    }


    /**
     * True only when `obj` is a `CommutingTime` and all six fields match. Kotlin's nullable
     * `equals` treats two nulls as equal and null versus "" as different.
     */
    fun hasSameValue(obj: Any): Boolean {
        if (obj is CommutingTime) {
            val comp: CommutingTime
                    = obj as CommutingTime
            return (stCmt.equals(comp.stCmt)
                    && stName.equals(comp.stName)
                    && cmtFrom.equals(comp.cmtFrom)
                    && cmtTo.equals(comp.cmtTo)
                    && cmtName.equals(comp.cmtName)
                    && estateKind.equals(comp.estateKind))
        }
        return false
    }


}
