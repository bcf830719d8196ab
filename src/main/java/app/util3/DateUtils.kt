/*
 * Returns a new Date after setTimeToMidNight runs on a default-zone Calendar holding this date.
 */
@file:JvmName("DateUtils")

package app.util3

import app.extensions.setTimeToMidNight
import java.util.Calendar
import java.util.Date

fun Date.startOfDay(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.setTimeToMidNight()
    return cal.time
}
