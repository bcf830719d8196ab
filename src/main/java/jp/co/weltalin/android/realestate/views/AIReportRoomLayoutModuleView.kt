/*
 * Shows average rents by room layout for a property's municipality or first station, plus a line
 * saying how much cheaper the property is than the average for its own layout. bindRoomLayout
 * chooses the title and explanation by whether a first station name is present. It then takes the
 * result list, compares the mean price of the entry flagged looking with the property's price, and
 * passes the results to the adapter. A null module hides the frame, and a null result list hides
 * only the price line and the list.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.RoomLayoutAdapter
import aireport.RoomLayoutModuleObject
import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.estate.ui2.DividerItemDecoration
import java.math.BigDecimal
import java.util.Locale
import jp.co.weltalin.android.realestate.R
import app.telvavia.IntListener
import app.util2.StringUtils

class AIReportRoomLayoutModuleView : FrameLayout {

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews()
    }

    private lateinit var titleText: TextView
    private lateinit var priceText: TextView
    private lateinit var summaryText: TextView
    private lateinit var roomLayoutRecyclerView: RecyclerView
    /**
     * Initialized with the other properties before the constructor body calls initViews, even
     * though it is declared after the constructors.
     */
    private val roomAdapter = RoomLayoutAdapter(context)

    private fun initViews() {
        inflate(context, R.layout.ai_report_room_layout_module_view, this).apply {

            titleText = findViewById(R.id.room_layout_title_text)
            priceText = findViewById(R.id.room_layout_result_price_text)
            summaryText = findViewById(R.id.room_layout_summary_text)

            roomLayoutRecyclerView = findViewById<RecyclerView>(R.id.room_layout_recyclerview).apply {
                adapter = roomAdapter
                layoutManager = LinearLayoutManager(context)
                addItemDecoration(DividerItemDecoration(context))
                setHasFixedSize(false)
                isNestedScrollingEnabled = false
            }
        }
    }

    fun bindRoomLayout(l: RoomLayoutModuleObject?) {
        if (l == null) {
            visibility = GONE
            return
        }
        visibility = VISIBLE

        // A null or empty station name falls back to the area title built from geoName. Otherwise
        // the station name gets 駅 appended.
        if (l.firstStationName.isNullOrEmpty()) {
            val title = String.format(
                "%sの間取りごとの家賃相場",
                l.geoName
            )
            titleText.text = title
            summaryText.text = "物件が所在する市区町村を対象とした平均家賃を表示しています。"

        } else {
            val title = String.format(
                "%sの間取りごとの家賃相場",
                l.firstStationName + "駅"
            )
            titleText.text = title
            summaryText.text = "「交通」に当該駅を登録している物件を対象とした平均賃料を表示しています。"
        }

        // And finally the room layout results
        val results = l.roomLayoutObjects ?: run {
            // The title and summary set above stay visible in this case.
            priceText.visibility = GONE
            roomLayoutRecyclerView.visibility = GONE
            return
        }
        roomLayoutRecyclerView.visibility = VISIBLE
        // If no entry is flagged looking, the mean counts as 0.0, so diff is zero or negative and
        // the price line is hidden.
        val target = results.firstOrNull { it.looking }
        // Example: a mean of 85000 and a price of 72000 give a diff of 13000, which becomes 1.3 in
        // 万円 units below. A null price counts as 0.0.
        val diff = (target?.meanPrice ?: 0.0) - (l.price ?: 0.0)
        // The price line is hidden unless the property is strictly cheaper than the average.
        if (diff <= 0) {
            priceText.visibility = GONE
        } else {
            // This placeholder stays if the conversion throws. BigDecimal throws
            // NumberFormatException for NaN or infinite doubles.
            var delta = "-万円"
            try {
                val d = BigDecimal(diff / 10000)
                // Locale.US keeps "." as the decimal separator, so the one-decimal rounding (13000
                // → "1.3") parses back to a double. A failed parse falls back to 0.0.
                val diffPrice = StringUtils.parseDoubleOrNull(
                    String.format(
                        Locale.US,
                        "%.1f",
                        d.toFloat()
                    )
                )
                delta = StringUtils.formatNumber(diffPrice ?: 0.0) + "万円"
            } catch (ignore: NumberFormatException) {
            }
            // Builds the sentence with delta in the highlight style between the two plain phrases.
            priceText.text = SpannableStringBuilder().apply {
                append("家賃相場と比較して")
                StringUtils.appendStyledText(
                    this,
                    context,
                    delta,
                    R.style.text_color_ai_highlight_bold_16dp
                )
                append("お得です")
            }
            priceText.visibility = VISIBLE
        }
        // The list receives every result even when the price line is hidden.
        roomAdapter.setRoomLayouts(results)
    }

    fun setListener(roomLayoutListener: IntListener) {
        roomAdapter.setRoomLayoutListener(roomLayoutListener)
    }
}
