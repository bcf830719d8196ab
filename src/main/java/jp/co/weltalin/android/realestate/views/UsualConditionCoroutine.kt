/*
 * Loads the usual search condition through scope.asyncDefault, waits for it, and then updates the
 * last-search block. A non-empty message is shown with a fixed prefix, and the block, load layout
 * and margin become visible. An empty message hides the block. In both cases a click listener is
 * attached. On tap, it logs the event with the article kind code, applies the condition to the
 * page, and then replaces the screen with the search list.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.widget.TextView
import app.endpoints.PageScreen
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.extensions.asyncDefault
import jp.co.weltalin.android.realestate.TopActivity
import kotlinx.coroutines.CoroutineScope

/**
 * バックグラウンドでよく使う検索条件を取得し、条件がある場合はユーザーがタップで検索条件を
 * 再利用できるように UI を表示します。
 */
internal suspend fun usualConditionCoroutine(
    scope: CoroutineScope,
    saveConditionName: TextView,
    fragment: SearchStyleSelectFragment,
    rootLayout: View,
    loadLayout: View,
    lastSearchConditionMargin: View,
    activity: TopActivity,
    loadStatus: String,
) {
    val deferredCondition = scope.asyncDefault {
        usualConditionLoadCoroutine(
            activity,
            fragment,
        )
    }
    // This suspends until loading finishes, and a null result leaves every view and listener
    // unchanged.
    val usualCondition = deferredCondition.await()
    if (usualCondition != null) {
        // Only the message length decides visibility. Whether a condition object exists is checked
        // later, at tap time.
        if (usualCondition.message.length > 0) {
            val text: CharSequence = "『検索履歴などから』" + usualCondition.message
            saveConditionName.setText(text)

            // The recent-properties flag follows the message, true when it is shown and false in
            // the else branch.
            fragment.setRecentPropertiesVisible(true)

            rootLayout.setVisibility(View.VISIBLE)
            loadLayout.setVisibility(View.VISIBLE)
            lastSearchConditionMargin.setVisibility(View.VISIBLE)
        } else {
            fragment.setRecentPropertiesVisible(false)
            rootLayout.setVisibility(View.GONE)
        }

        // The listener is attached even when the block is GONE. A tap on a shown message whose
        // condition is null does nothing.
        rootLayout.setOnClickListener(View.OnClickListener { _: View? ->
            if (usualCondition.condition == null) {
                return@OnClickListener
            }
            val articleKind = fragment.intentManager?.articleKind
            AnalyticsLogger.sendScreenLog(
                fragment.activity,
                PageScreen.SEARCH_STYLE,
                "select",
                "last_srch",
                "1",
                articleKind?.code,
            )
            // The condition is applied before navigating, so the list screen opens with it.
            ConditionJsonParser.applyPresetCondition(
                activity,
                fragment.pageId,
                loadStatus,
                usualCondition,
            )

            val destination = EstateListFragment.createSearchList()
            FragmentNavigator.replaceFragment(activity, destination, null, true)
        })
    }
}
