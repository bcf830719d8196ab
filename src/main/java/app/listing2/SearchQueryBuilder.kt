/*
 * Holds search text fields plus a date check on tag.
 */
package app.listing2

import app.util2.DateUtils

class SearchQueryBuilder {
    var tag = ""
    /**
     * Evaluated once on first read, so later changes to tag do not update it.
     */
    val isValid by lazy { DateUtils.isValidDate(DateUtils.parseDateTime(tag)) }

    var name = ""
    var phone = ""
    var email = ""
    var zip = ""
    var address = ""
    var building = ""
    var note = ""
    var memo = ""
    var code = ""
    var kind = ""
    var title = ""

    var isLoaded = false
}
