package app.estate.ui

import java.io.Serializable

/**
 * Serializable, so any added field must also be serializable.
 */
abstract class EstateInfoBase : Serializable {
    var rank = 0
    var visible = false
    var selected = false
    abstract val category: String
    var name: String? = ""
    var subtitle: String? = ""
    var price: String? = ""
    var address: String? = ""
    var station: String? = ""
    var photoUrls: List<String> = arrayListOf()
    var layout: String? = ""
    var area: String? = ""
    var updatedAt: String? = ""
    var tags: List<String> = arrayListOf()
    var facilities: List<String> = arrayListOf()
    var memo: String = ""

    /**
     * True for rank 3 or higher.
     */
    val isTopRank: Boolean
        get() = rank >= 3

}
