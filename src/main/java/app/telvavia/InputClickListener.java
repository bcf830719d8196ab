package app.telvavia;

import android.view.View;
import android.widget.EditText;

import java.util.List;

import jp.co.weltalin.android.realestate.views.DebugFragment;

/**
 * Forwards its captured values and the clicked view to DebugFragment.addOneDayToDates. The two
 * Lists and the two EditTexts share types, so swapped arguments still compile.
 */
public final class InputClickListener implements View.OnClickListener {
    public final List $date;
    public final List $datelist;
    public final EditText $here;
    public final EditText $objectInput1;
    public final View $view;
    public final DebugFragment this$0;

    public InputClickListener(List datelist, EditText objectInput1, DebugFragment debugFragment, View view, List date, EditText here) {
        $datelist = datelist;
        $objectInput1 = objectInput1;
        this$0 = debugFragment;
        $view = view;
        $date = date;
        $here = here;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        DebugFragment.addOneDayToDates($datelist, $objectInput1, this$0, $view, $date, $here, v);
    }
}
