package app.extensions

import java.util.Calendar

/** Moves the calendar to 00:00:00.000 of its day. */
fun Calendar.setTimeToMidNight() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}
