/*
 * Checks when DialogUtil.isReminderCallAvailable offers the call. A forced call is offered even
 * with no times. Without it, a start with no end time gives no call. The seven-argument form also
 * checks the end time against the opening hours and the start's weekday against the holiday name.
 * Dates come from the local Calendar on a fixed Wednesday.
 */
package app.util2

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DialogUtilTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** 2026-12-16 is a Wednesday. */
    private fun at(hour: Int, minute: Int): Date =
        Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, hour, minute, 0) }.time

    @Test
    fun theCallIsOfferedOnlyAfterAnInquiryOrWhenForced() {
        // A start with no end time and no forcing gives no call.
        assertFalse(DialogUtil.isReminderCallAvailable(context, false, at(10, 0), null))
        assertTrue(DialogUtil.isReminderCallAvailable(context, true, null, null))
        // With both times and no hours given, the call is offered.
        assertTrue(DialogUtil.isReminderCallAvailable(context, false, at(10, 0), at(10, 5)))
    }

    @Test
    fun anInquiryOutsideTheCompanysHoursOrOnItsHolidayGetsNoCall() {
        val start = at(18, 50)
        // The start is the same in each check, so only the end time and the holiday change the
        // outcome: 18:59 is before the 19:00 close.
        assertTrue(DialogUtil.isReminderCallAvailable(context, false, start, at(18, 59), "10:00", "19:00", "火曜日"))
        // An end at 19:01 is past the 19:00 close.
        assertFalse(DialogUtil.isReminderCallAvailable(context, false, start, at(19, 1), "10:00", "19:00", "火曜日"))
        // The start falls on a Wednesday, the day named as the holiday, so it is refused even
        // though the hours fit.
        assertFalse(DialogUtil.isReminderCallAvailable(context, false, start, at(18, 59), "10:00", "19:00", "水曜日"))
    }
}
