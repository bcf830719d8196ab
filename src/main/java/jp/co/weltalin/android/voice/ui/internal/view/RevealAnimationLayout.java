/*
 * Fades the layout in from transparent or out to transparent, each over 300 ms, using the view
 * property animator.
 */
package jp.co.weltalin.android.voice.ui.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.endpoints.RoomLayout;

/**
 * The voice screen's background: fades in on show and out on hide.
 */
public class RevealAnimationLayout extends FrameLayout {

    public RevealAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(RoomLayout style) {
        setVisibility(View.VISIBLE);
        // Starting from alpha 0 makes the fade begin fully transparent, even if an earlier hide
        // stopped partway.
        setAlpha(0.0F);
        animate().alpha(1.0F).setDuration(300L).start();
    }

    public void hide(RoomLayout style) {
        // INVISIBLE is set only after the fade ends, so the fade stays visible while it runs, and
        // the view keeps its layout space.
        animate().alpha(0.0F).setDuration(300L).withEndAction(() -> setVisibility(View.INVISIBLE)).start();
    }
}
