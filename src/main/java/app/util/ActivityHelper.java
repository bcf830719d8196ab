/*
 * Its show method has an empty body, so calls do nothing.
 */
package app.util;

import android.app.Activity;

public class ActivityHelper {

    public static void show(Activity activity, String str) {
    }

}
