/*
 * A FrameLayout that inflates a layout holding a two-column grid RecyclerView and feeds it anchor
 * link labels through an AnchorLinkAdapter. Every constructor runs the setup, so callers need only
 * showAnchorLinks with the data and setListener to hand an IndexCallback to the adapter. An empty
 * list hides the module.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.AnchorLinkAdapter
import app.listing2.AnchorLinkModuleObject
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R
import app.telvavia.IndexCallback

class AIReportAnchorLinkModuleView : FrameLayout {

    private lateinit var recyclerView: RecyclerView
    private val adapter = AnchorLinkAdapter(context)
    /**
     * Collects every list passed to showAnchorLinks; each call appends to it rather than replacing
     * its contents.
     */
    private var anchorLinks = mutableListOf<AnchorLinkModuleObject>()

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
        inflate(context, R.layout.ai_report_anchor_link_module_view, this)
        recyclerView = findViewById(R.id.anchor_link_recycler_view)
        recyclerView.apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = this@AIReportAnchorLinkModuleView.adapter
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
        }
    }

    fun showAnchorLinks(anchorLinkObjects: List<AnchorLinkModuleObject>) {
        if (anchorLinkObjects.isEmpty()) {
            visibility = GONE
        } else {
            visibility = VISIBLE
            anchorLinks.addAll(anchorLinkObjects)
            // The adapter receives only each item's linkName.label, in list order; with two
            // columns, three links fill one row of two and a second row of one.
            adapter.setTexts(anchorLinkObjects.map { it.linkName.label })
        }
    }

    fun setListener(anchorLinkListener: IndexCallback) {
        adapter.setAnchorLinkListener(anchorLinkListener)
    }
}
