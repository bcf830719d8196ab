/*
 * Click listener that captures an activity, a property detail, a fragment, a tag type and a
 * section index. On each click it passes them, with the clicked view, to
 * EstateDetailFragment.onLeftItemClick.
 */
package app.telvavia;

import android.view.View;

import jp.co.weltalin.android.realestate.TopActivity;
import jp.co.weltalin.android.realestate.views.EstateDetailFragment;

import app.listing2.PropertyDetail;

public final class ActionClickListener implements View.OnClickListener {
    public final TopActivity activity;
    public final PropertyDetail propertyDetail;
    public final int section;
    public final String tagType;
    public final EstateDetailFragment fragment;

    /**
     * The parameters follow the argument order of onLeftItemClick rather than the field order, so
     * change both together.
     */
    public ActionClickListener(TopActivity topActivity, PropertyDetail propertyDetail, EstateDetailFragment estateDetailFragment, String tagType, int section) {
        this.activity = topActivity;
        this.propertyDetail = propertyDetail;
        this.fragment = estateDetailFragment;
        this.tagType = tagType;
        this.section = section;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        EstateDetailFragment.onLeftItemClick(activity, propertyDetail, fragment, tagType, section, v);
    }
}
