/*
 * Holds one history entry; Long fields default to 0, strings to null.
 */
package app.search

class InquiryHistoryItem {
    var syncKey: String? = null
    var syncToken:String? = null
    var createdAt: Long = 0
    var updatedAt: Long = 0
    var id: Long = 0
    var bid: String? = null
    var date: Long = 0
    var value: String? = null
}
