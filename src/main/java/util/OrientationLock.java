/*
 * A static helper that cannot be instantiated; lock asks the activity for
 * SCREEN_ORIENTATION_LOCKED, which keeps the current rotation.
 */
package util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * 画面の向きを今の向きに固定します。
 */
public final class OrientationLock {
    private OrientationLock() {
    }

    public static void lock(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
