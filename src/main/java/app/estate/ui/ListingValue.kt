package app.estate.ui

/** One choice of a search-condition input: its label, its code and whether it is selected. */
class ListingValue {
    var label: String = ""
    var code: String = ""
    var isChecked: Boolean = false

    /** The code under the name some screens use. */
    var value: String
        get() = code
        set(value) { code = value }

    @set:JvmName("setCheckedAlias")
    var checked: Boolean
        get() = isChecked
        set(value) { isChecked = value }
}
