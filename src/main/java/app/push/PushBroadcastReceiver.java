/*
 * Receives the app's own push broadcasts and passes both the received and the deleted kind
 * unchanged to PushService's work queue. The intent keeps its action, so the service can tell the
 * two apart. Subclasses may override onPushReceive or onPushDismiss to act before forwarding or
 * instead of it.
 */
package app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import push.util.PushLog;

/**
 * プッシュ通知のダイレクトBroadcast受信をサービスへ転送するクラス。 <br>
 * <br>
 * 使用するクラスはこのクラスを継承し、 AndroidManifest.xml 等にて以下のように指定してください。<br>
 * 
 * <pre>
 * &lt;receiver android:name=&quot;&lt;アプリのパッケージ&gt;.PushBroadcastReceiver&quot; android:exported=&quot;false&quot;&gt;
 *   &lt;intent-filter&gt;
 *     &lt;action android:name=&quot;jp.co.weltalin.pushpf.RECEIVE&quot;/&gt;
 *     &lt;action android:name=&quot;jp.co.weltalin.pushpf.DELETE&quot;/&gt;
 *   &lt;/intent-filter&gt;
 * &lt;/receiver&gt;
 * </pre>
 * 
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "c";

    /**
     * 継承して使う場合に Receiveイベント発生時に呼び出されるメソッドです。
     * 
     * @param context コンテキスト
     * @param i Push通知から呼び出された際のIntent
     */
    protected void onPushReceive(Context context, Intent i) {

        PushLog.debug(TAG, "onPushReceive start");
        // Forwards the whole intent, extras included; PushService works out the concrete service
        // class itself.
        PushService.enqueuePush(context, i);
        PushLog.debug(TAG, "onPushReceive end");
    }

    /**
     * 継承して使う場合に Dismissイベント発生時に呼び出されるメソッドです。
     * 
     * @param context コンテキスト
     * @param i Push通知から呼び出された際のIntent
     */
    protected void onPushDismiss(Context context, Intent i) {

        PushLog.debug(TAG, "onPushDismiss start");
        PushService.enqueuePush(context, i);
        PushLog.debug(TAG, "onPushDismiss end");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        PushLog.debug(TAG, "onReceive start");

        // Any other action, including a null one, reaches neither hook and produces only the start
        // and end log lines.
        String action = intent.getAction();
        if ("jp.co.weltalin.pushpf.RECEIVE".equals(action)) {
            PushLog.debug(TAG, "push receive intent.");
            onPushReceive(context, intent);
        } else if ("jp.co.weltalin.pushpf.DELETE".equals(action)) {
            PushLog.debug(TAG, "push delete intent.");
            // Dismissals go through the same queue as received pushes; PushService routes them by
            // action.
            onPushDismiss(context, intent);
        }

        PushLog.debug(TAG, "onReceive end");
    }
}
