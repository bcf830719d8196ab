/*
 * Shows the cities of one prefecture in a list and passes a tapped city up to an enclosing
 * MapAreaJumpDialogFragment. Factory.create stores the prefecture code, name and cross flag in
 * fields, and onCreateView reads them, so they must be set before the view is built. onCreateView
 * asks the parent dialog to update its title, starts a SearchDispatcher geo search and returns at
 * once. The result arrives later in a callback that fills the adapter. A tap on a selectable row
 * hands that row's summary and key to the parent's showSubFragment.
 */
package app.estate.ui2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.estate.ui.TitledItemAdapter
import app.estate.ui.TreeItem
import app.listing.DataCallback
import app.search3.SearchDispatcher
import app.util2.AnalyticsLogger
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.json.JSONObject

class CityListFragment : Fragment(), AdapterView.OnItemClickListener {

    private var rootView: View? = null
    private var intentManager: IntentManager? = null
    private var cityListView: ListView? = null
    private var adapter: TitledItemAdapter? = null
    /**
     * Prefecture code and name sent to the geo search; a null code makes onCreateView skip the
     * search entirely.
     */
    private var prefCode: String? = null
    private var prefName: String? = null
    /**
     * Used twice, once by the adapter when it is built and once by searchGeo, so it must be set
     * before onCreateView runs.
     */
    private var isCross: Boolean = false

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // A null item list makes the tap do nothing.
        adapter!!.items?.let { items ->
            val item = items[position]
            // Items of view type 0 are not selectable.
            val itemViewType = parent.adapter.getItemViewType(position)
            if (itemViewType == 0) {
                return
            }

            // Dispatch an event to the parent fragment if it is a jump area dialog.
            val f = parentFragment
            // Without a MapAreaJumpDialogFragment as the parent, a tap on any row has no effect.
            val mapAreaJumpDialogFragment: MapAreaJumpDialogFragment? =
                if (f is MapAreaJumpDialogFragment) f else null
            mapAreaJumpDialogFragment?.let {
                // The row's summary is used as the prefecture code and its key as the name. A row
                // with no summary is ignored, and a missing key becomes an empty string.
                val prefCode = item.summary
                prefCode?.let { code ->
                    val name = item.key
                    it.showSubFragment(
                        this,
                        code,
                        name ?: ""
                    )
                }
            }
        }
    }

    /**
     * Notifies the parent dialog about this fragment.
     */
    private fun registerWithParent() {
        val f = parentFragment
        val mapAreaJumpDialogFragment: MapAreaJumpDialogFragment? =
            if (f is MapAreaJumpDialogFragment) f else null
        mapAreaJumpDialogFragment?.updateTitle(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view when the fragment is not attached to a context.
        val context = context ?: return null
        super.onCreateView(inflater, container, savedInstanceState)

        registerWithParent()

        // The application object must implement IntentManager; any other application class makes
        // this cast throw.
        intentManager = context.applicationContext as IntentManager

        rootView = inflater.inflate(R.layout.city_select_main, container, false)
        rootView!!.findViewById<View>(R.id.buttons).visibility = View.GONE
        cityListView = rootView!!.findViewById<View>(R.id.city_list_view) as ListView
        cityListView!!.setOnItemClickListener(this)
        // The adapter starts with an empty list, and the search callback below replaces its items.
        adapter = TitledItemAdapter(context, ArrayList(), R.layout.city_select_list_item_title, 0, 0, R.layout.city_select_list_item_city, 0, false, isCross)
        cityListView!!.adapter = adapter
        cityListView!!.setPadding(0, 0, 0, 4)

        // Without an article kind or a prefecture code, the list is returned empty and no request
        // is made; both cases are only logged.
        if (intentManager!!.articleKind == null) {
            AnalyticsLogger.traceMethodMessage(CityListFragment::class.java.simpleName, "articleKind is null")
            return rootView
        }

        if (prefCode == null) {
            AnalyticsLogger.traceMethodMessage(CityListFragment::class.java.simpleName, "prefCode is null")
            return rootView
        }

        val prefecture = Prefecture()
        prefecture.code = prefCode
        prefecture.name = prefName
        // Only the group list is shown. Child lists, the count and the raw JSON are ignored.
        val dispatcher = SearchDispatcher(context, object : DataCallback<List<TreeItem>, List<List<TreeItem>>> {
            override fun onSuccess(groupList: List<TreeItem>?, childList: List<List<TreeItem>>?, count: Int?, originalJson: JSONObject?) {
                // The response can arrive after the fragment has been removed; in that case it is
                // dropped without touching the adapter.
                if (!isAdded) {
                    return
                }

                adapter!!.items = groupList
                adapter!!.notifyDataSetChanged()
                if (cityListView != null) {
                    cityListView!!.visibility = View.VISIBLE
                }

            }

            // Errors leave the list as it was, which is empty.
            override fun onError(result: OkHttpCommonManager.Result?) {}
        })
        dispatcher.searchGeo(prefecture, isCross)

        return rootView
    }

    fun setCross(cross: Boolean) {
        isCross = cross
    }

    fun setPrefCode(prefCode: String?) {
        this.prefCode = prefCode
    }

    fun setPrefName(prefName: String?) {
        this.prefName = prefName
    }

    companion object Factory {
        /**
         * Sets all three inputs that onCreateView later reads, so a fragment built here can search
         * as soon as its view is created.
         */
        fun create(code: String, name: String, isCross: Boolean): CityListFragment {
            val cityListFragment = CityListFragment()
            cityListFragment.setPrefCode(code)
            cityListFragment.setPrefName(name)
            cityListFragment.setCross(isCross)
            return cityListFragment
        }
    }
}
