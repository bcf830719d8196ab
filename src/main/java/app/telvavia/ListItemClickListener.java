/*
 * Click listener that captures a HeaderData, a child index, a list, a child view, a section and a
 * position. On each click it passes them, with the clicked view, to
 * BookmarkCompareListFragment.dispatchStarClick.
 */
package app.telvavia;

import android.view.View;

import java.util.List;

import jp.co.weltalin.android.realestate.views.BookmarkCompareListFragment;
import jp.co.weltalin.android.realestate.views.BookmarkCompareListFragment.HeaderData;

public final class ListItemClickListener implements View.OnClickListener {
    public final HeaderData callback;
    public final List child;
    public final int childIndex;
    public final View childView;
    public final int section;
    public final int position;

    /**
     * childIndex, section and position are all int. Their order here matches dispatchStarClick,
     * and a swap would compile.
     */
    public ListItemClickListener(HeaderData headerData, int childIndex, List list, View view, int section, int position) {
        this.callback = headerData;
        this.childIndex = childIndex;
        this.child = list;
        this.childView = view;
        this.section = section;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        BookmarkCompareListFragment.dispatchStarClick(callback, childIndex, child, childView, section, position, v);
    }
}
