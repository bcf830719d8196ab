/*
 * Click listener that captures a KeywordSearchDialog, an IntentManager, a view, a list, a search
 * field and a container at construction. On click it passes them, with the clicked view, to
 * KeywordSearchDialog.forwardHistoryClick.
 */
package inquiry;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.weltalin.android.realestate.managers.IntentManager;
import jp.co.weltalin.android.realestate.views.widget.EditTextWithOnKeyEventView;

public final class IntentLaunchClickListener implements View.OnClickListener {
    public final KeywordSearchDialog presenter;
    public final IntentManager intentManager;
    public final View view;
    public final ArrayList items;
    public final EditTextWithOnKeyEventView searchField;
    public final LinearLayout container;

    public IntentLaunchClickListener(KeywordSearchDialog keywordSearchDialog, IntentManager intentManager, View view, ArrayList arrayList, EditTextWithOnKeyEventView editTextWithOnKeyEventView, LinearLayout linearLayout) {
        this.presenter = keywordSearchDialog;
        this.intentManager = intentManager;
        this.view = view;
        this.items = arrayList;
        this.searchField = editTextWithOnKeyEventView;
        this.container = linearLayout;
    }

    @Override
    public final void onClick(View view) {
         // this.view is the captured view, and the bare view is the clicked one that shadows it;
         // dropping "this." would pass the clicked view twice.
         KeywordSearchDialog.forwardHistoryClick(presenter, intentManager, this.view, items, searchField, container, view);
    }
}
