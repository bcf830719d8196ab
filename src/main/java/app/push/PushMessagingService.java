/*
 * Bridges Firebase Cloud Messaging into the app: each incoming data message becomes a broadcast to
 * the app's own package, which PushBroadcastReceiver forwards to PushService. Messages are dropped
 * while PushClient holds no consumer URI. On a new token it asks PushClient to update it and then
 * calls the onNewTokenInPushSDK hook. The hook is skipped when the token is marked unregistered or
 * when no consumer URI was stored beforehand.
 */
package app.push;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.pushpf.util.PushException;

import push.PushClient;
import push.util.PushLog;
import callback.UpdateTokenCallback;

/**
 * プッシュ通知サービスを提供するクラス.<br>
 * <br>
 * 使用するクラスはこのクラスを継承し、 AndroidManifest.xml 等にて以下のように指定してください。<br>
 * 
 * <pre>
 * &lt;service android:name=&quot;&lt;アプリのパッケージ名&gt;.PushMessagingService&quot;&gt;
 *   &lt;intent-filter&gt;
 *     &lt;action android:name=&quot;com.google.firebase.MESSAGING_EVENT&quot; /&gt;
 *   &lt;/intent-filter&gt;
 * &lt;/service&gt;
 * </pre>
 * 
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String TAG = "a";

    @Override
    public void onMessageReceived(RemoteMessage receivedMessage) {

        PushLog.debug(TAG, "onMessageReceived start");

        // A null or empty consumer URI means registration has not completed, so the message is
        // discarded and no broadcast is sent.
        String savedUri = PushClient.getInstance().getConsumerUri();
        if (savedUri == null || savedUri.isEmpty()) {
            PushLog.warn(TAG, "consumeruri is not set. received message is ignored.");
            return;
        }

        Bundle body = new Bundle();
        // Copies the data payload so each key becomes a string extra of the same name;
        // notification payload fields are not part of getData and are not carried over.
        Map<String, String> data = new HashMap<>(receivedMessage.getData());
        for (String key : data.keySet()) {
            body.putString(key, data.get(key));
        }

        Intent broadcastIntent = new Intent();
        // Limiting the broadcast to this package keeps it from reaching other apps; the null
        // permission argument means receivers need no permission.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction("jp.co.weltalin.pushpf.RECEIVE");
        broadcastIntent.putExtras(body);
        sendBroadcast(broadcastIntent, null);
        PushLog.debug(TAG, "onMessageReceived end");
    }

    @Override
    public void onNewToken(String pushToken) {
        PushLog.debug(TAG, "onNewToken start.");

        PushClient pushClient = PushClient.getInstance();
        // A token that PushClient has marked unregistered skips both the update and the hook.
        if (pushClient.isTokenUnregistered(pushToken)) {
            PushLog.debug(TAG,
                    "updateToken and onNewTokenInPushSDK have been skipped (because the token has been unregistered in updateToken)");
            return;
        }

        String registeredToken = pushClient.getConsumerUri();
        // Read before updateToken runs, so it reflects the state before this update.
        boolean isReregistration = registeredToken == null || registeredToken.isEmpty();
        // Failures reported to this callback are only logged; nothing here depends on the result.
        pushClient.updateToken(pushToken, new UpdateTokenCallback() {
            @Override
            public void onComplete(PushException error) {
                if (error != null) {
                    PushLog.error(TAG, "failed to update consumeruri on PushPF: " + error.getMessage());
                }
            }
        });

        // With no consumer URI before the update, the hook is skipped even though updateToken was
        // still called.
        if (isReregistration) {
            PushLog.debug(TAG,
                    "onNewTokenInPushSDK has been skipped (because the token has been unregistered in updateToken)");
            return;
        }

        onNewTokenInPushSDK(pushToken);
    }

    /**
     * プッシュトークンが更新された場合に呼ばれる。<br>
     * 継承先のクラスでトークンの更新処理をオーバーライドして実装する必要がある。
     * 
     * @param pushToken プッシュトークン
     */
    public void onNewTokenInPushSDK(String pushToken) {

        // The default does nothing but log; subclasses override it to learn of token changes.
        PushLog.debug(TAG, "onNewTokenInPushSDK called");
    }
}
