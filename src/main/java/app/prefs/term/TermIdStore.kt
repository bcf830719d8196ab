/*
 * Implements TermIdStorage by storing the term id under the TERM_ID key through
 * SharedPreferencesAccessor.
 */
package app.prefs.term

import android.content.Context

class TermIdStore(private val accessor: SharedPreferencesAccessor) : TermIdStorage {

    /**
     * Builds the accessor over the app's private preferences file.
     */
    constructor(context: Context) : this(SharedPreferencesAccessor(context))

    override fun setTermId(termId: String) {
        accessor.putValue(SharedPreferencesAccessor.Key.TERM_ID, termId)
    }

    override fun getTermId(): String? {
        return accessor.getValue(SharedPreferencesAccessor.Key.TERM_ID)
    }
}
