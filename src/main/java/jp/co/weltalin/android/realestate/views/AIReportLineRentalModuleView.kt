/*
 * A FrameLayout that inflates a layout with a RecyclerView of lines and hands them to a
 * LineRentalAdapter. Every constructor runs the setup. showLines sets the adapter's lineRentals
 * and the module's visibility, and setListener stores a StringListener on the adapter.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.LineRentalAdapter
import aireport.LineRentalValueObject
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R
import app.telvavia.StringListener

class AIReportLineRentalModuleView : FrameLayout {

    private lateinit var linesRecyclerView: RecyclerView
    private val adapter = LineRentalAdapter(context)

    constructor(context: Context) : super(context) {
        setupRecyclerView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupRecyclerView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        inflate(context, R.layout.ai_report_line_rental_module_view, this)
        linesRecyclerView = findViewById(R.id.line_station_recycler_view)
        linesRecyclerView.apply {
            adapter = this@AIReportLineRentalModuleView.adapter
            // LinearLayoutManager defaults to vertical orientation, so the lines stack one per
            // row.
            layoutManager = LinearLayoutManager(this.context)
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
        }
    }

    fun showLines(lineRentalValueObject: LineRentalValueObject?) {
        // A null value object or a null lines list returns without touching visibility, leaving it
        // as it was; only an empty list sets GONE.
        lineRentalValueObject?.lines?.let { lines ->
            if (lines.isEmpty()) {
                visibility = GONE
            } else {
                visibility = VISIBLE
                // The list is assigned whole, replacing any earlier lines rather than appending to
                // them.
                adapter.lineRentals = lines
            }
        }
    }

    fun setListener(rentalListener: StringListener) {
        adapter.rentalListener = rentalListener
    }
}
