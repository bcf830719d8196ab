/*
 * Lists a prefecture's railway lines as groups and their stations as children in an
 * ExpandableListView. create sets the prefecture code, name and cross flag, which onCreateView
 * reads to build the adapter, keep a StationCountApiService for later, and start a
 * LineCountApiService request. Both services report through onLineCountsReady: a line result
 * replaces the adapter's lists, and a station result is merged into the matching group. Opening a
 * group with no stations fires a station request behind a single progress dialog. Tapping a
 * station hands it to the parent MapAreaJumpDialogFragment.
 */
package app.estate.ui2

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListView
import androidx.fragment.app.Fragment
import app.endpoints.EstateCategory
import app.endpoints.RowType
import app.estate.ui.StationSelectAdapter
import app.estate.ui.TreeItem
import app.search3.LineCountApiService
import app.search3.StationCountApiService
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import app.util2.AnalyticsLogger
import app.util2.SearchViewHelper
import app.util2.StringUtils

class StationSelectFragment() : Fragment(), ExpandableListView.OnGroupClickListener,
    ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
    AbsListView.OnScrollListener, ExpandableListView.OnChildClickListener,
    LineCountApiService.LineCountListener, StationCountApiService.ResultListener {
    private var rootView: View? = null
    private var intentManager: IntentManager? = null
    private var expandableListView: ExpandableListView? = null
    private var adapter: StationSelectAdapter? = null
    /**
     * Name of the service whose result arrived last.
     */
    private var lastApi: String? = null

    // 駅検索時にプログレスダイアログは一つのみ表示するため所有する
    private var loadingDialog: Dialog? = null
    /**
     * Created once in onCreateView and reused for each per-line station request; stays null when
     * onCreateView returned early.
     */
    private var stationRequest: StationCountApiService? = null
    /**
     * The same list instance goes to the adapter and to stationRequest's search conditions.
     */
    private var lineStations: MutableList<LineStations> = ArrayList()
    private var prefCode: String? = null
    private var prefName: String? = null
    private var isCross: Boolean = false

    /**
     * Reached from both onGroupClick and onGroupExpand. It needs the adapter's lists already
     * filled by a line result. Groups whose children are loaded are skipped, and no request is
     * sent while the dialog is showing.
     */
    private fun expandGroup(groupPosition: Int) {
        val groupItems =
            adapter!!.groupList!!
        val targetLine = groupItems[groupPosition]
        val childItems =
            adapter!!.childList!!

        // 子要素のサイズがあるものはすでに取得ずみのため無視
        if (childItems.get(groupPosition).isNotEmpty()) {
            return
        }

        // 子要素のサイズが0のもののみ検索
        // 該当路線の駅一覧を取得
        if (!isDialogShowing()) {
            // The group's summary is used as the line code and must be non-null.
            stationRequest!!.setLineCode(targetLine.summary!!)
            stationRequest!!.requestSearch(this.isCross)

            // The dialog is created only under a TopActivity; otherwise isDialogShowing stays
            // false and does not block repeat requests.
            showProgressDialog()
        }
    }

    /**
     * Each non-empty inner list names its group by the code of its first item, and that group's
     * children are replaced. For example, with [[], [A(code L1), B]] and group codes [L0, L1],
     * list 1 matches index 1, so children 1 become [A, B]. Empty lists are skipped, and with
     * duplicate codes only the first group is used.
     */
    private fun mergeChildLists(targetList: List<List<TreeItem>>) {
        val currentSize = targetList.size

        for (i in 0..<currentSize) {
            if (targetList[i].isEmpty()) {
                continue
            }

            val firstNode: TreeItem = targetList[i].first()
            val middleGroup = firstNode.code

            val groupList =
                adapter!!.groupList!!
            // 中空間路線グループリスト内部のstationIdが途中駅と同じ
            // インデックスを取得
            val index = (0..<groupList.size).indexOfFirst {
                StringUtils.Formatter.isEqual(
                    middleGroup,
                    adapter!!.getGroup(it)!!.code
                )
            }

            // 一致するものが無い
            if (index == -1) {
                AnalyticsLogger.logDebug(
                    StationSelectFragment::class.java.getSimpleName(),
                    "路線が見つかりません middleGroup=" + middleGroup!!
                )
                // Skipping here still merges the remaining lists and refreshes the adapter.
                continue
            }

            val childList =
                adapter!!.childList!!
            val currentChild =
                childList[index]
            // 中空間路線の駅一覧を一旦クリア
            currentChild.clear()
            // 末端駅指定された駅一覧を追加する
            currentChild.addAll(targetList[i])
        }

        // The adapter is notified once, after all groups are merged.
        adapter!!.notifyDataSetChanged()
    }

    private fun showProgressDialog() {
        val activity = getActivity()
        if (activity == null || activity !is TopActivity) {
            return
        }

        loadingDialog = SearchViewHelper.createProgressDialog(
            activity,
            "処理中"
        )
    }

    /**
     * Only a MapAreaJumpDialogFragment parent gets its title updated.
     */
    private fun registerWithParent() {
        val parent = getParentFragment()
        if (parent == null || parent !is MapAreaJumpDialogFragment) {
            return
        }

        parent.updateTitle(this)
    }

    override fun onLineCountsReady(
        api: String,
        groupList: List<TreeItem>,
        childList: List<List<TreeItem>>,
    ) {
        // Results that arrive while the fragment is not added are dropped, dialog included.
        if (!isAdded()) {
            return
        }

        lastApi = api

        // The api name picks the branch: only LineCountApiService replaces the lists, and every
        // other name is treated as a station result.
        if (StringUtils.Formatter.isEqual(api, LineCountApiService::class.java.getSimpleName())) {
            adapter!!.groupList = groupList
            // Inner lists are copied into mutable ones because onChildClick and mergeChildLists
            // edit them in place.
            adapter!!.childList = childList.map { it.toMutableList() }.toMutableList()

            adapter!!.notifyDataSetInvalidated()
        } else {
            // An empty station result only closes the dialog.
            if (childList.isEmpty()) {
                dismissDialog()
                return
            }

            // Gives mergeChildLists a non-null child list to work with.
            if (adapter!!.childList == null) {
                adapter!!.childList = ArrayList()
            }

            mergeChildLists(childList)

            dismissDialog()
        }
    }

    override fun onChildClick(
        expandableListView: ExpandableListView?,
        view: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long,
    ): Boolean {
        if (expandableListView == null) {
            return false
        }
        // The row's children are its sub-items, not the adapter's child list.
        val childItem =
            adapter!!.getChild(
                groupPosition,
                childPosition
            )!!
        val childItems: List<TreeItem>? = childItem.children
        // Replaces the clicked row with its sub-items at the same place. For example, [X, Y, Z]
        // with Y holding [Y1, Y2] becomes [X, Y1, Y2, Z].
        if (childItems != null && !childItems.isEmpty()) {
            // 子要素を持つ項目はその子要素で置き換えて展開する
            val targetList =
                adapter!!.childList!!.get(groupPosition)
            targetList.removeAt(childPosition)
            targetList.addAll(childPosition, childItems)
            adapter!!.notifyDataSetChanged()
            return false
        } else {
            val parent: Fragment? = getParentFragment()
            if (parent == null || parent !is MapAreaJumpDialogFragment) {
                return false
            }

            // A leaf row goes to the parent with its group name and its description plus "駅".
            parent.showSubFragment(
                this,
                childItem.groupName,
                childItem.description + "駅"
            )
        }

        // Every path returns false, so the list view also handles the click itself.
        return false
    }

    override fun onGroupClick(
        expandableListView: ExpandableListView?,
        v: View,
        groupPosition: Int,
        id: Long,
    ): Boolean {
        if (expandableListView == null) {
            return false
        }
        val item =
            adapter!!.getGroup(groupPosition)!!
        // Title rows take the click and do nothing else.
        if (item.category == RowType.TITLE_L) {
            return true
        }

        expandGroup(groupPosition)
        // The adapter opens a line's row while its isEnabled is false, on every bind.
        item.isEnabled = !item.isEnabled
        adapter!!.notifyDataSetChanged()
        // Returning true means the list view does not expand or collapse the group itself.
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Without an activity no view is built and nothing is requested.
        val context = getActivity()
        if (context == null) {
            return null
        }

        super.onCreateView(inflater, container, savedInstanceState)

        registerWithParent()

        // The application object must implement IntentManager, or this cast throws.
        intentManager = context.getApplicationContext() as IntentManager
        val layout =
            R.layout.station_select_main
        rootView = inflater.inflate(layout, container, false)

        val group_header = rootView!!.findViewById<View>(R.id.group_header)
        group_header.visibility = View.GONE

        val group_footer = rootView!!.findViewById<View>(R.id.group_footer)
        group_footer.visibility = View.GONE

        val articleKind = intentManager?.articleKind
        val estateCategory = EstateCategory.findByKindWord(articleKind?.code)
        // This colour is kept when the article kind maps to no category.
        var bgColor = R.color.EstateKind7_BGColor
        if (estateCategory != null) {
            bgColor = estateCategory.bgColor
        }

        lineStations = ArrayList()

        expandableListView = rootView!!.findViewById<View>(
            R.id.list_item_station_select_expand_arrow
        ) as ExpandableListView
        expandableListView!!.setOnScrollListener(this)
        expandableListView!!.setOnGroupClickListener(this)
        expandableListView!!.setOnGroupExpandListener(this)
        expandableListView!!.setOnGroupCollapseListener(this)
        expandableListView!!.setOnChildClickListener(this)

        val nearestStationRowResId = R.layout.station_select_list_item_title
        val nearestStationChildRowResId = 0
        val messageRowResId = 0
        val lineRowResId = R.layout.station_select_list_item_line
        val stationRowResId = R.layout.station_select_list_item_station
        adapter = StationSelectAdapter(
            context,
            null,  //StationSelectAdpater#setGroupList内で設定
            null,  // StationSelectAdpater#setChildList内で設定
            nearestStationRowResId,
            nearestStationChildRowResId,
            messageRowResId,
            lineRowResId,
            stationRowResId,
            bgColor,
            lineStations,
            false,
            null,
            this.isCross
        )
        expandableListView!!.setAdapter(adapter)

        expandableListView!!.setPadding(0, 0, 0, 4)

        // This return and the prefCode one leave the list empty and stationRequest null.
        if (intentManager!!.articleKind == null) {
            AnalyticsLogger.traceMethodMessage(
                StationSelectFragment::class.java.getSimpleName(),
                "articleKind is null"
            )
            return rootView
        }

        if (prefCode == null) {
            AnalyticsLogger.traceMethodMessage(
                StationSelectFragment::class.java.getSimpleName(),
                "prefCode is null"
            )
            return rootView
        }

        val prefecture = Prefecture()
        prefecture.code = prefCode
        prefecture.name = prefName
        // stationRequest is created before the line request starts, so it exists when a group is
        // opened.
        stationRequest = StationCountApiService(context, this)
        stationRequest!!.setPrefecture(prefecture)
        stationRequest!!.setSearchConditions(null, null, null, lineStations, "")
        val request = LineCountApiService(context, this, adapter!!)
        request.setPrefecture(prefecture)
        request.requestLineCounts(this.isCross)

        return rootView
    }

    /**
     * Any service error only closes the dialog.
     */
    override fun onError(api: String?) {
        if (!isAdded()) {
            return
        }

        dismissDialog()
    }

    /**
     * Closes the dialog and drops the station service along with the view.
     */
    override fun onDestroyView() {
        stationRequest = null
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
        loadingDialog = null
        super.onDestroyView()
    }

    private fun isDialogShowing(): Boolean {
        return loadingDialog != null && loadingDialog!!.isShowing()
    }

    /**
     * The field stays set, so isDialogShowing relies on isShowing afterwards.
     */
    private fun dismissDialog() {
        loadingDialog?.dismiss()
    }

    override fun onGroupExpand(groupPosition: Int) {
        expandGroup(groupPosition)
    }

    override fun onGroupCollapse(groupPosition: Int) {
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
    }


    /**
     * These setters must run before onCreateView, which reads the values. isCross also goes to the
     * adapter and to every request.
     */
    fun setCross(isCross: Boolean) {
        this.isCross = isCross
    }

    fun setCode(prefCode: String?) {
        this.prefCode = prefCode
    }

    fun setName(prefName: String?) {
        this.prefName = prefName
    }

    companion object {
        /**
         * Sets the code, name and cross flag on a new instance before it is attached.
         */
        fun create(code: String, name: String, isCross: Boolean): StationSelectFragment {
            var fragment = StationSelectFragment()
            fragment.setCode(code)
            fragment.setName(name)
            fragment.setCross(isCross)
            return fragment
        }
    }
}
