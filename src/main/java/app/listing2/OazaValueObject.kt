/*
 * Holds a named entry with two codes, a text count that defaults to "0", and a check flag.
 */
package app.listing2

data class OazaValueObject(
    var governmentCode: String = "",
    var rawGovernmentCode: String = "",
    var name: String = "",
    var count: String = "0",
    var isChecked: Boolean = false,

    ) {
    /**
     * Copies all five fields into a new instance, so later edits to either object leave the other
     * unchanged.
     */
    fun duplicate(): OazaValueObject {
        val copy = OazaValueObject()
        copy.governmentCode = governmentCode
        copy.rawGovernmentCode = rawGovernmentCode
        copy.name = name
        copy.count = count
        copy.isChecked = isChecked
        return copy
    }

    val governmentAndName: Pair<String, String>
        get() = governmentCode to name
}
