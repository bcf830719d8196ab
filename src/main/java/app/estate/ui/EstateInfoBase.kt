/*
 * Holds the serializable fields shared by estate listings; each subclass supplies its own
 * category.
 */
package app.estate.ui

import java.io.Serializable

abstract class EstateInfoBase : Serializable {
    var rank = 0
    var isVisible = false
    var isSelected = false
    var isFavorite = false
    var crossId: String? = null
    abstract val category: String
    var name: String? = ""
    var subtitle: String? = ""
    var price: String? = ""
    var address: String? = ""
    var station: String? = ""
    /**
     * photoUrls and tags are mutable lists that callers can fill in place, while facilities is
     * exposed as a read-only List.
     */
    var photoUrls: MutableList<String> = arrayListOf()
    var layout: String? = ""
    var area: String? = ""
    var updatedAt: String? = ""
    var tags: MutableList<String> = arrayListOf()
    var facilities: List<String> = arrayListOf()
    var memo: String = ""

    /** 物件種別コード (EstateType.code / EstateCategory.type): layout に入っている */
    var kindCode: String?
        get() = layout
        set(value) { layout = value }

    /**
     * True from rank 3 up: rank 3 is top, rank 2 and the default 0 are not.
     */
    val isTopRank: Boolean
        get() = rank >= 3

}
