/*
 * Builds display text for a PropertyListing: an optional clickable span, a cleaned title, two
 * lists of condition labels, a sale notice and a footnote. The listing's kind comes from typeCode
 * through EstateType.fromCode and picks the label maps and fixed notices. Keys from pickOuts
 * resolve either directly into the first list or through a "condition_" name lookup, filtered by
 * the screen kind, into the second.
 */
package app.listing2

import android.text.SpannableStringBuilder
import app.endpoints.EstateType
import app.extensions.appendClickableText
import app.extensions.hasText
import app.extensions.normalizedOrDefault
import app.search4.PropertyCodes
import app.search4.Symbol
import app.util2.TextFormatter
import app.util2.valueIf

/** スパンを付加したテキストを作成 */
inline fun PropertyListing.buildClickableText(
    color: Int,
    defaultText: String,
    crossinline clickHandler: (String) -> Unit,
): SpannableStringBuilder? {
    // Without a usable linkTarget the function returns null even when linkText is present; the
    // handler later receives linkTarget, not the shown text.
    val key = this.linkTarget.takeIf { it.hasText }
    val text = this.linkText.takeIf { it.hasText } ?: defaultText
    return key?.let {
        SpannableStringBuilder().appendClickableText(color, text) {
            clickHandler(it)
        }
    }
}

/**
 * Returns null when the normalized title is empty or exactly "-", otherwise the normalized text.
 */
fun PropertyListing.resolveTitle(): String? {
    return title.normalizedOrDefault()
        .takeIf { it.isNotEmpty() }
        ?.takeIf { it != "-" }
}

/**
 * Each isX helper below calls this again, so typeCode is re-resolved on every check; an unknown
 * code gives null and matches none of them.
 */
private fun PropertyListing.estateKind(): EstateType? =
    EstateType.fromCode(this.typeCode)

private fun PropertyListing.isLand(): Boolean = estateKind() == EstateType.LAND
private fun PropertyListing.isLandSell(): Boolean = estateKind() == EstateType.LAND_SELL
private fun PropertyListing.isNewHouse(): Boolean = estateKind() == EstateType.NEW_HOUSE
private fun PropertyListing.isUsedHouse(): Boolean = estateKind() == EstateType.USED_HOUSE
private fun PropertyListing.isUsedMansion(): Boolean = estateKind() == EstateType.USED_APARTMENT


/** 条件に一致するものを別々の2つの[List]に分ける */
fun PropertyListing.splitConditionKeys(
    fragmentKind: EstateType,
    resIdToString: (Int) -> String?,
    stringToId: (String) -> Int?,
): Pair<List<String>, List<String>> {
    val primaryList = ArrayList<String>()
    val secondaryList = ArrayList<String>()
    // The allowed map follows the screen kind passed in, while the lookup map below follows the
    // listing's own typeCode, so the two can differ; LAND_SELL or any other kind gives an empty
    // map, which leaves the second list empty.
    val conditionList: Map<String, Int> = when (fragmentKind) {
        EstateType.NEW_HOUSE -> PropertyCodes.getDetailedConditionLabels()
        EstateType.USED_APARTMENT -> PropertyCodes.getGeneralConditionLabels()
        EstateType.LAND -> PropertyCodes.getBroadConditionLabels()
        EstateType.USED_HOUSE -> PropertyCodes.getAllConditionLabels()
        else -> emptyMap()
    }
    // Keys are handled in pickOuts order and each lands in at most one list; a listing whose kind
    // matches no branch adds nothing.
    pickOuts.onEach {
        when {
            isNewHouse() -> {
                addConditionValue(
                    PropertyCodes.getExtendedConditionLabels(),
                    resIdToString,
                    stringToId,
                    conditionList,
                    primaryList,
                    secondaryList,
                    it
                )
            }
            isLandSell() || isLand() -> {
                addConditionValue(
                    PropertyCodes.getSecondaryConditionLabels(),
                    resIdToString,
                    stringToId,
                    conditionList,
                    primaryList,
                    secondaryList,
                    it
                )
            }
            isUsedMansion() -> {
                addConditionValue(
                    PropertyCodes.getPrimaryConditionLabels(),
                    resIdToString,
                    stringToId,
                    conditionList,
                    primaryList,
                    secondaryList,
                    it
                )
            }
            isUsedHouse() -> {
                addConditionValue(
                    PropertyCodes.getTertiaryConditionLabels(),
                    resIdToString,
                    stringToId,
                    conditionList,
                    primaryList,
                    secondaryList,
                    it
                )
            }
        }
    }
    return primaryList to secondaryList
}

/**
 * Example: key "x" found in keyToId goes to primary as its text; otherwise textToId("condition_x")
 * must give an id among allowedIds' values before its text goes to secondary.
 */
