/*
 * Pairs a mutable keyword list with a replaceable list of item groups.
 */
package app.listing2

class KeywordBannerSet {
    val keywords: MutableList<String> = ArrayList()
    var banners: List<ItemGroup> = ArrayList()
}
