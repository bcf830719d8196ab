/*
 * Click listener that captures two lists, two EditTexts, a view and a DebugFragment. On each click
 * it passes them, with the clicked view, to DebugFragment.addOneDayToDates.
 */
package app.telvavia;

import android.view.View;
import android.widget.EditText;

import java.util.List;

import jp.co.weltalin.android.realestate.views.DebugFragment;

public final class InputClickListener implements View.OnClickListener {
    public final List date;
    public final List dateList;
    public final EditText here;
    public final EditText input;
    public final View view;
    public final DebugFragment fragment;

    /**
     * The two List and two EditText parameters share types, so a swap compiles unnoticed. The
     * order matches addOneDayToDates.
     */
    public InputClickListener(List dateList, EditText input, DebugFragment debugFragment, View view, List date, EditText here) {
        this.dateList = dateList;
        this.input = input;
        this.fragment = debugFragment;
        this.view = view;
        this.date = date;
        this.here = here;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        DebugFragment.addOneDayToDates(dateList, input, fragment, view, date, here, v);
    }
}
