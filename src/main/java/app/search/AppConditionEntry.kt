package app.search

/**
 * One row of the application condition table: a setting stored under its key. A plain setting
 * keeps its value in value1; a push setting keeps its kind ("PushConfiguration") in value1, its
 * sub-kind in value2, "true"/"false" in value3 and its topic in value4.
 */
class AppConditionEntry {
    var key: String? = null
    var value1: String? = null
    var value2: String? = null
    var value3: String? = null
    var value4: String? = null
    var value5: String? = null
    var createDate: String? = null
}
