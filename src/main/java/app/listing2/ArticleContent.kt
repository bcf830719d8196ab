/*
 * Mutable holder for an article's text fields. Every field is a non-null String that starts empty,
 * and callers fill the fields in one at a time after construction.
 */
package app.listing2

class ArticleContent {
    var title: String = ""
    var summary: String = ""
    var link: String = ""
    var imageUrl: String = ""
    var author: String = ""
    var date: String = ""
    var category: String = ""
    var heading: String = ""
    var subheading: String = ""
    var body: String = ""
    var buttonText: String = ""

    var keyword: String = ""
    var language: String = ""
    var source: String = ""
    var version: String = ""
}
