/*
 * Wraps a private SharedPreferences file holding three login-related values, each stored as a
 * string under a fixed key with its own getter, setter and clear method. Writes go through apply,
 * so the in-memory preferences change at once and reach disk in the background. Reads return null
 * for a key never saved and log an error in that case.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;

import logging.AppLogger;

/**
 * ログイン管理に関する情報をデータ保存するクラス.
 *
 */
public class LoginDataStore {

    private static final String TAG = "e";

    private String prefsName = "YconnectAppLoginData";
    private SharedPreferences prefs;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public LoginDataStore(final Context context) {
        // The file name is fixed, and MODE_PRIVATE keeps the file to this app.
        prefs = context.getSharedPreferences("YconnectAppLoginData", Context.MODE_PRIVATE);
    }

    /**
     * 保存している情報を削除する
     */
    public void removeKey(final String keyName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(keyName);
        editor.apply();
    }

    /**
     *　前回ログアウトした時刻の削除を行う
     */
    public void clearLastLogoutTime() {
        removeKey("last_logout_time");
    }

    /**
     * プロモーションの表示時刻の削除を行う
     */
    public void clearPromotionDisplayTime() {
        removeKey("login_promotion_dialog_display_time");
    }

    /**
     * アプリの起動回数を削除する
     */
    public void clearLaunchCount() {
        removeKey("num_of_launched_app_with_no_credentials");
    }

    /**
     * SharedPreferences からString値を取得します.
     *
     * @param keyName キー名
     * @return 取得したString value
     */
    public String getStringValue(final String keyName) {
        // SharedPreferences treats putString with a null value as a removal, so a value saved as
        // null and one never saved both read back as null here.
        String value = prefs.getString(keyName, null);
        if (value == null) {
            AppLogger.error(TAG, "Failed to load " + keyName + ". value is not saved yet.");
            return null;
        }
        return value;
    }

    /**
     * 前回のログアウト時刻を取得する
     *
     * @return 前回のログアウト時刻
     */
    public String getLastLogoutTime() {
        return getStringValue("last_logout_time");
    }

    /**
     * プロモーションの表示時刻を取得する
     *
     * @return プロモーションの表示時刻
     */
    public String getPromotionDisplayTime() {
        return getStringValue("login_promotion_dialog_display_time");
    }

    /**
     * アプリの起動回数を取得する
     *
     * @return アプリの起動回数
     */
    public String getLaunchCount() {
        // The launch count is kept as a string, so callers parse it themselves and convert it back
        // to a string before setLaunchCount.
        return getStringValue("num_of_launched_app_with_no_credentials");
    }

    /**
     * 値を保存する
     *
     * @param keyName キー名
     * @param value   値
     */
    public void putString(final String keyName, final String value) {
        // Each call opens its own editor and applies it alone, so several values written in a row
        // are separate writes.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyName, value);
        editor.apply();
    }

    /**
     * 前回のログアウト時刻を保存する
     *
     * @param value 前回のログアウト時刻
     */
    public void setLastLogoutTime(final String value) {
        putString("last_logout_time", value);
    }

    /**
     * プロモーションの表示時刻を保存する
     *
     * @param value プロモーションの表示時刻
     */
    public void setPromotionDisplayTime(final String value) {
        putString("login_promotion_dialog_display_time", value);
    }

    /**
     * アプリの起動回数を保存する
     *
     * @param value アプリの起動回数
     */
    public void setLaunchCount(final String value) {
        putString("num_of_launched_app_with_no_credentials", value);
    }


}
