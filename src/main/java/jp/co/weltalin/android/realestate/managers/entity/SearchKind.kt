/*
 * A search kind's nullable code and name, both initialised to empty.
 */
package jp.co.weltalin.android.realestate.managers.entity

class SearchKind {
    var code: String? = ""
    var name: String? = ""
}
