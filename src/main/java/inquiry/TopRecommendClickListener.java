/*
 * Click listener that captures fifteen values at construction and, on each click, passes them
 * unchanged with the clicked view to ReviewSection.Companion.onFirstCommentTap. The lists are
 * referenced rather than copied, so changes made after construction are visible at click time.
 */
package inquiry;

import android.view.View;

import app.endpoints.EstateCategory;
import app.endpoints.ContentType;
import app.endpoints.PageScreen;

import java.util.List;

import jp.co.weltalin.android.realestate.TopActivity;
import jp.co.weltalin.android.realestate.views.BaseFragment;

public final class TopRecommendClickListener implements View.OnClickListener {
    public final TopActivity activity;
    public final PageScreen state;
    public final EstateCategory category;
    public final String name;
    public final String label;
    public final String url;
    public final List options;
    public final List items;
    public final String title;
    public final String subtitle;
    public final String note;
    public final String code;
    public final ContentType kind;
    public final String tag;
    public final BaseFragment.BaseFragmentListener callback;

    /**
     * Parameters map by position: str to name, str2 to label, str3 to url, list to options and
     * list2 to items. str4, str5, str6 and str7 become title, subtitle, note and code, and str8
     * becomes tag.
     */
    public TopRecommendClickListener(TopActivity topActivity, PageScreen pageScreen, EstateCategory estateCategory, String str, String str2, String str3, List list, List list2, String str4, String str5, String str6, String str7, ContentType topAction, String str8, BaseFragment.BaseFragmentListener listener) {
        this.activity = topActivity;
        this.state = pageScreen;
        this.category = estateCategory;
        this.name = str;
        this.label = str2;
        this.url = str3;
        this.options = list;
        this.items = list2;
        this.title = str4;
        this.subtitle = str5;
        this.note = str6;
        this.code = str7;
        this.kind = topAction;
        this.tag = str8;
        this.callback = listener;
    }

    @Override
    public final void onClick(View view) {
        // Arguments follow the field declaration order, with the clicked view last.
        ReviewSection.Companion.onFirstCommentTap(activity, state, category, name, label, url, options, items, title, subtitle, note, code, kind, tag, callback, view);
    }
}
