package inquiry;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.listing2.ScoreBoard;

/**
 * Captures the dialog's views, icons, labels and counters when built, so a later click can pass
 * them to CustomViewDialog.onDefaultModeClicked.
 */
public final class ButtonActionClickListener implements View.OnClickListener {
    public final ScoreBoard owner;
    public final View anchorView;
    public final Drawable icon;
    public final TextView labelView;
    public final int index;
    public final View actionView;
    public final Drawable actionIcon;
    public final TextView actionLabel;
    public final int count;
    public final CustomViewDialog helper;
    public final Window window;

    public ButtonActionClickListener(ScoreBoard scoreBoard, View view, Drawable drawable, TextView textView, int i, View view2, Drawable drawable2, TextView textView2, int i2, CustomViewDialog customViewDialog, Window window) {
        this.owner = scoreBoard;
        this.anchorView = view;
        this.icon = drawable;
        this.labelView = textView;
        this.index = i;
        this.actionView = view2;
        this.actionIcon = drawable2;
        this.actionLabel = textView2;
        this.count = i2;
        this.helper = customViewDialog;
        this.window = window;
    }

    @Override
    public final void onClick(View view) {
       // Arguments go in constructor order; the two int values are not interchangeable.
       CustomViewDialog.onDefaultModeClicked(owner, anchorView, icon, labelView, index, actionView, actionIcon, actionLabel, count, helper, window);
    }
}
