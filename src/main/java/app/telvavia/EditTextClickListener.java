/*
 * Click listener that captures a ShowCondition, a name EditText, the fragment, group and child
 * positions, and an IconTextView. On each click it passes them, with the clicked view, to
 * BookmarkCompareListFragment.dispatchNotUseMaxToggle.
 */
package app.telvavia;

import android.view.View;
import android.widget.EditText;

import jp.co.weltalin.android.realestate.views.BookmarkCompareListFragment;
import jp.co.weltalin.android.realestate.views.BookmarkCompareListFragment.ShowCondition;
import jp.co.weltalin.android.realestate.views.widget.IconTextView;

public final class EditTextClickListener implements View.OnClickListener {
    public final ShowCondition callback;
    public final EditText nameField;
    public final int groupPos;
    public final int childPos;
    public final IconTextView checkbox;
    public final BookmarkCompareListFragment fragment;

    /**
     * groupPos and childPos are both int, so swapping them still compiles. The order here matches
     * the argument order of dispatchNotUseMaxToggle.
     */
    public EditTextClickListener(ShowCondition showCondition, EditText editText, BookmarkCompareListFragment bookmarkCompareListFragment, int groupPos, int childPos, IconTextView iconTextView) {
        this.callback = showCondition;
        this.nameField = editText;
        this.fragment = bookmarkCompareListFragment;
        this.groupPos = groupPos;
        this.childPos = childPos;
        this.checkbox = iconTextView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        BookmarkCompareListFragment.dispatchNotUseMaxToggle(callback, nameField, fragment, groupPos, childPos, checkbox, v);
    }
}
