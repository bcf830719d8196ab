/*
 * Shows a list of information cards loaded by an InformationPresenter, with a separate container
 * for the empty state. onCreateView inflates the layout and connects a ListView to an
 * InformationListAdapter. It then binds the presenter to this fragment and the adapter and starts
 * loading. showEmptyState hides the list container, shows the empty one and resets the activity's
 * menu items.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.InformationListAdapter
import app.estate.ui.PinCardState
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import app.endpoints.PageScreen
import jp.co.weltalin.android.realestate.R
import app.search3.InformationPresenter

class InformationFragment : TopChildFragment() {

    /**
     * This stays null until onCreateView runs, which is why showEmptyState checks it.
     */
    private var rootView: View? = null

    init {
        this.page = PageScreen.INFORMATION
    }

    companion object {
        fun create(): InformationFragment {
            return InformationFragment()
        }
    }

    override fun onResume() {
        this.page = PageScreen.INFORMATION
        super.onResume()
    }

    fun showEmptyState() {
        val view = rootView
        // Returns without changes when the fragment is detached, its view has not been created, or
        // it has no TopActivity.
        if (!isAdded || view == null || topActivity == null) return
        val listContainer = view.findViewById<LinearLayout>(R.id.information)
        listContainer.visibility = View.GONE
        val emptyContainer = view.findViewById<LinearLayout>(R.id.nothing)
        emptyContainer.visibility = View.VISIBLE
        topActivity?.resetMenuItems()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val topActivity = this.topActivity ?: return null

        this.page = PageScreen.INFORMATION

        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.information_main, container, false)

        val recyclerView = rootView!!.findViewById<View>(R.id.informationListView) as ListView
        // The same ArrayList instance is given to both the adapter and the presenter.
        val list = ArrayList<PinCardState>()
        val adapter = InformationListAdapter(topActivity, topActivity)
        adapter.setInformationList(list)
        recyclerView.adapter = adapter

        val presenter = InformationPresenter(topActivity)
        presenter.bind(this, adapter)
        presenter.setPinCards(list)
        // load runs only after bind and setPinCards have given the presenter its fragment, adapter
        // and list.
        presenter.load()

        return rootView
    }

}
