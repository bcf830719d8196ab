/*
 * Holds one set of criteria values as mutable fields: strings defaulting to "0" or "99", booleans,
 * string lists and a string map. hasSameValue compares two instances field by field, and clone
 * returns a copy with new list and map instances, so editing the copy's collections leaves the
 * original untouched.
 */
package jp.co.weltalin.android.realestate.managers.entity

class OtherCriteria : Cloneable {
    var isCrossBuySearch: Boolean = false
    var pFrom: String? = "0"
    var pTo: String? = "0"
    var rentFrom: String? = "0"
    var rentTo: String? = "0"
    var isPUndFlg: Boolean = true
    var isGroupWithCond: Boolean = true
    var isRlUndFlg: Boolean = true
    var isSrf10Flg: Boolean = false
    var infoOpen: String? = "99"
    var mip: String? = "99"
    var maFrom: String? = "0"
    var maTo: String? = "0"
    var rl: MutableList<String>? = mutableListOf()
    var minStTime: String? = "99"
    var isMinAllFlg: Boolean = false
    var age: String? = "99"
    var isMcFlg: Boolean = false
    var isNoSdFlg: Boolean = false
    var isNoKmFlg: Boolean = false
    var kind: MutableList<String>? = mutableListOf()
    var baFrom: String? = "0"
    var baTo: String? = "0"
    var laFrom: String? = "0"
    var laTo: String? = "0"
    var query: MutableList<String>? = mutableListOf()
    var structureType: MutableList<String>? = mutableListOf()
    var rentFlg: String? = "0"
    var tmpMyConditionArea: MutableMap<String, String>? = hashMapOf()
    var cc: MutableList<String>? = mutableListOf()
    var isFid: Boolean = false
    var isKeywordBuildingName: Boolean = false

    /*
     * @start OtherCriteria#hasSameValue
     *
     * @description
     * isCrossBuySearch と isFid 以外のすべてのフィールドの値が等しいかを比較する。
     *
     * @param obj {Any} 比較する対象
     * @return {Boolean} フィールドがすべて等しいかどうか
     */
    fun hasSameValue(obj: Any): Boolean {
        // Any argument that is not an OtherCriteria, such as a String, falls to the else branch
        // and yields false.
        if (obj is OtherCriteria) {
            // Returns false at the first field that differs and true only when every compared
            // field matches; the order of the checks does not change the result.
            return when {
                pFrom != obj.pFrom -> false
                pTo != obj.pTo -> false
                rentFrom != obj.rentFrom -> false
                rentTo != obj.rentTo -> false
                isPUndFlg != obj.isPUndFlg -> false
                isGroupWithCond != obj.isGroupWithCond -> false
                isRlUndFlg != obj.isRlUndFlg -> false
                isSrf10Flg != obj.isSrf10Flg -> false
                infoOpen != obj.infoOpen -> false
                mip != obj.mip -> false
                maFrom != obj.maFrom -> false
                maTo != obj.maTo -> false
                // List != uses equals, so lists match only with the same elements in the same
                // order: ["a","b"] and ["b","a"] differ, as do null and an empty list.
                rl != obj.rl -> false
                minStTime != obj.minStTime -> false
                isMinAllFlg != obj.isMinAllFlg -> false
                age != obj.age -> false
                isMcFlg != obj.isMcFlg -> false
                isNoSdFlg != obj.isNoSdFlg -> false
                isNoKmFlg != obj.isNoKmFlg -> false
                kind != obj.kind -> false
                baFrom != obj.baFrom -> false
                baTo != obj.baTo -> false
                laFrom != obj.laFrom -> false
                laTo != obj.laTo -> false
                query != obj.query -> false
                structureType != obj.structureType -> false
                rentFlg != obj.rentFlg -> false
                // Map equality ignores entry order but needs the same keys mapped to the same
                // values.
                tmpMyConditionArea != obj.tmpMyConditionArea -> false
                cc != obj.cc -> false
                isKeywordBuildingName != obj.isKeywordBuildingName -> false
                else -> true
            }
        } else {
            return false
        }
    }

    /*
     * @start OtherCriteria#clone
     *
     * @description
     * オブジェクト複製に使用する。
     *
     * @return {OtherCriteria} オブジェクト複製が完了したOtherCriteria
     */
    public override fun clone(): OtherCriteria {
        // Object#cloneは例外をスローする可能性があるので、その対策
        // Deep copyのため、リストなどもコピーする
        try {
            // super.clone copies every field shallowly; sharing Strings and Booleans is harmless
            // because they are immutable, so only the collections are replaced below.
            val obj = super.clone() as OtherCriteria
            // kind, rl and query must be non-null here, otherwise !! throws NullPointerException,
            // which the catch below does not handle.
            obj.kind = ArrayList(kind!!)
            obj.rl = ArrayList(rl!!)
            obj.query = ArrayList(query!!)
            // A null list stays null in the copy.
            obj.structureType = structureType?.let { ArrayList(it) }
            obj.cc = cc?.let { ArrayList(it) }
            // A null map becomes an empty HashMap in the copy.
            obj.tmpMyConditionArea = HashMap(tmpMyConditionArea ?: hashMapOf())
            return obj
        } catch (e: CloneNotSupportedException) {
            // Not expected because the class implements Cloneable; rethrown as an unchecked error
            // so clone declares no checked exception.
            throw AssertionError()
        }
    }

    val viewString: String
        get() = ""
}
