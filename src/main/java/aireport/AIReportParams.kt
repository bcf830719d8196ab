/*
 * Groups six optional string parameters into one value whose equality, hash and text form are all
 * built from those six fields, so two instances holding the same values act as one key in sets and
 * maps.
 */
package aireport

class AIReportParams(
    val kind: String?,
    val bid: String?,
    val propertyId: String?,
    val crossId: String?,
    val rentAdId: String?,
    val prefecture: String?,
) {

    override fun equals(other: Any?): Boolean = when {
        other !is AIReportParams -> false
        this.kind != other.kind -> false
        this.bid != other.bid -> false
        this.propertyId != other.propertyId -> false
        this.crossId != other.crossId -> false
        this.rentAdId != other.rentAdId -> false
        this.prefecture != other.prefecture -> false
        else -> true
    }

    // ここに書いているメンバについてのみhashCodeを計算すること
    // 新たにメンバを追加する場合はhashCodeの実装も変更すること
    override fun hashCode(): Int {
        // kind uses Kotlin's nullable hashCode, which gives 0 for null like the other fields; each
        // later field is folded in as 31 * result + its hash.
        var result = kind.hashCode()
        result = 31 * result + (bid?.hashCode() ?: 0)
        result = 31 * result + (propertyId?.hashCode() ?: 0)
        result = 31 * result + (crossId?.hashCode() ?: 0)
        result = 31 * result + (rentAdId?.hashCode() ?: 0)
        result = 31 * result + (prefecture?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "AIReportParamValueObject(kind=$kind, bid=$bid, propertyId=$propertyId, crossId=$crossId, " +
            "rentAdId=$rentAdId, prefecture=$prefecture)"
}
