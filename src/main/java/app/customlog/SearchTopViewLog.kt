/*
 * Builds the ordered list of view-log link modules for one screen and returns it as a new
 * CustomLogList. Each block creates a CustomLogLinkModuleCreator with a module name, adds
 * name/position link pairs, and appends the result of get() to the list. A fresh creator is used
 * for every module. Most modules are fixed. Some links or whole modules depend on the boolean
 * flags, the recent-item count, the estate category resolved from the IntentManager's article kind
 * code, and the global SearchConditions.textK.
 */
package app.customlog

import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.search4.SearchConditions
import app.util2.AnalyticsLogger
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap
import jp.co.weltalin.android.realestate.managers.IntentManager

class SearchTopViewLog {
    companion object {
        /**
         * Entries come out in the order the blocks below call add, so moving a block reorders the
         * log. Several separate modules share the name "select".
         */
        fun createLogs(
            fragmentType: PageScreen?,
            intentManager: IntentManager?,
            totalItemRecentProperty: Int,
            hasSendViewLogShowInquiry: Boolean,
            hasSendViewLogLastSearch: Boolean,
            hasSendViewLogThemeSearch: Boolean,
            hasSendViewLogUsualSearch: Boolean
        ): CustomLogList<CustomLogMap> {
            val viewLogFrequentlySearched = CustomLogList<CustomLogMap>()

            // With no fragment type, the caller gets an empty list and only a debug message is
            // written; no module is built.
            if (fragmentType == null) {
                AnalyticsLogger.logDebug(AnalyticsLogger::class.java.simpleName, "FragmentType is null")
                return viewLogFrequentlySearched
            }

            val shctCustomLogViewBuilder = CustomLogLinkModuleCreator("sh")
            shctCustomLogViewBuilder.addLinks("mu", "0")
            viewLogFrequentlySearched.add(shctCustomLogViewBuilder.get())

            //隣接する履歴を登録
            val historyCustomLogViewBuilder = CustomLogLinkModuleCreator("select")
            // The newarr link is added for every category result except NEW_APARTMENT. This
            // includes whatever findByKindWord yields when intentManager or its article kind is
            // null.
            if (EstateCategory.findByKindWord(intentManager?.articleKind?.code) != EstateCategory.NEW_APARTMENT) {
                historyCustomLogViewBuilder.addLinks("newarr", "0")
            }
            historyCustomLogViewBuilder.addLinks("pref", "0")
            // 問合せ履歴
            if (hasSendViewLogShowInquiry) {
                historyCustomLogViewBuilder.addLinks("inquiry", "0")
            }
            viewLogFrequentlySearched.add(historyCustomLogViewBuilder.get())

            //探す小見出し
            val searchCustomLogViewBuilder = CustomLogLinkModuleCreator("srcharea")
            searchCustomLogViewBuilder.addLinks("line", "0")
            searchCustomLogViewBuilder.addLinks("area", "0")
            searchCustomLogViewBuilder.addLinks("map", "0")
            searchCustomLogViewBuilder.addLinks("time", "0")
            searchCustomLogViewBuilder.addLinks("linemap", "0")
            // The name and position for this link come from AnalyticsLogger's shared constants
            // rather than literals, so changing them there changes this link too.
            searchCustomLogViewBuilder.addLinks(AnalyticsLogger.kodawariTag, AnalyticsLogger.zeroValue)
            // 賃貸の場合のAIガイド
            if (EstateCategory.findByKindWord(intentManager?.articleKind?.code) === EstateCategory.RENTAL) {
                searchCustomLogViewBuilder.addLinks("ai_guide", "0")
            }
            searchCustomLogViewBuilder.addLinks("keyword", "0")
            viewLogFrequentlySearched.add(searchCustomLogViewBuilder.get())

            //リピータ
            val repeaterCustomLogViewBuilder = CustomLogLinkModuleCreator("select")
            repeaterCustomLogViewBuilder.addLinks("inducebn", "0")
            viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder.get())

            // A count of 0 or below skips the looklist module entirely. Otherwise each item adds
            // three links, all at position 0. For example, 2 recent items give info_est, inquiry,
            // favreg twice, which is 6 links.
            if (totalItemRecentProperty > 0) {
                val repeaterCustomLogViewBuilder1 = CustomLogLinkModuleCreator("looklist") // 最近見た物件
                for (i in 0 until totalItemRecentProperty) {
                    repeaterCustomLogViewBuilder1.addLinks("info_est", "0")
                    // 問合せ履歴
                    repeaterCustomLogViewBuilder1.addLinks("inquiry", "0")
                    // お気に入り
                    repeaterCustomLogViewBuilder1.addLinks("favreg", "0")
                }
                viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder1.get())
            }

