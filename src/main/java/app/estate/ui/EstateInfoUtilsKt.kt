/*
 * Extension helpers on PropertyItem that count how many units a listing stands for and build its
 * position label among a list of listings. buildCountLabel keeps only general items and sums
 * countUnits into running totals. It stops at the first item whose address, primary name and
 * category match the receiver.
 */
package app.estate.ui

import app.endpoints.EstateCategory
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind

fun PropertyItem.countUnits(articleKind: ArticleKind?): Int {
    val kindCode = articleKind?.code
    // Rentals count rooms parsed from typeLabel, and used apartments count their sub-items when
    // there are any. Anything else, including a null kind, counts as 1.
    return when {
        kindCode == EstateCategory.RENTAL.type ->
            StringUtils.countRooms(typeLabel)
        kindCode == EstateCategory.USED_APARTMENT.type && items.isNotEmpty() ->
            items.size
        else -> 1
    }
}

private fun PropertyItem.estateKey(): String {
    // Two items count as the same kind when these three values join into the same string.
    return "${address}-${primaryName}-${category}"
}

fun PropertyItem.isSameKind(other: PropertyItem): Boolean {
    return estateKey() == other.estateKey()
}

fun PropertyItem.isGeneral(): Boolean {
    return !isPendingState
        && !hasComment()
        && !isFavorite
        && !isOpen
        && !isReserved
}

fun PropertyItem.buildCountLabel(
    estateInfoListItem: List<PropertyItem>,
    articleKind: ArticleKind?,
    totalProperty: Int
): String {
    val items = estateInfoListItem.filter { it.isGeneral() }
    val cumulativeCounts = mutableListOf<Int>()

    val totalText = StringUtils.formatCount(totalProperty)
    val kindCode = articleKind?.code.orEmpty()

    for (item in items) {
        // Example: if general items count 1 then 3 units, the second starts at 2 and ends at 4.
        // For a rental this gives "2棟目 (2～4件/…件)"; other kinds get "4/…件".
        val previous = cumulativeCounts.lastOrNull() ?: 0
        val startNo = previous + 1
        val currentCumulative = previous + item.countUnits(articleKind)
        cumulativeCounts.add(currentCumulative)

        if (isSameKind(item)) {
            return if (
                kindCode == EstateCategory.USED_APARTMENT.type ||
                kindCode == EstateCategory.RENTAL.type
            ) {
                // A one-unit item shows a single number, "3", rather than "3～3".
                val range = if (startNo.toString() == currentCumulative.toString()) {
                    startNo.toString()
                } else {
                    "$startNo～$currentCumulative"
                }
                "${cumulativeCounts.size}棟目 (${range}件/${totalText}件)"
            } else {
                "${currentCumulative}/${totalText}件"
            }
        }
    }
    // Empty when no general item in the list matches the receiver's key.
    return ""
}
