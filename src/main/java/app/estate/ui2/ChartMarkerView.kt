/*
 * Shows a chart marker for a touched point: refreshContent fills the value text, the x label and
 * an icon colour from the entry, then draw places the view beside the point. When a placement
 * would cross the edges of viewPort, draw moves it inside and shows one of the four icon images.
 * The marker's measured width and height, read in draw, decide both the edge tests and the shifts.
 * Labels come from xAxisLabels, indexed by the entry's x value truncated to Int.
 */
package app.estate.ui2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.mikephil.charting.highlight.Highlight
import androidx.core.content.ContextCompat
import jp.co.weltalin.android.realestate.R
import app.util2.DateUtils
import app.util2.StringUtils
import app.util2.formatDouble
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import java.util.Date

/**
 * Balloon marker drawn beside the touched chart point and kept inside viewPort; xAxisLabels is
 * indexed by e.x converted to Int.
 */
class ChartMarkerView(
    context: Context?,
    private val xAxisLabels: List<Any?>,
    viewPort: Rect,
) : MarkerView(
    context, R.layout.ai_report_chart_marker
) {
    /**
     * Kotlin runs these initializers after the MarkerView constructor has inflated the layout, so
     * each lookup finds its view.
     */
    private val xTextView: TextView = findViewById(R.id.marker_x_text)
    private val yTextView: TextView = findViewById(R.id.marker_y_text)
    private val iconView: View = findViewById(R.id.marker_icon_view)
    private val contentView: LinearLayout = findViewById(R.id.marker_content_view)
    private val topIcon: ImageView = findViewById(R.id.marker_icon_top)
    private val rightIcon: ImageView = findViewById(R.id.marker_icon_right)
    private val bottomIcon: ImageView = findViewById(R.id.marker_icon_bottom)
    private val leftIcon: ImageView = findViewById(R.id.marker_icon_left)
    /**
     * Bounds that every draw call tests the marker against; the constructor's Rect is kept, not
     * copied.
     */
    private val viewPort: Rect = viewPort

    /**
     * Exactly one of the four icon images is visible after each of these helpers runs; draw picks
     * the helper that matches the chosen placement.
     */
    private fun showBottomIcon() {
        bottomIcon.visibility = VISIBLE
        leftIcon.visibility = GONE
        rightIcon.visibility = GONE
        topIcon.visibility = GONE
    }

    private fun showLeftIcon() {
        leftIcon.visibility = VISIBLE
        topIcon.visibility = GONE
        rightIcon.visibility = GONE
        bottomIcon.visibility = GONE
    }

    private fun showRightIcon() {
        rightIcon.visibility = VISIBLE
        topIcon.visibility = GONE
        leftIcon.visibility = GONE
        bottomIcon.visibility = GONE
    }

    private fun showTopIcon() {
        topIcon.visibility = VISIBLE
        leftIcon.visibility = GONE
        rightIcon.visibility = GONE
        bottomIcon.visibility = GONE
    }

    /**
     * posX/posY is the touched point; the first matching branch picks the shift. For example, with
     * width 200, height 100, viewPort right 1000, top 0, bottom 800 and a point at (900, 300),
     * only isRightSide holds, so the marker is drawn at (700, 250) with the right icon. With no
     * edge hit, it is centred vertically to the right of the point with the left icon.
     */
    override fun draw(canvas: Canvas, posX: Float, posY: Float) {
        var posX = posX
        var posY = posY
        val isRightSide = ((posX + this.width) > viewPort.right)
        val isLeftSide = (posX <= viewPort.left)
        val isTopSide = ((posY - this.height / 2) < viewPort.top)
        val isBottomSide = (((posY + this.height / 2) > viewPort.bottom))

        // The balloon background is set again on every draw.
        contentView.background = ContextCompat.getDrawable(
            getContext(),
            R.drawable.ai_chart_balloon_background
        )
        if (isTopSide && isRightSide) {
            posX -= width.toFloat()
            showRightIcon()
        } else if (isTopSide && isLeftSide) {
            showLeftIcon()
        } else if (isBottomSide && isRightSide) {
            posX -= (width / 2).toFloat()
            posY -= height.toFloat()
            showBottomIcon()
        } else if (isBottomSide && isLeftSide) {
            posY -= (height / 2).toFloat()
            showLeftIcon()
        } else if (isRightSide) {
            posX -= width.toFloat()
            posY -= (height / 2).toFloat()
            showRightIcon()
        } else if (isLeftSide) {
            posY -= (height / 2).toFloat()
            showLeftIcon()
        } else if (isTopSide) {
            posX -= (width / 2).toFloat()
            showTopIcon()
        } else if (isBottomSide) {
            posX -= (width / 2).toFloat()
            posY -= height.toFloat()
            showBottomIcon()
        } else {
            posY -= (height / 2).toFloat()
            showLeftIcon()
        }

        // Saving and restoring to saveId undoes the translation, so drawing after this call is not
        // shifted.
        val saveId = canvas.save()
        // translate to the correct position and draw
        canvas.translate(posX, posY)
        super.draw(canvas)
        canvas.translate(-posX, -posY)
        canvas.restoreToCount(saveId)
    }

    /**
     * With a null entry the texts keep their previous values and only the base refresh runs.
     */
    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        if (e != null) {
            // The value is rounded to one decimal first; a null result gives the text "-万円".
            val value = String.Companion.formatDouble("%.1f", e.y.toDouble())
            yTextView.text =
                if (value != null) StringUtils.Formatter.format(value.toDouble()) + "万円" else "-万円"
            // The entry's data object selects the label source and the icon colour; any other
            // value hides the icon.
            val type = e.data
            iconView.visibility = VISIBLE
            if (type == MapMode.LINE_NEAR_ME) {
                val color =
                    ContextCompat.getColor(getContext(), R.color.ai_report_line_chart_near_me)
                iconView.setBackgroundColor(color)
                // getOrNull gives an empty label when the truncated x is outside xAxisLabels.
                xTextView.text =
                    (xAxisLabels.getOrNull(e.x.toInt()) ?: "").toString()
            } else if (type == MapMode.LINE_OTHER) {
                xTextView.text =
                    (xAxisLabels.getOrNull(e.x.toInt()) ?: "").toString()
                val color =
                    ContextCompat.getColor(getContext(), R.color.ai_report_line_chart_other)
                iconView.setBackgroundColor(color)
            } else if (type == MapMode.PRICE_CIRCLE) {
                // For price entries the label at that index is a Date; a missing one gives an empty
                // text.
                xTextView.text = DateUtils.formatDate(
                    xAxisLabels.getOrNull(e.x.toInt()) as Date?,
                    "yyyy-MM-dd"
                )
                val color =
                    ContextCompat.getColor(getContext(), R.color.ai_report_rent_trend_circle)
                iconView.setBackgroundColor(color)
            } else if (type == MapMode.PRICE_COLUMN) {
                xTextView.text = DateUtils.formatDate(
                    xAxisLabels.getOrNull(e.x.toInt()) as Date?,
                    "yyyy-MM-dd"
                )
                val color =
                    ContextCompat.getColor(getContext(), R.color.ai_report_rent_trend_rectangle)
                iconView.setBackgroundColor(color)
            } else {
                iconView.visibility = GONE
            }
        }

        // Called after the texts change, so the base class sees the updated content.
        super.refreshContent(e, highlight)
    }
}
