/*
 * Click listener that captures an image view, resources, a title view, a position, the top
 * activity and a page handler when built, and on every click passes all six plus the clicked view
 * to SearchViewHelper.handleTopTabClick.
 */
package app.util2;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.endpoints.PageScreen;

import jp.co.weltalin.android.realestate.TopActivity;

public final class ActionClickListener implements View.OnClickListener {

    public ActionClickListener(
            ImageView imageView, Resources resources, TextView titleView,
            int position, TopActivity activity, PageScreen handler) {
        this.imageView = imageView;
        this.resources = resources;
        this.titleView = titleView;
        this.position = position;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void onClick(View v) {
        // Keeps no state between clicks; each click repeats the same call with the values fixed at
        // construction.
        SearchViewHelper.handleTopTabClick(imageView, resources, titleView,
                position, activity, handler, v);
    }

    public final ImageView imageView;
    public final Resources resources;
    public final TextView titleView;
    public final int position;
    public final TopActivity activity;
    public final PageScreen handler;
}
