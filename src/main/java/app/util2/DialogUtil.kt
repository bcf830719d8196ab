package app.util2

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.endpoints.PageScreen
import jp.co.weltalin.android.realestate.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The call dialog offered after an inquiry, and whether it may be offered.
 */
object DialogUtil {

    private val WEEKDAYS = arrayOf("日", "月", "火", "水", "木", "金", "土")

    /**
     * Forced, or an inquiry finished (both dates set). With business hours ("HH:mm") the inquiry
     * must also end within them, and not on a day named in regularHoliday ("水曜日", "火・水").
     */
    fun isReminderCallAvailable(
        context: Context,
        isForced: Boolean,
        startDate: Date?,
        endDate: Date?,
        businessHoursFrom: String? = null,
        businessHoursTo: String? = null,
        regularHoliday: String? = null
    ): Boolean {
        if (isForced) return true
        if (startDate == null || endDate == null) return false
        val calendar = Calendar.getInstance().apply { time = endDate }
        if (!regularHoliday.isNullOrEmpty() && regularHoliday.replace("曜日", "").contains(WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1])) {
            return false
        }
        val minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        val from = toMinutes(businessHoursFrom)
        val to = toMinutes(businessHoursTo)
        return (from == null || minutes >= from) && (to == null || minutes <= to)
    }

    private fun toMinutes(time: String?): Int? {
        if (time.isNullOrEmpty()) return null
        return try {
            val date = SimpleDateFormat("HH:mm", Locale.JAPAN).parse(time) ?: return null
            val calendar = Calendar.getInstance().apply { this.time = date }
            calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Shows the agent's number with a call button (the dialer) and a cancel button. The remark
     * with the agent's own number appears when isShowRemark is set and the numbers differ.
     */
    fun createTelDialog(
        activity: Activity,
        page: PageScreen?,
        kindCode: String?,
        agentName: String?,
        telNum: String?,
        orgTelNum: String?,
        isShowRemark: Boolean
    ): AlertDialog {
        val layout = activity.layoutInflater.inflate(R.layout.inquire_call_dialog, null)
        // The window content is replaced after show(), when the dialog's window exists.
        val dialog = AlertDialog.Builder(activity).show()
        dialog.window?.setContentView(layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layout.findViewById<TextView>(R.id.call_caption).text = agentName
        val callButton = layout.findViewById<View>(R.id.call_btn_telno)
        callButton.findViewById<TextView>(R.id.details_tel_button_text).text = telNum
        callButton.setOnClickListener {
            AnalyticsLogger.sendScreenLog(activity, page, "dialog", "call", "0", kindCode)
            try {
                activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$telNum")))
            } catch (e: Exception) {
                SearchViewHelper.showToast(activity, "電話番号を扱えるアプリがありません", Toast.LENGTH_SHORT)
            }
            dialog.dismiss()
        }
        val remark = layout.findViewById<TextView>(R.id.call_remark)
        if (isShowRemark && !StringUtils.isSameNumber(telNum, orgTelNum)) {
            remark.visibility = View.VISIBLE
            remark.text = "　※上記電話番号は、\n　　今回のお問い合わせ用に発行した電話番号です。\n　※IP電話をご利用の方は\n　　下記の電話番号をご利用ください。\n　　電話番号：$orgTelNum"
        } else {
            remark.visibility = View.GONE
        }
        layout.findViewById<View>(R.id.call_image_close).setOnClickListener { dialog.dismiss() }
        layout.findViewById<View>(R.id.call_btn_cancel).setOnClickListener { dialog.dismiss() }
        return dialog
    }
}
