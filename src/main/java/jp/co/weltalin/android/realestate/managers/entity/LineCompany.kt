package jp.co.weltalin.android.realestate.managers.entity

class LineCompany {
    var code: String? = ""
    var name: String? = ""

    /** Null when either value is null. */
    fun codeName(): Pair<String, String>? = code?.let { c -> name?.let { n -> Pair(c, n) } }
}
