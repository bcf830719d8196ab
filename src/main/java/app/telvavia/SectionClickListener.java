/*
 * Click listener that captures the fragment, a ShowEstateKindCheckbox, an activity, a
 * ShowCondition, a section and a mode. On each click it passes them, with the clicked view, to
 * BookmarkCompareListFragment.dispatchEstateTypeToggle.
 */
package app.telvavia;

import android.view.View;

import jp.co.weltalin.android.realestate.TopActivity;
import jp.co.weltalin.android.realestate.views.BookmarkCompareListFragment;
import jp.co.weltalin.android.realestate.views.ShowEstateKindCheckbox;
import jp.co.weltalin.android.realestate.views.BookmarkCompareListFragment.ShowCondition;

public final class SectionClickListener implements View.OnClickListener {
    public final TopActivity activity;
    public final ShowCondition callback;
    public final ShowEstateKindCheckbox handler;
    public final int mode;
    public final int section;
    public final BookmarkCompareListFragment fragment;

    /**
     * The fragment comes first here, matching dispatchEstateTypeToggle rather than the field
     * order. section and mode are both int, so a swap compiles.
     */
    public SectionClickListener(BookmarkCompareListFragment bookmarkCompareListFragment, ShowEstateKindCheckbox showEstateKindCheckbox, TopActivity topActivity, ShowCondition showCondition, int section, int mode) {
        this.fragment = bookmarkCompareListFragment;
        this.handler = showEstateKindCheckbox;
        this.activity = topActivity;
        this.callback = showCondition;
        this.section = section;
        this.mode = mode;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        BookmarkCompareListFragment.dispatchEstateTypeToggle(this.fragment, this.handler, this.activity, this.callback, this.section, this.mode, v);
    }
}
