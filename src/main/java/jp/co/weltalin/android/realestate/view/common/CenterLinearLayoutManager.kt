/*
 * A LinearLayoutManager whose smooth scrolls end with the target item centred in the RecyclerView
 * rather than aligned to an edge. smoothScrollToPosition swaps in a private LinearSmoothScroller.
 * Its fit calculation returns the gap between the container's midpoint and the item's midpoint.
 */
package jp.co.weltalin.android.realestate.view.common

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * スクロール先の要素を中央寄せにする
 */
class CenterLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val smoothScroller = CenterSmoothScroller(recyclerView.context)
        smoothScroller.setTargetPosition(position)
        startSmoothScroll(smoothScroller)
    }

    private class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        /**
         * Worked case: a view spanning 100..200 has midpoint 150, and a box spanning 0..400 has
         * midpoint 200, so this returns 50; snapPreference is ignored.
         */
        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            // 要素のスタート位置から要素の半分だけ右に寄せて、要素中央の移動位置を取得する
            val viewMid = viewStart + (viewEnd - viewStart) / 2
            // スクロールコンテナのスタート位置から中央位置までを取得する
            val boxMid = boxStart + (boxEnd - boxStart) / 2
            // スクロールコンテナの中央位置と、中央に揃えた要素コンテナの中央位置の差分を取得する
            return boxMid - viewMid
        }
    }
}
