/*
 * Contract to save and read one term id; reading may return null.
 */
package app.prefs.term

interface TermIdStorage {

    fun setTermId(termId: String)
    fun getTermId(): String?
}
