/*
 * Moves a header view and a footer view as the list is dragged, by rewriting their RelativeLayout
 * margins. setupViews must run first to store the views and the limits. After that, applyOffset
 * adds each drag delta to two counters, clamps each counter to between zero and its limit, and
 * writes the results to the views. The reset methods zero the margins. resetHeaderMargin leaves
 * nowMargin unchanged, so the next applyOffset continues from the old value.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView
import android.widget.RelativeLayout

/**
 *
プルダウンでのリフレッシュ対応リストビュー
 */
class OverScrollListView : ListView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Largest upward shift of the header. nowMargin stays between 0 and this value.
     */
    var maxMinusMargin = 0
    private var maxFooterOffset = 0
    var nowMargin = 0
    private var footerOffset = 0
    private var headerParams: RelativeLayout.LayoutParams? = null
    private var headerView: View? = null
    private var footerParams: RelativeLayout.LayoutParams? = null
    private var footerView: View? = null

    /**
     * Moves the footer down by footerOffset through topMargin and cancels that with an equal
     * negative bottomMargin. Does nothing while setupViews has not stored RelativeLayout params.
     */
    private fun applyFooterMargins() {
        footerParams?.bottomMargin = -footerOffset
        footerParams?.topMargin = footerOffset
        footerView?.layoutParams = footerParams
    }

    public fun resetFooterOffset() {
        footerOffset = 0
        applyFooterMargins()
    }

    public fun resetHeaderMargin() {
        headerParams?.topMargin = 0
        headerView?.layoutParams = headerParams
    }

    //ヘッダー・フッターのViewと最大移動量を設定する
    public fun setupViews(header: View, footer: View, maxHeaderMinusMargin: Int, maxFooter: Int) {
        // Views whose params are not RelativeLayout.LayoutParams are not stored, so later margin
        // updates for them are skipped. The limits are still set and both counters restart at 0.
        if (header.layoutParams is RelativeLayout.LayoutParams) {
            headerView = header
            headerParams = header.layoutParams as RelativeLayout.LayoutParams
        }
        if (footer.layoutParams is RelativeLayout.LayoutParams) {
            footerView = footer
            footerParams = footer.layoutParams as RelativeLayout.LayoutParams
        }
        maxMinusMargin = maxHeaderMinusMargin
        nowMargin = 0
        maxFooterOffset = maxFooter
        footerOffset = 0
    }

    //ドラック対象のViewをY方向に移動させる
    public fun applyOffset(offset: Int) {
        var headerViewUpdate = false
        var footerViewUpdate = false

        // Example of a positive drag: maxMinusMargin 100, nowMargin 80, offset 30 gives 110, which
        // is clamped to 100, so the header topMargin becomes -100.
        if (offset > 0 && nowMargin < maxMinusMargin) {
            nowMargin += offset //下にスクロールする際の処理
            if (nowMargin >= maxMinusMargin) nowMargin = maxMinusMargin
            headerViewUpdate = true
        }
        // A negative drag moves the counter back toward 0 and never below it. For example,
        // nowMargin 20 with offset -50 ends at 0.
        if (!headerViewUpdate && offset < 0 && nowMargin != 0) {
            nowMargin += offset //上にスクロールする際の処理
            if (nowMargin <= 0) nowMargin = 0 //トップまでスクロールしたらMargin値を0にする
            headerViewUpdate = true
        }
        // The footer counter takes the same delta as the header but is clamped to its own limit,
        // so both views can move in one call.
        if (offset > 0 && footerOffset < maxFooterOffset) {
            footerOffset += offset //下にスクロールする際の処理
            if (footerOffset >= maxFooterOffset) footerOffset = maxFooterOffset
            footerViewUpdate = true
        }
        if (!footerViewUpdate && offset < 0 && footerOffset != 0) {
            footerOffset += offset //上にスクロールする際の処理
            if (footerOffset <= 0) footerOffset = 0 //トップまでスクロールしたらMargin値を0にする
            footerViewUpdate = true
        }

        // Layout params are reassigned only when a counter changed, so a drag that is already at a
        // limit triggers no relayout.
        if (headerViewUpdate) {
            headerParams?.topMargin = -nowMargin
            headerView?.layoutParams = headerParams
        }
        if (footerViewUpdate) {
            applyFooterMargins()
        }
    }

    override fun setSelectionFromTop(position: Int, y: Int) {
        super.setSelectionFromTop(position, y)
    }
}
