/*
 * Click listener that keeps a dialog, search field, keyword, list, flag and view from construction
 * and passes them, with the clicked view, to KeywordSearchDialog.forwardSearchClick.
 */
package inquiry;

import android.view.View;

import java.util.ArrayList;

import jp.co.weltalin.android.realestate.views.widget.EditTextWithOnKeyEventView;

public final class SearchKeywordClickListener implements View.OnClickListener {
    public final KeywordSearchDialog presenter;
    public final EditTextWithOnKeyEventView searchField;
    public final String keyword;
    public final ArrayList history;
    public final Boolean enabled;
    public final View view;

    public SearchKeywordClickListener(KeywordSearchDialog keywordSearchDialog, EditTextWithOnKeyEventView editTextWithOnKeyEventView, String str, ArrayList arrayList, Boolean bool, View view2) {
        this.presenter = keywordSearchDialog;
        this.searchField = editTextWithOnKeyEventView;
        this.keyword = str;
        this.history = arrayList;
        this.enabled = bool;
        this.view = view2;
    }

    @Override
    public final void onClick(View view) {
         // The captured this.view goes before the clicked view, which shadows the field, so the
         // two must not be swapped.
         KeywordSearchDialog.forwardSearchClick(presenter, searchField, keyword, history, enabled, this.view, view);
    }
}
