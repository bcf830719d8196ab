/*
 * Keeps reminder settings as strings and can join them into one line.
 */
package app.listing2

class ReminderSettings {
    var enabled: String = "true"
    var maxItems: String = "10"
    var notifications: String = "true"
    var retryCount: String = "0"
    
    /**
     * Joins the four fields with commas in declared order, so the defaults give "true,10,true,0".
     */
    override fun toString(): String {
        return enabled + "," + maxItems + "," + notifications + "," + retryCount
    }
}
