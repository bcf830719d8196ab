package app.closetime

import emergency.EmgPreferences
import emergency2.EmergencyInfo

internal interface CloseTimeChecker<K : EmergencyInfo> {

    /** Is modified since last close? */
    fun K.isDisplayable(closeTimeStore: EmgPreferences): Boolean {
        // Only a strictly later date counts. A date equal to the last fetch time counts as
        // unmodified.
        return date.time > closeTimeStore.getLastFetchTime(this)
    }
}
