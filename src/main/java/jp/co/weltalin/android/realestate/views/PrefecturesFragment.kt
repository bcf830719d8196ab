/*
 * Lets the user pick a prefecture from a list grouped by region, then stores the choice and moves
 * on to the next search screen. onCreateView checks the article kind. For a listed kind it
 * inflates a scroll layout and asks PrefecturesApiService to load rows. The onLoaded callback
 * builds region headers and prefecture rows, then sets the scroll position once layout is done. A
 * row click goes to selectPrefecture, which saves the choice in preferences and intentManager and
 * navigates according to fromSearch and returnToBackStack. For any other kind, a blocking error
 * dialog is shown instead of the list.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.estate.ui.ListItemInfo
import app.search3.PrefecturesApiService
import app.listing.PrefectureListCallback
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.FragmentNavigator
import app.util2.StringUtils

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.entity.Prefecture

class PrefecturesFragment : TopChildFragment(), AdapterView.OnItemClickListener {
    init {
        page = PageScreen.PREFECTURE
    }

    private var rootView: View? = null
    private var errorDialog: AlertDialog? = null
    /**
     * Read only when fromSearch is false: true pops the back stack, false opens
     * SearchStyleSelectFragment.
     */
    var returnToBackStack: Boolean = false
    /**
     * When true, a selection always resets line stations, cities and areas and opens the screen
     * for the current searchKind, and the back key restores selectedPrefecture.
     */
    var fromSearch: Boolean = false
    /**
     * Copied into intentManager.prefecture on back when fromSearch is set; a null here clears the
     * held prefecture.
     */
    var selectedPrefecture: Prefecture? = null

    private fun selectPrefecture(prefCode: String?, prefName: String?) {
        val context = getContext()
        if (context != null) {
            // The preference stores code and name joined by a comma, e.g. code 13 and name Tokyo
            // give "13,Tokyo". A null part becomes the text "null".
            AppPrefs.setLastSelectPrefecture(context, prefCode + "," + prefName)
        }

        // Dependent selections are cleared only when the code or name differs from the prefecture
        // already held, so picking the same prefecture again keeps them.
        intentManager?.let { im ->
            if (prefCode != im.prefecture?.code || prefName != im.prefecture?.name) {
                im.initLineStations()
                im.initCities()
                im.initAreaList()
            }
        }

        // A fresh Prefecture object replaces the held one rather than changing it in place.
        val p = Prefecture().apply {
            this.name = prefName
            this.code = prefCode
        }
        intentManager?.prefecture = p
        intentManager?.resetSearchActive()

        if (fromSearch) {
            intentManager?.initLineStations()
            intentManager?.initCities()
            intentManager?.initAreaList()
            topActivity?.let { activity ->
                val code = intentManager?.searchKind?.code ?: ""
                if (code == SearchKindType.SEARCH_STATION.code) {
                    val fragment = StationSearchFragment.newInstance()
                    FragmentNavigator.replaceFragment(activity, fragment, null, true)
                } else if (code == SearchKindType.SEARCH_AREA.code ||
                           code == SearchKindType.SEARCH_DETAIL_CONDITION.code) {
                    val fragment = AreaSearchFragment.newInstance(true)
                    FragmentNavigator.replaceFragment(activity, fragment, "cs", true)
                }
            }
        } else {
            if (returnToBackStack) {
                topActivity?.supportFragmentManager?.popBackStack()
            } else {
                val fragment = SearchStyleSelectFragment.newInstance()
                FragmentNavigator.replaceFragment(topActivity, fragment, null, true)
            }
        }
    }

    /**
     * Each call inflates a new separator layout without a parent and returns its border ImageView.
     */
    private fun inflateBorderView(topActivity: TopActivity): ImageView {
        val borderInflater = topActivity.getLayoutInflater()
        val borderView = borderInflater.inflate(R.layout.conditions_select_item_border, null)
        return borderView.findViewById<View>(R.id.border) as ImageView
    }

    companion object {
        fun newInstance(): PrefecturesFragment {
            return PrefecturesFragment()
        }
    }

    /**
     * Each row's tag holds its ListItemInfo. The list builder puts the prefecture name in `url`
     * and the code in `subtitle`.
     */
    private val itemClickListener = View.OnClickListener { v ->
        val tag = v.getTag() as ListItemInfo
        val pName = tag.url
        val tag2 = v.getTag() as ListItemInfo
        val pCode = tag2.subtitle
        // The code goes through StringUtils.toIntOrZero before being logged as the label text.
        AnalyticsLogger.sendScreenLog(topActivity, PageScreen.PREFECTURE,
                "preflist", "_", StringUtils.toIntOrZero(pCode).toString())
        selectPrefecture(pCode, pName)
    }

    /**
     * Text view of the row for the prefecture already held. While another row is pressed it is
     * drawn normal, and it turns bold again on cancel.
     */
    private var selectedItemView: TextView? = null

    private val itemTouchListener = View.OnTouchListener { v, me ->
        try {
            val activity = topActivity ?: return@OnTouchListener false
            // Masking removes the pointer-index bits, so the compare works on the base action.
            when (me.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    val listItemView2 = v.findViewById<View>(R.id.prefecturesItemListView) as TextView
                    listItemView2.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    val listItemView = v.findViewById<View>(R.id.prefecturesItemListView) as TextView
                    listItemView.setTextColor(ContextCompat.getColor(activity, R.color.conditions_checkbox_bold))
                    selectedItemView?.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    selectedItemView?.setTextColor(ContextCompat.getColor(activity, R.color.conditions_select_selected))
                }
                MotionEvent.ACTION_CANCEL -> {
                    val listItemView4 = v.findViewById<View>(R.id.prefecturesItemListView) as TextView
                    listItemView4.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    val listItemView3 = v.findViewById<View>(R.id.prefecturesItemListView) as TextView
                    listItemView3.setTextColor(ContextCompat.getColor(activity, R.color.conditions_select_selected))
                    selectedItemView?.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    selectedItemView?.setTextColor(ContextCompat.getColor(activity, R.color.conditions_checkbox_bold))
                }
            }
            // Returning false leaves the event unconsumed, so the row's click listener still fires
            // on release.
            return@OnTouchListener false
        } catch (e: Exception) {
            // Any failure, such as a row without the expected text view, is swallowed and also
            // leaves the event unconsumed.
            return@OnTouchListener false
        }

    }


    override fun onPause() {
        super.onPause()
        // The scroll offset saved here is applied after the next list build. Removing the key
        // listener stops back presses from reaching this fragment.
        saveScrollPosition(rootView)
        topActivity?.setKeyListener(null)
    }

    /**
     * Zero means no saved position, so the next build scrolls to the selected region instead. A
     * real saved offset of 0 is treated the same way.
     */
    private var savedScrollY = 0

    private fun saveScrollPosition(root: View?) {
        // rootView is null when no list was built, e.g. for an unlisted article kind.
        if (root == null) return
        val rootLayout = root.findViewById<ScrollView>(R.id.layout_scroll_view)
        savedScrollY = rootLayout.scrollY
    }

    override fun onResume() {
        page = PageScreen.PREFECTURE
        pageId = intentManager?.articleKind?.code
        super.onResume()

        // Registered only while resumed, in step with its removal in onPause.
        topActivity?.setKeyListener(keyListener)
    }

    private val keyListener = View.OnKeyListener { view, i, keyEvent ->
        if (i == KeyEvent.KEYCODE_BACK) {
            if (fromSearch) {
                intentManager?.prefecture = selectedPrefecture
                val activity = getActivity()
                activity?.onBackPressed()
                return@OnKeyListener true
            }
        }
        false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = topActivity ?: return null
        page = PageScreen.PREFECTURE

        super.onCreateView(inflater, container, savedInstanceState)

        val kindCode = intentManager?.articleKind?.code
        // A null or unrecognised result from findByKindWord falls to false.
        val isListKind = when (EstateCategory.findByKindWord(kindCode)) {
            EstateCategory.NEW_APARTMENT,
            EstateCategory.RENTAL,
            EstateCategory.USED_APARTMENT,
            EstateCategory.USED_HOUSE,
            EstateCategory.NEW_HOUSE,
            EstateCategory.LAND -> true
            else -> false
        }

        // The list is only built for a known article kind; otherwise the user is sent back to the top
        if (isListKind) {
            val view = inflater.inflate(R.layout.prefectures_select_main, container, false)
            rootView = view
            view.findViewById<View>(R.id.topLastSearch).setVisibility(View.GONE)

            // Rows arrive asynchronously through onLoaded, so rootView and the fragment's
            // attachment are checked again there.
            val presenter = PrefecturesApiService(activity, object : PrefectureListCallback {
                override fun onLoaded(items: List<ListItemInfo>?) {
                    // An empty or null result leaves the list blank with no separators.
                    if (!this@PrefecturesFragment.isAdded() || rootView == null || items == null || items.isEmpty()) return
                    val parentLayout = rootView!!.findViewById<View>(R.id.layout) as LinearLayout
                    val inflater = activity.getLayoutInflater()
                    var lastRegionGroup: LinearLayout? = null
                    // Tracks whether the current region already has a row, so separators go
                    // between rows but not above the first.
                    var hasPrefectureInSub2 = false
                    // Parent of the row group holding the held prefecture; its top offset becomes
                    // the scroll target.
                    var selectedRegionLayout: LinearLayout? = null

                    for (itemInfo in items) {
                        // A count of 0 marks a region header. Every other row is a prefecture placed
                        // under the most recent header. Rows that arrive before any header are
                        // inflated but never added.
                        when (itemInfo.count) {
                            0 -> {
                                hasPrefectureInSub2 = false
                                val areaItemView = inflater.inflate(R.layout.prefectures_list_item_with_area, null)
                                // Each region header gets a separator above it.
                                parentLayout.addView(inflateBorderView(activity))
                                parentLayout.addView(areaItemView)
                                val areaTextView = areaItemView.findViewById<View>(R.id.layoutsub1textview) as TextView
                                areaTextView.setText(itemInfo.title)
                                areaTextView.setTag(itemInfo)
                                lastRegionGroup = areaItemView.findViewById<View>(R.id.layoutsub2) as LinearLayout
                            }
                            else -> {
                                val layoutResId = R.layout.prefectures_list_item
                                val prefItemContainer = inflater.inflate(layoutResId, null)
                                val listItemView = prefItemContainer.findViewById<View>(R.id.prefecturesItemListView) as TextView
                                // The row shows the name from url, a space and the count from
                                // title passed through StringUtils.formatCount.
                                listItemView.setText(itemInfo.url + " " + StringUtils.formatCount(itemInfo.title))
                                prefItemContainer.setTag(itemInfo)
                                prefItemContainer.setOnClickListener(itemClickListener)
                                when {
                                    // A title of "0" greys the row and drops the touch highlight;
                                    // the click listener stays set.
                                    StringUtils.isEqual(itemInfo.title, "0") -> {
                                        listItemView.setTextColor(ContextCompat.getColor(prefItemContainer.getContext(), R.color.custom_item_1_font_zero_color))
                                        prefItemContainer.setOnTouchListener(null)
                                    }
                                    else -> {
                                        prefItemContainer.setOnTouchListener(itemTouchListener)
                                    }
                                }
                                when {
                                    // The row whose name matches the held prefecture is bolded,
                                    // recorded in selectedItemView and excluded from touch
                                    // highlighting.
                                    StringUtils.isEqual(itemInfo.url, intentManager?.prefecture?.name) -> {
                                        selectedItemView = listItemView
                                        selectedItemView?.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                                        selectedItemView?.setTextColor(ContextCompat.getColor(activity, R.color.custom_item_1_font_color))
                                        prefItemContainer.setOnTouchListener(null)
                                    }
                                }
                                if (hasPrefectureInSub2) {
                                    lastRegionGroup?.addView(inflateBorderView(activity))
                                } else {
                                    hasPrefectureInSub2 = true
                                }
                                lastRegionGroup?.addView(prefItemContainer)

                                when {
                                    // The region is matched by code, unlike the selected row,
                                    // which is matched by name.
                                    StringUtils.isEqual(itemInfo.subtitle, intentManager?.prefecture?.code) ->
                                        selectedRegionLayout = lastRegionGroup?.parent as LinearLayout?
                                }
                            }
                        }
                    }

                    // A closing separator follows the last region.
                    parentLayout.addView(inflateBorderView(activity))
                    rootView!!.invalidate()

                    val finalRegionLayout = selectedRegionLayout
                    val layoutToImageViewMap = parentLayout
                    val observer = layoutToImageViewMap.getViewTreeObserver()
                    // Scrolling waits for a layout pass, since view offsets are not final before
                    // it. The listener removes itself, so it runs once per build.
                    observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            layoutToImageViewMap.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                            val finalRegionLayout2 = finalRegionLayout
                            // The view may be destroyed before layout happens.
                            if (rootView == null) return

                            val rootLayout = rootView!!.findViewById<ScrollView>(R.id.layout_scroll_view)
                            // Without a saved position, scroll to the region holding the current prefecture
                            if (savedScrollY == 0 && finalRegionLayout2 != null) {
                                // For example, with no saved offset and the selected region at top
                                // 1200 the list scrolls to 1200. A saved offset of 300 would win
                                // over the region.
                                rootLayout.scrollY = finalRegionLayout2.top
                            } else {
                                rootLayout.scrollY = savedScrollY
                            }
                        }
                    })
                }
            })

            // Results come back through onLoaded above, after this view has already been returned.
            presenter.loadForArticleKind()

            return view
        }

        setPvEnabled(false)

        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle("")
        // The user-facing message says the data could not be fetched and asks the user to start
        // again from the top screen.
        dialogBuilder.setMessage("データの取得に失敗しました。\nお手数ですが\nトップ画面からやり直して下さい。")
        dialogBuilder.setPositiveButton("閉じる",
            DialogInterface.OnClickListener { dialog, which ->
                val manager = activity.getSupportFragmentManager()
                // With no back-stack entries, the button only closes the dialog.
                if (manager.getBackStackEntryCount() > 0) {
                    val entry = manager.getBackStackEntryAt(0)
                    // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the first entry and everything above
                    // it are popped, which empties the back stack.
                    manager.popBackStack(entry.getId(), 1)
                }
            })
        // Back presses and outside taps cannot dismiss the dialog; only its button closes it.
        dialogBuilder.setCancelable(false)
        errorDialog = dialogBuilder.show()
        // No view is returned, so saveScrollPosition and the layout listener find rootView null.
        return null
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {}

    override fun onDestroyView() {
        // A dialog that is still showing is dismissed so it does not outlive the fragment's view.
        val dialog = errorDialog?.takeIf { it.isShowing }
        dialog?.dismiss()
        errorDialog = null

        super.onDestroyView()
        // Clearing rootView makes a late onLoaded call or layout callback return early.
        rootView = null
    }
}