private fun addConditionValue(
    keyToId: Map<String, Int>,
    idToText: (Int) -> String?,
    textToId: (String) -> Int?,
    allowedIds: Map<String, Int>,
    primary: MutableList<String>,
    secondary: MutableList<String>,
    key: String,
) {
    val id = keyToId[key]
    if (id != null) {
        idToText(id)?.let(primary::add)
        // A key known to keyToId never falls back to the condition_ lookup, even when idToText
        // gives null and nothing is added.
        return
    }
    // 先頭に「condition_」の付くテキストで対応
    textToId("condition_$key")?.takeIf(allowedIds::containsValue)?.let {
        idToText(it)?.let(secondary::add)
    }
}


fun PropertyListing.buildSaleNotice(): String {
    val note = saleRemark.normalizedOrDefault()
    // A note of only "-" counts as absent, same as an empty one.
    val hasSalesNote = note.isNotEmpty() && note != "-"
    val hasFutureSales = futureSalesFlag == "1"

    // Only entries whose condition holds are kept, joined by a full-width space; with neither
    // present the result is an empty string, not null.
    return listOfNotNull(
        hasSalesNote.valueIf(note),
        hasFutureSales.valueIf("\u203b\u7269\u4ef6\u306e\u53d6\u5f15\u5185\u5bb9\u53ca\u3073\u53d6\u5f15\u6761\u4ef6\u306f\u3001\u5168\u3066\u306e\u4e88\u5b9a\u8ca9\u58f2\u533a\u753b\u6570\u3001\u4e88\u5b9a\u8ca9\u58f2\u6238\u6570\u3092\u57fa\u306b\u8868\u793a\u3057\u3066\u3044\u307e\u3059\u3002\u5f53\u8a72\u4e88\u544a\u5e83\u544a\u4ee5\u964d\u306b\u884c\u3046\u672c\u5e83\u544a\u306b\u304a\u3044\u3066\u8ca9\u58f2\u533a\u753b\u6570\u3001\u8ca9\u58f2\u6238\u6570\u3092\u660e\u793a\u3057\u307e\u3059\u3002")
    ).joinToString(Symbol.FULL_WIDTH_SPACE.value)
}

// 注釈テキストを作成
fun PropertyListing.buildFootnote(): String? {
    val notice = TextFormatter.displayNotice(noticeText)
    val separator = Symbol.START_NEW_LINE.value.repeat(2)
    // 複数のテキストを改行コードで繋げて一つのテキストにする
    val collected = listOfNotNull(
        if (isNewHouse()) null else remark,
        notice,
        ("1" == preliminaryAdFlag).valueIf("\u203b\u672c\u7269\u4ef6\u306f\u4e88\u544a\u5e83\u544a\u306e\u305f\u3081\u3001\u8ca9\u58f2\u958b\u59cb\u307e\u3067\u5951\u7d04\u307e\u305f\u306f\u4e88\u7d04\u306e\u7533\u3057\u8fbc\u307f\u3001\u4e26\u3073\u306b\u7533\u3057\u8fbc\u307f\u9806\u4f4d\u306e\u78ba\u4fdd\u306b\u306f\u5fdc\u3058\u3089\u308c\u307e\u305b\u3093\u3002"),
        // 今後の販売対象住戸表示
        ("1" == futureSalesFlag).valueIf("\u203b\u8868\u793a\u306e\u9762\u7a4d\u7b49\u306f\u3001\u4eca\u5f8c\u306e\u8ca9\u58f2\u5bfe\u8c61\u4f4f\u6238\uff08\u533a\u753b\uff09\u3092\u5bfe\u8c61\u3068\u3057\u3066\u304a\u308a\u307e\u3059\u3002\u672c\u7269\u4ef6\u306f\u3001\u4eca\u5f8c\u306e\u8ca9\u58f2\u5bfe\u8c61\u4f4f\u6238\uff08\u533a\u753b\uff09\u3092\u4e00\u62ec\u3057\u3066\u8ca9\u58f2\u3059\u308b\u304b\u3001\u307e\u305f\u306f\u6570\u671f\u306b\u5206\u3051\u3066\u8ca9\u58f2\u3059\u308b\u304b\u304c\u78ba\u5b9a\u3057\u3066\u304a\u308a\u307e\u305b\u3093\u3002\u8ca9\u58f2\u6238\u6570\uff08\u533a\u753b\u6570\uff09\u53ca\u3073\u9762\u7a4d\u7b49\u306f\u672c\u5e83\u544a\u306b\u3066\u304a\u77e5\u3089\u305b\u3044\u305f\u3057\u307e\u3059\u3002")
    ).filter { !it.isBlank() }.joinToString(separator)

    // Blank pieces were filtered before joining, so they leave no stray double breaks; null is
    // returned when nothing remains.
    return if (collected.hasText) collected else null
}
