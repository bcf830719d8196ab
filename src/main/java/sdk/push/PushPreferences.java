package sdk.push;

import android.content.Context;
import android.content.SharedPreferences;

import push.util.DeviceIds;

/**
 * Static accessors for the pushsdk preferences file. Each call opens its own editor, and commit
 * writes the change to disk before the method returns.
 */
public class PushPreferences {

    /**
     * Remove consumer uri from shared preference.
     * @param context Context
     */
    public static void clearConsumerUri(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("consumeruri");
        editor.commit();
    }

    /**
     * Remove android device id from shared preference.
     * @param context Context
     */
    public static void clearDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("deviceid");
        editor.commit();
    }

    /**
     * Remove update access time from shared preference.
     * @param context Context
     */
    public static void clearAccessTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("access_time");
        editor.commit();
    }

    /**
     * Remove registration version from shared preference.
     * @param context Context
     */
    public static void clearRegVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("regversion");
        editor.commit();
    }

    /**
     * Get consumer uri from shared preference.
     * @param context Context
     * @return consumer uri
     */
    public static String getConsumerUri(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);

        // Returns an empty string when no URI was saved, and PushRegistrar treats that as not
        // registered.
        return prefs.getString("consumeruri", "");
    }

    /**
     * Get android device id from shared preference.
     * @param context Context
     * @return android device id
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);

        return prefs.getString("deviceid", "");
    }

    /**
     * Get update access time from shared preference.
     * @param context Context
     * @return update access time
     */
    public static Long getAccessTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);

        // 0 means the time was never saved, which makes PushRegistrar force an update.
        return prefs.getLong("access_time", 0L);
    }

    /**
     * Get registration version from shared preference.
     * @param context Context
     * @return registration version
     */
    public static Integer getRegVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);

        // Integer.MIN_VALUE means the version was never saved; PushRegistrar treats any negative
        // value as unregistered.
        return prefs.getInt("regversion", Integer.MIN_VALUE);
    }

    /**
     * Save consumer uri(registration id) to shared preference.
     * @param context Context
     * @param consumerUri consumer uri
     */
    public static void setConsumerUri(Context context, String consumerUri) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("consumeruri", consumerUri);
        editor.commit();
    }

    /**
     * Save Device ID to local preferences.
     * @param context Application Context.
     */
    public static void saveDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the current device id so a later change can be found by comparison.
        editor.putString("deviceid", DeviceIds.getAndroidDeviceId(context));
        editor.commit();
    }

    /**
     * Save update access time to shared preference.
     * @param context Context
     * @param currentTime update access time
     */
    public static void setAccessTime(Context context, long currentTime) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("access_time", currentTime);
        editor.commit();
    }

    /**
     * Save registration version to shared preference.
     * @param context Context
     */
    public static void saveRegVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the current app version; a later mismatch triggers a token update.
        editor.putInt("regversion", DeviceIds.getAppVersion(context));
        editor.commit();
    }

}
