/*
 * A FrameLayout that inflates a layout with a three-column grid RecyclerView and shows
 * surrounding-facility genres through a FacilityGenreAdapter. Every constructor runs the setup.
 * Callers pass genres to showAroundFacilities and a PositionListener to setListener, and both are
 * handed straight to the adapter.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.FacilityGenreAdapter
import aireport.SurroundingContext
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R
import app.telvavia.PositionListener

class AIReportAroundFacilitiesModuleView : FrameLayout {

    private lateinit var recyclerView: RecyclerView
    private val adapter: FacilityGenreAdapter = FacilityGenreAdapter(context)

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
        inflate(context, R.layout.ai_report_around_facilities_module_view, this)
        recyclerView = findViewById(R.id.ai_report_around_facility_recycler_view)
        recyclerView.apply {
            // Three columns: seven genres, for example, lay out as rows of three, three and one.
            layoutManager = GridLayoutManager(context, 3)
            adapter = this@AIReportAroundFacilitiesModuleView.adapter
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
        }
    }

    fun showAroundFacilities(genreValueObjects: List<SurroundingContext.AroundGenre>) {
        // Unlike the anchor link and line modules, this one is made visible even for an empty
        // list; nothing here ever hides it.
        visibility = VISIBLE

        adapter.setGenres(genreValueObjects)
    }

    fun setListener(aroundFacilitiesListener: PositionListener) {
        adapter.setFacilitiesListener(aroundFacilitiesListener)
    }
}
