/*
 * Click listener that captures an activity, a ShowCondition, a ShowDtlTableRowCheckbox, the
 * fragment, a section and a mode. On each click it passes them, with the clicked view, to
 * BookmarkCompareListFragment.dispatchKodawariToggle.
 */
package app.telvavia;

import android.view.View;

import jp.co.weltalin.android.realestate.TopActivity;
import jp.co.weltalin.android.realestate.views.BookmarkCompareListFragment;
import jp.co.weltalin.android.realestate.views.ShowDtlTableRowCheckbox;
import jp.co.weltalin.android.realestate.views.BookmarkCompareListFragment.ShowCondition;

public final class ItemClickListener implements View.OnClickListener {
    public final TopActivity activity;
    public final ShowCondition callback;
    public final ShowDtlTableRowCheckbox handler;
    public final int mode;
    public final int section;
    public final BookmarkCompareListFragment fragment;

    /**
     * The parameters follow the argument order of dispatchKodawariToggle. section and mode are
     * both int, so swapping them still compiles.
     */
    public ItemClickListener(TopActivity topActivity, ShowCondition showCondition, ShowDtlTableRowCheckbox showDtlTableRowCheckbox, BookmarkCompareListFragment bookmarkCompareListFragment, int section, int mode) {
        this.activity = topActivity;
        this.callback = showCondition;
        this.handler = showDtlTableRowCheckbox;
        this.fragment = bookmarkCompareListFragment;
        this.section = section;
        this.mode = mode;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        BookmarkCompareListFragment.dispatchKodawariToggle(this.activity, this.callback, this.handler, this.fragment, this.section, this.mode, v);
    }
}
