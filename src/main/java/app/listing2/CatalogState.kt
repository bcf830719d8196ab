/*
 * Holds two string-keyed maps, both empty until they are replaced.
 */
package app.listing2

class CatalogState {
    var grouped: Map<String, Map<String, String>> = HashMap()
    var entries: Map<String, KeywordBannerSet> = HashMap()
}
