package app.listing

import app.listing2.Location2

/** A keyword chosen for the map condition dialog. */
interface KeywordSearchCallback {
    fun onSelected(keywordSearchListValueObject: Location2)
}
