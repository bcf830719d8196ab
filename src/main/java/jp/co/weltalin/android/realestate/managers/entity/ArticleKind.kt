/*
 * Mutable holder for an article kind's code, name and count.
 */
package jp.co.weltalin.android.realestate.managers.entity

class ArticleKind {
    var code: String? = ""
    var name: String? = ""
    var count: String? = ""
}
