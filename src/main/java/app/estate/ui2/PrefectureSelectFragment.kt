/*
 * Builds a scrollable prefecture picker from a list that PrefecturesApiService loads without
 * blocking. onCreateView gets the IntentManager, tells the parent MapAreaJumpDialogFragment to
 * update its title, inflates the layout and starts the load. The callback then fills the view: a
 * shortcut row for a prefecture named in the current search title, then area groups of selectable
 * rows. Touching a row changes its text style and colour, and clicking a row or the shortcut
 * passes a prefecture code and name to the parent through notifySelected. crossMode chooses which
 * loader runs and whether row labels include the formatted title.
 */
package app.estate.ui2

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.estate.ui.ListItemInfo
import app.listing.PrefectureListCallback
import app.search3.PrefecturesApiService
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.Prefecture

/**
 * 都道府県選択
 * */
class PrefectureSelectFragment(
    isCross: Boolean = false
) : Fragment() {
    companion object {
        /**
         * The only factory; crossMode takes the value given here and cannot be changed from
         * outside afterwards.
         */
        fun create(
            isCross: Boolean
        ): PrefectureSelectFragment {
            return PrefectureSelectFragment(isCross)
        }
    }

    /**
     * Read when the list is loaded and when each row label is built.
     */
    var crossMode: Boolean = isCross
        private set

    /**
     * Set in onCreateView; the load callback checks it for null before building rows into it.
     */
    private var rootView: View? = null
    /**
     * Assigned in onCreateView before the load starts, so findPrefecture, which runs only inside
     * the load callback, can dereference it with !!.
     */
    private var intentManager: IntentManager? = null

    /** タッチ時色/太字変更 */
    private val touchListener = View.OnTouchListener { view, motionEvent -> onItemTouch(view, motionEvent) }
    /** クリック時の選択結果を反映 */
    private val clickListener = View.OnClickListener { view -> onItemClick(view) }

    /**
     * The tag holds the ListItemInfo set when the row was built; subtitle is the prefecture code
     * and url its name.
     */
    private fun onItemClick(view: View) {
        // A null subtitle is passed on as an empty code, while the name stays nullable.
        notifySelected(
            (view.tag as ListItemInfo).subtitle ?: "",
            (view.tag as ListItemInfo).url,
        )
    }

    /**
     * Returns false in every case, so the event is not consumed and the click listener still runs.
     * When the fragment is detached it returns at once without restyling, and exceptions while
     * restyling are ignored.
     */
    private fun onItemTouch(view: View, motionEvent: MotionEvent): Boolean {
        val a = activity ?: return false
        try {
            val action = motionEvent.action
            // Masking removes the pointer-index bits. Only DOWN and CANCEL restyle the row; every
            // other action leaves the style as it is.
            when (action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    view.findViewById<TextView>(R.id.prefecturesItemListView).setTypeface(
                        Typeface.DEFAULT,
                        Typeface.BOLD
                    )
                    val pItem =
                        view.findViewById<TextView>(R.id.prefecturesItemListView)
                    pItem.setTextColor(
                        ContextCompat.getColor(a, R.color.conditions_checkbox_bold)
                    )
                }
                MotionEvent.ACTION_CANCEL -> {
                    view.findViewById<TextView>(R.id.prefecturesItemListView).setTypeface(
                        Typeface.DEFAULT,
                        Typeface.NORMAL
                    )
                    val mItem =
                        view.findViewById<TextView>(R.id.prefecturesItemListView)
                    mItem.setTextColor(
                        ContextCompat.getColor(a, R.color.conditions_select_selected)
                    )
                    Unit
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Returns the first non-header entry, in list order, whose name (url) occurs anywhere in
     * searchTitle. If two names both occur, the one listed earlier wins. An empty or null title
     * gives null, and so does a title with no match. Header entries (count 0) are skipped, and a
     * non-header entry with a null url would throw.
     */
    private fun findPrefecture(
        prefecturesCustomListItemArrayList: List<ListItemInfo>
    ): Prefecture? {
        val title = intentManager!!.searchTitle ?: ""
        if (!TextUtils.isEmpty(title)) {
            for (prefecturesCustomListItem in prefecturesCustomListItemArrayList) {
                if (prefecturesCustomListItem.count != 0) {
                    if (title.contains(prefecturesCustomListItem.url!!)) {
                        val prefecture = Prefecture()
                        prefecture.code = prefecturesCustomListItem.subtitle
                        prefecture.name = prefecturesCustomListItem.url
                        return prefecture
                    }
                }
            }
        }
        return null
    }

    /**
     * Inflates a new border layout on each call, so every border added to the list is a separate
     * view.
     */
    private fun createBorderView(activity: Activity): ImageView {
        val view = activity.layoutInflater.inflate(R.layout.conditions_select_item_border, null)
        return view.findViewById(R.id.border)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without an activity, no view is created and the method returns null.
        val a = activity ?: return null
        super.onCreateView(inflater, container, savedInstanceState)

        // The cast requires the application object to implement IntentManager; otherwise it throws
        // here.
        intentManager = a.applicationContext as IntentManager

        notifyHostReady()

        rootView = inflater.inflate(R.layout.prefectures_select_main, container, false)

        val linearLayoutMain = rootView!!.findViewById<LinearLayout>(R.id.topLastSearch)
        // Stays hidden unless the callback finds a matching prefecture.
        linearLayoutMain.visibility = View.GONE

        // onLoaded may run after the fragment has been removed, which is why it checks isAdded and
        // rootView before touching any views.
        PrefecturesApiService(a, object: PrefectureListCallback {
            override fun onLoaded(prefecturesList: List<ListItemInfo>?) {
                if (isAdded && rootView != null && prefecturesList != null &&
                    !ConditionJsonParser.instance.isNullOrEmptyList(prefecturesList)
                ) {
                    val prefecture = findPrefecture(prefecturesList)
                    if (prefecture != null) {
                        val topLastSearchLayout =
                            rootView!!.findViewById<LinearLayout>(R.id.topLastSearch)
                        topLastSearchLayout.visibility = View.VISIBLE
                        val pTextViewSub1 =
                            rootView!!.findViewById<TextView>(R.id.textviewSub1)
                        // The subtitle text is set only when the shortcut row is shown.
                        pTextViewSub1.text = "表示中エリアの都道府県を選択"
                        val mTextLastSelectPref =
                            rootView!!.findViewById<TextView>(R.id.textLastSelectPref)
                        mTextLastSelectPref.text = prefecture.name
                        // Clicking the shortcut row sends the matched prefecture, using an empty
                        // code if its code is null.
                        topLastSearchLayout.setOnClickListener { notifySelected(prefecture.code ?: "", prefecture.name) }
                    }

                    val pSideLayout =
                        rootView!!.findViewById<LinearLayout>(R.id.layout)
                    // Counts the rows already placed in the current group. It is reset at each
                    // header so the first row of a group gets no leading border.
                    var count = 0
                    var groupLayout: LinearLayout? = null

                    // Entries with count 0 are area headers and start a new group; the prefecture
                    // entries after one go into that header's layoutsub2 container. Entries before
                    // the first header are never added, because groupLayout is still null.
                    for (prefecturesCustomListItem in prefecturesList) {
                        // 区分リスト
                        if (prefecturesCustomListItem.count == 0) {
                            // 区切り
                            val pWrapperLayout: View = a.layoutInflater.inflate(
                                R.layout.prefectures_list_item_with_area, null
                            )
                            pSideLayout.addView(createBorderView(a))
                            pSideLayout.addView(pWrapperLayout)
                            val mAreaTitleView =
                                pWrapperLayout.findViewById<TextView>(R.id.layoutsub1textview)
                            mAreaTitleView.text = prefecturesCustomListItem.title
                            mAreaTitleView.tag = prefecturesCustomListItem
                            groupLayout =
                                pWrapperLayout.findViewById(R.id.layoutsub2)
                            count = 0
                            continue
                        }

                        val mRealizedLayout: View =
                            a.layoutInflater.inflate(R.layout.prefectures_list_item, null)
                        val pItem =
                            mRealizedLayout.findViewById<TextView>(R.id.prefecturesItemListView)

                        // In cross mode the label is only the name. Otherwise it is the name, a
                        // space and the title formatted by StringUtils.formatter.
                        if (crossMode) {
                            pItem.text = prefecturesCustomListItem.url
                        } else {
                            pItem.text = (prefecturesCustomListItem.url
                                + " "
                                + StringUtils.formatter.format(prefecturesCustomListItem.title))
                        }
                        // onItemClick reads this tag back to find the code and name.
                        mRealizedLayout.tag = prefecturesCustomListItem
                        mRealizedLayout.setOnClickListener(clickListener)
                        mRealizedLayout.setOnTouchListener(touchListener)

                        // The first row sees 0 and adds no border; later rows see 1 or more and
                        // add one first. For a header followed by A, B and C, the group becomes A,
                        // border, B, border, C.
                        if (count++ != 0) {
                            // ２つ目以降は境界線を挟む
                            if (groupLayout != null) {
                                groupLayout.addView(createBorderView(a))
                            }
                        }
                        // Rows that come before the first header have no group and are dropped.
                        if (groupLayout != null)
                            groupLayout.addView(mRealizedLayout)
                    }

                    // ボーダーの生成
                    val pBorder = createBorderView(a)
                    // Adds one closing border after the last group.
                    pSideLayout.addView(pBorder)
                }
            }
        }).also {
            // Cross mode loads the list for the current kind; otherwise it loads the list for the
            // article kind.
            if (crossMode) it.loadForCurrentKind()
            else it.loadForArticleKind()
        }

        // The view is returned empty apart from the hidden shortcut row; its rows appear only when
        // onLoaded runs later.
        return rootView
    }

    /**
     * 選択された都道府県を親フラグメントへ通知
     * @param code 都道府県コード
     * @param name 都道府県名
     * */
    private fun notifySelected(code: String, name: String?) {
        (parentFragment as? MapAreaJumpDialogFragment)?.showSubFragment(
            this, code, name
        )
    }

    /**
     * 親フラグメントのタイトル更新
     * */
    private fun notifyHostReady() {
        (parentFragment as? MapAreaJumpDialogFragment)?.updateTitle(this)
    }
}
