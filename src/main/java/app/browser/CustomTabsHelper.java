/*
 * Decides whether an installed browser from a fixed set of package names can show Custom Tabs,
 * pre-connects to it, and launches URLs in it. The static checks all go through
 * getPackageNameToUse, which caches the chosen package for the process once one is found.
 * isCustomTabsSupported combines the major-version test with an update test below Android 8.0.
 * warmUp binds to the browser's Custom Tabs service, stores the new session on the shared instance
 * and reports once to a WarmUpListener. openCustomTabWithFlags then builds its intent from that
 * session, so warm-up and launch must go through the same instance from getInstance.
 */
package app.browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import logging.AppLogger;

/**
 * Chrome Custom Tabs を操作するためのヘルパークラス。
 * 
 */
public class CustomTabsHelper {

    private static final String TAG = "a";

    // 今は Chrome のみサポート
    private static final String[] SUPPORTED_PACKAGES = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev"
    };

    /**
     * Process-wide cache filled only on a successful lookup, so a failed lookup repeats the
     * service query on the next call; once set it is never cleared here, even if the package is
     * later removed.
     */
    private static String packageNameToUse = null;
    private static CustomTabsHelper instance = null;

    /**
     * Set by the service connection in warmUp and read by openCustomTabWithFlags; stays null until
     * a warm-up has connected.
     */
    private CustomTabsSession session;
    /**
     * Held weakly so a pending bind does not keep the caller's Context alive; cleared after the
     * connection unbinds.
     */
    private WeakReference<Context> contextRef;
    /**
     * Cleared after one notification, so each warmUp reports at most once through the connection
     * callback.
     */
    private WarmUpListener listener;

    /**
     * Creates the instance on the first call, without synchronization; the session lives on this
     * instance, so warm-up and launch must use the same one.
     */
    public static CustomTabsHelper getInstance() {
        if (instance == null) {
            instance = new CustomTabsHelper();
        }
        return instance;
    }

    /**
     * Chrome Custom Tabs が起動可能であるかどうかを判断する。
     * 
     * @see #isCustomTabsSupported(Context)
     * 
     * @param context コンテキスト
     * @param isCustomTabsBrowserOnly Custom Tabs しか起動しないか
     * @return 起動する場合に true
     */
    public static boolean isCustomTabsUsable(Context context, boolean isCustomTabsBrowserOnly) {

        // When the caller will only ever launch Custom Tabs, no browser check is made.
        if (isCustomTabsBrowserOnly) {
            return true;
        } else {
            return isCustomTabsSupported(context);
        }
    }

    /**
     * Chrome Custom Tabs が利用可能は場合に true を返す。<br>
     * Chrome 45 以降利用可能
     * 
     * @param context コンテキスト
     * @return 利用可能な場合に true
     */
    public static boolean isCustomTabsSupported(Context context) {

        // The version test runs first; an absent package or a major version under 45 fails here
        // before any update check.
        if (!isChromeVersionSupported(context)) {
            return false;
        }

        // Android 8.0 未満の場合、Chrome のアップデート状態も合わせて確認する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return isChromeUpdated(context);
        }

        // On API 26 and above the version test alone decides.
        return true;
    }

    /**
     * Chrome がアップデートされている場合に true を返す。
     * 
     * @param context コンテキスト
     * @return アップデートされている場合に true
     */
    public static boolean isChromeUpdated(Context context) {
        // The lookup returns null when no supported browser offers the service, and that counts as
        // not updated.
        final String packageName = getPackageNameToUse(context);

        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        // Only the stable package gets the flag test; the other supported packages fall to the
        // else branch and count as updated.
        if (packageName.equals("com.android.chrome")) {
            try {
                // システムアプリの更新フラグで判別する
                final ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
                // FLAG_UPDATED_SYSTEM_APP is set only for a system app whose preinstalled copy has
                // been replaced by an update, so a stable package without it, or one whose lookup
                // throws, yields false.
                if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    return true;
                }
            } catch (final PackageManager.NameNotFoundException e) {
                AppLogger.debug(TAG, "failed to get status.");
            }

            AppLogger.debug(TAG, "\"" + packageName + "\" has not updated.");
            return false;
        } else {
            // プリインストール版以外の Chrome の場合
            return true;
        }
    }

    /**
     * Chrome のバージョンを確認し、Chrome Custom Tabs が起動可能であるかどうかを判断する.
     * 
     * @param context コンテキスト
     * @return Chrome のバージョンが Custom Tabs をサポートするものである場合に true
     */
    public static boolean isChromeVersionSupported(Context context) {
        final String packageName = getPackageNameToUse(context);

        if (!TextUtils.isEmpty(packageName)) {
            try {
                final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                final String versionName = info.versionName;
                AppLogger.debug(TAG, "versionName: " + versionName);

                // The major version is the text before the first dot: for versionName 67.0.3396.87
                // it is 67, which passes; 44.0.2403.0 gives 44, which fails.
                final String major = versionName.split("\\.", 0)[0];
                // メジャーバージョンが 45 以上の場合のみ対象とする
                if (45 <= Integer.parseInt(major)) {
                    return true;
                }

            } catch (final PackageManager.NameNotFoundException e) {
                AppLogger.debug(TAG, "failed get app version.");
            }
        }

        return false;
    }

    /**
     * 使用するには Chrome Custom Tabs 対応のパッケージ名を取得 <br>
     * 最初に見つかったときにキャッシュするようにしてある。
     * 
     * @param context コンテキスト
     * @return Chrome Custom Tabs のパッケージ名。対応していない場合は null
     */
    public static String getPackageNameToUse(Context context) {

        // A cached name is returned without querying PackageManager again.
        if (!TextUtils.isEmpty(packageNameToUse)) {
            return packageNameToUse;
        }

        // Custom Tabs に対応しているブラウザを検索
        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // Asks which installed services handle the Custom Tabs connection action; results come in
        // PackageManager's order, not the order of SUPPORTED_PACKAGES.
        List<ResolveInfo> resolvedServiceList = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (null == resolvedServiceList) {
            return null;
        }

        // Chrome があれば Chrome を利用する
        Set<String> packagesSupportingCustomTabs = new HashSet<String>(Arrays.asList(SUPPORTED_PACKAGES));
        // The first resolved service whose package is in the supported set is chosen and cached;
        // with both the stable and beta packages present, whichever PackageManager lists first
        // wins.
        for (ResolveInfo serviceInfo : resolvedServiceList) {
            if (serviceInfo.serviceInfo != null &&
                    packagesSupportingCustomTabs.contains(serviceInfo.serviceInfo.packageName)) {
                packageNameToUse = serviceInfo.serviceInfo.packageName;
                AppLogger.debug(TAG, "packageNameToUse: " + packageNameToUse);
                return packageNameToUse;
            }
        }

        // No supported browser offers the service, so nothing is cached.
        return null;
    }

    /**
     * Chrome Custom Tabs を開く。
     * 
     * @param context コンテキスト
     * @param packageName 使用するパッケージ名
     * @param uri URI
     */
    public void openCustomTab(Context context, String packageName, Uri uri) {
        // FLAG_ACTIVITY_NO_HISTORY keeps the launched tab out of the activity history, so once the
        // user leaves it, Back does not return to it.
        final List<Integer> intentFlags = Arrays.asList(Intent.FLAG_ACTIVITY_NO_HISTORY);
        openCustomTabWithFlags(context, packageName, uri, intentFlags);
    }

    /**
     * Chrome Custom Tabs を開く。
     * 
     * @param context コンテキスト
     * @param packageName 使用するパッケージ名
     * @param uri URI
     * @param intentFlags Intent に指定するフラグのリスト
     */
    public void openCustomTabWithFlags(Context context, String packageName, Uri uri, List<Integer> intentFlags) {
        AppLogger.info(TAG, "perform ChromeCustomTabs.");
        // Uses the session from warmUp when one exists, tying this launch to the prefetch made
        // there; before a warm-up connects, session is null.
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(this.session).build();
        // Pins the intent to the given package so no chooser appears and no other browser handles
        // it.
        customTabsIntent.intent.setPackage(packageName);
        // A null list adds no flags; each entry is OR-ed into the intent's existing flags.
        if (null != intentFlags) {
            for (Integer flag : intentFlags) {
                customTabsIntent.intent.addFlags(flag);
            }
        }
        customTabsIntent.launchUrl(context, uri);
    }

    /**
     * Chrome Custom Tabs の初期化を行う。 <br>
     * 
     * @param context コンテキスト
     * @param uri 事前読み込みする URI
     * @param listener 初期化の結果を受け取るリスナー
     */
    public void warmUp(final Context context, final Uri uri, final WarmUpListener listener) {
        AppLogger.debug(TAG, "Start ChromeCustomTabs warming up.");

        // Resolved before any state is stored, so a missing browser fails without touching
        // contextRef or listener.
        final String packageName = getPackageNameToUse(context);
        if (null == packageName) {
            AppLogger.debug(TAG, "Chrome's packageName is not found.");
            listener.onWarmUpFailed();
            return;
        }

        // Overwrites the previous call's context and listener; the connection callbacks read these
        // fields, so a second warmUp before the first connects sends the notification to the newer
        // listener.
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;

        // When bindCustomTabsService returns false, the listener is told of the failure immediately.
        if (!CustomTabsClient.bindCustomTabsService(context, packageName, new CustomTabsServiceConnection() {

            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Asks the browser process to initialise; the flags argument is 0.
                client.warmup(0);
                // The callback overrides are empty, so navigation events and extra callbacks are
                // received and ignored.
                session = client.newSession(new CustomTabsCallback() {
                    @Override
                    public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    }

                    @Override
                    public void extraCallback(String callbackName, Bundle extras) {
                    }
                });
                notifyListener();
                unbindService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            // Unbinds with the stored Context rather than the warmUp argument; if it is already
            // released or collected, the binding is left in place.
            private void unbindService() {
                if (null == contextRef) {
                    AppLogger.info(TAG, "weakContext has been released.");
                    return;
                }

                Context context = contextRef.get();
                if (null == context) {
                    AppLogger.info(TAG, "context has been released.");
                    return;
                }

                try {
                    // Context.unbindService throws IllegalArgumentException when this connection
                    // is not registered with that context; the exception is logged and ignored.
                    context.unbindService(this);
                } catch (RuntimeException e) {
                    AppLogger.info(TAG, "Failed to unbind CustomTabsServiceConnection");
                }

                contextRef = null;
                return;
            }

            private void notifyListener() {
                if (null == CustomTabsHelper.this.listener) {
                    AppLogger.warn(TAG, "listener has been released.");
                    return;
                }

                // mayLaunchUrl tells the browser to prefetch uri; success is reported only when
                // the session exists and the browser accepts the hint, otherwise the listener gets
                // onWarmUpFailed.
                if (session != null && session.mayLaunchUrl(uri, null, null)) {
                    CustomTabsHelper.this.listener.onWarmUpSucceeded();
                } else {
                    CustomTabsHelper.this.listener.onWarmUpFailed();
                }

                // Cleared so a later callback on this connection does not notify a second time.
                CustomTabsHelper.this.listener = null;
                return;
            }

        })) {
            AppLogger.debug(TAG, "Failed to bind CustomTabsService.");
            listener.onWarmUpFailed();
        }

        return;
    }
}
