/*
 * Reads the "yahoo-analytics.json" settings at construction and turns them into trackers,
 * screen-name rules and a tracker-to-settings map, then makes sure a persistent random identifier
 * exists and passes it to ArchivePricePoint. Per-logging-id parameters live in an instance map.
 * The screen names, excluded screens and tracker map are static, so all instances share them, and
 * each has its own lock. getTracker builds a fresh ImageProcessor for a known logging id, or falls
 * back to one lazily created default. The static getters return the shared collection, or a new
 * empty one while it is empty.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prefs.AppPreferences;

class YahooAnalyticsConfig {

    /**
     * Logging id to its parsed parameters, filled from the "loggingids" array; a repeated id
     * replaces the earlier entry.
     */
    private Map trackers;
    /**
     * Static and shared by all instances; the shown code only adds to these three collections and
     * never clears them.
     */
    private static Map screenNames;
    private static ArrayList excludeScreens;
    private static Map trackerMap;
    /**
     * Each lock guards the static collection of the same name.
     */
    private static final Object trackerLock;
    private static final Object screenNameLock;
    private static final Object excludeScreenLock;
    private ImageProcessor defaultTracker;
    /**
     * Weak reference to the Application: once it is collected, getContext returns null and
     * context-dependent steps are skipped.
     */
    private WeakReference applicationRef;

    /**
     * Returns null when no reference was set or its referent is gone; otherwise the application
     * context.
     */
    private Context getContext() {
        if (applicationRef == null) {
            return null;
        }

        Application app = (Application) applicationRef.get();
        if (app == null) {
            return null;
        }

        return app.getApplicationContext();
    }

    /**
     * A null, empty or unknown id falls through to the default tracker, which is created once,
     * with a warning, and reused. A known id gets a new ImageProcessor on every call.
     */
    synchronized ImageProcessor getTracker(String logId) {
        if (logId != null && !"".equals(logId) && !trackers.isEmpty() && trackers.containsKey(logId)) {
            BuildTypeProvider param = (BuildTypeProvider) trackers.get(logId);
            return new ImageProcessor(param.getTrackerParams(), logId, getContext());
        }
        if (defaultTracker == null) {
            RoomLayout.warn("トラッキングIDが不正です。正常なログが送信できません。");
            defaultTracker = new ImageProcessor(getContext());
        }
        return this.defaultTracker;
    }

    /**
     * A non-empty list is returned live, outside the lock. An empty one is replaced by a fresh
     * list, so additions to that result are not stored.
     */
    static List getExcludeScreens() {
        synchronized (excludeScreenLock) {
            if (excludeScreens.size() == 0) {
                return new ArrayList();
            }
            return excludeScreens;
        }
    }

    static Map getTrackerMap() {
        synchronized (trackerLock) {
            if (trackerMap.size() == 0) {
                return new HashMap();
            }
            return trackerMap;
        }
    }

    static Map getScreenNames() {
        synchronized (screenNameLock) {
            if (screenNames.size() == 0) {
                return new HashMap();
            }
            return screenNames;
        }
    }

    static {
        // Runs once at class load, so the collections and locks exist before any constructor or
        // static getter uses them.
        screenNames = new HashMap();
        excludeScreens = new ArrayList();
        trackerMap = new HashMap();
        trackerLock = new Object();
        screenNameLock = new Object();
        excludeScreenLock = new Object();
    }

    YahooAnalyticsConfig(Application application) {
        applicationRef = null;
        defaultTracker = null;
        trackers = new HashMap();
        if (application == null) {
            RoomLayout.error("Applicationクラスがnullです。正常なログが送信できません。");
        }
        // A null application still gets a reference; getContext then returns null, and the
        // constructor leaves at the early return below.
        applicationRef = new WeakReference(application);
        String errorMessage = "設定ファイルのJSONフォーマットが正しくありません。設定ファイルが正しいJSONで記述されているかを確認してください。";
        Exception error = null;
        try {
            Context context = getContext();
            // This return exits the whole constructor, so the identifier step below is also
            // skipped and setUniqueId is not called.
            if (context == null) {
                return;
            }
            JSONObject data = ReportSummary.readJson(context, "yahoo-analytics.json");
            if (data != null) {
                int i;
                if (data.has("loggingids")) {
                    JSONArray loggingids = data.getJSONArray("loggingids");
                    for (i = 0; i < loggingids.length(); i++) {
                        // A non-object element throws JSONException, which stops the parse;
                        // entries read before it stay in trackers.
                        BuildTypeProvider param = RequestLibrary.parseLoggingId(loggingids.getJSONObject(i));
                        this.trackers.put(param.getLoggingId(), param);
                    }
                }
                if (data.has("external_organization")) {
                    ArchivePricePoint.setExternalOrganization(data.getBoolean("external_organization"));
                } else {
                    // An absent key resets the flag to false rather than keeping an earlier value.
                    ArchivePricePoint.setExternalOrganization(false);
                }
                if (data.has("auto_logging_common")) {
                    JSONObject autoLoggingCommon = data.getJSONObject("auto_logging_common");
                    synchronized (screenNameLock) {
                        if (autoLoggingCommon.has("set_screen_name")) {
                            JSONArray imageUrl = autoLoggingCommon.getJSONArray("set_screen_name");
                            for (i = 0; i < imageUrl.length(); i++) {
                                Map screenNameAdaptor = RequestLibrary.parseScreenNames(imageUrl.getJSONObject(i));
                                // Maps from all entries are merged, so a later entry overwrites an
                                // earlier one with the same key.
                                screenNames.putAll(screenNameAdaptor);
                            }
                        }
                    }
                    synchronized (excludeScreenLock) {
                        if (autoLoggingCommon.has("exclude_screen")) {
                            JSONArray excludeScreenArray = autoLoggingCommon.getJSONArray("exclude_screen");
                            for (i = 0; i < excludeScreenArray.length(); i++) {
                                String excludeScreen = excludeScreenArray.getString(i);
                                excludeScreens.add(excludeScreen);
                            }
                        }
                    }
                }
                if (data.has("screen_name")) {
                    // The legacy key is only warned about; its value is never read.
                    RoomLayout.warn("設定ファイルに \"screen_name\" は使用出来なくなりました。\"auto_logging_common\" を指定し、\"set_screen_name\" を使用してください。");
                }
            }
            synchronized (trackerLock) {
                // Filled only while empty, so the first instance that reaches this step decides
                // the shared map. Keys are new ImageProcessor objects from getTracker, called
                // while holding trackerLock and this object's monitor. Example: ids "a" and "b"
                // give two entries.
                if (trackerMap.size() == 0) {
                    for (Map.Entry entry : (Set<Map.Entry>) this.trackers.entrySet()) {
                        trackerMap.put(getTracker((String) entry.getKey()), ((BuildTypeProvider) entry.getValue()).getSettings());
                    }
                }
            }
        } catch (IOException e) {
            error = e;
            errorMessage = "設定ファイルが読み込めません。設定ファイルが正しいファイル名で配置されているか確認してください。";
        } catch (JSONException e2) {
            error = e2;
        }
        // The JSON-format message is the default; an IOException replaces it with the
        // file-not-readable one. A failure can leave state partly filled.
        if (error != null) {
            RoomLayout.warn(errorMessage);
            RoomLayout.logException(error);
        }
        // Identifier generated once and kept in the preferences
        String aui = null;
        Context context2 = getContext();
        if (context2 != null) {
            SharedPreferences sp = AppPreferences.getSharedPreferences(context2);
            aui = sp.getString("aui", null);
            // Only the first run creates the UUID; apply saves it asynchronously, and later runs
            // read the stored value.
            if (aui == null) {
                aui = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("aui", aui);
                editor.apply();
            }
        }
        // aui stays null when no context is available.
        ArchivePricePoint.setUniqueId(aui);
    }

    void setLogLevel(int debugLevel) {
        RoomLayout.setLevel(debugLevel);
    }
}
