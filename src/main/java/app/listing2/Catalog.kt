/*
 * Mutable holder: an inactive flag, four empty strings and two empty mutable lists by default.
 */
package app.listing2

class Catalog {
  var active: Boolean = false
  var first: String = ""
  var second: String = ""
  var third: String = ""
  var items:  MutableList<UrlList> = mutableListOf<UrlList>()
  var entries: MutableList<SearchQueryBuilder> = mutableListOf<SearchQueryBuilder>()
  var fourth: String = ""
}
