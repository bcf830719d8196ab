/*
 * Click listener that stores fifteen constructor values and, on click, passes them with the
 * clicked view to ReviewSection.Companion.onTopTap. The lists are kept as given, not copied, so
 * later changes to them reach the click.
 */
package inquiry;

import android.view.View;

import app.endpoints.ContentType;
import app.endpoints.EstateCategory;
import app.endpoints.PageScreen;

import java.util.List;

import jp.co.weltalin.android.realestate.TopActivity;
import jp.co.weltalin.android.realestate.views.BaseFragment;

public final class TopMenuClickListener implements View.OnClickListener {
    public final TopActivity activity;
    public final PageScreen state;
    public final String name;
    public final EstateCategory category;
    public final String label;
    public final String url;
    public final String code;
    public final List options;
    public final List items;
    public final String title;
    public final String subtitle;
    public final String note;
    public final ContentType kind;
    public final String tag;
    public final BaseFragment.BaseFragmentListener callback;

    /**
     * Unlike the other top listeners, this constructor takes the name string before the
     * EstateCategory and takes code (str4) before the two lists. Then str5 to str7 become title,
     * subtitle and note, and str8 becomes tag, so positional call sites must follow this order.
     */
    public TopMenuClickListener(TopActivity topActivity, PageScreen pageScreen, String str, EstateCategory estateCategory, String str2, String str3, String str4, List list, List list2, String str5, String str6, String str7, ContentType topAction, String str8, BaseFragment.BaseFragmentListener listener) {
        this.activity = topActivity;
        this.state = pageScreen;
        this.name = str;
        this.category = estateCategory;
        this.label = str2;
        this.url = str3;
        this.code = str4;
        this.options = list;
        this.items = list2;
        this.title = str5;
        this.subtitle = str6;
        this.note = str7;
        this.kind = topAction;
        this.tag = str8;
        this.callback = listener;
    }

    @Override
    public final void onClick(View view) {
        // Argument order matches the fields: name precedes category, and code follows url; the
        // clicked view comes last.
        ReviewSection.Companion.onTopTap(activity, state, name, category, label, url, code, options, items, title, subtitle, note, kind, tag, callback, view);
    }
}
