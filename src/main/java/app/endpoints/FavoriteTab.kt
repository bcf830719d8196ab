/*
 * Describes the four tabs of the favorites screen: each entry bundles the tab title, its
 * unselected and selected backgrounds, a tag string, the shared tab layout and the fragment class
 * to show, so a tab host can be built by iterating the entries.
 */
package app.endpoints

import app.search4.AppConfig
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.BookmarkCompareListFragment
import jp.co.weltalin.android.realestate.views.BookmarkListFragment
import jp.co.weltalin.android.realestate.views.BookmarkMapFragment
import jp.co.weltalin.android.realestate.views.RequestHistoryFragment

enum class FavoriteTab(
    val title: String,
    val unSelectedDrawableId: Int,
    val selectedDrawableId: Int,
    val tag: String,
    val layoutId: Int,
    val clazz: Class<*>
) {
    /**
     * LIST_TAB takes left-corner backgrounds and REQ_TAB right-corner ones, with the middle two
     * using center ones; if tabs are built in declaration order, moving an entry leaves its corner
     * shape in the wrong place.
     */
    LIST_TAB(
        "リスト表示",
        R.drawable.background_tab_corner_left_unselected,
        R.drawable.background_tab_corner_left_selected,
        AppConfig.bookmarkListTag,
        R.layout.favorite_top_tabhost,
        BookmarkListFragment::class.java
    ),
    MAP_TAB(
        "地図上に表示",
        R.drawable.background_tab_center_unselected,
        R.drawable.background_tab_center_selected,
        AppConfig.bookmarkMapTag,
        R.layout.favorite_top_tabhost,
        BookmarkMapFragment::class.java
    ),
    COMPARE_TAB(
        "物件を比較",
        R.drawable.background_tab_center_unselected,
        R.drawable.background_tab_center_selected,
        AppConfig.bookmarkCompareTag,
        R.layout.favorite_top_tabhost,
        BookmarkCompareListFragment::class.java
    ),
    /**
     * Its tag comes from AppConfig.REQUEST_HISTORY_TAG rather than from one of the bookmark tags
     * the other three use.
     */
    REQ_TAB(
        "問い合わせ履歴",
        R.drawable.background_tab_corner_right_unselected,
        R.drawable.background_tab_corner_right_selected,
        AppConfig.REQUEST_HISTORY_TAG,
        R.layout.favorite_top_tabhost,
        RequestHistoryFragment::class.java
    )
}
