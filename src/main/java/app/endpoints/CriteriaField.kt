/*
 * Maps each search-criteria key to where it is stored, which is either a string list passed in by
 * the caller or a field of an OtherCriteria object, and then reads, writes or removes it there.
 * Every constant carries a mutable `value` string that the caller sets before calling applyTo,
 * removeFrom or, for list entries, readFrom. Those methods take no value parameter and use
 * whatever the constant holds. Scalar constants copy `value` into one field or turn it into a
 * Boolean. List constants add or remove `value` as one entry and report whether it is present.
 * Each method does nothing, or returns null or false, when the list or criteria it needs is null.
 */
package app.endpoints

import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria

/**
 * Enum constants are single shared instances, so a `value` set on a constant is seen by every
 * caller of that constant until it is set again. Setting it and calling a method therefore belong
 * together.
 */
enum class CriteriaField {

    /**
     * CONDITIONS and CONDITION both edit the caller's list rather than OtherCriteria. They differ
     * only in readFrom, which here hands back the whole list instead of a yes/no.
     */
    CONDITIONS {
        override fun removeFrom(list: MutableList<String>?, criteria: OtherCriteria?) {
            // indexOf gives -1 when `value` is absent, and the elvis turns a null list into -1
            // too. The removal below therefore runs only for a present entry, and only its first
            // occurrence is removed.
            val index = list?.indexOf(value) ?: -1
            if (index != -1) list?.removeAt(index)
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            // With a null list, contains yields null, and null == false is false, so nothing is
            // added. The check also keeps an entry from being added twice: applying "A" to [A]
            // leaves [A].
            if (list?.contains(value) == false) list?.add(value)
        }

        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            // Returns the same list object the caller passed in; no copy is made here.
            return conditions
        }
    },
    /**
     * Scalar constants such as this one ignore the list argument and store the raw `value` string
     * in one OtherCriteria property. They keep the default removeFrom, which does nothing.
     */
    PFROM {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.pFrom
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            // A null criteria makes the safe call skip the assignment, so nothing is written and
            // no error is raised.
            criteria?.pFrom = value
        }
    },
    PTO {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.pTo
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.pTo = value
        }
    },
    RENTFROM {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.rentFrom
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.rentFrom = value
        }
    },
    RENTTO {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.rentTo
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.rentTo = value
        }
    },
    PUNDFLG {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            // Returns the Boolean property, or null when otherCriteria is null. Callers of
            // readFrom get an Any? that may be a String, Boolean, list or null depending on the
            // constant.
            return otherCriteria?.isPUndFlg
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            // Only the exact lowercase text "true" sets the flag; "True", "1" or any other string
            // stores false.
            criteria?.isPUndFlg = value == "true"
        }
    },
    GROUPWITHCOND {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.isGroupWithCond
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.isGroupWithCond = value == "true"
        }
    },
    RLUNDFLG {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.isRlUndFlg
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.isRlUndFlg = value == "true"
        }
    },
    SRF10FLG {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.isSrf10Flg
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.isSrf10Flg = value == "true"
        }
    },
    INFOOPEN {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.infoOpen
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.infoOpen = value
        }
    },
    MIP {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.mip
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.mip = value
        }
    },
    MAFROM {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.maFrom
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.maFrom = value
        }
    },
    MATO {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.maTo
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.maTo = value
        }
    },
    /**
     * RL, KIND, QUERY, STRUCTURE and CAMPAIGN treat a list inside OtherCriteria as a set of chosen
     * entries. applyTo adds `value` once, removeFrom drops it, and readFrom says whether it is
     * there.
     */
    RL {
        override fun removeFrom(list: MutableList<String>?, criteria: OtherCriteria?) {
            val index = criteria?.rl?.indexOf(value) ?: -1
            if (index != -1) criteria?.rl?.removeAt(index)
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            // contains can only give false when criteria and rl are both non-null, so criteria is
            // smart-cast to non-null here. A null rl therefore adds nothing.
            if (criteria?.rl?.contains(value) == false) criteria.rl?.add(value)
        }

        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            val index = otherCriteria?.rl?.indexOf(value) ?: -1
            // With rl [x, y] and value "y", indexOf is 1, giving true. With rl null, the elvis
            // gives -1, giving false, so the result is never null.
            return index >= 0
        }
    },
    MINSTTIME {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.minStTime
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.minStTime = value
        }
    },
    MINALLFLG {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.isMinAllFlg
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.isMinAllFlg = value == "true"
        }
    },
    /**
     * Unlike CONDITIONS, readFrom here answers whether the single entry in `value` is present in
     * the caller's list.
     */
    CONDITION {
        override fun removeFrom(list: MutableList<String>?, criteria: OtherCriteria?) {
            val index = list?.indexOf(value) ?: -1
            if (index != -1) list?.removeAt(index)
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            if (list?.contains(value) == false) list?.add(value)
        }

        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            // A null conditions list falls to -1 and so reads as false.
            val index = conditions?.indexOf(value) ?: -1
            return index >= 0
        }
    },
    AGE {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.age
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.age = value
        }
    },
    MCFLG {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.isMcFlg
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.isMcFlg = value == "true"
        }
    },
    NOSDFLG {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.isNoSdFlg
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.isNoSdFlg = value == "true"
        }
    },
    NOKMFLG {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.isNoKmFlg
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.isNoKmFlg = value == "true"
        }
    },
    KIND {
        override fun removeFrom(list: MutableList<String>?, criteria: OtherCriteria?) {
            val index = criteria?.kind?.indexOf(value) ?: -1
            if (index != -1) criteria?.kind?.removeAt(index)
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            if (criteria?.kind?.contains(value) == false) criteria.kind?.add(value)
        }

        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            val index = otherCriteria?.kind?.indexOf(value) ?: -1
            return index >= 0
        }
    },
    BAFROM {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.baFrom
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.baFrom = value
        }
    },
    BATO {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.baTo
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.baTo = value
        }
    },
    LAFROM {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.laFrom
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.laFrom = value
        }
    },
    LATO {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.laTo
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.laTo = value
        }
    },
    QUERY {
        override fun removeFrom(list: MutableList<String>?, criteria: OtherCriteria?) {
            val index = criteria?.query?.indexOf(value) ?: -1
            if (index != -1) criteria?.query?.removeAt(index)
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            if (criteria?.query?.contains(value) == false) criteria.query?.add(value)
        }

        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            val index = otherCriteria?.query?.indexOf(value) ?: -1
            return index >= 0
        }
    },
    /**
     * Works on the structureType list of OtherCriteria.
     */
    STRUCTURE {
        override fun removeFrom(list: MutableList<String>?, criteria: OtherCriteria?) {
            val index = criteria?.structureType?.indexOf(value) ?: -1
            if (index != -1) criteria?.structureType?.removeAt(index)
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            if (criteria?.structureType?.contains(value) == false) criteria.structureType?.add(value)
        }

        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            val index = otherCriteria?.structureType?.indexOf(value) ?: -1
            return index >= 0
        }
    },
    RENTFLG {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.rentFlg
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.rentFlg = value
        }
    },
    /**
     * Campaign entries are kept in the cc list of OtherCriteria.
     */
    CAMPAIGN {
        override fun removeFrom(list: MutableList<String>?, criteria: OtherCriteria?) {
            val index = criteria?.cc?.indexOf(value) ?: -1
            if (index != -1) criteria?.cc?.removeAt(index)
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            if (criteria?.cc?.contains(value) == false) criteria.cc?.add(value)
        }

        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            val index = otherCriteria?.cc?.indexOf(value) ?: -1
            return index >= 0
        }
    },
    /**
     * Unlike CAMPAIGN, this is a single flag stored in isFid. It is set from `value` by the same
     * exact "true" test as the other Boolean constants.
     */
    NEWMAN_CAMPAIGN {
        override fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any? {
            return otherCriteria?.isFid
        }

        override fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?) {
            criteria?.isFid = value == "true"
        }
    };

// region 定数/変数宣言部

    var value: String = ""

    companion object {}

// endregion

// region パブリックメソッド

    abstract fun readFrom(conditions: MutableList<String>?, otherCriteria: OtherCriteria?): Any?
    abstract fun applyTo(list: MutableList<String>?, criteria: OtherCriteria?)
    /**
     * Scalar and Boolean constants inherit this empty body. Calling removeFrom on them leaves the
     * stored field unchanged rather than clearing it.
     */
    open fun removeFrom(list: MutableList<String>?, criteria: OtherCriteria?) {}

// endregion

}
