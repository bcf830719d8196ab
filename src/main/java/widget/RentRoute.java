/*
 * Scales the icon up to 1.2 over 300 ms, then back to 1.0 over another 300 ms; each start call
 * runs one pulse. stop cancels any running animation and resets both scales, because a cancelled
 * animation leaves the icon at whatever size it had reached.
 */
package widget;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Pulses the start button icon to invite a tap.
 */
public class RentRoute {
    private final Activity activity;

    public RentRoute(Activity activity) {
        this.activity = activity;
    }

    public void start(ImageView icon) {
        icon.animate().scaleX(1.2F).scaleY(1.2F).setDuration(300L)
                .withEndAction(() -> icon.animate().scaleX(1.0F).scaleY(1.0F).setDuration(300L).start())
                .start();
    }

    public void stop(ImageView icon) {
        icon.animate().cancel();
        icon.setScaleX(1.0F);
        icon.setScaleY(1.0F);
    }
}
