/*
 * Runs queued push intents on a JobIntentService worker and dispatches them by action to
 * overridable hooks. enqueuePush finds the concrete service once per process. It reads the app's
 * declared services, walks down from PushService to its most derived declared subclass, then
 * enqueues the intent there. handlePush sends received pushes through onPushReceived to
 * onPushMessage. Dismissals go to onPushDelete, which does nothing by default.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import androidx.core.app.JobIntentService;

import push.util.PushLog;

/**
 * プッシュ通知のサービスとして稼働するクラス。 <br>
 * <br>
 * 処理は本サービスを継承し、 onPushMessage(Intent) に処理を実装してください。 <br>
 * 実装したサービスについては、使用者側のAndroidManifest.xml 等にて登録する必要があります。 <br>
 * <br>
 * 使用するクラスはこのクラスを継承し、 AndroidManifest.xml 等にて以下のように指定してください。<br>
 * 
 * <pre>
 * &lt;service android:name=&quot;&lt;アプリのパッケージ&gt;.PushService&ltt&gt; &lt;/service&gt;
 * </pre>
 * 
 */
public abstract class PushService extends JobIntentService {

    private static final String TAG = "d";
    /**
     * Cached after the first lookup and shared by all later enqueuePush calls in the process.
     */
    private static Class serviceClass;

    /**
     * 指定の Intent を自身のサービスへ転送します。 <br>
     * 概ねPushを受信するReceiverからの利用を想定していますが、 <br>
     * 任意のタイミングで転送することも可能です。 <br>
     * 
     * @param context コンテキスト
     * @param intent 転送したいIntent
     */
    public static void enqueuePush(Context context, Intent intent) {

        if (serviceClass == null) {
            try {
                PackageManager manager = context.getPackageManager();
                // GET_SERVICES fills info.services with the services declared in the app's
                // manifest.
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
                serviceClass = findServiceClass(info.services, PushService.class);
            } catch (PackageManager.NameNotFoundException e) {
                PushLog.warn(TAG, "package name is not found" + e.getMessage());
            }
        }
        // JobIntentService requires one fixed job ID per service class, so this value must stay
        // the same for every enqueue.
        JobIntentService.enqueueWork(context, serviceClass, 10221, intent);
    }

    /**
     * Returns the deepest declared subclass below superClass. With PushService and MyPush extends
     * PushService declared, the first pass picks MyPush, and the recursive call finds no declared
     * class extending MyPush, so MyPush is returned. If several declared classes extend superClass
     * directly, the last in the array wins; with none, superClass itself comes back.
     */
    private static Class findServiceClass(ServiceInfo[] serviceInfos, Class superClass) {
        Class serviceClass = null;
        for (ServiceInfo info : serviceInfos) {
            Class subjectServiceClass;
            try {
                // A declared name that cannot be loaded has its stack trace printed and is
                // skipped.
                subjectServiceClass = Class.forName(info.name);
                if (subjectServiceClass.getSuperclass() == superClass) {
                    serviceClass = findServiceClass(serviceInfos, subjectServiceClass);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (serviceClass == null) {
            serviceClass = superClass;
        }
        return serviceClass;
    }

    /**
     * プッシュ通知の処理を実装する.<br>
     * <br>
     * receiver に渡された Intent のアクションを判定し、 receive / delete に応じたイベントを呼び出します。 <br>
     * 継承して使う場合に Push受信イベント発生時に呼び出されるメソッドです。
     * 
     * @param i Push通知から呼び出された際のIntent
     */
    protected void handlePush(Intent i) {

        PushLog.debug(TAG, "onHandlePush start");
        String action = i.getAction();
        PushLog.debug(TAG, "Action: " + action);
        // Extras are logged only when present, since getExtras returns null for an intent without
        // any.
        if (i.getExtras() != null) {
            PushLog.debug(TAG, "body:" + i.getExtras().toString());
        }

        // Hooks receive the application context rather than the service instance.
        Context context = getApplicationContext();

        // Actions other than the two push actions reach no hook.
        if ("jp.co.weltalin.pushpf.RECEIVE".equals(action)) {
            PushLog.debug(TAG, "push receive service");
            onPushReceived(context, i);
        } else if ("jp.co.weltalin.pushpf.DELETE".equals(action)) {
            PushLog.debug(TAG, "push delete service");
            onPushDelete(context, i);
        }

        PushLog.debug(TAG, "onHandleIntent end");
    }

    /**
     * 処理実装用メソッドです。 <br>
     * 本メソッドをオーバーライドして、受信したPush通知の処理を実装してください。 <br>
     * 
     * @param i Push通知から呼び出された際のIntent
     */
    public abstract void onPushMessage(Intent i);

    protected void onPushReceived(Context context, Intent i) {
        onPushMessage(i);
    }

    protected void onPushDelete(Context context, Intent i) {
        // override in arbitrary
    }

    /**
     * Final so subclasses customise only through the hooks; JobIntentService calls this on a
     * background thread, one intent at a time.
     */
    @Override
    protected final void onHandleWork(Intent intent) {
        handlePush(intent);
    }

}
