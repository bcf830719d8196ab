/*
 * Maps each history tab to its title resource, fragment class, tab code, tag, search key and
 * PageScreen. Every mapping is an exhaustive when over the three constants, so adding a constant
 * forces each function to handle it.
 */
package app.telvavia

import app.endpoints.PageScreen
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.RecentViewFragment
import jp.co.weltalin.android.realestate.views.TopChildFragment
import savecondition.RecommendTabFragment

/**
 * 履歴タブの種別を表す enum。
 */
enum class SearchTab {
    HISTORY_LIST,     // 検索履歴一覧
    RECENT_VIEW,      // 閲覧履歴
    RECOMMEND_VIEW;   // おすすめ物件

    /** タブタイトルのリソース ID を文字列にしたもの */
    val title: String
        get() = titleRes.toString()

    /** タブタイトルのリソース ID */
    val titleRes: Int
        get() = when (this) {
            HISTORY_LIST    -> R.string.title_history_list
            RECENT_VIEW     -> R.string.title_recent_view_estate
            RECOMMEND_VIEW  -> R.string.title_recommend_list
        }

    /**
     * 対応するタブFragmentのクラス。
     */
    fun getFragmentClass(): Class<out TopChildFragment> = when (this) {
        HISTORY_LIST   -> HistoryListFragment::class.java
        RECENT_VIEW    -> RecentViewFragment::class.java
        RECOMMEND_VIEW -> RecommendTabFragment::class.java
    }

    /** 対応するタブコード */
    fun getCode(): String = when (this) {
        // All three tabs share the same code and tag; only the search key and the PageScreen tell
        // them apart.
        HISTORY_LIST, RECENT_VIEW, RECOMMEND_VIEW -> "0"
    }

    /** 対応するタグ */
    fun getTag(): String = when (this) {
        HISTORY_LIST, RECENT_VIEW, RECOMMEND_VIEW -> "histtab"
    }

    /** 対応する検索条件キー */
    fun getSearchKey(): String = when (this) {
        HISTORY_LIST   -> "srchhis"
        RECENT_VIEW    -> "srchpv"
        RECOMMEND_VIEW -> "srcrci"
    }

    /**
     * ログ用に対応する PageScreen を返す。
     */
    fun toListType(): PageScreen = when (this) {
        HISTORY_LIST   -> PageScreen.HISTORY_LIST
        RECENT_VIEW    -> PageScreen.RECENT_VIEW
        RECOMMEND_VIEW -> PageScreen.RECOMMEND_VIEW
    }
}