            // Last search and usual search each append their own select module with last_srch.
            // When both flags are true, two modules are added that differ only in position, 0 then
            // 1.
            if (hasSendViewLogLastSearch) {
                val repeaterCustomLogViewBuilder1 = CustomLogLinkModuleCreator("select")
                repeaterCustomLogViewBuilder1.addLinks("last_srch", "0")
                viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder1.get())
            }

            if (hasSendViewLogUsualSearch) {
                val repeaterCustomLogViewBuilder1 = CustomLogLinkModuleCreator("select")
                repeaterCustomLogViewBuilder1.addLinks("last_srch", "1")
                viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder1.get())
            }

            if (hasSendViewLogThemeSearch) {
                val repeaterCustomLogViewBuilder1 = CustomLogLinkModuleCreator("select")
                // Six theme-condition links at positions 0 through 5. Unlike the numbered loops
                // further down, this range starts at 0.
                for (i in 0 until 6) {
                    repeaterCustomLogViewBuilder1.addLinks("prstcond", i.toString())
                }
                viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder1.get())
            }

            //契約ブロック
            val contractBlockCustomLogViewBuilder = CustomLogLinkModuleCreator("contract")
            // The banner links need two things: findByType must map the article kind code to
            // NEW_APARTMENT, and SearchConditions.textK must be non-empty. An empty textK turns
            // them off even for that category.
            var showNewBanner: Boolean = EstateCategory.findByType(intentManager?.articleKind?.code) === EstateCategory.NEW_APARTMENT
            if(SearchConditions.textK.length == 0){
                showNewBanner = false
            }
            if (showNewBanner) {
                contractBlockCustomLogViewBuilder.addLinks("on_bnr", "0")
                contractBlockCustomLogViewBuilder.addLinks("more_bnr", "0")
                contractBlockCustomLogViewBuilder.addLinks("top_est", "1")
                contractBlockCustomLogViewBuilder.addLinks("top_est", "2")
            }
            // The contract module is appended even when showNewBanner is false, in which case it
            // carries no links.
            viewLogFrequentlySearched.add(contractBlockCustomLogViewBuilder.get())

            //お気に入り関連ボタン
            val repeaterCustomLogViewBuilder45 = CustomLogLinkModuleCreator("f_navi")
            repeaterCustomLogViewBuilder45.addLinks("top", "0")
            repeaterCustomLogViewBuilder45.addLinks("history", "0")
            repeaterCustomLogViewBuilder45.addLinks("savecondi", "0")
            // save_b positions are 1 and 2, placed between savecondi and favorite.
            for (i in 1..2) {
                repeaterCustomLogViewBuilder45.addLinks("save_b", i.toString())
            }
            repeaterCustomLogViewBuilder45.addLinks("favorite", "0")
            viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder45.get())

            val repeaterCustomLogViewBuilder5 = CustomLogLinkModuleCreator("keytab")
            repeaterCustomLogViewBuilder5.addLinks("keyhis", "0")
            // keyhis sits at position 0, followed by re_cate at positions 1 through 6.
            for (i in 1..6) {
                repeaterCustomLogViewBuilder5.addLinks("re_cate", i.toString())
            }
            viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder5.get())

            val repeaterCustomLogViewBuilder6 = CustomLogLinkModuleCreator("keysamp")
            // Six fixed btn links at positions 1 to 6, written out rather than looped.
            repeaterCustomLogViewBuilder6.addLinks("btn", "1")
            repeaterCustomLogViewBuilder6.addLinks("btn", "2")
            repeaterCustomLogViewBuilder6.addLinks("btn", "3")
            repeaterCustomLogViewBuilder6.addLinks("btn", "4")
            repeaterCustomLogViewBuilder6.addLinks("btn", "5")
            repeaterCustomLogViewBuilder6.addLinks("btn", "6")
            viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder6.get())

            // 音声検索
            val shctCustomLogViewBuilder7 = CustomLogLinkModuleCreator("voice_ui")
            shctCustomLogViewBuilder7.addLinks("mic", "0")
            viewLogFrequentlySearched.add(shctCustomLogViewBuilder7.get())

            val repeaterCustomLogViewBuilder7 = CustomLogLinkModuleCreator("keylist")
            repeaterCustomLogViewBuilder7.addLinks("stalist", "0")
            repeaterCustomLogViewBuilder7.addLinks("citylist", "0")
            repeaterCustomLogViewBuilder7.addLinks("namelist", "0")
            repeaterCustomLogViewBuilder7.addLinks("estlist", "0")
            viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder7.get())

            val repeaterCustomLogViewBuilder4 = CustomLogLinkModuleCreator("select")
            repeaterCustomLogViewBuilder4.addLinks("new_cond", "0")
            repeaterCustomLogViewBuilder4.addLinks("new_list", "0")
            viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder4.get())

            val repeaterCustomLogViewBuilder8 = CustomLogLinkModuleCreator("inq_dia")
            repeaterCustomLogViewBuilder8.addLinks("inquiry", "0")
            repeaterCustomLogViewBuilder8.addLinks("details", "0")
            viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder8.get())

            // This trailing select module adds newarr for every category, independent of the
            // category check on the history module above.
            val repeaterCustomLogViewBuilder9 = CustomLogLinkModuleCreator("select")
            repeaterCustomLogViewBuilder9.addLinks("newarr", "0")
            viewLogFrequentlySearched.add(repeaterCustomLogViewBuilder9.get())

            return viewLogFrequentlySearched
        }
    }
}
